package com.telnelio.edsa.rest.service.crm.ctl.dto;

import java.util.List;

/**
 * The Class CRMCustomField.
 */
public final class CRMCustomField implements Comparable<CRMCustomField> {

    /** The c rm picklist fields. */
    private List<CRMPickListField> cRMPickListFields;

    /** The field id. */
    private String fieldId;
    
    /** The field label. */
    private String fieldLabel;
    
    /** The isId field. */
    private boolean isIdField;
    
    /** The default value. */
    private String defaultValue;
    
    /** The field type. */
    private String fieldType;
    
    /** The field value. */
    private String fieldValue;

    /** The is custom. */
    private boolean isCustom;

    /** The is picklist. */
    private boolean isPicklist;

    /**
     * Instantiates a new cRM custom field.
     *
     * @param isIdField the is id field
     */
    public CRMCustomField(final boolean isIdField) {
    	// The id flag can only be set here because there is no setter, so it stays fixed for the
    	// life of the object.
    	this.isIdField = isIdField;
    }

    /**
     * Gets the checks if is id field.
     *
     * @return the checks if is id field
     */
	public final boolean getIsIdField() {
		return isIdField;
	}
	
	/**
	 * Gets the field id.
	 *
	 * @return the field id
	 */
	public final String getFieldId() {
        return fieldId;
    }

    /**
     * Sets the field id.
     *
     * @param fieldId the new field id
     */
    public final void setFieldId(final String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Gets the field type.
     *
     * @return the field type
     */
    public final String getFieldType() {
        return fieldType;
    }

    /**
     * Sets the field type.
     *
     * @param fieldType the new field type
     */
    public final void setFieldType(final String fieldType) {
        this.fieldType = fieldType;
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
     * Sets the field value.
     *
     * @param fieldValue the new field value
     */
    public final void setFieldValue(final String fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * Gets the field label.
     *
     * @return the field label
     */
    public final String getFieldLabel() {
        return fieldLabel;
    }

    /**
     * Sets the field label.
     *
     * @param fieldLabel the new field label
     */
    public final void setFieldLabel(final String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    /**
     * Checks if is custom.
     *
     * @return true, if is custom
     */
    public final boolean isCustom() {
        return isCustom;
    }

    /**
     * Sets the custom.
     *
     * @param isCustom the new custom
     */
    public final void setCustom(final boolean isCustom) {
        this.isCustom = isCustom;
    }

    /**
     * Checks if is picklist.
     *
     * @return true, if is picklist
     */
    public final boolean isPicklist() {
        return isPicklist;
    }

    /**
     * Sets the picklist.
     *
     * @param isPicklist the new picklist
     */
    public final void setPicklist(final boolean isPicklist) {
        this.isPicklist = isPicklist;
    }

    /**
     * Gets the c rm picklist fields.
     *
     * @return the c rm picklist fields
     */
    public final List<CRMPickListField> getcRMPickListFields() {
        return cRMPickListFields;
    }

    /**
     * Sets the c rm picklist fields.
     *
     * @param cRMPickListFields the new c rm picklist fields
     */
    public final void setcRMPickListFields(final List<CRMPickListField> cRMPickListFields) {
        // The list reference is stored as given, and the getter returns that same reference, so a
        // change made through either one is seen by both.
        this.cRMPickListFields = cRMPickListFields;
    }

    /**
     * Sets the default value.
     *
     * @param defaultValue the new default value
     */
    public final void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the default value.
     *
     * @return the default value
     */
    public final String getDefaultValue() {
        return defaultValue;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public final int compareTo(final CRMCustomField cRMCustomField) {
        // Fields are ordered by label with String.compareTo, which is case-sensitive, so "Zip"
        // sorts before "city". Equal labels compare as 0, so a sorted set keeps only one of them.
        // Both labels must be set before sorting.
        return this.fieldLabel.compareTo(cRMCustomField.fieldLabel);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // isIdField and defaultValue are not part of this text.
        return "CRMCustomField [cRMPickListFields=" + cRMPickListFields + ", fieldId=" + fieldId + ", fieldLabel="
                + fieldLabel + ", fieldType=" + fieldType + ", fieldValue=" + fieldValue + ", isCustom=" + isCustom
                + ", isPicklist=" + isPicklist + "]";
    }

}
