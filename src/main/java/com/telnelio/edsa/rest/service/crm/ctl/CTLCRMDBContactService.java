/*
 * Serves read requests for contacts by running SQL against the CONTACTS table in the schema of the
 * request's tenant and turning each result row into an EDSAObject whose XML content has one
 * element per column. Every read and count method first resolves the tenant through getTenant and
 * the session cache, takes a new connection from the DBService, and builds the SQL text by
 * concatenation. That text can hold a column list checked against the table's real columns, a
 * where clause and an ordering. The resulting array is stored on the command object that is
 * returned. Create, update and delete always throw an EDSAException with code 1003. The separator
 * and cache fields are set through setters and must be in place before any read is called.
 */
package com.telnelio.edsa.rest.service.crm.ctl;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class implements getObjects
 *
 */
public final class CTLCRMDBContactService extends CTLCRMDBObjectService {
	private final Logger logger = Logger.getLogger(CTLCRMDBContactService.class.getName());
	
	/**
	 * Supplies a new Connection on every call; each method closes that connection in its own
	 * finally block, so nothing is kept open between calls.
	 */
	private DBService dBService;
	
	/**
	 * Looked up only by getTenant, with a key taken from the agent or tenant string of the
	 * request.
	 */
	private CRMSessionCache cRMSessionCache;
	
	/**
	 * Passed to String.split in getTenant, so it is read as a regular expression and not as
	 * literal text.
	 */
	private String splitString;

	/**
	 * Every character of this string is a delimiter for the select list, because StringTokenizer
	 * treats its delimiter argument as a set of single characters.
	 */
	private String crmFieldsSeparator;

	/**
	 * Passed unchanged to CTLCRMMessageFormatUtils.parseAndValidateOrderClause for each ordering
	 * piece.
	 */
	private String orderFieldsSeparator;
	
	/**
	 * This method is not supported for CTL CRM for this operation.
	 * 
	 * @param edsaCommandObject
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject createObject(
			final EDSACommandObject edsaCommandObject)
			throws Exception {
		logger.debug("---Inside createObject");
		// Thrown on every call, after the debug log; no connection or tenant lookup happens first.
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the CRM");
		
	}
	
	/**
	 * This method is not supported for CTL CRM for this operation.
	 * 
	 * @param edsaCommandObject
	 * @param idToBeDeleted
	 * @return
	 * @throws Exception
	 */
	@Override
	public final boolean deleteObject(
			final EDSACommandObject edsaCommandObject, final String idToBeDeleted)
			throws Exception {
		logger.debug("---Inside deleteObject idToBeDeleted: " + idToBeDeleted);
		// The id is only logged; nothing is read or deleted before the exception.
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the CRM");
	}
	
