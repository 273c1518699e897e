/*
 * Runs caller-supplied or generated SQL directly against a tenant's database schema: inserts,
 * updates and raw selects, with every other data operation rejected as unsupported. Each supported
 * operation follows the same order. It registers diagnostic transaction info from the tenant or
 * agent id, resolves the tenant through the session cache or tenant service, and builds or
 * rewrites the SQL. It then validates the SQL against the tenant schema pattern and runs it on a
 * pooled connection. Every path after validation logs an elapsed time to the "OLTPDirectDB" logger
 * and calls discardTransactionInfo before returning or throwing.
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

/**
 * The collaborators below are plain setter-injected fields with no null checks, so all of them
 * must be set before any operation is called.
 */
public final class OLTPDirectDBService extends DirectDBService {
	/**
	 * Class-named logger for developer debug traces; most calls are guarded by isDebugEnabled so
	 * the string concatenation is skipped when debug is off.
	 */
	private final Logger basicLogger;
	/**
	 * Separate named logger that receives the per-transaction audit lines: start, query text,
	 * tenant and schema, outcome and elapsed milliseconds.
	 */
	private final Logger customLogger;
	
	/**
	 * Used as the regex argument of String.split on the agent id, so regex metacharacters in it
	 * must be escaped.
	 */
	private String agentIdSplitCharacter;
	private DBService dBService;
	/**
	 * Consulted before tenantInfoService in getTenant; a hit avoids the service lookup.
	 */
	private CRMSessionCache cRMSessionCache;
	private TenantInfoService tenantInfoService;
	/**
	 * Passed unchanged to validateDirectDBQuery with each query, together with the tenant.
	 */
	private String tenantDBSchemaNamePattern;
	private EDSARequestValidator eDSARequestValidator;
	/**
	 * Holds per-transaction diagnostic context; every addTransactionInfo here is meant to be
	 * paired with a discardTransactionInfo on each exit path that follows validation.
	 */
	private MutualDiagnosticLogUtils mutualDiagnosticLogUtils;
	/**
	 * Builds the INSERT and UPDATE statements from the command object; only createObject and
	 * updateObject use it.
	 */
	private OLTPDirectDBCreateUtils oLTPDirectDBCreateUtils;
	
	/**
	 * Only the loggers are created here; every other field arrives through its setter.
	 */
	public OLTPDirectDBService() {
		basicLogger = Logger.getLogger(OLTPDirectDBService.class.getName());
		customLogger = Logger.getLogger("OLTPDirectDB");
	}
	
