package com.telnelio.edsa.rest.service.crm.ctl.dto;

/**
 * The Class CRMPickListField.
 */
public final class CRMPickListField {

	/** The c rm field id. */
	private String cRMFieldId;
	
	/** The field value. */
	private String fieldValue;
	
	/** The id. */
	private String id;

	/**
	 * Instantiates a new cRM pick list field.
	 */
	public CRMPickListField() { /* empty constructor */}

	/**
	 * Instantiates a new cRM pick list field.
	 *
	 * @param id the id
	 * @param cRMFieldId the c rm field id
	 * @param fieldValue the field value
	 */
	public CRMPickListField(final String id, final String cRMFieldId,
			final String fieldValue) {
		// The arguments come in the order id, cRMFieldId, fieldValue, which differs from the field
		// declarations. Both ids are Strings, so swapping them still compiles. The no-argument
		// constructor leaves all three fields null.
		super();
		this.id = id;
		this.cRMFieldId = cRMFieldId;
		this.fieldValue = fieldValue;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public final void setId(final String id) {
		this.id = id;
	}

	/**
	 * Gets the field value.
	 *
	 * @return the field value
	 */
	public final String getFieldValue() {
		return fieldValue;
	}
	
	/**
	 * Gets the c rm field id.
	 *
	 * @return the c rm field id
	 */
	public final String getcRMFieldId() {
		return cRMFieldId;
	}
	
	/**
	 * Sets the c rm field id.
	 *
	 * @param cRMFieldId the new c rm field id
	 */
	public final void setcRMFieldId(final String cRMFieldId) {
		this.cRMFieldId = cRMFieldId;
	}
	
	/**
	 * Sets the field value.
	 *
	 * @param fieldValue the new field value
	 */
	public final void setFieldValue(final String fieldValue) {
		this.fieldValue = fieldValue;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return "CRMPickListField [cRMFieldId=" + cRMFieldId + ", fieldValue="
				+ fieldValue + ", id=" + id + "]";
	}
}
