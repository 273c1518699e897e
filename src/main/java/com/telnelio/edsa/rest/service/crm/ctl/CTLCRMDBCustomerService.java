/*
 * Serves read-only lookups of customer (contact) records for a CTLCRM tenant by building SQL
 * against the tenant's database schema and turning the rows into EDSA command objects. Create and
 * update are refused with error 1003, and delete is a no-op that returns false. Every read
 * resolves the tenant from the session cache or the tenant info service, opens a connection and
 * statement, updates the connection type map, builds SQL through CTLCRMMessageFormatUtils, and
 * closes its resources in a finally block. The four getObjects overloads differ only in which of
 * query, select and order reach the SQL builders; each takes total, start and end offsets from the
 * request's batch string or, with no batch, runs a count query first and pages from "0" to
 * defaultQueryBatchSize. The country-code map sits in a static field filled on first use and
 * shared by all calls, and the separators and default batch size come in through setters that must
 * run before any read.
 */
package com.telnelio.edsa.rest.service.crm.ctl;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.crm.ctl.dto.CRMCustomField;
import com.telnelio.edsa.rest.service.crm.ctl.dto.CRMPickListField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * CTLCRMDBCustomerService is used as a JAVA service implementation for a CTLCRM customer connection. This implementation is
 * based on DB query.
 * 
 */
public final class CTLCRMDBCustomerService extends CTLCRMDBObjectService {

	/**
	 * A logger for debugging.
	 */
	private final Logger logger = Logger.getLogger(CTLCRMDBCustomerService.class.getName());

	/**
	 * dBService is used to obtain DB connections.
	 */
	private DBService dBService;

	/**
	 * cRMSessionCache will be used to retrieve session information.
	 */
	private CRMSessionCache cRMSessionCache;

	/**
	 * tenantInfoService will be used to retrieve tenant info.
	 */
	private TenantInfoService tenantInfoService;

	/**
	 * splitString is a configurable split string for query strings.
	 */
	private String splitString;

	/**
	 * crmFieldsSeparator will be used as separator for the CRM field names in the query string.
	 */
	private String crmFieldsSeparator;

	/**
	 * orderFieldsSeparator will be used as separator for the CRM field names in the order string.
	 */
	private String orderFieldsSeparator;

	/**
	 * defaultQueryBatchSize will be used as a fill value when none is provided in the request.
	 */
	private String defaultQueryBatchSize;

	/**
	 * batchStringSeperator is the seperator between the batch string offsets.
	 */
	private String batchStringSeperator;

	/**
	 * cTLCRMCountryMap acts as a static cache for CTLCRM country codes.
	 */
	private static Map<String, String> cTLCRMCountryMap;

	/**
	 * dBRecordCountString is the column name of the record count in the count query result.
	 */
	private final String dBRecordCountString = "RECORDCOUNT";

	/**
	 * contactString is the object type used to look up pick list fields.
	 */
	private final String contactString = "contact";