	/**
	 * Inserts one record and writes the generated ID back into the first element of the request's
	 * object array. The same command object is returned, mutated, not a copy.
	 */
	@Override
	public final EDSACommandObject createObject(
			EDSACommandObject eDSACommandObject) throws Exception {
		if (basicLogger.isDebugEnabled()) {
			basicLogger.debug("---Inside createObject : object type : "
					+ eDSACommandObject.getObjectType());
		}
		// Tenant is preferred over agent for diagnostic context. getTenant checks agent first, so
		// when both are present the log context uses the tenant while the schema comes from the
		// agent's tenant.
		if (eDSACommandObject.getTenant() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(
					eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(),
					eDSACommandObject.getTenant());
		} else if (eDSACommandObject.getAgent() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(
					eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(),
					eDSACommandObject.getAgent());
		} else {
			throw new EDSAException(
					"1003: Not supported : Tenant/Agent is not found in request");
		}
		// The cast assumes the cache and the tenant service both yield Tenant instances for these
		// keys.
		Tenant tenant = (Tenant) getTenant(eDSACommandObject);
		String insertQuery = oLTPDirectDBCreateUtils.createInsertQuery(
				eDSACommandObject, tenant, dBService);
		customLogger.info("Transaction start");
		customLogger.info("OLTP Direct-DB query: " + insertQuery);
		// completeTransStartTime covers validation as well, while transStartTime is set only just
		// before the statement runs. Failures before execution report time from the former.
		long completeTransStartTime = System.currentTimeMillis();
		// Zero means "not yet recorded"; each exit path fills in transEndTime only if execution
		// has not already set it.
		long transStartTime = 0, transEndTime = 0;
		customLogger.info("Tenant: " + tenant.getName() + ", DB schema : "
				+ tenant.getDbSchemaName());
		// Alias of the input, so the Id node added below is visible through the returned
		// reference.
		EDSACommandObject updatedEDSACommandObject = eDSACommandObject;
		boolean validationStatus = false;
		// The validator can reject in two ways: by throwing EDSAException, which is rethrown
		// as-is, or by returning false, which becomes a 1008 error below.
		try {
			validationStatus = eDSARequestValidator.validateDirectDBQuery(
					insertQuery, tenant, tenantDBSchemaNamePattern);
		} catch (EDSAException eDSAException) {
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + ", is failed");
			// transEndTime is always 0 at this point, so the elapsed time is measured from
			// completeTransStartTime.
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw eDSAException;
		}
		if (validationStatus) {
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + ", is successfull");
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				// Connection, statement and result set start as null so the finally block closes
				// only what was actually opened.
				connection = dBService.getConnection();
				statement = connection.createStatement();
				basicLogger.debug("---Inside createObject: DB query: "
						+ insertQuery);
				transStartTime = System.currentTimeMillis();
				// Naming the "ID" column asks the driver to expose that column's generated value
				// through getGeneratedKeys.
				statement.executeUpdate(insertQuery, new String[] { "ID" });
				transEndTime = System.currentTimeMillis();
				// Only the first generated key row is read, which matches the single-row insert
				// that createInsertQuery is expected to produce.
				resultSet = statement.getGeneratedKeys();
				// The write-back below assumes geteDSAObject() is non-null and has at least one
				// element. When no key row comes back, the object is returned without an Id node.
				if (resultSet != null && resultSet.next()) {
					basicLogger.debug("---Inside createObject: record id: "
							+ resultSet.getString(1));
					// A null key is still written into the Id node below; the check only changes
					// the log line.
					if (resultSet.getString(1) != null) {
						customLogger.info("Inserted record Id : "
								+ resultSet.getString(1));
					} else {
						customLogger.info("No record inserted");
					}
					// Set newly created record's id in the returning object.
					eDSACommandObject.geteDSAObject()[0] = CTLCRMMessageFormatUtils
							.addNode("Id", resultSet.getString(1),
									eDSACommandObject.geteDSAObject()[0]);
				}
			} catch (SQLException e) {
				// If getConnection or createStatement threw, transStartTime is still 0. Example: a
				// pool failure after 40 ms of validation logs 40 ms measured from
				// completeTransStartTime, not a huge value measured from 0.
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				if (transStartTime == 0) {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - completeTransStartTime)
							+ " msec(s)");
				} else {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
				}
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw processSQLException(e);
			} catch (EDSAException e) {
				// EDSAException is not thrown by JDBC itself; it can come from the project calls
				// inside the try. It is logged and rethrown unchanged, unlike SQLException, which
				// goes through processSQLException.
				customLogger.info("Query execution returned: " + e.getMessage());
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				customLogger.info("Transaction end. Returning error to user. Time consumed: "
						+ (transEndTime - transStartTime) + " msec(s)");
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw e;
			} finally {
				// A close failure replaces any exception already propagating from the try block
				// and surfaces as error 1010. Diagnostic info is discarded again in that case.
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
				} catch (SQLException e) {
					if (transEndTime == 0) {
						transEndTime = System.currentTimeMillis();
					}
					customLogger.info("Transaction end. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
					mutualDiagnosticLogUtils.discardTransactionInfo();
					throw new EDSAException(
							"1010: DB issue : Problem while closing DB connection",
							e);
				}
			}
			// Reached only after a successful execution, where transEndTime was already set, so
			// this guard normally does nothing.
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Time consumed: "
					+ (transEndTime - transStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			return updatedEDSACommandObject;
		} else {
			// validateDirectDBQuery returned false without throwing; the query is reported to the
			// caller as invalid (1008).
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + " is failed");
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw new EDSAException("1008: Input value is not valid : Query is not valid");
		}
	}
	
	/**
	 * Deleting records is not offered through direct DB access; every call fails with 1003 after a
	 * debug trace.
	 */
	@Override
	public final boolean deleteObject(
			EDSACommandObject eDSACommandObject, String idToBeDeleted)
			throws Exception {
		basicLogger.debug("---Inside deleteObject id: " + idToBeDeleted);
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the CRM");
	}
	
	/**
	 * Without a query string there is nothing to run, so this overload always fails with 1003.
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSAComandObject)
			throws Exception {
		basicLogger.debug("---Inside getObjects");
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the CRM");
	}
	
	/**
	 * Runs a caller-supplied SELECT after rewriting it to the tenant's schema, and converts the
	 * rows into the returned command object.
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSACommandObject, String query) throws Exception {
		if (basicLogger.isDebugEnabled()) {
			basicLogger.debug("---Inside getObjects query: " + query
					+ " & ext trans id: "
					+ eDSACommandObject.geteDSATransId());
		}
		// The same tenant-over-agent preference as createObject. Here "Transaction start" is
		// logged only after the context is registered, and the query is logged only once
		// validation passes.
		if (eDSACommandObject.getTenant() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(
					eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(),
					eDSACommandObject.getTenant());
		} else if (eDSACommandObject.getAgent() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(
					eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(),
					eDSACommandObject.getAgent());
		} else {
			throw new EDSAException(
					"1003: Not supported : Tenant/Agent is not found in request");
		}
		customLogger.info("Transaction start");
		long completeTransStartTime = System.currentTimeMillis();
		long transStartTime = 0, transEndTime = 0;
		// Resolved before the query is touched, because replaceTenantDBSchema needs the tenant to
		// rewrite the schema reference.
		Tenant tenant = (Tenant) getTenant(eDSACommandObject);
		customLogger.info("Tenant: " + tenant.getName() + ", DB schema : "
				+ tenant.getDbSchemaName());
		EDSACommandObject updatedEDSACommandObject = eDSACommandObject;
		// Starts as the raw query so the variable is initialised even if the rewrite throws. Only
		// the rewritten text is validated and executed.
		String updatedQuery = query;
		boolean validationStatus = false;
		try {
			// A failure in the rewrite is caught by the same handler as a validation failure and
			// reported as a failed authorization.
			updatedQuery = eDSARequestValidator.replaceTenantDBSchema(query,
					tenant);
			validationStatus = eDSARequestValidator.validateDirectDBQuery(
					updatedQuery, tenant, tenantDBSchemaNamePattern);
			customLogger.info("OLTP Direct-DB query: " + updatedQuery);
		} catch (EDSAException eDSAException) {
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + ", is failed");
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw eDSAException;
		}
		if (validationStatus) {
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + ", is successfull");
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				connection = dBService.getConnection();
				statement = connection.createStatement();
				if (basicLogger.isDebugEnabled()) {
					basicLogger.debug("---Inside getObjects: DB query: "
							+ updatedQuery);
				}
				transStartTime = System.currentTimeMillis();
				// executeQuery is used here instead of executeUpdate, so a non-SELECT statement
				// that passes validation would fail in the driver with an SQLException.
				resultSet = statement.executeQuery(updatedQuery);
				transEndTime = System.currentTimeMillis();
				// Converts rows using the request's time zone and the tenant's time zone. The
				// result replaces the returned object and may be null or hold no object array.
				updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBResultSet(
						resultSet, eDSACommandObject,
						eDSACommandObject.getTimeZone(), tenant.getTimeZone());
				// A null result and a null object array are both logged as "No records found", and
				// either is returned to the caller as-is.
				if (updatedEDSACommandObject != null) {
					if (updatedEDSACommandObject.geteDSAObject() != null) {
						customLogger.info("Records found : "
								+ updatedEDSACommandObject.geteDSAObject().length);
					} else {
						customLogger.info("No records found");
					}
				} else {
					customLogger.info("No records found");
				}
			} catch (SQLException e) {
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				// Distinguishes a failure before execution (measured from the whole transaction
				// start) from one during execution (measured from just before executeQuery).
				if (transStartTime == 0) {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - completeTransStartTime)
							+ " msec(s)");
				} else {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
				}
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw processSQLException(e);
			} catch (EDSAException e) {
				// Any EDSAException raised inside the try, including one from processDBResultSet,
				// is logged with its message and rethrown unchanged.
				customLogger.info("Query execution returned: " + e.getMessage());
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				customLogger.info("Transaction end. Returning error to user. Time consumed: "
						+ (transEndTime - transStartTime) + " msec(s)");
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw e;
			} finally {
				// The result set stays open until this block, so processDBResultSet must finish
				// reading rows before the try ends.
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
				} catch (SQLException e) {
					if (transEndTime == 0) {
						transEndTime = System.currentTimeMillis();
					}
					customLogger.info("Transaction end. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
					mutualDiagnosticLogUtils.discardTransactionInfo();
					throw new EDSAException(
							"1010: DB issue : Problem while closing DB connection",
							e);
				}
			}
			// On success transEndTime was set right after executeQuery. The logged time therefore
			// excludes result conversion.
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Time consumed: "
					+ (transEndTime - transStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			return updatedEDSACommandObject;
		} else {
			// The validator returned false for the rewritten query.
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + " is failed");
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw new EDSAException(
					"1008: Input value is not valid : Query is not valid");
		}
	}
	
	/**
	 * Column selection is not supported, so this overload always fails with 1003.
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSAComandObject, String query, String select)
			throws Exception {
		basicLogger.debug("---Inside getObjects query: " + query
				+ " & select: " + select);
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * Column selection and ordering are not supported, so this overload always fails with 1003.
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSAComandObject, String query, String select,
			String order) throws Exception {
		basicLogger.debug("---Inside getObjects query: " + query
				+ " & select: " + select + " & order: " + order);
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * Counting is not offered through direct DB access; this overload always fails with 1003.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSAComandObject) throws Exception {
		basicLogger.debug("---Inside getObjectsCount");
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * Counting with a query is rejected the same way, after logging the query at debug level.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSAComandObject, String query) throws Exception {
		basicLogger.debug("---Inside getObjectsCount query: " + query);
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * Applies a generated UPDATE to the tenant's schema and returns the input object unchanged.
	 * The affected row count is only logged.
	 */
	@Override
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommand)
			throws Exception {
		if (basicLogger.isDebugEnabled()) {
			basicLogger.debug("---Inside updateObject : object type : "
					+ eDSACommand.getObjectType());
		}
		// The same diagnostic-context registration and 1003 rejection as the other supported
		// operations.
		if (eDSACommand.getTenant() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(
					eDSACommand.geteDSATransId(),
					eDSACommand.getExtTransId(), eDSACommand.getTenant());
		} else if (eDSACommand.getAgent() != null) {
			mutualDiagnosticLogUtils.addTransactionInfo(
					eDSACommand.geteDSATransId(),
					eDSACommand.getExtTransId(), eDSACommand.getAgent());
		} else {
			throw new EDSAException(
					"1003: Not supported : Tenant/Agent is not found in request");
		}
		// Must precede query building, because createUpdateQuery takes the resolved tenant.
		Tenant tenant = (Tenant) getTenant(eDSACommand);
		// Built before "Transaction start" is logged and before timing begins, so a failure here
		// produces no transaction log lines and no discard call.
		String updateQuery = oLTPDirectDBCreateUtils.createUpdateQuery(
				eDSACommand, tenant, dBService);
		customLogger.info("Transaction start");
		customLogger.info("OLTP Direct-DB query: " + updateQuery);
		long completeTransStartTime = System.currentTimeMillis();
		long transStartTime = 0, transEndTime = 0;
		customLogger.info("Tenant: " + tenant.getName() + ", DB schema : "
				+ tenant.getDbSchemaName());
		EDSACommandObject updatedEDSACommandObject = eDSACommand;
		boolean validationStatus = false;
		try {
			validationStatus = eDSARequestValidator.validateDirectDBQuery(
					updateQuery, tenant, tenantDBSchemaNamePattern);
		} catch (EDSAException eDSAException) {
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + ", is failed");
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw eDSAException;
		}
		if (validationStatus) {
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + ", is successfull");
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				connection = dBService.getConnection();
				statement = connection.createStatement();
				basicLogger.debug("---Inside updateObject: DB query: "
						+ updateQuery);
				transStartTime = System.currentTimeMillis();
				// executeUpdate returns the affected row count. Zero means the statement matched
				// nothing, which is logged but is not an error.
				int updateStatus = statement.executeUpdate(updateQuery);
				transEndTime = System.currentTimeMillis();
				basicLogger.debug("---Inside updateObject: updated record count: "
						+ updateStatus);
				// Example: an UPDATE matching 3 rows logs "Updated record(s) count : 3"; one
				// matching 0 rows logs "No record(s) updated", and the method still returns
				// normally.
				if (updateStatus >= 1) {
					customLogger.info("Updated record(s) count : "
							+ updateStatus);
				} else {
					customLogger.info("No record(s) updated");
				}
			} catch (SQLException e) {
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				if (transStartTime == 0) {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - completeTransStartTime)
							+ " msec(s)");
				} else {
					customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
				}
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw processSQLException(e);
			} catch (EDSAException e) {
				customLogger.info("Query execution returned: " + e.getMessage());
				if (transEndTime == 0) {
					transEndTime = System.currentTimeMillis();
				}
				customLogger.info("Transaction end. Returning error to user. Time consumed: "
						+ (transEndTime - transStartTime) + " msec(s)");
				mutualDiagnosticLogUtils.discardTransactionInfo();
				throw e;
			} finally {
				// In this method resultSet is never assigned, so only the statement and connection
				// are closed here.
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
				} catch (SQLException e) {
					if (transEndTime == 0) {
						transEndTime = System.currentTimeMillis();
					}
					customLogger.info("Transaction end. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
					mutualDiagnosticLogUtils.discardTransactionInfo();
					throw new EDSAException(
							"1010: DB issue : Problem while closing DB connection",
							e);
				}
			}
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Time consumed: "
					+ (transEndTime - transStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			// The caller gets back the same object it passed in; nothing from the update is
			// written into it.
			return updatedEDSACommandObject;
		} else {
			// Validation returned false for the generated UPDATE statement.
			customLogger.info("Authorization with DB schema : "
					+ tenant.getDbSchemaName() + " is failed");
			if (transEndTime == 0) {
				transEndTime = System.currentTimeMillis();
			}
			customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			mutualDiagnosticLogUtils.discardTransactionInfo();
			throw new EDSAException(
					"1008: Input value is not valid : Query is not valid");
		}
	}
	
	/**
	 * Resolves the tenant record for a request, first from the session cache and then from the
	 * tenant service. Returns null only when neither an agent nor a tenant is present, which the
	 * public callers rule out beforehand.
	 */
	private final BasicObject getTenant(
			EDSACommandObject eDSACommandObject) throws Exception {
		basicLogger.debug("---Inside getTenant");
		BasicObject basicObject = null;
		// The agent is checked before the tenant, so an agent id wins when both are set.
		if (eDSACommandObject.getAgent() != null) {
			basicLogger.debug("---Inside getTenant, found agent: "
					+ eDSACommandObject.getAgent()
					+ " extracting tenant info from it");
			// The cache key is the text before the first split match. Example: with split
			// character "_" and agent " acme_42 ", trim gives "acme_42" and the key becomes
			// "acme". An agent id without the separator is used whole.
			basicObject = (BasicObject) cRMSessionCache
					.recover(eDSACommandObject.getAgent().trim()
							.split(agentIdSplitCharacter)[0]);
			// The service is called with the same derived key; the result is not written back into
			// the cache here.
			if (basicObject == null) {
				basicObject = getTenantInfoService().getTenantInformation(
						eDSACommandObject.getAgent().trim()
								.split(agentIdSplitCharacter)[0], false);
			}
		} else if (eDSACommandObject.getTenant() != null) {
			// A tenant id is used as the cache key exactly as given, without trimming, unlike the
			// agent path.
			basicLogger.debug("---Inside getTenant, tenant: "
					+ eDSACommandObject.getTenant());
			basicObject = (BasicObject) cRMSessionCache
					.recover(eDSACommandObject.getTenant());
			// The service fallback uses the untrimmed tenant id as well.
			if (basicObject == null) {
				basicObject = getTenantInfoService().getTenantInformation(
						eDSACommandObject.getTenant(), false);
			}
		}
		// Callers cast the result to Tenant and immediately read its name and schema.
		return basicObject;
	}
	
	/**
	 * The getters and setters below expose the injected collaborators and configuration strings
	 * without validation or copying.
	 */
	public final String getAgentIdSplitCharacter() {
		return agentIdSplitCharacter;
	}
	
	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}
	
	/**
	 * getConnection on this service is called once per executed statement, and the connection is
	 * closed in each finally block.
	 */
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
	
	/**
	 * Read only when passed through to validateDirectDBQuery.
	 */
	public final String getTenantDBSchemaNamePattern() {
		return tenantDBSchemaNamePattern;
	}
	
	public final void setTenantDBSchemaNamePattern(
			String tenantDBSchemaNamePattern) {
		this.tenantDBSchemaNamePattern = tenantDBSchemaNamePattern;
	}

	public final EDSARequestValidator geteDSARequestValidator() {
		return eDSARequestValidator;
	}
	
	public final void seteDSARequestValidator(
			EDSARequestValidator eDSARequestValidator) {
		this.eDSARequestValidator = eDSARequestValidator;
	}

	/**
	 * This instance is shared across calls, so its add/discard pairing is what keeps one request's
	 * context from leaking into the next.
	 */
	public final MutualDiagnosticLogUtils getMutualDiagnosticLogUtils() {
		return mutualDiagnosticLogUtils;
	}

	public final void setMutualDiagnosticLogUtils(
			MutualDiagnosticLogUtils mutualDiagnosticLogUtils) {
		this.mutualDiagnosticLogUtils = mutualDiagnosticLogUtils;
	}

	public final OLTPDirectDBCreateUtils getoLTPDirectDBCreateUtils() {
		return oLTPDirectDBCreateUtils;
	}

	/**
	 * Replacing this changes how INSERT and UPDATE text is produced; the result still goes through
	 * validateDirectDBQuery before it runs.
	 */
	public final void setoLTPDirectDBCreateUtils(
			OLTPDirectDBCreateUtils oLTPDirectDBCreateUtils) {
		this.oLTPDirectDBCreateUtils = oLTPDirectDBCreateUtils;
	}
}
