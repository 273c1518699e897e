/*
 * Fills the follow-up slot of the service hierarchy with operations that all refuse work: every
 * create, read, count, update and delete override throws an EDSAException with code 1003 before
 * touching any state. The DBService and split string fields are only stored and returned by their
 * accessors; no operation reads them.
 */
package com.telnelio.edsa.rest.service.crm.ctl;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.rest.resource.EDSACommandObject;

/**
 * Follow-up service; none of its operations is supported.
 *
 */
public final class CTLCRMDBFollowUpService extends CTLCRMDBObjectService {
	/**
	 * This property holds the dBService 
	 */
	private DBService dBService;

	/**
	 * Stored and returned only; no method of this class splits anything with it.
	 */
	private String splitString;
	
	/**
	 * Like every override below, this throws at once. A caller gets the same code 1003 for each
	 * operation and can check for it to tell "not supported" apart from a database failure.
	 */
	@Override
	public final EDSACommandObject createObject(
			final EDSACommandObject edsaCommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final boolean deleteObject(
			final EDSACommandObject edsaCommandObject, final String idToBeDeleted)
			throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * All four getObjects overloads refuse alike, whatever query, select or order is passed,
	 * including null.
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject, final String query)
			throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject, final String query,
			final String select) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject, final String query,
			final String select, final String order) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Both count overloads throw, so no count is ever placed on the command object here.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			final EDSACommandObject edsaCommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(
			final EDSACommandObject edsaCommandObject, final String query)
			throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject updateObject(
			final EDSACommandObject edsaCommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * @return the dBService
	 */
	public final DBService getdBService() {
		// Returns whatever was injected; this class never takes a connection from it.
		return dBService;
	}

	/**
	 * @param dBService the dBService to set
	 */
	public final void setdBService(final DBService dBService) {
		this.dBService = dBService;
	}

	/**
	 * @return the splitString
	 */
	public final String getSplitString() {
		return splitString;
	}

	/**
	 * @param splitString the splitString to set
	 */
	public final void setSplitString(final String splitString) {
		this.splitString = splitString;
	}

}