	/**
	 * This command is not supported by DB query based implementation.
	 */
	@Override
	public final EDSACommandObject createObject(final EDSACommandObject eDSACommandObject) throws Exception {
		// Refuses the call before any connection is opened, so no tenant lookup or database work
		// happens.
		logger.debug("---Inside createObject");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	/**
	 * This command is not supported by DB query based implementation; nothing is deleted.
	 */
	@Override
	public final boolean deleteObject(final EDSACommandObject eDSACommandObject, final String idToBeDeleted) throws Exception {
		// Only logs the id; no connection is opened, and false is returned for every id, including
		// null.
		logger.debug("---Inside deleteObject id: " + idToBeDeleted);
		return false;
	}

	/**
	 * This getObject API is used to query all the customer objects, within a batch or without.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside getObjects");
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet recordsCountResultSet = null;
		List<CRMPickListField> crmPickListFieldList = null;
		EDSACommandObject updatedEDSACommandObject = null;
		Tenant tenant = null;
		String dbQueryForContactInfo = null;
		String dbQueryForContactCount = null;
		String[] batchStringArray = null;
		// Defaults used when the request has no batch: the total is "0" until the count query
		// overwrites it, the start is offset "0" and the end is the configured
		// defaultQueryBatchSize. All three stay strings and are passed unparsed to the SQL builder
		// and the result processor.
		String totalBatchSize = "0";
		String startOfBatch = "0";
		String endOfBatch = defaultQueryBatchSize;
		try {
			// Connection and statement are opened first so the finally block can close them
			// whatever fails later. The one statement runs both the count and the data query, and
			// under JDBC executing it again closes the count ResultSet, which is why the count
			// loop must finish before the data query runs.
			connection = dBService.getConnection();
			statement = connection.createStatement();
			// The type map is replaced before any query runs, so rows read later through this
			// connection use it. The current map is passed in, and the returned map is set on this
			// connection only.
			connection.setTypeMap(CTLCRMMessageFormatUtils.updateOracleObjectTypeMap(connection.getTypeMap()));
			// Throws EDSAException 1003 if the request names an agent; a request without a tenant
			// yields null here.
			tenant = (Tenant) getTenant(eDSACommandObject);
			// With a batch string the client supplies all three offsets and the count query is
			// skipped, so totalBatchSize is whatever the client sent rather than a fresh count.
			if (eDSACommandObject.getBatch() != null) {
				// With a separator of ":", a batch of "250:50:100" gives total "250", start "50"
				// and end "100". A string without the separator fails inside getBatchInformation
				// with 1003 and never reaches the 1008 branch below.
				batchStringArray = getBatchInformation(eDSACommandObject.getBatch());
				// Exactly three parts are required, so "250:50" or "250:50:100:5" ends in error
				// 1008. So does "250:50:", because String.split drops trailing empty strings and
				// leaves two parts.
				if ((batchStringArray != null) && (batchStringArray.length == 3)) {
					totalBatchSize = batchStringArray[0];
					startOfBatch = batchStringArray[1];
					endOfBatch = batchStringArray[2];
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize + " & startOfBatch: " + startOfBatch
									+ " & endOfBatch: " + endOfBatch);
				}
				else {
					logger.debug("---Inside getObjects invalid batch information in request");
					throw new EDSAException("1008: Input value is not valid : Batch information is not valid");
				}
			}
			else {
				// Without a batch the total is counted first over the same unfiltered selection
				// the data query uses, with null query, select and field maps.
				dbQueryForContactCount = CTLCRMMessageFormatUtils.createGetCountSQLString(tenant.getDbSchemaName(), null, null, null,
								null, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator, orderFieldsSeparator);
				logger.debug("---Inside getObjects: found no batch information in request query: " + dbQueryForContactCount);
				// execute the count query to get the total batch size
				recordsCountResultSet = statement.executeQuery(dbQueryForContactCount);
				// If the count query returns several rows, the last value wins; with no rows
				// totalBatchSize keeps its "0" default.
				while (recordsCountResultSet.next()) {
					totalBatchSize = recordsCountResultSet.getString(dBRecordCountString);
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize);
				}
			}
			// Built only after the offsets are settled, because start and end go into this SQL;
			// for a first page without a batch that range is "0" to defaultQueryBatchSize.
			dbQueryForContactInfo = CTLCRMMessageFormatUtils
					.createSQLString(tenant.getDbSchemaName(), null, null, null, null, null, getCTLCRMCountryMap(dBService, tenant),
									crmFieldsSeparator, orderFieldsSeparator, startOfBatch, endOfBatch);
			logger.debug("---Inside getObjects: query: " + dbQueryForContactInfo);
			resultSet = statement.executeQuery(dbQueryForContactInfo);
			// In this overload the pick list fields and the custom field map are loaded after the
			// main query, since the unfiltered SQL takes no field maps; only processDBResultSet
			// needs them here.
			crmPickListFieldList = CTLCRMMessageFormatUtils.getPickListFields(dBService, tenant, contactString);
			// The rows, country map, all three offsets, batch separator and default size are
			// handed over together, and the object this call returns, not the input, is what
			// getObjects returns.
			updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBResultSet(resultSet, eDSACommandObject,
							CTLCRMMessageFormatUtils.getCustomObjectFieldMap(dBService, tenant, crmPickListFieldList),
							getCTLCRMCountryMap(dBService, tenant), totalBatchSize, startOfBatch, endOfBatch, batchStringSeperator,
							defaultQueryBatchSize);
		}
		catch (SQLException sQLException) {
			// Any SQLException goes to the inherited processSQLException together with the
			// connection, which is null if the failure came before one was obtained. The exception
			// it returns is thrown, and the finally block still runs afterwards.
			throw super.processSQLException(sQLException, connection);
		}
		finally {
			// Each resource is closed only if it was created. An SQLException from any close is
			// rethrown as 1010, and because it is thrown from a finally block it takes the place
			// of any exception already leaving the try block.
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
				if (recordsCountResultSet != null) {
					recordsCountResultSet.close();
				}
			}
			catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection", sQLException);
			}
		}
		// Null only if processDBResultSet returned null; every failure path above throws instead.
		return updatedEDSACommandObject;
	}

	/**
	 * This getObject along with query API is used to query customer objects, within a batch or without, that match the provided
	 * query strings.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query) throws Exception {
		logger.debug("---Inside getObjects query: " + query);
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet recordsCountResultSet = null;
		List<CRMPickListField> crmPickListFieldList = null;
		EDSACommandObject updatedEDSACommandObject = null;
		Tenant tenant = null;
		String dbQueryForContactInfo = null;
		String dbQueryForContactCount = null;
		Map<String, String> normalFieldMap = null;
		Map<String, CRMCustomField> customFieldMap = null;
		String[] batchStringArray = null;
		String totalBatchSize = "0";
		String startOfBatch = "0";
		String endOfBatch = defaultQueryBatchSize;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			connection.setTypeMap(CTLCRMMessageFormatUtils.updateOracleObjectTypeMap(connection.getTypeMap()));
			// The tenant is needed first because the pick list and custom field lookups below are
			// made against it.
			tenant = (Tenant) getTenant(eDSACommandObject);
			// normalFieldMap comes from the CRMObjectCustomer singleton, so every request uses the
			// same mapping. customFieldMap is built from the tenant's contact pick list fields,
			// and both maps are loaded before any SQL is built because both SQL builders receive
			// them along with the query.
			normalFieldMap = CTLCRMMessageFormatUtils.CRMObjectCustomer.getInstance().getNormalFieldMap();
			crmPickListFieldList = CTLCRMMessageFormatUtils.getPickListFields(dBService, tenant, contactString);
			customFieldMap = CTLCRMMessageFormatUtils.getCustomObjectFieldMap(dBService, tenant, crmPickListFieldList);
			// Batch handling matches the unfiltered overload: a valid batch string supplies total,
			// start and end, and the filtered count query is skipped.
			if (eDSACommandObject.getBatch() != null) {
				batchStringArray = getBatchInformation(eDSACommandObject.getBatch());
				if ((batchStringArray != null) && (batchStringArray.length == 3)) {
					totalBatchSize = batchStringArray[0];
					startOfBatch = batchStringArray[1];
					endOfBatch = batchStringArray[2];
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize + " & startOfBatch: " + startOfBatch
									+ " & endOfBatch: " + endOfBatch);
				}
				else {
					logger.debug("---Inside getObjects invalid batch information in request");
					throw new EDSAException("1008: Input value is not valid : Batch information is not valid");
				}
			}
			else {
				// The count is built from the same query and field maps as the data query, so the
				// total describes the filtered set. select is null here, and the count builder
				// takes no order.
				dbQueryForContactCount = CTLCRMMessageFormatUtils.createGetCountSQLString(tenant.getDbSchemaName(), query, null,
								customFieldMap, normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator,
								orderFieldsSeparator);
				recordsCountResultSet = statement.executeQuery(dbQueryForContactCount);
				while (recordsCountResultSet.next()) {
					totalBatchSize = recordsCountResultSet.getString(dBRecordCountString);
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize);
				}
			}
			// select and order are null in this overload, so only the query filter and the offsets
			// shape the data SQL.
			dbQueryForContactInfo = CTLCRMMessageFormatUtils.createSQLString(tenant.getDbSchemaName(), query, null, null, customFieldMap,
							normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator, orderFieldsSeparator,
							startOfBatch, endOfBatch);
			logger.debug("---Inside getObjects: query: " + dbQueryForContactInfo);
			resultSet = statement.executeQuery(dbQueryForContactInfo);
			// The customFieldMap built before the queries is reused here rather than loaded again.
			updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBResultSet(resultSet, eDSACommandObject, customFieldMap,
							getCTLCRMCountryMap(dBService, tenant), totalBatchSize, startOfBatch, endOfBatch, batchStringSeperator,
							defaultQueryBatchSize);
		}
		catch (SQLException sQLException) {
			// Same exception hand-off and cleanup as the unfiltered overload.
			throw super.processSQLException(sQLException, connection);
		}
		finally {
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
				if (recordsCountResultSet != null) {
					recordsCountResultSet.close();
				}
			}
			catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection", sQLException);
			}
		}
		return updatedEDSACommandObject;
	}

	/**
	 * This getObject along with query, select API is used to query customer objects, within a batch or without, that match the
	 * provided query selection strings.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query, final String select)
					throws Exception {
		logger.debug("---Inside getObjects query: " + query + " & select: " + select);
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet recordsCountResultSet = null;
		List<CRMPickListField> crmPickListFieldList = null;
		EDSACommandObject updatedEDSACommandObject = null;
		Tenant tenant = null;
		String dbQueryForContactInfo = null;
		String dbQueryForContactCount = null;
		Map<String, String> normalFieldMap = null;
		Map<String, CRMCustomField> customFieldMap = null;
		String[] batchStringArray = null;
		String totalBatchSize = "0";
		String startOfBatch = "0";
		String endOfBatch = defaultQueryBatchSize;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			connection.setTypeMap(CTLCRMMessageFormatUtils.updateOracleObjectTypeMap(connection.getTypeMap()));
			tenant = (Tenant) getTenant(eDSACommandObject);
			// Field maps are loaded before the batch branch for the same reason as in the
			// query-only overload: both SQL builders take them.
			normalFieldMap = CTLCRMMessageFormatUtils.CRMObjectCustomer.getInstance().getNormalFieldMap();
			crmPickListFieldList = CTLCRMMessageFormatUtils.getPickListFields(dBService, tenant, contactString);
			customFieldMap = CTLCRMMessageFormatUtils.getCustomObjectFieldMap(dBService, tenant, crmPickListFieldList);
			if (eDSACommandObject.getBatch() != null) {
				batchStringArray = getBatchInformation(eDSACommandObject.getBatch());
				if ((batchStringArray != null) && (batchStringArray.length == 3)) {
					totalBatchSize = batchStringArray[0];
					startOfBatch = batchStringArray[1];
					endOfBatch = batchStringArray[2];
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize + " & startOfBatch: " + startOfBatch
									+ " & endOfBatch: " + endOfBatch);
				}
				else {
					logger.debug("---Inside getObjects invalid batch information in request");
					throw new EDSAException("1008: Input value is not valid : Batch information is not valid");
				}
			}
			else {
				// select is passed to the count builder as well, so the count SQL is built from
				// the same query and select as the data SQL.
				dbQueryForContactCount = CTLCRMMessageFormatUtils.createGetCountSQLString(tenant.getDbSchemaName(), query, select,
								customFieldMap, normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator,
								orderFieldsSeparator);
				logger.debug("---Inside getObjects: dbQueryForContactCount query: " + dbQueryForContactCount);
				recordsCountResultSet = statement.executeQuery(dbQueryForContactCount);
				while (recordsCountResultSet.next()) {
					totalBatchSize = recordsCountResultSet.getString(dBRecordCountString);
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize);
				}
			}
			// order stays null; apart from passing select, this overload follows the query-only
			// overload step for step.
			dbQueryForContactInfo = CTLCRMMessageFormatUtils.createSQLString(tenant.getDbSchemaName(), query, select, null,
							customFieldMap, normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator,
							orderFieldsSeparator, startOfBatch, endOfBatch);
			logger.debug("---Inside getObjects: query: " + dbQueryForContactInfo);
			resultSet = statement.executeQuery(dbQueryForContactInfo);
			// Result handling is the same as in the other overloads.
			updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBResultSet(resultSet, eDSACommandObject, customFieldMap,
							getCTLCRMCountryMap(dBService, tenant), totalBatchSize, startOfBatch, endOfBatch, batchStringSeperator,
							defaultQueryBatchSize);
		}
		catch (SQLException sQLException) {
			// Same exception hand-off and cleanup as the other overloads.
			throw super.processSQLException(sQLException, connection);
		}
		finally {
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
				if (recordsCountResultSet != null) {
					recordsCountResultSet.close();
				}
			}
			catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection", sQLException);
			}
		}
		return updatedEDSACommandObject;
	}

	/**
	 * This getObject along with query, select, order API is used to query customer objects, within a batch or without, that match
	 * the provided query selection, order strings.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query, final String select,
					final String order) throws Exception {
		logger.debug("---Inside getObjects query: " + query + " & select: " + select + " & order: " + order);
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSet recordsCountResultSet = null;
		List<CRMPickListField> crmPickListFieldList = null;
		EDSACommandObject updatedEDSACommandObject = null;
		Tenant tenant = null;
		String dbQueryForContactInfo = null;
		String dbQueryForContactCount = null;
		Map<String, String> normalFieldMap = null;
		Map<String, CRMCustomField> customFieldMap = null;
		String[] batchStringArray = null;
		String totalBatchSize = "0";
		String startOfBatch = "0";
		String endOfBatch = defaultQueryBatchSize;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			connection.setTypeMap(CTLCRMMessageFormatUtils.updateOracleObjectTypeMap(connection.getTypeMap()));
			tenant = (Tenant) getTenant(eDSACommandObject);
			normalFieldMap = CTLCRMMessageFormatUtils.CRMObjectCustomer.getInstance().getNormalFieldMap();
			logger.debug("---Inside getObjects: normalFieldMapping: " + normalFieldMap);
			crmPickListFieldList = CTLCRMMessageFormatUtils.getPickListFields(dBService, tenant, contactString);
			customFieldMap = CTLCRMMessageFormatUtils.getCustomObjectFieldMap(dBService, tenant, crmPickListFieldList);
			logger.debug("---Inside getObjects: customFieldMapping: " + customFieldMap);
			if (eDSACommandObject.getBatch() != null) {
				batchStringArray = getBatchInformation(eDSACommandObject.getBatch());
				if ((batchStringArray != null) && (batchStringArray.length == 3)) {
					totalBatchSize = batchStringArray[0];
					startOfBatch = batchStringArray[1];
					endOfBatch = batchStringArray[2];
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize + " & startOfBatch: " + startOfBatch
									+ " & endOfBatch: " + endOfBatch);
				}
				else {
					logger.debug("---Inside getObjects invalid batch information in request");
					throw new EDSAException("1008: Input value is not valid : Batch information is not valid");
				}
			}
			else {
				// The count builder takes no order, since ordering cannot change how many rows
				// match; order is applied only in the data SQL below, together with the offsets.
				dbQueryForContactCount = CTLCRMMessageFormatUtils.createGetCountSQLString(tenant.getDbSchemaName(), query, select,
								customFieldMap, normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator,
								orderFieldsSeparator);
				logger.debug("---Inside getObjects: dbQueryForContactCount query: " + dbQueryForContactCount);
				recordsCountResultSet = statement.executeQuery(dbQueryForContactCount);
				while (recordsCountResultSet.next()) {
					totalBatchSize = recordsCountResultSet.getString(dBRecordCountString);
					logger.debug("---Inside getObjects: totalBatchSize: " + totalBatchSize);
				}
			}
			// The only overload that passes query, select and order together. The four overloads
			// are otherwise identical step for step, so a change to one usually belongs in all
			// four.
			dbQueryForContactInfo = CTLCRMMessageFormatUtils.createSQLString(tenant.getDbSchemaName(), query, select, order,
							customFieldMap, normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator,
							orderFieldsSeparator, startOfBatch, endOfBatch);
			logger.debug("---Inside getObjects: query: " + dbQueryForContactInfo);
			resultSet = statement.executeQuery(dbQueryForContactInfo);
			// Result handling is the same as in the other overloads.
			updatedEDSACommandObject = CTLCRMMessageFormatUtils.processDBResultSet(resultSet, eDSACommandObject, customFieldMap,
							getCTLCRMCountryMap(dBService, tenant), totalBatchSize, startOfBatch, endOfBatch, batchStringSeperator,
							defaultQueryBatchSize);
		}
		catch (SQLException sQLException) {
			// Same exception hand-off and cleanup as the other overloads.
			throw super.processSQLException(sQLException, connection);
		}
		finally {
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
				if (recordsCountResultSet != null) {
					recordsCountResultSet.close();
				}
			}
			catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection", sQLException);
			}
		}
		return updatedEDSACommandObject;
	}

	/**
	 * This getCount API is used to retrieve the total number of customer objects. Returns null when the count query yields no
	 * rows.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside getObjectsCount");
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<EDSAObject> eDSAObjectList = null;
		List<Element> elementList = null;
		EDSACommandObject updatedEDSACommandObject = null;
		Tenant tenant = null;
		String dbQueryForContactInfo = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			connection.setTypeMap(CTLCRMMessageFormatUtils.updateOracleObjectTypeMap(connection.getTypeMap()));
			tenant = (Tenant) getTenant(eDSACommandObject);
			// No field maps are needed because the filter is null; the SQL builder still receives
			// the country map and both separators.
			dbQueryForContactInfo = CTLCRMMessageFormatUtils.createSQLStringForObjectCount(tenant.getDbSchemaName(), null, null, null,
							getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator, orderFieldsSeparator);
			logger.debug("---Inside getObjects: query: " + dbQueryForContactInfo);
			resultSet = statement.executeQuery(dbQueryForContactInfo);
			// Each row of the count result becomes its own EDSAObject holding one element named
			// "Count" that carries the COUNT column as a string. A single-row result therefore
			// gives a one-element array.
			eDSAObjectList = new ArrayList<EDSAObject>();
			while (resultSet.next()) {
				EDSAObject eDSAObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				elementList.add(CTLCRMMessageFormatUtils.createMessageElement("Count", resultSet.getString("COUNT")));
				eDSAObject.setXmlContent(elementList);
				eDSAObjectList.add(eDSAObject);
			}
			// When the query yields no rows, the input command object is left untouched and null
			// is returned.
			if (eDSAObjectList.size() != 0) {
				// The input object is changed in place and returned, so the caller's own reference
				// sees the new objects; its batch is left as sent, unlike in the filtered count.
				eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));
				updatedEDSACommandObject = eDSACommandObject;
			}
		}
		catch (SQLException sQLException) {
			// Same exception hand-off to processSQLException as the getObjects overloads.
			throw super.processSQLException(sQLException, connection);
		}
		finally {
			// Only one result set exists here, so three resources are closed, with the same 1010
			// wrapping on failure.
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
			}
			catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection", sQLException);
			}
		}
		return updatedEDSACommandObject;
	}

	/**
	 * This getCount along with query API is used to retrieve the total number of customer objects that match the provided query
	 * strings. Returns null when the count query yields no rows.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject, final String query) throws Exception {
		logger.debug("---Inside getObjectsCount query: " + query);
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<EDSAObject> eDSAObjectList = null;
		List<CRMPickListField> crmPickListFieldList = null;
		List<Element> elementList = null;
		EDSACommandObject updatedEDSACommandObject = null;
		Tenant tenant = null;
		String dbQueryForContactInfo = null;
		Map<String, String> normalFieldMap = null;
		Map<String, CRMCustomField> customFieldMap = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			connection.setTypeMap(CTLCRMMessageFormatUtils.updateOracleObjectTypeMap(connection.getTypeMap()));
			tenant = (Tenant) getTenant(eDSACommandObject);
			normalFieldMap = CTLCRMMessageFormatUtils.CRMObjectCustomer.getInstance().getNormalFieldMap();
			crmPickListFieldList = CTLCRMMessageFormatUtils.getPickListFields(dBService, tenant, contactString);
			customFieldMap = CTLCRMMessageFormatUtils.getCustomObjectFieldMap(dBService, tenant, crmPickListFieldList);
			// query and both field maps go into the count SQL, so the same filter syntax accepted
			// by getObjects applies here.
			dbQueryForContactInfo = CTLCRMMessageFormatUtils.createSQLStringForObjectCount(tenant.getDbSchemaName(), query, customFieldMap,
							normalFieldMap, getCTLCRMCountryMap(dBService, tenant), crmFieldsSeparator, orderFieldsSeparator);
			logger.debug("---Inside getObjects: query: " + dbQueryForContactInfo);
			resultSet = statement.executeQuery(dbQueryForContactInfo);
			eDSAObjectList = new ArrayList<EDSAObject>();
			while (resultSet.next()) {
				EDSAObject eDSAObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				elementList.add(CTLCRMMessageFormatUtils.createMessageElement("Count", resultSet.getString("COUNT")));
				eDSAObject.setXmlContent(elementList);
				eDSAObjectList.add(eDSAObject);
			}
			if (eDSAObjectList.size() != 0) {
				eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));
				// Clearing the batch means a batch string sent with a filtered count request is
				// not carried back in the result.
				eDSACommandObject.setBatch(null);
				updatedEDSACommandObject = eDSACommandObject;
			}
		}
		catch (SQLException sQLException) {
			// Same exception hand-off and cleanup as the unfiltered count.
			throw super.processSQLException(sQLException, connection);
		}
		finally {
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
			}
			catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection", sQLException);
			}
		}
		return updatedEDSACommandObject;
	}

	/**
	 * This command is not supported by DB query based implementation.
	 */
	@Override
	public final EDSACommandObject updateObject(final EDSACommandObject eDSACommandObject) throws Exception {
		// Refused like createObject, before any tenant or database access.
		logger.debug("---Inside updateObject");
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	/**
	 * This method retrieves information about the tenant from the cache, falling back to the tenant info service.
	 * 
	 * @param eDSACommandObject
	 *            to retrieve tenant from.
	 * @return tenant object, or null if the request has no tenant.
	 * @throws Exception
	 *             if the request contains an agent.
	 */
	private final BasicObject getTenant(final EDSACommandObject eDSACommandObject) throws Exception {
		BasicObject tenant = null;
		// Agents are rejected before any tenant lookup, even when a tenant is also present.
		if (eDSACommandObject.getAgent() == null) {
			if (eDSACommandObject.getTenant() != null) {
				// The session cache is checked first, and the tenant info service is asked only on
				// a miss; a tenant fetched from the service is returned without being stored in
				// the cache here.
				tenant = (BasicObject) cRMSessionCache.recover(eDSACommandObject.getTenant());
				if (tenant == null) {
					tenant = getTenantInfoService().getTenantInformation(eDSACommandObject.getTenant());
				}
			}
		}
		else {
			throw new EDSAException("1003: Not supported : Agent is not supported by the CRM");
		}
		// Null when the request carries neither an agent nor a tenant.
		return tenant;
	}

	/**
	 * This method splits the batch string based on the separator and retrieves the batch offsets.
	 * 
	 * @param batchString
	 *            to be split by the batchStringSeperator.
	 * @return an array of batch offsets.
	 * @throws Exception
	 *             on invalid batch string.
	 */
	private final String[] getBatchInformation(final String batchString) throws Exception {
		String[] stringArray = null;
		// contains tests the separator as literal text, while String.split treats it as a regular
		// expression. The two agree only when the separator has no regex metacharacters, so the
		// configured separator must be plain text.
		if (batchString.contains(batchStringSeperator)) {
			stringArray = batchString.split(batchStringSeperator);
		}
		else {
			// A batch string that lacks the separator, including an empty one, is reported as 1003
			// rather than the 1008 that callers use for a wrong part count.
			throw new EDSAException("1003: Not supported : Invalid batch information");
		}
		return stringArray;
	}

	/**
	 * Returns the cached country map, creating it on first use.
	 * 
	 * @param dBService
	 *            to retrieve the DB connection.
	 * @param tenant
	 *            to retrieve the DB parameters.
	 * @return map of CTLCRM country codes.
	 * @throws Exception
	 *             on db access issues.
	 */
	private static final Map<String, String> getCTLCRMCountryMap(final DBService dBService, final Tenant tenant) throws Exception {
		// Filled on the first call with whatever service and tenant that call passes, then
		// returned unchanged to every later call, because the field is static. Each getObjects
		// call asks for it up to three times, and every request after the first gets that same
		// map.
		if (cTLCRMCountryMap == null) {
			cTLCRMCountryMap = CTLCRMMessageFormatUtils.createCountryMap(dBService, tenant);
			return cTLCRMCountryMap;
		}
		return cTLCRMCountryMap;
	}

	/**
	 * 
	 * @return the dBService instance.
	 */
	public final DBService getdBService() {
		return dBService;
	}

	/**
	 * 
	 * @param dBService
	 *            to set the dBService instance.
	 */
	public final void setdBService(final DBService dBService) {
		// Must be set before any read; each read takes a fresh connection from it and closes that
		// connection when done.
		this.dBService = dBService;
	}

	/**
	 * 
	 * @return the cRMSessionCache instance.
	 */
	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	/**
	 * 
	 * @param cRMSessionCache
	 *            to set the cRMSessionCache instance.
	 */
	public final void setcRMSessionCache(final CRMSessionCache cRMSessionCache) {
		// Checked first by getTenant on every read request.
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * 
	 * @return the tenantInfoService instance.
	 */
	public final TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	/**
	 * 
	 * @param tenantInfoService
	 *            to set the tenantInfoService instance.
	 */
	public final void setTenantInfoService(final TenantInfoService tenantInfoService) {
		// Used only when the session cache has no entry for the request's tenant.
		this.tenantInfoService = tenantInfoService;
	}

	/**
	 * 
	 * @return the splitString value.
	 */
	public final String getSplitString() {
		return splitString;
	}

	/**
	 * 
	 * @param splitString
	 *            to set the splitString value.
	 */
	public final void setSplitString(final String splitString) {
		this.splitString = splitString;
	}

	/**
	 * 
	 * @return the crmFieldsSeparator value.
	 */
	public final String getCrmFieldsSeparator() {
		return crmFieldsSeparator;
	}

	/**
	 * 
	 * @param crmFieldsSeparator
	 *            to set the crmFieldsSeparator value.
	 */
	public final void setCrmFieldsSeparator(final String crmFieldsSeparator) {
		// Passed unchanged to every SQL builder call in this class.
		this.crmFieldsSeparator = crmFieldsSeparator;
	}

	/**
	 * 
	 * @return the orderFieldsSeparator value.
	 */
	public final String getOrderFieldsSeparator() {
		return orderFieldsSeparator;
	}

	/**
	 * 
	 * @param orderFieldsSeparator
	 *            to set the orderFieldsSeparator value.
	 */
	public final void setOrderFieldsSeparator(final String orderFieldsSeparator) {
		// Passed unchanged to every SQL builder call, including the count builders, which take no
		// order string.
		this.orderFieldsSeparator = orderFieldsSeparator;
	}

	/**
	 * 
	 * @return the defaultQueryBatchSize value.
	 */
	public final String getDefaultQueryBatchSize() {
		return defaultQueryBatchSize;
	}

	/**
	 * 
	 * @param defaultQueryBatchSize
	 *            to set the defaultQueryBatchSize value.
	 */
	public final void setDefaultQueryBatchSize(final String defaultQueryBatchSize) {
		// Kept as a string. It is the end offset of the first page when a request has no batch,
		// and it is also passed to processDBResultSet.
		this.defaultQueryBatchSize = defaultQueryBatchSize;
	}

	/**
	 * 
	 * @return the batchStringSeperator value.
	 */
	public final String getBatchStringSeperator() {
		return batchStringSeperator;
	}

	/**
	 * 
	 * @param batchStringSeperator
	 *            to set the batchStringSeperator value.
	 */
	public final void setBatchStringSeperator(final String batchStringSeperator) {
		// Used to split incoming batch strings and passed on to processDBResultSet, so it must be
		// set before any batched request arrives.
		this.batchStringSeperator = batchStringSeperator;
	}
}
