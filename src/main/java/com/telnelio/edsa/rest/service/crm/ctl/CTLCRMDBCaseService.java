/*
 * Rejects every case operation: each of the nine overridden create, read, count, update and delete
 * methods throws EDSAException with code 1003 without touching any state. The dBService and
 * splitString fields are only stored and returned by their accessors.
 */
package com.telnelio.edsa.rest.service.crm.ctl;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.rest.resource.EDSACommandObject;

public final class CTLCRMDBCaseService extends CTLCRMDBObjectService {

	/**
	 * Each override throws at once, so null arguments and any query, select or order values are
	 * never inspected.
	 */
	@Override
	public final EDSACommandObject createObject(final EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final boolean deleteObject(final EDSACommandObject eDSACommandObject, final String idToBeDeleted) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query, final String select) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query, final String select, final String order)
			throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject, final String query) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject updateObject(final EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * 
	 * @return DBService
	 */
	public final DBService getdBService() {
		return dBService;
	}

	/**
	 * 
	 * @param dBService
	 */
	public final void setdBService(final DBService dBService) {
		this.dBService = dBService;
	}
	
	/**
	 * 
	 * @return splitString
	 */
	public final String getSplitString() {
		return splitString;
	}

	/**
	 * 
	 * @param splitString
	 */
	public final void setSplitString(final String splitString) {
		this.splitString = splitString;
	}

	/**
	 * Stored and returned by its accessors only; no operation in this class reads it.
	 */
	private String splitString;
	
	/**
	 * Like splitString, it is injected through setdBService but read by no operation here, since
	 * every operation throws first.
	 */
	private DBService dBService;

}