	/**
	 * This method fetches all the contacts available.
	 *
	 * @param edsaCommandObject
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject)
			throws Exception {
		logger.debug("---Inside getObjects");
		
		EDSAObject edsaObject = null;
		List<EDSAObject> edsaObjectList = null;
		Element columnElement = null;
		List<Element> elementList = null;
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData resultSetMetaData = null;
		try {
			// A fresh connection is taken per call and released in the finally block below,
			// whether the query succeeds or fails.
			connection = dBService.getConnection();
			statement = connection.createStatement();
			
			// The tenant must be resolved before any SQL is built, because its schema name
			// prefixes the table name.
			final Tenant tenant = (Tenant) this.getTenant(edsaCommandObject);
			
			// No filter and no row limit, so every contact of the schema is loaded into memory at
			// once.
			final String dbQueryForContactInfo = "SELECT * FROM " 
					+ tenant.getDbSchemaName() 
					+ ".CONTACTS";
			logger.debug("---Inside getObjects: Going to fetch contact information query: "
						+ dbQueryForContactInfo);

			resultSet = statement.executeQuery(dbQueryForContactInfo);
			
			resultSetMetaData = resultSet.getMetaData();
			// Read once, because every row of the result has the same columns.
			int numberOfColumns = resultSetMetaData.getColumnCount();

			edsaObjectList = new ArrayList<EDSAObject>();
			int dbRecordsCount = 0;
			// Builds one EDSAObject per row, with one element per column in column order. Each
			// element is named by the column label, which is the alias when the query gives one. A
			// SQL NULL reaches createMessageElement as a null string, because getString returns
			// null for it.
			while (resultSet.next()) {
				edsaObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				
				for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {
					columnElement = CTLCRMMessageFormatUtils
							.createMessageElement(
									resultSetMetaData.getColumnLabel(columnIndex),
									resultSet.getString(columnIndex));
					elementList.add(columnElement);
				}
				
				edsaObject.setXmlContent(elementList);
				edsaObjectList.add(edsaObject);
				
				dbRecordsCount++;
			}
			logger.debug("---Inside getObjects: total records count: "
					+ dbRecordsCount);
			
			// With no rows this sets an empty array, not null.
			edsaCommandObject.seteDSAObject(edsaObjectList.toArray(new EDSAObject[edsaObjectList.size()]));
		} catch (SQLException sQLException) {
			// Only SQLException is translated by the superclass; an exception from getTenant or
			// from building elements leaves the method unchanged.
			throw super.processSQLException(sQLException);
		} finally {
			// Closing the Statement first also closes its ResultSet under JDBC, so the later
			// resultSet.close() acts on a closed set and has no further effect.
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
			} catch (SQLException sQLException) {
				// An exception thrown here replaces any exception already leaving the try block,
				// including the one from processSQLException.
				throw new EDSAException("1010: DB issue : Problem while closing DB connection");
			}
		}
		
		return edsaCommandObject;
	}
	
	/**
	 * This method returns list of entities based on search criteria. Here no limit has been applied.
	 *
	 * @param edsaCommandObject
	 * @param query
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject, final String query)
			throws Exception {
		logger.debug("---Inside getObjects query: " + query);
		
		EDSAObject edsaObject = null;
		List<EDSAObject> edsaObjectList = null;
		Element columnElement = null;
		List<Element> elementList = null;
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData resultSetMetaData = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			
			final Tenant tenant = (Tenant) this.getTenant(edsaCommandObject);
			
			String dbQueryForContactInfo = "SELECT * FROM " 
					+ tenant.getDbSchemaName() 
					+ ".CONTACTS";

			// A null query or the word NONE, in any case, means no filter. Any other value is
			// turned into a where clause.
			if (query != null && !query.equalsIgnoreCase("NONE") ) {
				final String whereClause = CTLCRMMessageFormatUtils.createWhereClause(query);
				// The returned clause is appended with nothing added in between, so it must carry
				// its own leading space and keyword.
				dbQueryForContactInfo += whereClause;
			}
			
			logger.debug("---Inside getObjects: Going to fetch contact information query: "
						+ dbQueryForContactInfo);

			resultSet = statement.executeQuery(dbQueryForContactInfo);
			resultSetMetaData = resultSet.getMetaData();
			final int numberOfColumns = resultSetMetaData.getColumnCount();

			edsaObjectList = new ArrayList<EDSAObject>();
			int dbRecordsCount = 0;
			while (resultSet.next()) {
				edsaObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				
				for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {
					columnElement = CTLCRMMessageFormatUtils.createMessageElement(
										resultSetMetaData.getColumnLabel(columnIndex),
										resultSet.getString(columnIndex));
					elementList.add(columnElement);
				}
				
				edsaObject.setXmlContent(elementList);
				edsaObjectList.add(edsaObject);
				
				dbRecordsCount++;
			}
			logger.debug("---Inside getObjects: total records count: "
					+ dbRecordsCount);
			
			edsaCommandObject.seteDSAObject(edsaObjectList.toArray(new EDSAObject[edsaObjectList.size()]));
		} catch (SQLException sQLException) {
			throw super.processSQLException(sQLException);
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
			} catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection");
			}
		}
		
		return edsaCommandObject;
	}
	
	/**
	 * This method returns list of entities based on search criteria.
	 *
	 * @param edsaCommandObject
	 * @param query
	 * @param select
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject, final String query,
			final String select) throws Exception {
		logger.debug("---Inside getObjects with query: " + query + " & select: " + select);
		
		EDSAObject edsaObject = null;
		List<EDSAObject> edsaObjectList = null;
		Element columnElement = null;
		List<Element> elementList = null;
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData resultSetMetaData = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			
			final Tenant tenant = (Tenant) this.getTenant(edsaCommandObject);
			
			//Here we also convert ALL into * that means all the fields os the object.
			String sqlSelectClause = "Select ";
			if (select != null) {
				if (!select.equalsIgnoreCase("ALL")) {
					// Must run before the main query because it reuses the same Statement. JDBC
					// closes a Statement's current ResultSet when the Statement executes again, so
					// the order matters.
					final Set<String> columnNames = getContactColumnNames(statement, tenant.getDbSchemaName());
					//Here the SELECT fields are separated by crmFieldsSeparator
					final StringTokenizer stringTokenizer = new StringTokenizer(select, crmFieldsSeparator);
					
					while (stringTokenizer.hasMoreTokens()) {
						// Each field must name a real column, ignoring case, or the whole request
						// fails with an EDSAException before the main query runs.
						sqlSelectClause += validateSelectField(stringTokenizer.nextToken(), columnNames) + " , ";
					}
					sqlSelectClause = sqlSelectClause.substring(0, sqlSelectClause.length() - 2);
				} else {
					sqlSelectClause += " * ";
				}
			} else {
				sqlSelectClause += " * ";
			}
			
			// The where clause, when present, follows the table name directly; in this overload
			// nothing comes after it.
			String dbQueryForContactInfo = sqlSelectClause + " FROM " + tenant.getDbSchemaName() + ".CONTACTS";

			if (query != null && !query.equalsIgnoreCase("NONE") ) {
				final String whereClause = CTLCRMMessageFormatUtils.createWhereClause(query);
				dbQueryForContactInfo += whereClause;
			}
			
			logger.debug("---Inside getObjects: Going to fetch contact information query: "
						+ dbQueryForContactInfo);

			resultSet = statement.executeQuery(dbQueryForContactInfo);
			resultSetMetaData = resultSet.getMetaData();
			final int numberOfColumns = resultSetMetaData.getColumnCount();

			edsaObjectList = new ArrayList<EDSAObject>();
			int dbRecordsCount = 0;
			while (resultSet.next()) {
				edsaObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				
				for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {
					columnElement = CTLCRMMessageFormatUtils.createMessageElement(
										resultSetMetaData.getColumnLabel(columnIndex),
										resultSet.getString(columnIndex));
					elementList.add(columnElement);
				}
				
				edsaObject.setXmlContent(elementList);
				edsaObjectList.add(edsaObject);
				
				dbRecordsCount++;
			}
			logger.debug("---Inside getObjects: total records count: "
					+ dbRecordsCount);
			
			edsaCommandObject.seteDSAObject(edsaObjectList.toArray(new EDSAObject[edsaObjectList.size()]));
		} catch (SQLException sQLException) {
			throw super.processSQLException(sQLException);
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
			} catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection");
			}
		}
		
		return edsaCommandObject;
	}
	
	/**
	 * This method returns list of entities based on search criteria.
	 *
	 * @param edsaCommandObject
	 * @param query
	 * @param select
	 * @param order
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject edsaCommandObject, final String query,
			final String select, final String order) throws Exception {
		logger.debug("---Inside getObjects with query: " + query + " & select: " + select + " & order: " + order);
		
		EDSAObject edsaObject = null;
		List<EDSAObject> edsaObjectList = null;
		Element columnElement = null;
		List<Element> elementList = null;
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData resultSetMetaData = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			
			final Tenant tenant = (Tenant) this.getTenant(edsaCommandObject);
			
			//Here we also convert ALL into * that means all the fields os the object.
			String sqlSelectClause = "Select ";
			if (select != null) {
				if (!select.equalsIgnoreCase("ALL")) {
					// Same select-list building as the three-argument overload; the ordering is
					// added after the where clause.
					final Set<String> columnNames = getContactColumnNames(statement, tenant.getDbSchemaName());
					//Here the SELECT fields are separated by crmFieldsSeparator
					final StringTokenizer stringTokenizer = new StringTokenizer(select, crmFieldsSeparator);
					
					while (stringTokenizer.hasMoreTokens()) {
						sqlSelectClause += validateSelectField(stringTokenizer.nextToken(), columnNames) + " , ";
					}
					sqlSelectClause = sqlSelectClause.substring(0, sqlSelectClause.length() - 2);
				} else {
					sqlSelectClause += " * ";
				}
			} else {
				sqlSelectClause += " * ";
			}
			
			String dbQueryForContactInfo = sqlSelectClause + " FROM " + tenant.getDbSchemaName() + ".CONTACTS";

			if (query != null && !query.equalsIgnoreCase("NONE") ) {
				final String whereClause = CTLCRMMessageFormatUtils.createWhereClause(query);
				dbQueryForContactInfo += whereClause;
			}
			
			// A null order adds no ORDER BY. A non-null order always adds one, even if it is
			// empty.
			if (order != null) {
				//The ORDER BY fields are separated by comma
				//Like :  ORDER BY FIRST_NAME ASC, CITY DESC
				if (order.contains(",")) {
					final StringTokenizer stringTokenizer = new StringTokenizer(order, ",");
					dbQueryForContactInfo += " order by ";
					while (stringTokenizer.hasMoreTokens()) {
						dbQueryForContactInfo += " " + CTLCRMMessageFormatUtils.parseAndValidateOrderClause(stringTokenizer.nextToken(), orderFieldsSeparator) + " , ";
					}
					dbQueryForContactInfo = dbQueryForContactInfo.substring(0, dbQueryForContactInfo.length() - 2);
				} else {
					dbQueryForContactInfo += " order by ";
					// With a single piece the parsed clause follows "order by " with no extra
					// space and no trailing comma to trim.
					dbQueryForContactInfo += CTLCRMMessageFormatUtils.parseAndValidateOrderClause(order, orderFieldsSeparator);
				}
			}
			
			logger.debug("---Inside getObjects: Going to fetch contact information query: "
						+ dbQueryForContactInfo);

			resultSet = statement.executeQuery(dbQueryForContactInfo);
			resultSetMetaData = resultSet.getMetaData();
			final int numberOfColumns = resultSetMetaData.getColumnCount();

			edsaObjectList = new ArrayList<EDSAObject>();
			int dbRecordsCount = 0;
			while (resultSet.next()) {
				edsaObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				
				for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {
					columnElement = CTLCRMMessageFormatUtils.createMessageElement(
										resultSetMetaData.getColumnLabel(columnIndex),
										resultSet.getString(columnIndex));
					elementList.add(columnElement);
				}
				
				edsaObject.setXmlContent(elementList);
				edsaObjectList.add(edsaObject);
				
				dbRecordsCount++;
			}
			logger.debug("---Inside getObjects: total records count: "
					+ dbRecordsCount);
			
			edsaCommandObject.seteDSAObject(edsaObjectList.toArray(new EDSAObject[edsaObjectList.size()]));
		} catch (SQLException sQLException) {
			throw super.processSQLException(sQLException);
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
			} catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection");
			}
		}
		
		return edsaCommandObject;
	}
	
	/**
	 * This method returns count of all the entities for this CRM based on search criteria.
	 * 
	 * @param edsaCommandObject
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			final EDSACommandObject edsaCommandObject)
			throws Exception {
		logger.debug("---Inside getObjectsCount");
		
		EDSAObject edsaObject = null;
		List<EDSAObject> edsaObjectList = null;
		Element columnElement = null;
		List<Element> elementList = null;
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			
			final Tenant tenant = (Tenant) this.getTenant(edsaCommandObject);
			
			// COUNT(ID) counts only rows whose ID is not NULL, under standard SQL.
			final String dbQueryForContactsCount = "SELECT COUNT(ID) AS COUNT FROM " 
					+ tenant.getDbSchemaName() 
					+ ".CONTACTS";
			logger.debug("---Inside getObjects: Going to count contacts, query: "
						+ dbQueryForContactsCount);

			resultSet = statement.executeQuery(dbQueryForContactsCount);
			edsaObjectList = new ArrayList<EDSAObject>();
			// The aggregate query returns exactly one row, so the array holds one EDSAObject.
			while (resultSet.next()) {
				edsaObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				// The element name "Count" is fixed here, while the value is read by the column
				// alias COUNT set in the query.
				columnElement = CTLCRMMessageFormatUtils.createMessageElement(
						"Count",
						resultSet.getString("COUNT"));
				elementList.add(columnElement);
				
				edsaObject.setXmlContent(elementList);
				edsaObjectList.add(edsaObject);
			}
			
			edsaCommandObject.seteDSAObject(edsaObjectList.toArray(new EDSAObject[edsaObjectList.size()]));
		} catch (SQLException sQLException) {
			throw super.processSQLException(sQLException);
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
			} catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection");
			}
		}
		
		return edsaCommandObject;
	}

	/**
	 * This method returns count of all the entities for this CRM based on search criteria.
	 *
	 * @param edsaCommandObject
	 * @param query
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			final EDSACommandObject edsaCommandObject, final String query)
			throws Exception {
		logger.debug("---Inside getObjectsCount query: " + query);
		
		EDSAObject edsaObject = null;
		List<EDSAObject> edsaObjectList = null;
		Element columnElement = null;
		List<Element> elementList = null;
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			
			final Tenant tenant = (Tenant) this.getTenant(edsaCommandObject);
			
			String dbQueryForContactsCount = "SELECT COUNT(ID) AS COUNT FROM " 
					+ tenant.getDbSchemaName() 
					+ ".CONTACTS";
			
			// A null query counts all rows, like NONE; the NONE case only adds a debug log.
			if (query != null) {
				if (!query.equalsIgnoreCase("NONE") ) {
					final String whereClause = CTLCRMMessageFormatUtils.createWhereClause(query);
					dbQueryForContactsCount += whereClause;
				} else {
					logger.debug("---Inside getObjectsCount found NONE in where clause: " + dbQueryForContactsCount);
				}
			}
			logger.debug("---Inside getObjects: Going to count contacts, query: "
						+ dbQueryForContactsCount);

			resultSet = statement.executeQuery(dbQueryForContactsCount);
			edsaObjectList = new ArrayList<EDSAObject>();
			while (resultSet.next()) {
				edsaObject = new EDSAObject();
				elementList = new ArrayList<Element>();
				columnElement = CTLCRMMessageFormatUtils.createMessageElement(
						"Count",
						resultSet.getString("COUNT"));
				elementList.add(columnElement);
				
				edsaObject.setXmlContent(elementList);
				edsaObjectList.add(edsaObject);
			}
			
			edsaCommandObject.seteDSAObject(edsaObjectList.toArray(new EDSAObject[edsaObjectList.size()]));
		} catch (SQLException sQLException) {
			throw super.processSQLException(sQLException);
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
			} catch (SQLException sQLException) {
				throw new EDSAException("1010: DB issue : Problem while closing DB connection");
			}
		}
		
		return edsaCommandObject;
	}

	/**
	 * This method is not supported in this CRM.
	 *
	 * @param edsaCommandObject
	 * @return
	 * @throws Exception
	 */
	@Override
	public final EDSACommandObject updateObject(
			final EDSACommandObject edsaCommandObject) throws Exception {
		logger.debug("---Inside updateObject");
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the CRM");
	}
	
