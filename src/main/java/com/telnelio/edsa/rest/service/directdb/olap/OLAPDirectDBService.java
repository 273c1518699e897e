/*
 * Runs a read-only SQL query sent for one tenant and returns the rows packed into an
 * EDSACommandObject; every other data operation is rejected with a 1003 error. getObjects(query)
 * opens a diagnostic context keyed by the request's tenant or agent, and resolves the tenant
 * through getTenant (cache first, then TenantInfoService). It then has the injected validator
 * approve the query against the tenant and the schema-name pattern, runs the query on a pooled
 * connection and converts the result set. Every exit path logs elapsed time on the "OLAPDirectDB"
 * logger and discards the diagnostic context. All collaborators come in through setters and must
 * be set before any call.
 */
package com.telnelio.edsa.rest.service.directdb.olap;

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
 * OLAPDirect DB Service
 * 
 */
public final class OLAPDirectDBService extends DirectDBService
{
	/**
	 * Debug tracing goes to the class logger, while the named "OLAPDirectDB" logger below records
	 * each transaction's start, query, tenant and elapsed time.
	 */
	private final Logger basicLogger = Logger.getLogger(OLAPDirectDBService.class.getName());
	private final Logger customLogger = Logger.getLogger("OLAPDirectDB");

	/**
	 * Passed to String.split, so it acts as a regular expression; the first piece of the trimmed
	 * agent id is the tenant key, e.g. with "_" the agent " t1_a7 " gives "t1".
	 */
	private String agentIdSplitCharacter;
	private DBService dBService;
	private CRMSessionCache cRMSessionCache;
	private TenantInfoService tenantInfoService;
	private String tenantDBSchemaNamePattern;
	private EDSARequestValidator eDSARequestValidator;
	private MutualDiagnosticLogUtils mutualDiagnosticLogUtils;

	/**
	 * Constructor
	 * 
	 */
	public OLAPDirectDBService()
	{
		// nothing to do
	}

