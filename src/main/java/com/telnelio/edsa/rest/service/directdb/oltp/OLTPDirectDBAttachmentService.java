/*
 * Serves attachment reads straight from a tenant's database schema. Every other DirectDBService
 * operation here is rejected with a 1003 "not supported" EDSAException. The one working path is
 * the three-argument getObjects. It registers the transaction with the diagnostic log utility and
 * resolves the tenant, first from the session cache and then from the tenant info service. It then
 * builds the attachment SQL for that tenant's schema, has the request validator approve it, runs
 * it on a connection from dBService, and hands the result set to the BLOB processor. Collaborators
 * and settings arrive through setters and must all be set before that method is called.
 */
package com.telnelio.edsa.rest.service.directdb.oltp;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMMessageFormatUtils;
import com.telnelio.edsa.rest.service.directdb.DirectDBService;
import com.telnelio.edsa.rest.service.log.MutualDiagnosticLogUtils;
import com.telnelio.edsa.rest.service.validator.EDSARequestValidator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public final class OLTPDirectDBAttachmentService extends DirectDBService {

	private final Logger						basicLogger						= Logger
																						.getLogger(OLTPDirectDBAttachmentService.class
																								.getName());
	/**
	 * Logs to the named category "OLTPDirectDB", so the transaction start, authorization and
	 * timing lines are kept apart from the class-named debug logger above.
	 */
	private final Logger						customLogger					= Logger
																						.getLogger("OLTPDirectDB");
	/**
	 * Used as a regular expression by String.split, and only the text before its first match
	 * becomes the tenant key; with "_", agent "t1_42" yields "t1".
	 */
	private String								agentIdSplitCharacter;
	private DBService							dBService;
	private CRMSessionCache						cRMSessionCache;
	private TenantInfoService					tenantInfoService;
	/**
	 * Passed unchanged to validateDirectDBQuery together with the query and tenant; how it is
	 * matched is up to the validator.
	 */
	private String								tenantDBSchemaNamePattern;
	private EDSARequestValidator				eDSARequestValidator;
	private MutualDiagnosticLogUtils			mutualDiagnosticLogUtils;
	/**
	 * This and maxBlobSizeAllowed are only handed on to processDBBLOBResultSet; a long left unset
	 * stays 0.
	 */
	private String								tempFolderLocation;
	private long								maxBlobSizeAllowed;

	/**
	 * Like every override here except getObjects with objectId and objectType, this always throws
	 * a 1003 EDSAException after a debug line and never opens a connection.
	 */
	@Override
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject) throws Exception {
		basicLogger.debug("---Inside createObject");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	@Override
	public final boolean deleteObject(EDSACommandObject eDSACommandObject, String idToBeDeleted) throws Exception {
		basicLogger.debug("---Inside deleteObject id: " + idToBeDeleted);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject) throws Exception {
		basicLogger.debug("---Inside getObjects");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query) throws Exception {
		basicLogger.debug("---Inside getObjects query: " + query);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String objectId, String objectType)
			throws Exception {
		basicLogger.debug("---Inside getObjects objectId: " + objectId + " & object type: " + objectType
				+ " & ext trans id: " + eDSACommandObject.geteDSATransId());
		// Tenant is checked before agent here, but getTenant checks agent first, so when both are
		// set the diagnostic context uses the tenant name while the schema comes from the agent
		// id.
		if (eDSACommandObject.getTenant() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(), eDSACommandObject.getTenant());
		} else if (eDSACommandObject.getAgent() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(), eDSACommandObject.getAgent());
		} else {
			// Thrown before any transaction info is registered, so there is nothing to discard.
			throw new EDSAException("1003: Not supported : Tenant/Agent is not found in request");
		}
		customLogger.info("Transaction start");
		customLogger.info("OLTP Direct-DB objectId: " + objectId);
		// transStartTime and transEndTime stay 0 until the query runs; the error paths use 0 as a
		// "not reached" marker to pick the start time for the reported duration.
		long completeTransStartTime = System.currentTimeMillis();
		long transStartTime = 0;
		long transEndTime = 0;
		Tenant tenant = (Tenant) getTenant(eDSACommandObject);
		customLogger.info("Tenant: " + tenant.getName() + ", DB schema : " + tenant.getDbSchemaName());
		EDSACommandObject updatedEDSACommandObject = eDSACommandObject;
		// The SQL is assembled from the schema name, object type and object id, so the validator
		// call below is the only check before it runs.
		String query = CTLCRMMessageFormatUtils.createAttachmentSQLString(tenant.getDbSchemaName(), objectType,
				objectId);
		// Validation
		boolean validationStatus = false;
		try {
			// Actual call to validator service
			validationStatus = eDSARequestValidator.validateDirectDBQuery(query, tenant, tenantDBSchemaNamePattern);
		} catch (EDSAException eDSAException) {
			customLogger.info("Authorization with DB schema : " + tenant.getDbSchemaName() + ", is failed");
			// Nothing has run yet, so transEndTime is still 0 and the duration is measured from
			// completeTransStartTime.
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw eDSAException;
		}
		if (validationStatus == true) {
			customLogger.info("Authorization with DB schema : " + tenant.getDbSchemaName() + ", is successfull");
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				// Execute the query
				connection = dBService.getConnection();
				statement = connection.createStatement();
				basicLogger.debug("---Inside getObjects: DB query: " + query);
				// Only executeQuery is bracketed, so the success log excludes getting the
				// connection and processing the BLOBs.
				transStartTime = System.currentTimeMillis();
				resultSet = statement.executeQuery(query);
				transEndTime = System.currentTimeMillis();
				// The returned command object is passed back to the caller as is; a null object
				// and a null eDSAObject array are both logged as no records.
				updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBBLOBResultSet(resultSet,
						eDSACommandObject, tempFolderLocation, maxBlobSizeAllowed);
				if (updatedEDSACommandObject != null) {
					if (updatedEDSACommandObject.geteDSAObject() != null) {
						customLogger
								.info("Records found : " + updatedEDSACommandObject.geteDSAObject().length);
					} else {
						customLogger.info("No records found");
					}
				} else {
					customLogger.info("No records found");
				}
			} catch (SQLException sqlException) {
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				// A start time of 0 means getConnection or createStatement failed, so the duration
				// falls back to the whole transaction; otherwise it covers the query alone, e.g.
				// start 1000 and failure 1040 gives 40 msec.
				if (transStartTime == 0) {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - completeTransStartTime) + " msec(s)");
				} else {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
				}
				mutualDiagnosticLogUtils.discardTransactionInfo();
				// The superclass turns the SQLException into the exception that is thrown to the
				// caller.
				throw super.processSQLException(sqlException);
			} catch (EDSAException eDSAException) {
				customLogger.info("Query execution returned: " + eDSAException.getMessage());
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				customLogger.info("Transaction end. Returning error to user. Time consumed: "
						+ (transEndTime - transStartTime) + " msec(s)");
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw eDSAException;
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
					if (connection != null) {
						connection.close();
					}
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException sqlException) {
					if (transEndTime == 0) {
						transEndTime = System.currentTimeMillis();
					}
					customLogger.info("Transaction end. Time consumed: " + (transEndTime - transStartTime)
							+ " msec(s)");
					mutualDiagnosticLogUtils.discardTransactionInfo();
					throw new EDSAException("1010: DB issue : Problem while closing DB connection", sqlException);
				}
			}
			// On success transEndTime was already set after executeQuery, so this check leaves it
			// unchanged.
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Time consumed: " + (transEndTime - transStartTime) + " msec(s)");
			// Discarded before returning so the diagnostic context is cleared once the request
			// ends, as on every error path above.
			mutualDiagnosticLogUtils.discardTransactionInfo();
			return updatedEDSACommandObject;
		} else {
			// Reached when the validator returns false without throwing; the query never runs and
			// the caller gets a 1008 EDSAException.
			customLogger.info("Authorization with DB schema : " + tenant.getDbSchemaName() + " is failed");
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw new EDSAException("1008: Input value is not valid : Query is not valid");
		}
	}

	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select,
			String order) throws Exception {
		basicLogger.debug("---Inside getObjects query: " + query + " & select: " + select + " & order: " + order);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject) throws Exception {
		basicLogger.debug("---Inside getObjectsCount");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject, String query) throws Exception {
		basicLogger.debug("---Inside getObjectsCount query: " + query);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommandObject) throws Exception {
		basicLogger.debug("---Inside updateObject");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	// ------------------------------------ Util methods------------------------------------

	private final BasicObject getTenant(EDSACommandObject eDSACommandObject) throws Exception {
		// Looks the tenant up by the trimmed agent prefix when an agent is present, or else by the
		// tenant value as given, without trimming. The session cache is asked first and the tenant
		// info service, with false, only on a miss. The result is null when neither field is set
		// or both lookups return null.
		basicLogger.debug("---Inside getTenant");
		BasicObject tenant = null;
		if (eDSACommandObject.getAgent() != null) {
			basicLogger.debug("---Inside getTenant, found agent: " + eDSACommandObject.getAgent()
					+ " extracting tenant info from it");
			tenant = (BasicObject) cRMSessionCache.recover(eDSACommandObject.getAgent().trim()
					.split(agentIdSplitCharacter)[0]);
			if (tenant == null) {
				tenant = getTenantInfoService().getTenantInformation(
						eDSACommandObject.getAgent().trim().split(agentIdSplitCharacter)[0], false);
			}
		} else if (eDSACommandObject.getTenant() != null) {
			basicLogger.debug("---Inside getTenant, tenant: " + eDSACommandObject.getTenant());
			tenant = (BasicObject) cRMSessionCache.recover(eDSACommandObject.getTenant());
			if (tenant == null) {
				tenant = getTenantInfoService().getTenantInformation(eDSACommandObject.getTenant(), false);
			}
		}
		return tenant;
	}

	/**
	 * The accessors below only store and return the injected values without checks, so a missing
	 * collaborator or setting shows up only when getObjects reaches it.
	 */
	public final String getAgentIdSplitCharacter() {
		return agentIdSplitCharacter;
	}

	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	public final DBService getdBService() {
		return dBService;
	}

	public final void setdBService(DBService dBService) {
		this.dBService = dBService;
	}

	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	public final void setcRMSessionCache(CRMSessionCache cRMSessionCache) {
		this.cRMSessionCache = cRMSessionCache;
	}

	public final TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	public final void setTenantInfoService(TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

	public final String getTenantDBSchemaNamePattern() {
		return tenantDBSchemaNamePattern;
	}

	public final void setTenantDBSchemaNamePattern(String tenantDBSchemaNamePattern) {
		this.tenantDBSchemaNamePattern = tenantDBSchemaNamePattern;
	}

	public final EDSARequestValidator geteDSARequestValidator() {
		return eDSARequestValidator;
	}

	public final void seteDSARequestValidator(EDSARequestValidator eDSARequestValidator) {
		this.eDSARequestValidator = eDSARequestValidator;
	}

	public final MutualDiagnosticLogUtils getMutualDiagnosticLogUtils() {
		return mutualDiagnosticLogUtils;
	}

	public final void setMutualDiagnosticLogUtils(MutualDiagnosticLogUtils mutualDiagnosticLogUtils) {
		this.mutualDiagnosticLogUtils = mutualDiagnosticLogUtils;
	}

	public final String getTempFolderLocation() {
		return tempFolderLocation;
	}

	public final void setTempFolderLocation(String tempFolderLocation) {
		this.tempFolderLocation = tempFolderLocation;
	}

	public final long getMaxBlobSizeAllowed() {
		return maxBlobSizeAllowed;
	}

	public final void setMaxBlobSizeAllowed(long maxBlobSizeAllowed) {
		this.maxBlobSizeAllowed = maxBlobSizeAllowed;
	}
}