	/**
	 * @return the dBService
	 */
	public final DBService getdBService() {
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
	
	/**
	 * This method reads the column names of the CONTACTS table in upper case.
	 */
	private static Set<String> getContactColumnNames(final Statement statement, final String schemaName)
			throws SQLException {
		// Collects both the column name and the column label of every column, in upper case using
		// Locale.ROOT. That way validateSelectField can match either spelling regardless of case,
		// and a locale with unusual case rules cannot change the result.
		final Set<String> columnNames = new HashSet<String>();
		ResultSet columnsResultSet = null;
		try {
			// The condition 1 = 0 returns no rows but still yields the result metadata, so only
			// the column list is fetched.
			columnsResultSet = statement.executeQuery("SELECT * FROM " + schemaName + ".CONTACTS WHERE 1 = 0");
			final ResultSetMetaData metaData = columnsResultSet.getMetaData();
			for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
				columnNames.add(metaData.getColumnName(columnIndex).toUpperCase(Locale.ROOT));
				columnNames.add(metaData.getColumnLabel(columnIndex).toUpperCase(Locale.ROOT));
			}
		} finally {
			if (columnsResultSet != null) {
				// Only this helper's ResultSet is closed; the Statement stays open for the
				// caller's main query.
				columnsResultSet.close();
			}
		}
		return columnNames;
	}