	/**
	 * Always throws error 1003 after a debug line; the other unsupported overloads below behave
	 * the same way.
	 */
	@Override
	public final EDSACommandObject createObject(final EDSACommandObject eDSACommandObject) throws Exception
	{
		this.basicLogger.debug("---Inside createObject");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final boolean deleteObject(final EDSACommandObject eDSACommandObject, final String idToBeDeleted)
			throws Exception
	{
		this.basicLogger.debug("---Inside deleteObject id: " + idToBeDeleted);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject) throws Exception
	{
		this.basicLogger.debug("---Inside getObjects");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * The only operation this service carries out; the query string is executed as given once the
	 * validator approves it.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query)
			throws Exception
	{
		this.basicLogger.debug("---Inside getObjects query: " + query + " & ext trans id: "
				+ eDSACommandObject.geteDSATransId());

		// A tenant id is preferred over an agent for the diagnostic context, while getTenant
		// checks the agent first, so when both are present the two are keyed differently.
		if (eDSACommandObject.getTenant() != null)
		{
			this.mutualDiagnosticLogUtils.addTransactionInfo(eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(), eDSACommandObject.getTenant());
		}
		else if (eDSACommandObject.getAgent() != null)
		{
			this.mutualDiagnosticLogUtils.addTransactionInfo(eDSACommandObject.geteDSATransId(),
					eDSACommandObject.getExtTransId(), eDSACommandObject.getAgent());
		}
		else
		{
			// Thrown before any diagnostic info is added, so there is nothing to discard here.
			throw new EDSAException("1003: Not supported : Tenant/Agent is not found in request");
		}

		boolean validationStatus = false;
		EDSACommandObject updatedEDSACommandObject = eDSACommandObject;
		this.customLogger.info("Transaction start");
		// Log REST request
		this.customLogger.info("OLAP Direct-DB query: " + query);
		// Time from request start, reported when the failure comes before the query is sent.
		long completeTransStartTime = System.currentTimeMillis();
		// Zero marks "not yet measured"; each exit path stamps transEndTime only if it is still
		// zero.
		long transStartTime = 0;
		long transEndTime = 0;
		// Assumes the cached or looked-up object is a Tenant.
		final Tenant tenant = (Tenant) getTenant(eDSACommandObject);
		this.customLogger.info("Tenant: " + tenant.getName() + ", DB schema : " + tenant.getDbSchemaName());

		try
		{
			// Returns false or throws EDSAException when the query is refused; both cases end the
			// request below.
			validationStatus = this.eDSARequestValidator.validateDirectDBQuery(query, tenant,
					this.tenantDBSchemaNamePattern);
		}
		catch (EDSAException eDSAException)
		{
			this.customLogger.info("Authorization with DB schema : " + tenant.getDbSchemaName() + ", is failed");

			if (transEndTime == 0)
			{
				transEndTime = System.currentTimeMillis();
			}
			this.customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			// Pairs with addTransactionInfo at the top; every exit path, normal or thrown, calls
			// it once.
			this.mutualDiagnosticLogUtils.discardTransactionInfo();
			throw eDSAException;
		}

		if (validationStatus)
		{
			this.customLogger.info("Authorization with DB schema : " + tenant.getDbSchemaName() + ", is successfull");
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try
			{
				connection = this.dBService.getConnection();
				statement = connection.createStatement();
				this.basicLogger.debug("---Inside getObjects: DB query: " + query);
				// Timing brackets executeQuery alone, so result conversion is not included in the
				// reported duration.
				transStartTime = System.currentTimeMillis();
				resultSet = statement.executeQuery(query);
				transEndTime = System.currentTimeMillis();

				// Rows are converted using both the request's time zone and the tenant's; a null
				// object or a null object array both count as no records.
				updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBResultSet(resultSet, eDSACommandObject,
						eDSACommandObject.getTimeZone(), tenant.getTimeZone());
				if (updatedEDSACommandObject != null)
				{
					if (updatedEDSACommandObject.geteDSAObject() != null)
					{
						this.customLogger.info("Records found : " + updatedEDSACommandObject.geteDSAObject().length);
					}
					else
					{
						this.customLogger.info("No records found");
					}
				}
				else
				{
					this.customLogger.info("No records found");
				}
			}
			catch (SQLException sqlException)
			{
				// If the failure came from getConnection or createStatement, transStartTime is
				// still zero and the time is measured from request start. For example, a start at
				// 1000 and a failure at 1040 logs 40 msec.
				if (transEndTime == 0)
				{
					transEndTime = System.currentTimeMillis();
				}
				if (transStartTime == 0)
				{
					this.customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - completeTransStartTime) + " msec(s)");
				}
				else
				{
					this.customLogger.info("Transaction end. Returning error to user. Time consumed: "
							+ (transEndTime - transStartTime) + " msec(s)");
				}
				this.mutualDiagnosticLogUtils.discardTransactionInfo();
				// The base class turns the SQL error into the exception that is actually thrown.
				throw super.processSQLException(sqlException);
			}
			catch (EDSAException eDSAException)
			{
				// If this comes before the query starts, transStartTime is zero and the logged
				// figure is the raw end timestamp rather than a duration.
				this.customLogger.info("Query execution returned: " + eDSAException.getMessage());

				if (transEndTime == 0)
				{
					transEndTime = System.currentTimeMillis();
				}
				this.customLogger.info("Transaction end. Returning error to user. Time consumed: "
						+ (transEndTime - transStartTime) + " msec(s)");
				this.mutualDiagnosticLogUtils.discardTransactionInfo();
				throw eDSAException;
			}
			finally
			{
				// Runs on success and on both failure paths. An exception thrown from here
				// replaces the return value or the exception in flight with error 1010.
				try
				{
					if (statement != null)
					{
						statement.close();
					}

					if (connection != null)
					{
						connection.close();
					}

					if (resultSet != null)
					{
						resultSet.close();
					}

				}
				catch (SQLException sqlException)
				{
					if (transEndTime == 0)
					{
						transEndTime = System.currentTimeMillis();
					}
					this.customLogger.info("Transaction end. Time consumed: " + (transEndTime - transStartTime)
							+ " msec(s)");
					this.mutualDiagnosticLogUtils.discardTransactionInfo();
					throw new EDSAException("1010: DB issue : Problem while closing DB connection", sqlException);
				}
			}

			// send response to user
			if (transEndTime == 0)
			{
				transEndTime = System.currentTimeMillis();
			}
			// On success, the figure covers only query execution, measured from transStartTime.
			this.customLogger.info("Transaction end. Time consumed: " + (transEndTime - transStartTime) + " msec(s)");
			this.mutualDiagnosticLogUtils.discardTransactionInfo();
			return updatedEDSACommandObject;
		}
		else
		{
			// The validator returned false without throwing, so the caller gets a 1008
			// invalid-query error.
			this.customLogger.info("Authorization with DB schema : " + tenant.getDbSchemaName() + " is failed");

			if (transEndTime == 0)
			{
				transEndTime = System.currentTimeMillis();
			}
			this.customLogger.info("Transaction end. Returning error to user. Time consumed: "
					+ (transEndTime - completeTransStartTime) + " msec(s)");
			this.mutualDiagnosticLogUtils.discardTransactionInfo();
			throw new EDSAException("1008: Input value is not valid : Query is not valid");
		}
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query,
			final String select) throws Exception
	{
		this.basicLogger.debug("---Inside getObjects query: " + query + " & select: " + select);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query,
			final String select, final String order) throws Exception
	{
		this.basicLogger.debug("---Inside getObjects query: " + query + " & select: " + select + " & order: " + order);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject) throws Exception
	{
		this.basicLogger.debug("---Inside getObjectsCount");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject, final String query)
			throws Exception
	{
		this.basicLogger.debug("---Inside getObjectsCount query: " + query);
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject updateObject(final EDSACommandObject eDSACommandObject) throws Exception
	{
		this.basicLogger.debug("---Inside updateObject");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * The agent takes precedence over the tenant. Each path tries the session cache with the
	 * tenant key, then falls back to TenantInfoService with false as the second argument. Null is
	 * returned when neither id is present, which getObjects rules out before calling.
	 */
	private final BasicObject getTenant(final EDSACommandObject eDSACommandObject) throws Exception
	{
		this.basicLogger.debug("---Inside getTenant");
		// TODO Refactor TenantInfoService, CRMSessionCache method, as we have
		// redundant method calls
		BasicObject tenant = null;

		if (eDSACommandObject.getAgent() != null)
		{
			this.basicLogger.debug("---Inside getTenant, found agent: " + eDSACommandObject.getAgent()
					+ " extracting tenant info from it");
			// The same split is repeated for the fallback lookup, so the cache and the service are
			// queried with the same tenant key.
			tenant = (BasicObject) this.cRMSessionCache.recover(eDSACommandObject.getAgent().trim()
					.split(this.agentIdSplitCharacter)[0]);
			if (tenant == null)
			{
				tenant = this.getTenantInfoService().getTenantInformation(
						eDSACommandObject.getAgent().trim().split(this.agentIdSplitCharacter)[0], false);
			}
		}
		else if (eDSACommandObject.getTenant() != null)
		{
			this.basicLogger.debug("---Inside getTenant, tenant: " + eDSACommandObject.getTenant());
			tenant = (BasicObject) this.cRMSessionCache.recover(eDSACommandObject.getTenant());

			if (tenant == null)
			{
				tenant = this.getTenantInfoService().getTenantInformation(eDSACommandObject.getTenant(), false);
			}
		}

		return tenant;
	}

	/**
	 * Gets Agent id split Character, This character is used to extract Tenant Id from the Agent id
	 * 
	 * @return agentIdSplitCharacter
	 */
	public final String getAgentIdSplitCharacter()
	{
		return this.agentIdSplitCharacter;
	}

	/**
	 * Sets Agent id split Character, This character is used to extract Tenant Id from the Agent id
	 * 
	 * @param agentIdSplitCharacter
	 */
	public final void setAgentIdSplitCharacter(final String agentIdSplitCharacter)
	{
		// A regex metacharacter such as "." or "|" would be read as a pattern by String.split, not
		// as a literal character.
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	/**
	 * @return dBService
	 */
	public final DBService getdBService()
	{
		return this.dBService;
	}

	/**
	 * Sets DB Service
	 * 
	 * @param dBService
	 */
	public final void setdBService(final DBService dBService)
	{
		// Supplies the connections used by getObjects; each connection is closed in the finally
		// block of that call.
		this.dBService = dBService;
	}

	/**
	 * Gets TenantSession Cache Service
	 * 
	 * @return cRMSessionCache
	 */
	public final CRMSessionCache getcRMSessionCache()
	{
		return this.cRMSessionCache;
	}

	/**
	 * Sets Tenant Session Cache Service
	 * 
	 * @param cRMSessionCache
	 */
	public final void setcRMSessionCache(final CRMSessionCache cRMSessionCache)
	{
		// Checked before TenantInfoService for every tenant lookup, keyed by tenant id or agent
		// prefix.
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * Get TenantInfoService
	 * 
	 * @return tenantInfoService
	 */
	public final TenantInfoService getTenantInfoService()
	{
		return this.tenantInfoService;
	}

	/**
	 * Sets TenantInfoService. Used for getting tenant information
	 * 
	 * @param tenantInfoService
	 */
	public final void setTenantInfoService(final TenantInfoService tenantInfoService)
	{
		this.tenantInfoService = tenantInfoService;
	}

	/**
	 * Gets Tenant DB Schema Name Pattern, used when validating direct DB queries
	 * 
	 * @return tenantDBSchemaNamePattern
	 */
	public final String getTenantDBSchemaNamePattern()
	{
		return this.tenantDBSchemaNamePattern;
	}

	/**
	 * Sets Tenant DB Schema Name Pattern, used when validating direct DB queries
	 * 
	 * @param tenantDBSchemaNamePattern
	 */
	public final void setTenantDBSchemaNamePattern(final String tenantDBSchemaNamePattern)
	{
		// Passed unchanged to the validator with each query.
		this.tenantDBSchemaNamePattern = tenantDBSchemaNamePattern;
	}

	/**
	 * Gets EDSA Request Validator
	 * 
	 * @return eDSARequestValidator
	 */
	public final EDSARequestValidator geteDSARequestValidator()
	{
		return this.eDSARequestValidator;
	}

	/**
	 * Sets EDSA Request Validator
	 * 
	 * @param eDSARequestValidator
	 */
	public final void seteDSARequestValidator(final EDSARequestValidator eDSARequestValidator)
	{
		this.eDSARequestValidator = eDSARequestValidator;
	}

	/**
	 * Gets value of Mutual Diagnostic Log Utils
	 * 
	 * @return mutualDiagnosticLogUtils
	 */
	public final MutualDiagnosticLogUtils getMutualDiagnosticLogUtils()
	{
		return this.mutualDiagnosticLogUtils;
	}

	/**
	 * Sets Mutual Diagnostic Log Utils
	 * 
	 * @param mutualDiagnosticLogUtils
	 */
	public final void setMutualDiagnosticLogUtils(final MutualDiagnosticLogUtils mutualDiagnosticLogUtils)
	{
		// Needed before getObjects, which dereferences it on its first step and on every exit
		// path.
		this.mutualDiagnosticLogUtils = mutualDiagnosticLogUtils;
	}

}
