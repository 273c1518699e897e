package com.telnelio.edsa.rest.service.crm.ctl.dto;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * The Class DBCustomFields.
 */
public final class DBCustomFields implements SQLData {

	/** The wp j_ text. */
	private String WPJ_TEXT;

	/** The wp j_ text unique. */
	private String WPJ_TEXT_UNIQUE;

	/** The wp j_ date. */
	private Date WPJ_DATE;

	/** The wp j_ picklist. */
	private Long WPJ_PICKLIST;

	/**
	 * Instantiates a new dB custom fields.
	 */
	public DBCustomFields() { /* empty constructor */}

	/**
	 * Instantiates a new dB custom fields.
	 * 
	 * @param fieldValue
	 *            the field value
	 */
	public DBCustomFields(final Object fieldValue) {
		// The field is picked by runtime type, and only String, java.sql.Date and Long are
		// recognised. A java.util.Date, an Integer or null leaves every field null.
		// WPJ_TEXT_UNIQUE is never set here.
		if (fieldValue instanceof String) {
			this.WPJ_TEXT = (String) fieldValue;
		} else if (fieldValue instanceof Date) {
			this.WPJ_DATE = (Date) fieldValue;
		} else if (fieldValue instanceof Long) {
			this.WPJ_PICKLIST = (Long) fieldValue;
		}
	}

	/**
	 * Gets the wp j_ text.
	 * 
	 * @return the wp j_ text
	 */
	public final String getWPJ_TEXT() {
		return WPJ_TEXT;
	}

	/**
	 * Sets the wp j_ text.
	 * 
	 * @param wPJTEXT
	 *            the new wp j_ text
	 */
	public final void setWPJ_TEXT(final String wPJTEXT) {
		WPJ_TEXT = wPJTEXT;
	}

	/**
	 * Gets the wp j_ text unique.
	 * 
	 * @return the wp j_ text unique
	 */
	public final String getWPJ_TEXT_UNIQUE() {
		return WPJ_TEXT_UNIQUE;
	}

	/**
	 * Sets the wp j_ text unique.
	 * 
	 * @param wPJTEXTUNIQUE
	 *            the new wp j_ text unique
	 */
	public final void setWPJ_TEXT_UNIQUE(final String wPJTEXTUNIQUE) {
		WPJ_TEXT_UNIQUE = wPJTEXTUNIQUE;
	}

	/**
	 * Gets the wp j_ date.
	 * 
	 * @return the wp j_ date
	 */
	public final Date getWPJ_DATE() {
		return WPJ_DATE;
	}

	/**
	 * Sets the wp j_ date.
	 * 
	 * @param wPJDATE
	 *            the new wp j_ date
	 */
	public final void setWPJ_DATE(final Date wPJDATE) {
		WPJ_DATE = wPJDATE;
	}

	/**
	 * Gets the wp j_ picklist.
	 * 
	 * @return the wp j_ picklist
	 */
	public final Long getWPJ_PICKLIST() {
		return WPJ_PICKLIST;
	}

	/**
	 * Sets the wp j_ picklist.
	 * 
	 * @param wPJPICKLIST
	 *            the new wp j_ picklist
	 */
	public final void setWPJ_PICKLIST(final Long wPJPICKLIST) {
		WPJ_PICKLIST = wPJPICKLIST;
	}

	@Override
	public final String toString() {
		return "CUSTOM_FIELDS [WPJ_DATE=" + WPJ_DATE + ", WPJ_PICKLIST="
				+ WPJ_PICKLIST + ", WPJ_TEXT=" + WPJ_TEXT + ", WPJ_TEXT_UNIQUE="
				+ WPJ_TEXT_UNIQUE + "]";
	}

	@Override
	public final String getSQLTypeName() throws SQLException {
		// This is the fixed SQL type name that the driver and any type map use to match this class
		// to the database object type.
		return "WPJADMIN.CUSTOM_FIELDS";
	}

	@Override
	public final void readSQL(final SQLInput stream, final String typeName)
			throws SQLException {
		// Attributes must be read in the order they are declared in the database type, and this
		// order must match writeSQL.
		this.WPJ_TEXT = stream.readString();
		this.WPJ_TEXT_UNIQUE = stream.readString();
		this.WPJ_DATE = stream.readDate();
		final long picklist = stream.readLong();
		this.WPJ_PICKLIST = stream.wasNull() ? null : picklist;
	}

	@Override
	public final void writeSQL(final SQLOutput stream) throws SQLException {
		// The write order mirrors readSQL. Changing one without the other shifts every attribute
		// into the wrong slot.
		stream.writeString(WPJ_TEXT);
		stream.writeString(WPJ_TEXT_UNIQUE);
		stream.writeDate(WPJ_DATE);
		stream.writeBigDecimal(WPJ_PICKLIST == null ? null : BigDecimal.valueOf(WPJ_PICKLIST));
	}
}