	/**
	 * This method checks that a select field is a column of the CONTACTS table.
	 */
	private static String validateSelectField(final String field, final Set<String> columnNames)
			throws EDSAException {
		// Surrounding spaces are trimmed before the lookup, so " name " passes when the table has
		// NAME. The trimmed field is returned in its original case.
		final String fieldName = field.trim();
		if (!columnNames.contains(fieldName.toUpperCase(Locale.ROOT))) {
			throw new EDSAException("Invalid select field: " + fieldName);
		}
		return fieldName;
	}

	/**
	 * This method gets the tenant of the request from the cache
	 * 
	 * @param edsaCommandObject
	 * @return
	 * @throws Exception
	 */
	private BasicObject getTenant(final EDSACommandObject edsaCommandObject)
			throws Exception {
		// Looks up the cached object for the request; callers cast it to Tenant and use it without
		// a null check.
		BasicObject basicObject = null;
		if (edsaCommandObject.getAgent() != null) {
			// The agent takes precedence over the tenant. Example: agent "acme@7" with splitString
			// "@" gives the cache key "acme". If the agent holds no match, the whole agent string
			// becomes the key.
			basicObject = (BasicObject) this.cRMSessionCache.recover(edsaCommandObject.getAgent().split(splitString)[0]);
		} else if (edsaCommandObject.getTenant() != null) {
			basicObject = (BasicObject) this.cRMSessionCache.recover(edsaCommandObject.getTenant());
		}
		// Null when neither agent nor tenant is set on the request, or when the cache holds
		// nothing for the key.
		return basicObject;
	}

	/**
	 * @return the cRMSessionCache
	 */
	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	/**
	 * @param cRMSessionCache the cRMSessionCache to set
	 */
	public final void setcRMSessionCache(final CRMSessionCache cRMSessionCache) {
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * @return the crmFieldsSeparator
	 */
	public final String getCrmFieldsSeparator() {
		return crmFieldsSeparator;
	}

	/**
	 * @param crmFieldsSeparator the crmFieldsSeparator to set
	 */
	public final void setCrmFieldsSeparator(final String crmFieldsSeparator) {
		this.crmFieldsSeparator = crmFieldsSeparator;
	}
	
	/**
	 * @return the orderFieldsSeparator
	 */
	public final String getOrderFieldsSeparator() {
		return orderFieldsSeparator;
	}

	/**
	 * @param orderFieldsSeparator the orderFieldsSeparator to set
	 */
	public final void setOrderFieldsSeparator(final String orderFieldsSeparator) {
		this.orderFieldsSeparator = orderFieldsSeparator;
	}
	
	/**
	 * This is a default destroy method.
	 */
	@Override
	protected final void finalize() throws Throwable {
		// Only drops the reference; no connection or resource of the DBService is closed here.
		dBService = null;
		super.finalize();
	}
}
