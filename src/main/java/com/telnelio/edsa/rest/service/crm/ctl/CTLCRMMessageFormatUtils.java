/*
 * Translates a caller's field-level contact query into Oracle SQL against one tenant schema, loads
 * the metadata that this translation needs, and turns the result sets back into EDSAObject message
 * elements. Picklist options come from getPickListFields and custom fields from
 * getCustomObjectFieldMap; country names come from createCountryMap, and normal names come from
 * CRMObjectCustomer.getNormalFieldMap. These maps go to the createSQLString and count builders,
 * which on every clause run normal-field replacement before custom-field replacement. The
 * processDBResultSet variants then read the rows, use the same maps to turn country ids and
 * picklist ids back into text, and set the next batch string. Every member is static; the only
 * shared state is the constant strings and the CRMObjectCustomer singleton.
 */
package com.telnelio.edsa.rest.service.crm.ctl;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.service.crm.CRMMessageFormatUtils;
import com.telnelio.edsa.rest.service.crm.ctl.dto.CRMCustomField;
import com.telnelio.edsa.rest.service.crm.ctl.dto.CRMPickListField;
import com.telnelio.edsa.rest.service.crm.ctl.dto.DBCustomFields;
import com.telnelio.edsa.rest.service.msg.type.FileAttachment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import oracle.sql.BLOB;
import oracle.sql.TIMESTAMP;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;

/**
 * Holds only static helpers. The unqualified calls to quoteQueryValues, replaceLikeOpCase,
 * replaceMathOperator, parseAndValidateOrderClause and createMessageElement are not declared here,
 * so they resolve to the superclass CRMMessageFormatUtils.
 */
public final class CTLCRMMessageFormatUtils extends CRMMessageFormatUtils {

	private static final Logger logger = Logger
			.getLogger(CTLCRMMessageFormatUtils.class.getName());

	/**
	 * A regex for one or more whitespace characters. It splits SELECT and ORDER BY elements into
	 * words, so repeated spaces between words still give one array slot per word.
	 */
	private static final String spaceCharacter = "\\s+";
	/**
	 * The operator constants are tested with String.contains, so each two-character form must be
	 * tested before the one-character text it contains. Both condition-mode replacers keep that
	 * order: <= before <, >= before >, and != before =.
	 */
	private static final String equalOperator = "=";
	private static final String notEqualOperator = "!=";
	private static final String lessThanOperator = "<";
	private static final String greaterThanOperator = ">";
	private static final String lessThanEqualOperator = "<=";
	private static final String greaterThanEqualOperator = ">=";
	private static final String parenthesisStartOperator = "(";
	private static final String parenthesisEndOperator = ")";
	/**
	 * The spaces on both sides mean that LIKE is found only as a separate word in an upper-cased
	 * element, never inside a name such as UNLIKELY.
	 */
	private static final String likeOperator = " LIKE ";
	/**
	 * The prefix that joins the translated caller condition onto the fixed join conditions from
	 * getDefaultWhereClause.
	 */
	private static final String andOperator = " AND ";
	/**
	 * Found inside the 'fieldId.fieldType' values of createCustomFieldsMap when the field type is
	 * wpj_picklist. It marks the conditions whose value side must be translated from option text
	 * to option id.
	 */
	private static final String pickListConst = ".wpj_picklist";
	/**
	 * The suffix added to custom-field select aliases. createCustomFieldElement strips it again
	 * before it looks up the label.
	 */
	private static final String customFieldConstant = "___C";

	/**
	 * The output pattern for dates and timestamps. ZZ prints the zone offset with a colon, for
	 * example +05:30.
	 */
	private static final String isoDateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";

	/**
	 * Private, because every member is static and the class is never instantiated.
	 */
	private CTLCRMMessageFormatUtils() {
		super();
	}

	/**
	 * This method forms custom fields map, which helps to set correct map to
	 * corresponding field
	 * 
	 * @param dBService
	 * @param tenant
	 * @param globalCRMPickListFieldList
	 * @return
	 * @throws Exception
	 */
	public final static Map<String, CRMCustomField> getCustomObjectFieldMap(
			DBService dBService, Tenant tenant,
			List<CRMPickListField> globalCRMPickListFieldList) throws Exception {

		// Declared outside the try so that the finally block can close whatever was opened before
		// a failure.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();

			// Loads only contact-section fields that have a label and STATUS 'USD'. The schema
			// name is concatenated into the text, so it must already be a valid schema identifier.
			String dbQueryForTagMappingInfo = "SELECT CF_ID, WAPI_TAG_NAME, OBJECT_NAME FROM "
					+ tenant.getDbSchemaName()
					+ ".WPJ_CUSTOM_FIELDS WHERE SECTION='contacts' AND LABEL IS NOT NULL AND STATUS='USD'";

			logger.debug("---Inside getCustomObjectFieldMap: Going to fetch tag mapping query: "
					+ dbQueryForTagMappingInfo);

			resultSet = statement.executeQuery(dbQueryForTagMappingInfo);

			// Keyed by CF_ID. A repeated CF_ID replaces the earlier entry.
			Map<String, CRMCustomField> tagMapping = new HashMap<String, CRMCustomField>();
			CRMCustomField cRMField = null;

			while (resultSet.next()) {
				// A new field is built for each row. setCustom(true) below overrides the
				// constructor flag, so every field loaded here counts as custom.
				cRMField = new CRMCustomField(false);

				// fetching field id
				String fieldId = resultSet.getString("CF_ID");

				// Rows with a null CF_ID are skipped, so they never reach the map or the picklist
				// matching.
				if (fieldId != null) {

					// WAPI_TAG_NAME becomes the field label. The query builders match caller field
					// names against it, and the result readers use it as the element name.
					String fieldLabel = resultSet.getString("WAPI_TAG_NAME");
					cRMField.setFieldId(fieldId);

					cRMField.setFieldLabel(fieldLabel);
					cRMField.setCustom(true);

					// the field type is the third dotted part of the object name
					String fieldType = resultSet.getString("OBJECT_NAME");

					// For an NVL expression, the third dotted part still holds the remaining
					// arguments, so it is cut at the first comma. For example, 'NVL(a.b.wpj_date,
					// x)' splits into 'NVL(a', 'b' and 'wpj_date, x', which gives 'wpj_date'.
					// OBJECT_NAME must not be null and must have at least three dotted parts.
					if (fieldType.startsWith("NVL")) {
						cRMField.setFieldType(fieldType.split("\\.")[2]
								.split(",")[0]);
					} else {
						cRMField.setFieldType(fieldType.split("\\.")[2]);
					}
					// A type containing 'picklist' marks the field as a picklist and attaches its
					// options. createCustomFieldsMap and createCustomFieldElement use this list to
					// translate between option text and option id.
					if (cRMField.getFieldType().contains("picklist")) {
						cRMField.setPicklist(true);
						List<CRMPickListField> cRMPickListFieldList = new ArrayList<CRMPickListField>();

						// Options are assigned to this field by a case-insensitive CF_ID match.
						// The list is expected to come from getPickListFields, and it is scanned
						// in full once for every picklist field.
						for (CRMPickListField cRMPickListField : globalCRMPickListFieldList) {
							if (cRMPickListField.getcRMFieldId()
									.equalsIgnoreCase(cRMField.getFieldId())) {
								cRMPickListFieldList.add(cRMPickListField);
							}
						}
						cRMField.setcRMPickListFields(cRMPickListFieldList);
					}

					// Only the fields that reach this point appear in the returned map. The
					// builders later invert it, so each field can give back its CF_ID key.
					tagMapping.put(fieldId, cRMField);
				}

			}

			return tagMapping;

		} catch (SQLException sQLException) {
			// Only SQLException is wrapped as error 1010. Other exceptions, such as one from a
			// malformed OBJECT_NAME, propagate as they were thrown.
			throw new EDSAException(
					"1010: DB issue : Problem while creating custom CRM fields mapping",
					sQLException);
		} finally {
			// Each resource that was opened is closed. A failure while closing is reported as
			// error 1010.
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
				throw new EDSAException(
						"1010: DB issue : Problem while closing DB connection",
						sQLException);
			}
		}
	}

	/**
	 * This method retrieves pick list field list
	 * 
	 * @param dBService
	 * @param tenant
	 * @param cRMFieldType
	 * @return
	 * @throws Exception
	 */
	public final static List<CRMPickListField> getPickListFields(
			DBService dBService, Tenant tenant, String cRMFieldType)
			throws Exception {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			// The connection comes from DBService on every call and is closed in the finally
			// block, so no connection outlives this method.
			connection = dBService.getConnection();

			// CF_ID is matched by prefix through LIKE with a bound parameter. Only the schema name
			// is concatenated into the text.
			String dbQueryPickListInfo = "SELECT ID, CF_ID, VALUE FROM "
					+ tenant.getDbSchemaName()
					+ ".WPJ_PICKLISTS WHERE CF_ID LIKE ?";

			logger.debug("---Inside getPickListFields: query to fetch pick query: "
					+ dbQueryPickListInfo);

			statement = connection.prepareStatement(dbQueryPickListInfo);
			// The prefix is lower-cased and gets a trailing wildcard, so 'CONTACTS' matches every
			// CF_ID that starts with 'contacts'. The argument must not be null.
			statement.setString(1, cRMFieldType.toLowerCase() + "%");

			resultSet = statement.executeQuery();
			CRMPickListField cRMPickListField = null;

			// Each row adds one option with its ID, CF_ID and VALUE. The list is empty, not null,
			// when no CF_ID matches.
			List<CRMPickListField> cRMPickListFieldList = new ArrayList<CRMPickListField>();
			while (resultSet.next()) {

				cRMPickListField = new CRMPickListField();
				cRMPickListField.setId(resultSet.getString("ID"));
				cRMPickListField.setcRMFieldId(resultSet.getString("CF_ID"));
				cRMPickListField.setFieldValue(resultSet.getString("VALUE"));

				cRMPickListFieldList.add(cRMPickListField);

			}

			return cRMPickListFieldList;

		} catch (SQLException sQLException) {
			throw new EDSAException(
					"1010: DB issue : Problem while creating custom CRM pick list fields mapping",
					sQLException);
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
				throw new EDSAException(
						"1010: DB issue : Problem while closing DB connection",
						sQLException);
			}
		}
	}

	/**
	 * This method parses given query and converts into SQL string
	 * 
	 * @param dbSchemaName
	 * @param queryPortion
	 * @param crmFieldsSeparator
	 * @param orderFieldsSeparator
	 * @return
	 * @throws Exception
	 */
	public final static String createSQLString(String dbSchemaName,
			String queryPortion, String crmFieldsSeparator,
			String orderFieldsSeparator, String startOfBatch, String endOfBatch)
			throws Exception {

		logger.debug("---Inside createSQLString: query: " + queryPortion);

		// The caller's SELECT is nested inside an outer query that numbers its rows. The row
		// window can then be applied outside, after ROWNUM has been assigned.
		String sqlSelectClauseForBatchOperation = "Select * from ( Select ROWNUM rownumber, ";

		String updatedQueryPortion = "";
		// Both bounds are parsed before the query is checked. A non-numeric start or end therefore
		// fails with NumberFormatException even when the query itself is acceptable.
		String sqlBatchClause = " ) Where rownumber between " + Integer.parseInt(startOfBatch)
				+ " and " + Integer.parseInt(endOfBatch);

		// A null query is error 1008. Otherwise, only a case-insensitive SELECT prefix on the
		// trimmed text is required.
		if (queryPortion != null) {
			if (!queryPortion.trim().toUpperCase().startsWith("SELECT")) {
				throw new EDSAException(
						"1008: Input value is not valid : Query is not valid : 'Select' keyword is not found");
			} else {
				// drop the leading "SELECT " keyword
				updatedQueryPortion = queryPortion.trim().substring(7,
						queryPortion.trim().length());
				// Cutting seven characters assumes exactly one separator after SELECT. For
				// example, 'select id, name from t' with bounds 1 and 50 gives 'Select * from (
				// Select ROWNUM rownumber, id, name from t ) Where rownumber between 1 and 50'.
				return sqlSelectClauseForBatchOperation
						+ updatedQueryPortion
						+ sqlBatchClause;
			}
		} else {
			throw new EDSAException(
					"1008: Input value is not valid : Query is not valid : DB query is not found");
		}
	}

	/**
	 * This method builds the SQL string to fetch attachments of an object
	 * 
	 * @param dbSchemaName
	 * @param objectType
	 * @param objectId
	 * @return
	 * @throws Exception
	 */
	public final static String createAttachmentSQLString(String dbSchemaName,
			String objectType, String objectId) throws Exception {

		logger.debug("---Inside createAttachmentSQLString: objectType: "
				+ objectType + " & objectId: " + objectId);

		// A null or empty type or id is rejected before any SQL text is built.
		if ((null == objectType || "".equals(objectType))
				|| (null == objectId || "".equals(objectId))) {
			throw new EDSAException(
					"1008: Input value is not valid : Query is not valid : Object type/id is not valid");
		} else {

			// The column order matters: processDBBLOBResultSet takes the file name from the String
			// column it meets before the BLOB column.
			String sqlSelectForAttachment = "SELECT FILE_NAME, FILE_CONTENT FROM "
					+ dbSchemaName
					+ ".FILES FIL, "
					+ dbSchemaName
					+ ".ATTACHMENTS ATTCH WHERE FIL.ID = ATTCH.FILEID ";

			// The object type is compared without regard to case against the names of the
			// CRMConstants.CtlAttachmentCRMObjectType values. Each match filters on a different
			// key column of ATTACHMENTS.
			if (objectType
					.equalsIgnoreCase(CRMConstants.CtlAttachmentCRMObjectType.Case
							.toString())) {
				// The id is embedded as a quoted literal through toSqlLiteral, not as a bind
				// parameter, so the returned text runs as it is.
				sqlSelectForAttachment = sqlSelectForAttachment
						+ "AND ATTCH.CASEID = " + toSqlLiteral(objectId);
			} else if (objectType
					.equalsIgnoreCase(CRMConstants.CtlAttachmentCRMObjectType.Followup
							.toString())) {

				// A followup id must have exactly two dotted parts, the case id and then the
				// relative id. For example, '12.3' gives CASEID = '12' AND RELID = '3'. Both '12'
				// and '12.3.4' are rejected with error 1008.
				if (objectId.contains(".") && objectId.split("\\.").length == 2) {
					String[] objectIds = objectId.split("\\.");
					// The subquery is compared with =, so the pair of case id and relative id must
					// select at most one followups row.
					sqlSelectForAttachment = sqlSelectForAttachment
							+ "AND ATTCH.FOLLOWUPID = (SELECT ID FROM "
							+ dbSchemaName + ".followups where CASEID = " + toSqlLiteral(objectIds[0]) + " AND RELID = " + toSqlLiteral(objectIds[1]) + ")";
				} else {
					throw new EDSAException(
							"1008: Input value is not valid : Query is not valid : Followup id should be in format: <CASEID.FOLLOWUPID>");
				}
			} else if (objectType
					.equalsIgnoreCase(CRMConstants.CtlAttachmentCRMObjectType.FAQ
							.toString())) {
				sqlSelectForAttachment = sqlSelectForAttachment
						+ "AND ATTCH.FAQID = " + toSqlLiteral(objectId);
			} else if (objectType
					.equalsIgnoreCase(CRMConstants.CtlAttachmentCRMObjectType.Draft
							.toString())) {
				sqlSelectForAttachment = sqlSelectForAttachment
						+ "AND ATTCH.DRAFTID = " + toSqlLiteral(objectId);
			} else {
				// Any other object type is error 1008. Unknown types therefore never produce a
				// query without a key filter.
				throw new EDSAException(
						"1008: Input value is not valid : Query is not valid : Object type is not found");
			}
			logger.debug("---Inside createAttachmentSQLString: query: "
					+ sqlSelectForAttachment);
			return sqlSelectForAttachment;
		}
	}

	/**
	 * Makes a single-quoted SQL literal and doubles each quote inside it, so O'Neil becomes
	 * 'O''Neil'. A null value becomes the bare keyword NULL without quotes.
	 */
	private static String toSqlLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * This method parses given query and converts into SQL string
	 * 
	 * @param dbSchemaName
	 * @param queryPortion
	 * @param crmFieldsSeparator
	 * @param orderFieldsSeparator
	 * @return
	 * @throws Exception
	 */
	public final static String createSQLString(String dbSchemaName,
			String queryPortion, String crmFieldsSeparator,
			String orderFieldsSeparator) throws Exception {

		logger.debug("---Inside createSQLString: query: " + queryPortion);

		String updatedQueryPortion = "";

		// Unlike the batched overload, this one only validates the SELECT prefix and returns the
		// trimmed query unchanged. No row window or field translation is added.
		if (queryPortion != null) {
			if (!queryPortion.trim().toUpperCase().startsWith("SELECT")) {
				throw new EDSAException(
						"1008: Input value is not valid : Query is not valid : 'Select' keyword is not found");
			} else {
				updatedQueryPortion = queryPortion.trim();
				return updatedQueryPortion;
			}
		} else {
			throw new EDSAException(
					"1008: Input value is not valid : Query is not valid : DB query is not found");
		}
	}

	public final static String createSQLString(String dbSchemaName,
			String queryPortion, String selectPortion, String orderByPortion,
			Map<String, CRMCustomField> customFieldMapping,
			Map<String, String> normalFieldMapping,
			Map<String, String> countryMap, String crmFieldsSeparator,
			String orderFieldsSeparator, String startOfBatch, String endOfBatch)
			throws Exception {

		// There are three levels. The innermost is the translated contact query. The middle one
		// numbers the ordered rows as rnum and caps them at the end bound. The outermost keeps the
		// rows from the start bound onward.
		String sqlSelectClauseForBatchOperation = "SELECT * FROM ( ";

		String sqlSelectClause = " SELECT  a.*, ROWNUM rnum FROM ( ";

		String sqlFromClause = "";

		String sqlWhereClause = "";

		String sqlOrderByClause = "";

		// For example, start 51 and end 100 give ' ) a WHERE ROWNUM <= 100 ) WHERE rnum >= 51'.
		// The upper bound sits where ROWNUM is assigned. The lower bound must use the rnum value
		// that has already been fixed, because ROWNUM cannot skip the first rows.
		String sqlBatchClause = " ) a WHERE ROWNUM <= " + Integer.parseInt(endOfBatch)
				+ " ) WHERE rnum >= " + Integer.parseInt(startOfBatch);

		// update SELECT clause
		if (selectPortion != null && !selectPortion.equalsIgnoreCase("ALL")) {
			// A custom list opens its own innermost SELECT. With null or 'ALL', the default select
			// clause supplies that SELECT instead.
			sqlSelectClause = sqlSelectClause + "SELECT ROWNUM rownumber, ";
			// Tokens are joined with ' , ', so every field name has whitespace on both sides, as
			// the regex in replaceNormalFieldsWithDBFields needs. For example, 'FIRSTNAME,EMAIL'
			// gives '... rownumber, FIRSTNAME , EMAIL ' once the final ', ' is cut.
			StringTokenizer stringTokenizer = new StringTokenizer(
					selectPortion, crmFieldsSeparator);
			while (stringTokenizer.hasMoreTokens()) {
				sqlSelectClause = sqlSelectClause + stringTokenizer.nextToken()
						+ " , ";
			}
			sqlSelectClause = sqlSelectClause.substring(0,
					sqlSelectClause.length() - 2);
			// replace normal fields
			if (normalFieldMapping != null) {
				// Normal names become 'column as NAME'. For example, ' EMAIL ' becomes '
				// emails.EMAIL as EMAIL '.
				sqlSelectClause = replaceNormalFieldsWithDBFields(
						sqlSelectClause, normalFieldMapping, countryMap, true,
						false);
			}
			// replace custom fields
			if (customFieldMapping != null) {
				// Labels that the normal pass left alone become 'fieldId.fieldType AS label___C'.
				// The custom pass runs second, so it sees the normal columns already rewritten and
				// passes them through.
				sqlSelectClause = replaceCustomFieldsWithDBFields(
						sqlSelectClause, customFieldMapping, true, false);
			}
		} else {
			sqlSelectClause = sqlSelectClause + getDefaultSelectClause();
		}

		// generate FROM clause
		sqlFromClause = getDefaultFromClause(dbSchemaName);

		// update WHERE clause
		if (queryPortion != null && !queryPortion.equalsIgnoreCase("NONE")) {
			// The superclass helpers quoteQueryValues and replaceLikeOpCase run on the raw
			// condition before any field name is replaced.
			sqlWhereClause = sqlWhereClause + quoteQueryValues(queryPortion);
			sqlWhereClause = replaceLikeOpCase(sqlWhereClause);
			// replace normal fields
			if (normalFieldMapping != null) {
				// The normal pass upper-cases every field name it does not map. This puts custom
				// labels into the upper-case form that the createCustomFieldsMap keys use in the
				// custom pass that follows.
				sqlWhereClause = replaceNormalFieldsWithDBFields(
						sqlWhereClause, normalFieldMapping, countryMap, false,
						false);
			}
			// replace custom fields
			if (customFieldMapping != null) {
				sqlWhereClause = replaceCustomFieldsWithDBFields(
						sqlWhereClause, customFieldMapping, false, false);
			}

			// The translated condition is placed after the fixed outer-join conditions with a
			// leading AND.
			sqlWhereClause = andOperator + sqlWhereClause;
		}

		// include other clauses to make it a valid join query
		sqlWhereClause = getDefaultWhereClause() + sqlWhereClause;

		// update ORDER BY clause
		if (orderByPortion != null) {
			// Several order elements are split on crmFieldsSeparator, and each is checked by
			// parseAndValidateOrderClause with orderFieldsSeparator. A single element gets the
			// same check without tokenizing.
			if (orderByPortion.contains(crmFieldsSeparator)) {
				StringTokenizer stringTokenizer = new StringTokenizer(
						orderByPortion, crmFieldsSeparator);
				sqlOrderByClause = sqlOrderByClause + " ORDER BY ";
				while (stringTokenizer.hasMoreTokens()) {

					sqlOrderByClause = sqlOrderByClause
							+ " "
							+ parseAndValidateOrderClause(
									stringTokenizer.nextToken(),
									orderFieldsSeparator) + " , ";

				}

				// Cuts the final ', ' so that the list ends with the last element followed by a
				// space.
				sqlOrderByClause = sqlOrderByClause.substring(0,
						sqlOrderByClause.length() - 2);

			} else {
				sqlOrderByClause = sqlOrderByClause + " ORDER BY ";
				sqlOrderByClause = sqlOrderByClause
						+ parseAndValidateOrderClause(orderByPortion,
								orderFieldsSeparator);
			}
			// replace normal fields
			if (normalFieldMapping != null) {
				// In order mode a normal name becomes the bare column with no alias. For example,
				// ' CITY ' becomes ' addresses.CITY '.
				sqlOrderByClause = replaceNormalFieldsWithDBFields(
						sqlOrderByClause, normalFieldMapping, countryMap,
						false, true);
			}
			// replace custom fields
			if (customFieldMapping != null) {
				sqlOrderByClause = replaceCustomFieldsWithDBFields(
						sqlOrderByClause, customFieldMapping, false, true);
			}

		}

		// replaceMathOperator is applied to the WHERE text only, after both replacement passes.
		// The ' | ' and ' & ' tokens kept by those passes therefore reach it unchanged.
		sqlWhereClause = replaceMathOperator(sqlWhereClause);

		// The pieces are joined in SQL clause order: the outer window head, SELECT, FROM, WHERE,
		// ORDER BY, then the window bounds.
		return sqlSelectClauseForBatchOperation + sqlSelectClause
				+ sqlFromClause + sqlWhereClause + sqlOrderByClause
				+ sqlBatchClause;

	}

	/**
	 * This method wraps given query into a record count query
	 * 
	 * @param dbSchemaName
	 * @param queryPortion
	 * @param crmFieldsSeparator
	 * @param orderFieldsSeparator
	 * @return
	 * @throws Exception
	 */
	public final static String createGetCountSQLString(String dbSchemaName,
			String queryPortion, String crmFieldsSeparator,
			String orderFieldsSeparator) throws Exception {

		// Wraps any query as a subquery and counts its rows as RECORDCOUNT.
		String sqlSelectCountClauseForBatchOperation = "Select COUNT(1) as RECORDCOUNT from ( ";

		String sqlBatchClause = " )";

		String updatedQueryPortion = "";

		// A null query contributes nothing between the parentheses. Non-null text is used exactly
		// as given.
		if (queryPortion != null) {
			updatedQueryPortion = queryPortion;
		}

		return sqlSelectCountClauseForBatchOperation + updatedQueryPortion
				+ sqlBatchClause;
	}

	/**
	 * This method parses given query and converts into SQL string
	 * 
	 * @param dbSchemaName
	 * @param queryPortion
	 * @param selectPortion
	 * @param customFieldMapping
	 * @param normalFieldMapping
	 * @param countryMapping
	 * @param crmFieldsSeparator
	 * @param orderFieldsSeparator
	 * @return
	 * @throws Exception
	 */
	public final static String createGetCountSQLString(String dbSchemaName,
			String queryPortion, String selectPortion,
			Map<String, CRMCustomField> customFieldMapping,
			Map<String, String> normalFieldMapping,
			Map<String, String> countryMapping, String crmFieldsSeparator,
			String orderFieldsSeparator) throws Exception {

		// Counts the rows that the translated query would return. It adds no ROWNUM window, and
		// sqlOrderByClause stays empty.
		String sqlSelectCountClauseForBatchOperation = "Select COUNT(1) as RECORDCOUNT from ( ";

		String sqlSelectClause = "";

		String sqlFromClause = "";

		String sqlWhereClause = "";

		String sqlOrderByClause = "";

		String sqlBatchClause = " )";

		// update SELECT clause
		if (selectPortion != null && !selectPortion.equalsIgnoreCase("ALL")) {
			// Here the list opens with a plain SELECT and every token is upper-cased. The first
			// element therefore reaches replaceCustomFieldsWithDBFields as the two-word 'SELECT
			// NAME' form that the method handles.
			sqlSelectClause = sqlSelectClause + "SELECT ";
			StringTokenizer stringTokenizer = new StringTokenizer(
					selectPortion, crmFieldsSeparator);

			while (stringTokenizer.hasMoreTokens()) {
				sqlSelectClause = sqlSelectClause
						+ stringTokenizer.nextToken().toUpperCase() + " , ";
			}
			sqlSelectClause = sqlSelectClause.substring(0,
					sqlSelectClause.length() - 2);
			sqlWhereClause = replaceLikeOpCase(sqlWhereClause);
			// replace normal fields
			if (normalFieldMapping != null) {
				sqlSelectClause = replaceNormalFieldsWithDBFields(
						sqlSelectClause, normalFieldMapping, countryMapping,
						true, false);
			}
			// replace custom fields
			if (customFieldMapping != null) {
				sqlSelectClause = replaceCustomFieldsWithDBFields(
						sqlSelectClause, customFieldMapping, true, false);
			}
		} else {
			// With null or 'ALL', the default select clause is used as it is, including its own
			// ROWNUM column.
			sqlSelectClause = getDefaultSelectClause();
		}

		// generate FROM clause
		sqlFromClause = getDefaultFromClause(dbSchemaName);

		// update WHERE clause
		if (queryPortion != null && !queryPortion.equalsIgnoreCase("NONE")) {
			sqlWhereClause = sqlWhereClause + quoteQueryValues(queryPortion);
			sqlWhereClause = replaceLikeOpCase(sqlWhereClause);
			// replace normal fields
			if (normalFieldMapping != null) {
				sqlWhereClause = replaceNormalFieldsWithDBFields(
						sqlWhereClause, normalFieldMapping, countryMapping,
						false, false);
			}
			// replace custom fields
			if (customFieldMapping != null) {
				sqlWhereClause = replaceCustomFieldsWithDBFields(
						sqlWhereClause, customFieldMapping, false, false);
			}
			// The condition is translated exactly as in the batched createSQLString, so the count
			// matches the rows that query would window over.
			sqlWhereClause = andOperator + sqlWhereClause;
		}

		// include other clauses to make it a valid join query
		sqlWhereClause = getDefaultWhereClause() + sqlWhereClause;

		// replaceMathOperator is applied last, to the whole WHERE text including the fixed join
		// conditions.
		sqlWhereClause = replaceMathOperator(sqlWhereClause);

		return sqlSelectCountClauseForBatchOperation + sqlSelectClause
				+ sqlFromClause + sqlWhereClause + sqlOrderByClause
				+ sqlBatchClause;

	}

	/**
	 * This method parses given query and converts into SQL string
	 * 
	 * @param dbSchemaName
	 * @param queryPortion
	 * @param customFieldMapping
	 * @param normalFieldMapping
	 * @param countryMap
	 * @param crmFieldsSeparator
	 * @param orderFieldsSeparator
	 * @return
	 * @throws Exception
	 */
	public final static String createSQLStringForObjectCount(
			String dbSchemaName, String queryPortion,
			Map<String, CRMCustomField> customFieldMapping,
			Map<String, String> normalFieldMapping,
			Map<String, String> countryMap, String crmFieldsSeparator,
			String orderFieldsSeparator) throws Exception {

		// Produces 'SELECT COUNT(contacts.ID) as COUNT' over the default joins and the translated
		// condition, with no subquery, ORDER BY or window.
		String sqlSelectClause = "";

		String sqlFromClause = "";

		String sqlWhereClause = "";

		// update SELECT clause
		sqlSelectClause = getDefaultSelectClauseForObjectCount();

		// generate FROM clause
		sqlFromClause = getDefaultFromClause(dbSchemaName);

		// update WHERE clause
		if (queryPortion != null && !queryPortion.equalsIgnoreCase("NONE")) {
			// The condition goes through the same quoting, LIKE, normal and custom passes as in
			// the other builders.
			sqlWhereClause = sqlWhereClause + quoteQueryValues(queryPortion);
			sqlWhereClause = replaceLikeOpCase(sqlWhereClause);
			// replace normal fields
			if (normalFieldMapping != null) {
				sqlWhereClause = replaceNormalFieldsWithDBFields(
						sqlWhereClause, normalFieldMapping, countryMap, false,
						false);
			}
			// replace custom fields
			if (customFieldMapping != null) {
				sqlWhereClause = replaceCustomFieldsWithDBFields(
						sqlWhereClause, customFieldMapping, false, false);
			}
			// Here replaceMathOperator is applied to the caller part only, before the fixed join
			// conditions are put in front of it.
			sqlWhereClause = andOperator + sqlWhereClause;
		}

		// include other clauses to make it a valid join query
		sqlWhereClause = getDefaultWhereClause()
				+ replaceMathOperator(sqlWhereClause);

		return sqlSelectClause + sqlFromClause + sqlWhereClause;

	}

	/**
	 * Rewrites one clause in one of three modes chosen by the flags: select list, order list, or
	 * condition. forSelectField wins if both flags are set. Custom fields are found by label
	 * without regard to case and are written as 'fieldId.fieldType', where fieldId is the field's
	 * key in customFieldMapping.
	 */
	public final static String replaceCustomFieldsWithDBFields(
			String sQLWhereClause,
			Map<String, CRMCustomField> customFieldMapping,
			boolean forSelectField, boolean forOrderByField) throws Exception {

		String updatedSQLWhereClause = sQLWhereClause;

		// Inverted so that each field gives back its map key. That key is the fieldId prefix
		// written into the SQL.
		Map<CRMCustomField, String> invertedTagMapping = invertTagMapping(customFieldMapping);

		Set<CRMCustomField> cRMCustomFieldSet = invertedTagMapping.keySet();

		logger.debug("---Inside replaceCustomFieldsWithDBFields: query before custom field replacement: "
				+ updatedSQLWhereClause);

		if (forSelectField) {

			String tempUpdatedSQLWhereClause = "";

			// The clause is re-tokenized on commas. Empty elements are dropped, and every
			// remaining element is joined back with ' , '.
			StringTokenizer stringTokenizer = new StringTokenizer(
					updatedSQLWhereClause, ",");
			String tempElement;

			while (stringTokenizer.hasMoreElements()) {

				tempElement = stringTokenizer.nextToken();

				logger.debug("---Inside replaceCustomFieldsWithDBFields: select statement element: "
						+ tempElement);

				tempElement = tempElement.trim();

				String replacedCustomFieldString = null;

				if (tempElement != null && !"".equals(tempElement)) {

					// Every custom field is tested against the element, and the loop does not stop
					// at a match. If two labels match, the one visited last wins.
					for (CRMCustomField cRMField : cRMCustomFieldSet) {

						if (tempElement.startsWith("SELECT")) {

							String[] selectStmtArr = tempElement
									.split(spaceCharacter);
							// An element of exactly two words, such as 'SELECT NAME', opens a
							// list. The keyword is kept and only the name is replaced. Any other
							// element starting with SELECT is compared as a whole.
							if (selectStmtArr.length == 2) {
								if (selectStmtArr[1].trim().equalsIgnoreCase(
										cRMField.getFieldLabel().trim())) {
									// For example, a field with id F, type wpj_text and label
									// NOTES turns 'SELECT NOTES' into ' SELECT F.wpj_text AS
									// NOTES___C'.
									replacedCustomFieldString = " SELECT "
											+ invertedTagMapping.get(cRMField)
											+ "."
											+ cRMField.getFieldType()
											+ " AS "
											+ cRMField.getFieldLabel()
											+ customFieldConstant;
								}
							} else {
								if (tempElement.equalsIgnoreCase(cRMField
										.getFieldLabel().trim())) {
									replacedCustomFieldString = invertedTagMapping
											.get(cRMField)
											+ "."
											+ cRMField.getFieldType()
											+ " AS "
											+ cRMField.getFieldLabel()
											+ customFieldConstant;
								}
							}
						} else {
							if (tempElement.equalsIgnoreCase(cRMField
									.getFieldLabel().trim())) {
								replacedCustomFieldString = invertedTagMapping
										.get(cRMField)
										+ "."
										+ cRMField.getFieldType()
										+ " AS "
										+ cRMField.getFieldLabel()
										+ customFieldConstant;
							}
						}

					}
					// Unmatched elements pass through unchanged. This is how normal columns
					// rewritten earlier survive this pass.
					if (replacedCustomFieldString != null) {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ replacedCustomFieldString + " , ";
					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement + " , ";
					}
				}
			}
			// Cuts the final comma. The leading space added next keeps the result apart from the
			// text that precedes it.
			if (tempUpdatedSQLWhereClause.trim().endsWith(",")) {
				tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause.trim()
						.substring(0,
								tempUpdatedSQLWhereClause.trim().length() - 1);
			}
			updatedSQLWhereClause = " " + tempUpdatedSQLWhereClause;
		} else if (forOrderByField) {

			// Order mode uses the same comma re-tokenizing as select mode, but it writes no alias.
			String tempUpdatedSQLWhereClause = "";

			StringTokenizer stringTokenizer = new StringTokenizer(
					updatedSQLWhereClause, ",");
			String tempElement;

			while (stringTokenizer.hasMoreElements()) {
				tempElement = stringTokenizer.nextToken();

				logger.debug("---Inside replaceCustomFieldsWithDBFields: tempElement: "
						+ tempElement);

				tempElement = tempElement.trim();

				String replacedCustomFieldString = null;

				if (tempElement != null && !"".equals(tempElement)) {

					for (CRMCustomField cRMField : cRMCustomFieldSet) {

						// The first order element still carries 'ORDER BY', so its name is the
						// third word and its direction the fourth. Later elements are 'name
						// direction'. Each element must carry a direction word, because that array
						// slot is read.
						if (tempElement.startsWith("ORDER")) {

							String[] orderStmtArr = tempElement
									.split(spaceCharacter);
							if (orderStmtArr[2].trim().equalsIgnoreCase(
									cRMField.getFieldLabel().trim())) {
								// For example, 'ORDER BY NOTES DESC' becomes ' ORDER BY F.wpj_text
								// DESC' for the field with id F and type wpj_text.
								replacedCustomFieldString = " ORDER BY "
										+ invertedTagMapping.get(cRMField)
										+ "." + cRMField.getFieldType() + " "
										+ orderStmtArr[3].trim();
							}
						} else {
							// Later elements follow the same rule. For example, 'NOTES ASC'
							// becomes 'F.wpj_text ASC'.
							String[] orderStmtArr = tempElement
									.split(spaceCharacter);
							if (orderStmtArr[0].trim().equalsIgnoreCase(
									cRMField.getFieldLabel().trim())) {
								replacedCustomFieldString = invertedTagMapping
										.get(cRMField)
										+ "."
										+ cRMField.getFieldType()
										+ " "
										+ orderStmtArr[1].trim();
							}
						}
					}
					if (replacedCustomFieldString != null) {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ replacedCustomFieldString + " , ";
					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement + " , ";
					}
				}
			}
			if (tempUpdatedSQLWhereClause.trim().endsWith(",")) {
				tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause.trim()
						.substring(0,
								tempUpdatedSQLWhereClause.trim().length() - 1);
			}
			updatedSQLWhereClause = " " + tempUpdatedSQLWhereClause;

		} else {
			// Condition mode uses one flat table that holds both label lookups and picklist-option
			// lookups.
			Map<String, String> customFieldMap = createCustomFieldsMap(customFieldMapping);

			String tempUpdatedSQLWhereClause = "";

			// Tokenizes on &, |, ( and ) and returns the delimiters as tokens. Each comparison
			// between connectives is therefore handled alone, and the connectives are written back
			// around it.
			StringTokenizer stringTokenizer = new StringTokenizer(
					updatedSQLWhereClause, "&|()", true);
			String tempElement;

			while (stringTokenizer.hasMoreElements()) {
				tempElement = stringTokenizer.nextToken();

				logger.debug("---Inside replaceCustomFieldsWithDBFields: tempElement: "
						+ tempElement);

				tempElement = tempElement.trim();

				// Each element is split at its operator into a field side and a value side. Only
				// the first two parts are used.
				if (tempElement.contains(lessThanEqualOperator)) {

					// The field side is upper-cased before lookup, to match the upper-cased labels
					// in customFieldMap.
					if (customFieldMap.keySet().contains(
							tempElement.split(lessThanEqualOperator)[0]
									.toUpperCase().trim())) {

						if (tempElement.split(lessThanEqualOperator)[1].trim()
								.toUpperCase().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(lessThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";
						} else if (customFieldMap.get(
								tempElement.split(lessThanEqualOperator)[0]
										.toUpperCase().trim()).contains(
								pickListConst)) {
							// For a picklist field, the value side is looked up as written, quotes
							// included, among the quoted option texts, which gives the option id.
							// For example, option 'High' with id 17 turns PRIORITY <= 'High' into
							// F.wpj_picklist <= 17. An unknown option text is error 1008.
							String pickListValue = customFieldMap
									.get(tempElement
											.split(lessThanEqualOperator)[1]
											.trim());
							if (pickListValue == null) {
								throw new EDSAException(
										"1008: Input value is not valid : Picklist value: "
												+ tempElement
														.split(lessThanEqualOperator)[1]
														.trim()
												+ " is not valid");
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(lessThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " <= " + pickListValue;

						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(lessThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " <= "
									+ tempElement
											.split(lessThanEqualOperator)[1];
						}

					} else {
						// A name that is not a custom field is kept trimmed, and its value side
						// keeps its original spacing.
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement
										.split(lessThanEqualOperator)[0]
										.trim() + " <= "
								+ tempElement.split(lessThanEqualOperator)[1];
					}
				} else if (tempElement.contains(lessThanOperator)) {

					if (customFieldMap.keySet().contains(
							tempElement.split(lessThanOperator)[0]
									.toUpperCase().trim())) {

						if (tempElement.split(lessThanOperator)[1].trim()
								.toUpperCase().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(lessThanOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";
						} else if (customFieldMap
								.get(tempElement.split(lessThanOperator)[0]
										.toUpperCase().trim()).contains(
										pickListConst)) {
							String pickListValue = customFieldMap
									.get(tempElement.split(lessThanOperator)[1]
											.trim());
							if (pickListValue == null) {
								throw new EDSAException(
										"1008: Input value is not valid : Picklist value: "
												+ tempElement
														.split(lessThanOperator)[1]
														.trim()
												+ " is not valid");
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(lessThanOperator)[0]
											.toUpperCase().trim())
									+ " < " + pickListValue;
						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(lessThanOperator)[0]
											.toUpperCase().trim())
									+ " < "
									+ tempElement.split(lessThanOperator)[1];
						}
					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(lessThanOperator)[0].trim()
								+ " < "
								+ tempElement.split(lessThanOperator)[1];
					}
				} else if (tempElement.contains(greaterThanEqualOperator)) {

					if (customFieldMap.keySet().contains(
							tempElement.split(greaterThanEqualOperator)[0]
									.toUpperCase().trim())) {

						if (tempElement.split(greaterThanEqualOperator)[1]
								.trim().toUpperCase().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(greaterThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";
						} else if (customFieldMap.get(
								tempElement.split(greaterThanEqualOperator)[0]
										.toUpperCase().trim()).contains(
								pickListConst)) {
							String pickListValue = customFieldMap
									.get(tempElement
											.split(greaterThanEqualOperator)[1]
											.trim());
							if (pickListValue == null) {
								throw new EDSAException(
										"1008: Input value is not valid : Picklist value: "
												+ tempElement
														.split(greaterThanEqualOperator)[1]
														.trim()
												+ " is not valid");
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(greaterThanEqualOperator)[0]
											.toUpperCase().trim()) + " >= "
									+ pickListValue;
						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(greaterThanEqualOperator)[0]
											.toUpperCase().trim()) + " >= "
									+ tempElement
											.split(greaterThanEqualOperator)[1];
						}

					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(greaterThanEqualOperator)[0]
										.trim() + " >= "
								+ tempElement.split(greaterThanEqualOperator)[1];
					}
				} else if (tempElement.contains(greaterThanOperator)) {

					if (customFieldMap.keySet().contains(
							tempElement.split(greaterThanOperator)[0]
									.toUpperCase().trim())) {

						if (tempElement.split(greaterThanOperator)[1].trim()
								.toUpperCase().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(greaterThanOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";
						} else if (customFieldMap
								.get(tempElement.split(greaterThanOperator)[0]
										.toUpperCase().trim()).contains(
										pickListConst)) {
							String pickListValue = customFieldMap
									.get(tempElement.split(greaterThanOperator)[1]
											.trim());
							if (pickListValue == null) {
								throw new EDSAException(
										"1008: Input value is not valid : Picklist value: "
												+ tempElement
														.split(greaterThanOperator)[1]
														.trim()
												+ " is not valid");
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(greaterThanOperator)[0]
											.toUpperCase().trim()) + " > "
									+ pickListValue;
						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(greaterThanOperator)[0]
											.toUpperCase().trim()) + " > "
									+ tempElement.split(greaterThanOperator)[1];
						}

					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(greaterThanOperator)[0]
										.trim()
								+ " > "
								+ tempElement.split(greaterThanOperator)[1];
					}
				} else if (tempElement.contains(notEqualOperator)) {

					if (customFieldMap.keySet().contains(
							tempElement.split(notEqualOperator)[0].toUpperCase()
									.trim())) {

						// Compared with NULL, != becomes IS NOT NULL on the custom column.
						if (tempElement.split(notEqualOperator)[1].trim()
								.toUpperCase().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(notEqualOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";
						} else if (customFieldMap
								.get(tempElement.split(notEqualOperator)[0]
										.toUpperCase().trim()).contains(
										pickListConst)) {
							String pickListValue = customFieldMap
									.get(tempElement.split(notEqualOperator)[1]
											.trim());
							if (pickListValue == null) {
								throw new EDSAException(
										"1008: Input value is not valid : Picklist value: "
												+ tempElement
														.split(notEqualOperator)[1]
														.trim()
												+ " is not valid");
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(notEqualOperator)[0]
											.toUpperCase().trim()) + " != "
									+ pickListValue;
						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(notEqualOperator)[0]
											.toUpperCase().trim()) + " != "
									+ tempElement.split(notEqualOperator)[1];
						}

					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(notEqualOperator)[0].trim()
								+ " != "
								+ tempElement.split(notEqualOperator)[1];
					}
				} else if (tempElement.contains(equalOperator)) {

					if (customFieldMap.keySet().contains(
							tempElement.split(equalOperator)[0].toUpperCase()
									.trim())) {

						// Compared with NULL, = becomes IS NULL on the custom column.
						if (tempElement.split(equalOperator)[1].trim()
								.toUpperCase().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(equalOperator)[0]
											.toUpperCase().trim()) + " IS NULL ";
						} else if (customFieldMap
								.get(tempElement.split(equalOperator)[0]
										.toUpperCase().trim()).contains(
										pickListConst)) {
							String pickListValue = customFieldMap
									.get(tempElement.split(equalOperator)[1]
											.trim());
							if (pickListValue == null) {
								throw new EDSAException(
										"1008: Input value is not valid : Picklist value: "
												+ tempElement
														.split(equalOperator)[1]
														.trim()
												+ " is not valid");
							}

							// The equality form of the picklist translation. The matched option id
							// replaces the quoted text, so the comparison runs against the stored
							// id.
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(equalOperator)[0]
											.toUpperCase().trim()) + " = "
									+ pickListValue;
						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ customFieldMap.get(tempElement
											.split(equalOperator)[0]
											.toUpperCase().trim()) + " = "
									+ tempElement.split(equalOperator)[1];
						}

					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(equalOperator)[0].trim()
								+ " = " + tempElement.split(equalOperator)[1];
					}
				} else if (tempElement.toUpperCase().contains(likeOperator)) {

					// LIKE conditions only have their field name translated. Their value is never
					// mapped to a picklist id.
					if (customFieldMap.keySet().contains(
							tempElement.split(likeOperator)[0].toUpperCase()
									.trim())) {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ customFieldMap.get(tempElement
										.split(likeOperator)[0].toUpperCase()
										.trim()) + " LIKE "
								+ tempElement.split(likeOperator)[1];

					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(likeOperator)[0].trim()
								+ " LIKE " + tempElement.split(likeOperator)[1];
					}
				} else if (tempElement.contains("|")) {
					// Connective tokens are written back with spaces around them. The caller then
					// passes the whole text to replaceMathOperator.
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " | ";

				} else if (tempElement.contains("&")) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " & ";

				} else if (tempElement.contains(parenthesisEndOperator)) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " " + parenthesisEndOperator + " ";

				} else if (tempElement.contains(parenthesisStartOperator)) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " " + parenthesisStartOperator + " ";

				} else {
					// Anything else, such as a bare word or a whitespace run between delimiters,
					// is appended trimmed.
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ tempElement;
				}
			}
			updatedSQLWhereClause = tempUpdatedSQLWhereClause;
		}

		logger.debug("---Inside replaceCustomFieldsWithDBFields: query after custom field replacement: "
				+ updatedSQLWhereClause);

		return updatedSQLWhereClause;
	}

	/**
	 * Flattens the custom fields into one lookup table for condition mode. It maps each
	 * upper-cased label to 'fieldId.fieldType' and, for picklist fields, each quoted option text
	 * to its option id. For example, label Priority with id F, type wpj_picklist and option High
	 * with id 17 give PRIORITY → F.wpj_picklist and 'High' → 17. Options of different fields share
	 * the table, so a repeated option text keeps the id that was put last.
	 */
	private final static Map<String, String> createCustomFieldsMap(
			Map<String, CRMCustomField> dBFieldMap) {

		Map<String, String> customFieldMap = new HashMap<String, String>();

		for (CRMCustomField cRMCustomField : dBFieldMap.values()) {

			if (cRMCustomField.isCustom() && cRMCustomField.isPicklist()) {
				for (CRMPickListField cRMPickListField : cRMCustomField
						.getcRMPickListFields()) {
					// The label entry is written again for each option. Its value is the same on
					// every pass.
					customFieldMap.put(cRMCustomField.getFieldLabel()
							.toUpperCase(), cRMCustomField.getFieldId() + "."
							+ cRMCustomField.getFieldType());

					// The quotes around the key keep option texts apart from the upper-cased
					// labels in the same table.
					customFieldMap.put(
							"'" + cRMPickListField.getFieldValue() + "'",
							cRMPickListField.getId());

				}
			} else {
				customFieldMap.put(
						cRMCustomField.getFieldLabel().toUpperCase(),
						cRMCustomField.getFieldId() + "."
								+ cRMCustomField.getFieldType());
			}

		}

		logger.debug("---Inside createCustomFieldsMap: customFieldMap: "
				+ customFieldMap);

		return customFieldMap;
	}

	/**
	 * This method retrieves country map: key=id, value=country name
	 * 
	 * @param dBService
	 * @param tenant
	 * @return
	 * @throws Exception
	 */
	public final static Map<String, String> createCountryMap(
			DBService dBService, Tenant tenant) throws Exception {

		// Maps country id to upper-cased name. The table is read in full on every call.
		Map<String, String> countryMap = new HashMap<String, String>();

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();

			String dbQuery = "SELECT ID, COUNTRY_NAME FROM "
					+ tenant.getDbSchemaName() + ".COUNTRIES";

			logger.debug("---Inside createCountryMap: query to fetch country list: "
					+ dbQuery);

			resultSet = statement.executeQuery(dbQuery);

			while (resultSet.next()) {
				// Names are upper-cased because replaceNormalFieldsWithDBFields upper-cases the
				// caller's country text before it looks up the inverted map. COUNTRY_NAME must not
				// be null, and a repeated ID keeps the last name read.
				countryMap.put(resultSet.getString("ID"),
						resultSet.getString("COUNTRY_NAME").toUpperCase());
			}

		} catch (SQLException sQLException) {
			throw new EDSAException(
					"1010: DB issue : Problem while creating country mapping",
					sQLException);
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
				throw new EDSAException(
						"1010: DB issue : Problem while closing DB connection",
						sQLException);
			}
		}

		return countryMap;

	}

	/**
	 * Replaces API field names from normalFieldMapping with qualified columns, in select, order or
	 * condition mode like replaceCustomFieldsWithDBFields. Select and order modes use regex
	 * replacement, without regard to case, of a name surrounded by whitespace. Condition mode
	 * works element by element and also turns COUNTRY names into country ids.
	 */
	public final static String replaceNormalFieldsWithDBFields(String query,
			Map<String, String> normalFieldMapping,
			Map<String, String> countryMap, boolean forSelectField,
			boolean forOrderByField) throws Exception {

		String updatedQuery = query;

		logger.debug("---Inside replaceNormalFieldsWithDBFields: query before normal field replacement: "
				+ updatedQuery);

		// countryMap must not be null, because it is inverted before any mode is chosen, even when
		// no COUNTRY condition is present.
		Map<String, String> invertedCountryMap = invertCountryMap(countryMap);
		Set<String> keySetForNormalFieldMap = normalFieldMapping.keySet();

		// if forSelectField then the same from query word will be added as
		// alias, otherwise in normalFieldMapping
		if (forSelectField) {

			for (String key : keySetForNormalFieldMap) {
				// For example, key EMAIL turns ' email ' into ' emails.EMAIL as EMAIL '. The
				// whitespace around the name is part of the match, so a name touching a comma or a
				// dot is left alone, and 'contacts.ID' is not rewritten by the key ID.
				updatedQuery = updatedQuery.replaceAll("(?i)\\s+"
						+ key.toUpperCase() + "\\s+",
						" " + normalFieldMapping.get(key) + " as " + key + " ");
			}

		} else if (forOrderByField) {
			for (String key : keySetForNormalFieldMap) {
				// Order mode uses the same whitespace-bounded match but writes only the column, so
				// 'CITY DESC' becomes 'addresses.CITY DESC'.
				updatedQuery = updatedQuery
						.replaceAll("(?i)\\s+" + key.toUpperCase() + "\\s+",
								" " + normalFieldMapping.get(key) + " ");
			}
		} else {

			String tempUpdatedSQLWhereClause = "";
			// Tokenizes the condition on &, |, ( and ) and keeps the delimiters, so that each
			// comparison is rewritten on its own.
			StringTokenizer stringTokenizer = new StringTokenizer(
					updatedQuery, "&|()", true);
			String tempElement;

			while (stringTokenizer.hasMoreElements()) {
				tempElement = stringTokenizer.nextToken();

				logger.debug("---Inside replaceNormalFieldsWithDBFields: tempElement: "
						+ tempElement);

				tempElement = tempElement.trim();

				// Within each pair, the longer operator is tested first: >= before >, <= before <,
				// and != before =.
				if (tempElement.contains(greaterThanEqualOperator)) {

					// The field side is trimmed and upper-cased for lookup, so the map keys must
					// be upper-case, as getNormalFieldMap provides.
					if (normalFieldMapping
							.keySet()
							.contains(
									tempElement
											.split(greaterThanEqualOperator)[0]
											.toUpperCase().trim())) {

						if (tempElement.split(greaterThanEqualOperator)[1]
								.toUpperCase().trim().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(greaterThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";

						} else {
							// For COUNTRY, the value side is upper-cased, one pair of surrounding
							// single quotes is removed, and the text is replaced by the id from
							// the inverted country map.
							if (tempElement
									.split(greaterThanEqualOperator)[0]
									.toUpperCase()
									.trim()
									.equalsIgnoreCase("COUNTRY")) {
								logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
										+ tempElement + "& countryMap: "
										+ countryMap);

								String countryName = tempElement
										.split(greaterThanEqualOperator)[1]
										.toUpperCase().trim();

								if (countryName.startsWith("'")
										&& countryName.endsWith("'")) {
									countryName = countryName.substring(1,
											countryName.length() - 1);
								}

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(greaterThanEqualOperator)[0]
														.toUpperCase().trim())
										+ " >= "
										+ invertedCountryMap.get(countryName);
							} else {
								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(greaterThanEqualOperator)[0]
														.toUpperCase().trim())
										+ " >= "
										+ tempElement
												.split(greaterThanEqualOperator)[1];
							}
						}

					} else {
						if (tempElement
								.split(greaterThanEqualOperator)[0]
								.toUpperCase()
								.trim()
								.equalsIgnoreCase("COUNTRY")) {
							logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
									+ tempElement + "& countryMap: " + countryMap);
							String countryName = tempElement
									.split(greaterThanEqualOperator)[1]
									.toUpperCase().trim();
							if (countryName.startsWith("'")
									&& countryName.endsWith("'")) {
								countryName = countryName.substring(1,
										countryName.length() - 1);
							}
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping
											.get(tempElement
													.split(greaterThanEqualOperator)[0]
													.toUpperCase().trim())
									+ " >= "
									+ invertedCountryMap.get(countryName);
						} else {
							// An unmapped field name is upper-cased and kept, with its value
							// unchanged.
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ tempElement
											.split(greaterThanEqualOperator)[0]
											.toUpperCase().trim()
									+ " >= "
									+ tempElement
											.split(greaterThanEqualOperator)[1];
						}
					}
				} else if (tempElement.contains(greaterThanOperator)) {

					if (normalFieldMapping.keySet().contains(
							tempElement.split(greaterThanOperator)[0]
									.toUpperCase().trim())) {

						if (tempElement.split(greaterThanOperator)[1]
								.toUpperCase().trim().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(greaterThanOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";

						} else {
							if (tempElement
									.split(greaterThanOperator)[0]
									.toUpperCase()
									.trim()
									.equalsIgnoreCase("COUNTRY")) {
								logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
										+ tempElement + "& countryMap: "
										+ countryMap);

								String countryName = tempElement
										.split(greaterThanOperator)[1]
										.toUpperCase().trim();
								if (countryName.startsWith("'")
										&& countryName.endsWith("'")) {
									countryName = countryName.substring(1,
											countryName.length() - 1);
								}

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(greaterThanOperator)[0]
														.toUpperCase().trim())
										+ " > "
										+ invertedCountryMap.get(countryName);
							} else {

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(greaterThanOperator)[0]
														.toUpperCase().trim())
										+ " > "
										+ tempElement
												.split(greaterThanOperator)[1];
							}
						}

					} else {
						if (tempElement
								.split(greaterThanOperator)[0]
								.toUpperCase()
								.trim()
								.equalsIgnoreCase("COUNTRY")) {
							logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
									+ tempElement + "& countryMap: " + countryMap);
							String countryName = tempElement
									.split(greaterThanOperator)[1]
									.toUpperCase().trim();
							if (countryName.startsWith("'")
									&& countryName.endsWith("'")) {
								countryName = countryName.substring(1,
										countryName.length() - 1);
							}
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(greaterThanOperator)[0]
											.toUpperCase().trim())
									+ " > " + invertedCountryMap.get(countryName);
						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ tempElement.split(greaterThanOperator)[0]
											.toUpperCase().trim()
									+ " > "
									+ tempElement.split(greaterThanOperator)[1];
						}
					}
				} else if (tempElement.contains(lessThanEqualOperator)) {

					if (normalFieldMapping.keySet().contains(
							tempElement.split(lessThanEqualOperator)[0]
									.toUpperCase().trim())) {

						if (tempElement.split(lessThanEqualOperator)[1]
								.toUpperCase().trim().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(lessThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";

						} else {
							if (tempElement
									.split(lessThanEqualOperator)[0]
									.toUpperCase()
									.trim()
									.equalsIgnoreCase("COUNTRY")) {
								logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
										+ tempElement + "& countryMap: "
										+ countryMap);

								String countryName = tempElement
										.split(lessThanEqualOperator)[1]
										.toUpperCase().trim();
								if (countryName.startsWith("'")
										&& countryName.endsWith("'")) {
									countryName = countryName.substring(1,
											countryName.length() - 1);
								}

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(lessThanEqualOperator)[0]
														.toUpperCase().trim())
										+ " <= "
										+ invertedCountryMap.get(countryName);

							} else {

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(lessThanEqualOperator)[0]
														.toUpperCase().trim())
										+ " <= "
										+ tempElement
												.split(lessThanEqualOperator)[1];
							}
						}

					} else {
						if (tempElement
								.split(lessThanEqualOperator)[0]
								.toUpperCase()
								.trim()
								.equalsIgnoreCase("COUNTRY")) {
							logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
									+ tempElement + "& countryMap: " + countryMap);
							String countryName = tempElement
									.split(lessThanEqualOperator)[1]
									.toUpperCase().trim();
							if (countryName.startsWith("'")
									&& countryName.endsWith("'")) {
								countryName = countryName.substring(1,
										countryName.length() - 1);
							}
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(lessThanEqualOperator)[0]
											.toUpperCase().trim())
									+ " <= " + invertedCountryMap.get(countryName);

						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ tempElement.split(lessThanEqualOperator)[0]
											.toUpperCase().trim()
									+ " <= "
									+ tempElement.split(lessThanEqualOperator)[1];
						}
					}
				} else if (tempElement.contains(lessThanOperator)) {

					if (normalFieldMapping.keySet().contains(
							tempElement.split(lessThanOperator)[0].toUpperCase()
									.trim())) {

						if (tempElement.split(lessThanOperator)[1]
								.toUpperCase().trim().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(lessThanOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";

						} else {
							if (tempElement
									.split(lessThanOperator)[0]
									.toUpperCase()
									.trim()
									.equalsIgnoreCase("COUNTRY")) {
								logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
										+ tempElement + "& countryMap: "
										+ countryMap);

								String countryName = tempElement
										.split(lessThanOperator)[1]
										.toUpperCase().trim();
								if (countryName.startsWith("'")
										&& countryName.endsWith("'")) {
									countryName = countryName.substring(1,
											countryName.length() - 1);
								}

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(lessThanOperator)[0]
														.toUpperCase().trim())
										+ " < "
										+ invertedCountryMap.get(countryName);

							} else {
								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(lessThanOperator)[0]
														.toUpperCase().trim())
										+ " < "
										+ tempElement.split(lessThanOperator)[1];
							}
						}

					} else {
						if (tempElement
								.split(lessThanOperator)[0]
								.toUpperCase()
								.trim()
								.equalsIgnoreCase("COUNTRY")) {
							logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
									+ tempElement + "& countryMap: " + countryMap);
							String countryName = tempElement
									.split(lessThanOperator)[1].toUpperCase()
									.trim();
							if (countryName.startsWith("'")
									&& countryName.endsWith("'")) {
								countryName = countryName.substring(1,
										countryName.length() - 1);
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(lessThanOperator)[0]
											.toUpperCase().trim())
									+ " < " + invertedCountryMap.get(countryName);

						} else {

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ tempElement.split(lessThanOperator)[0]
											.toUpperCase().trim()
									+ " < "
									+ tempElement.split(lessThanOperator)[1];
						}
					}
				} else if (tempElement.contains(notEqualOperator)) {

					if (normalFieldMapping.keySet().contains(
							tempElement.split(notEqualOperator)[0].toUpperCase()
									.trim())) {

						if (tempElement.split(notEqualOperator)[1]
								.toUpperCase().trim().equalsIgnoreCase("NULL")) {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(notEqualOperator)[0]
											.toUpperCase().trim())
									+ " IS NOT NULL ";

						} else {
							if (tempElement
									.split(notEqualOperator)[0]
									.toUpperCase()
									.trim()
									.equalsIgnoreCase("COUNTRY")) {
								logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
										+ tempElement + "& countryMap: "
										+ countryMap);

								String countryName = tempElement
										.split(notEqualOperator)[1].toUpperCase()
										.trim();
								if (countryName.startsWith("'")
										&& countryName.endsWith("'")) {
									countryName = countryName.substring(1,
											countryName.length() - 1);
								}

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(notEqualOperator)[0]
														.toUpperCase().trim())
										+ " != "
										+ invertedCountryMap.get(countryName);

							} else {

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(notEqualOperator)[0]
														.toUpperCase().trim())
										+ " != "
										+ tempElement.split(notEqualOperator)[1];
							}
						}

					} else {
						if (tempElement
								.split(notEqualOperator)[0]
								.toUpperCase()
								.trim()
								.equalsIgnoreCase("COUNTRY")) {
							logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
									+ tempElement + "& countryMap: " + countryMap);
							String countryName = tempElement
									.split(notEqualOperator)[1].toUpperCase()
									.trim();
							if (countryName.startsWith("'")
									&& countryName.endsWith("'")) {
								countryName = countryName.substring(1,
										countryName.length() - 1);
							}

							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(notEqualOperator)[0]
											.toUpperCase().trim())
									+ " != " + invertedCountryMap.get(countryName);

						} else {
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ tempElement.split(notEqualOperator)[0]
											.toUpperCase().trim()
									+ " != "
									+ tempElement.split(notEqualOperator)[1];
						}
					}
				} else if (tempElement.contains(equalOperator)) {

					if (normalFieldMapping.keySet().contains(
							tempElement.split(equalOperator)[0].toUpperCase()
									.trim())) {

						if (tempElement.split(equalOperator)[1].toUpperCase()
								.trim().equalsIgnoreCase("NULL")) {
							// Compared with NULL, = becomes IS NULL on the mapped column.
							tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
									+ normalFieldMapping.get(tempElement
											.split(equalOperator)[0]
											.toUpperCase().trim())
									+ " IS NULL ";

						} else {
							// For example, with countryMap holding 33 → FRANCE, COUNTRY = 'france'
							// becomes addresses.COUNTRY = 33.
							if (tempElement
									.split(equalOperator)[0]
									.toUpperCase()
									.trim()
									.equalsIgnoreCase("COUNTRY")) {
								logger.debug("---Inside replaceNormalFieldsWithDBFields: COUNTRY: "
										+ tempElement);

								String countryName = tempElement
										.split(equalOperator)[1].toUpperCase()
										.trim();
								if (countryName.startsWith("'")
										&& countryName.endsWith("'")) {
									countryName = countryName.substring(1,
											countryName.length() - 1);
								}

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(equalOperator)[0]
														.toUpperCase().trim())
										+ " = "
										+ invertedCountryMap.get(countryName);

							} else {

								tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
										+ normalFieldMapping
												.get(tempElement
														.split(equalOperator)[0]
														.toUpperCase().trim())
										+ " = "
										+ tempElement.split(equalOperator)[1];
							}
						}

					} else {
						// For =, an unmapped name is only upper-cased. No country translation
						// happens on this path.
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(equalOperator)[0]
										.toUpperCase().trim() + " = "
								+ tempElement.split(equalOperator)[1];
					}

				} else if (tempElement.toUpperCase().trim()
						.contains(likeOperator)) {

					// LIKE conditions only have their field name mapped. Their value, including a
					// COUNTRY value, is left as text.
					if (normalFieldMapping.keySet().contains(
							tempElement.split(likeOperator)[0].toUpperCase()
									.trim())) {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ normalFieldMapping.get(tempElement
										.split(likeOperator)[0].toUpperCase()
										.trim()) + " LIKE "
								+ tempElement.split(likeOperator)[1];

					} else {
						tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
								+ tempElement.split(likeOperator)[0].toUpperCase()
										.trim() + " LIKE "
								+ tempElement.split(likeOperator)[1];

					}
				} else if (tempElement.contains("|")) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " | ";

				} else if (tempElement.contains("&")) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " & ";

				} else if (tempElement.contains(parenthesisEndOperator)) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " " + parenthesisEndOperator + " ";

				} else if (tempElement.contains(parenthesisStartOperator)) {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ " " + parenthesisStartOperator + " ";

				} else {
					tempUpdatedSQLWhereClause = tempUpdatedSQLWhereClause
							+ tempElement;
				}
			}
			// The rebuilt condition replaces the input. The caller then hands it on to the custom
			// pass.
			updatedQuery = tempUpdatedSQLWhereClause;
		}

		logger.debug("---Inside replaceNormalFieldsWithDBFields: query after normal field replacement: "
				+ updatedQuery);

		return updatedQuery;
	}

	/**
	 * Swaps id → name into name → id. If two ids share a name, the one that survives depends on
	 * HashMap iteration order.
	 */
	private final static Map<String, String> invertCountryMap(
			Map<String, String> countryMap) {

		Map<String, String> invertedCountryMap = new HashMap<String, String>();

		for (Map.Entry<String, String> country : countryMap.entrySet()) {
			invertedCountryMap.put(country.getValue(), country.getKey());
		}

		return invertedCountryMap;

	}

	/**
	 * Swaps fieldId → field into field → fieldId. The keys follow CRMCustomField's equals and
	 * hashCode, so fields that compare equal collapse into one entry.
	 */
	private final static Map<CRMCustomField, String> invertTagMapping(
			Map<String, CRMCustomField> tagMapping) throws Exception {

		Map<CRMCustomField, String> invertedTagMapping = new HashMap<CRMCustomField, String>();

		Set<String> keySet = tagMapping.keySet();

		for (String key : keySet) {
			invertedTagMapping.put(tagMapping.get(key), key);
		}

		return invertedTagMapping;
	}

	/**
	 * The fixed select list used for 'ALL'. It holds the row number, the core contact, phone,
	 * e-mail and address columns under their API names, and contacts.cf01 to cf20 aliased as cf01
	 * to cf20. Those aliases let createCustomFieldElement find 'contacts.' plus the lower-cased
	 * label among the customFieldMapping keys.
	 */
	public final static String getDefaultSelectClause() throws Exception {

		String selectClause = " SELECT ROWNUM rownumber, contacts.id as ID, contacts.firstname as FIRSTNAME, contacts.lastname as LASTNAME, contacts.company as COMPANY, contacts.comments as COMMENTS, contacts.password as PASSWORD, contacts.sc_access as SC_ACCESS, contacts.cf_contacttype.wpj_picklist as CUSTOMERTYPE, voicephones.pnumber as VOICE, faxphones.pnumber as FAX, alternativephones.pnumber as ALTERNATIVE, emails.email as EMAIL, addresses.city as CITY, addresses.state_name as STATE_NAME, addresses.country as COUNTRY  ";

		selectClause = selectClause
				+ " , contacts.cf01 as cf01, contacts.cf02 as cf02, contacts.cf03 as cf03, contacts.cf04 as cf04, contacts.cf05 as cf05, contacts.cf06 as cf06, contacts.cf07 as cf07, contacts.cf08 as cf08, contacts.cf09 as cf09, contacts.cf10 as cf10, contacts.cf11 as cf11, contacts.cf12 as cf12, contacts.cf13 as cf13, contacts.cf14 as cf14, contacts.cf15 as cf15, contacts.cf16 as cf16, contacts.cf17 as cf17, contacts.cf18 as cf18, contacts.cf19 as cf19, contacts.cf20 as cf20 ";

		return selectClause;
	}

	public final static String getDefaultSelectClauseForObjectCount()
			throws Exception {

		// Counts by the id column from the CRMObjectCustomer singleton, which gives 'SELECT
		// COUNT(contacts.ID) as COUNT'.
		return "SELECT COUNT(" + CRMObjectCustomer.getInstance().getId()
				+ ") as COUNT";
	}

	public final static String getDefaultFromClause(String dbSchemaName)
			throws Exception {

		// PHONES appears under three aliases, one for each phone kind. All the aliases here are
		// the prefixes that CRMObjectCustomer, the default select and the default WHERE clause
		// use.
		String fromClause = " FROM " + dbSchemaName + ".CONTACTS contacts, "
				+ dbSchemaName + ".PHONES voicephones, " + dbSchemaName
				+ ".PHONES faxphones, " + dbSchemaName
				+ ".PHONES alternativephones, " + dbSchemaName
				+ ".EMAILS emails, " + dbSchemaName + ".ADDRESSES addresses ";

		return fromClause;
	}

	/**
	 * Each PHONES alias is pinned to a different main value, so the three aliases never pick the
	 * same phone row. The clause always starts with WHERE, which is why the builders add caller
	 * conditions with a leading AND.
	 */
	public final static String getDefaultWhereClause() throws Exception {

		// outer joins of contacts with their main phones, e-mails and
		// addresses
		return " WHERE contacts.id = voicephones.CONTACTID (+) and contacts.ID = faxphones.CONTACTID (+) and contacts.ID = alternativephones.CONTACTID (+) and 1 = voicephones.main (+) and 2 = faxphones.main (+) and 3 = alternativephones.main (+) and 1 = addresses.main (+) and contacts.ID = emails.CONTACTID (+) and contacts.ID = addresses.CONTACTID (+) ";
	}

	/**
	 * Registers DBCustomFields in the given JDBC type map as the class for the Oracle object type
	 * WPJADMIN.CUSTOM_FIELDS, and returns the same map. A connection that uses this map makes
	 * getObject return the DBCustomFields instances that createCustomFieldElement casts to.
	 */
	public final static Map<String, Class<?>> updateOracleObjectTypeMap(
			Map<String, Class<?>> typeMap) throws Exception {

		typeMap.put("WPJADMIN.CUSTOM_FIELDS",
				Class.forName("com.telnelio.edsa.rest.service.crm.ctl.dto.DBCustomFields"));

		return typeMap;

	}

	/**
	 * Turns every row into an EDSAObject of elements named by column label, and rewrites date and
	 * timestamp values as ISO text. This variant serves single queries: the batch string is
	 * cleared, and an empty result is error 1004 rather than null.
	 */
	public final static EDSACommandObject processDBResultSet(
			ResultSet resultSet, EDSACommandObject eDSACommandObject,
			String timeZoneFromUserInput, String tenantTimeZone)
			throws Exception {

		logger.debug("---Inside processDBResultSet: timeZoneFromUserInput:  "
				+ timeZoneFromUserInput + " & tenantTimeZone: " + tenantTimeZone);

		// from DB result set get all columns and add to EDSAObject;
		// use DB meta data
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		// The column count is read once from the metadata and reused for every row.
		int numberOfColumns = resultSetMetaData.getColumnCount();
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();

		EDSAObject eDSAObject;
		List<Element> elementList;
		MessageElement messageElement;
		String fieldLabel;
		int dbRecordsCount = 0;

		DateTime dateTime;
		DateTime dateTimeWithTenantZone;
		DateTimeFormatter dateTimeFormatter;

		while (resultSet.next()) {
			eDSAObject = new EDSAObject();
			elementList = new ArrayList<Element>();
			for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {

				// The element name is the column label, so aliases set in the SQL become element
				// names.
				fieldLabel = resultSetMetaData.getColumnLabel(columnIndex);

				// A label starting with 'COUNT(' is shortened to COUNT, which gives a plain
				// element name for an unaliased count column.
				if (fieldLabel.startsWith("COUNT(")) {
					fieldLabel = "COUNT";
				}
				messageElement = null;

				// Values of type java.sql.Date, java.sql.Timestamp and oracle.sql.TIMESTAMP take
				// the time-zone path. All other values go to createMessageElement exactly as
				// getObject returns them.
				if (resultSet.getObject(columnIndex) instanceof Date
						|| (resultSet.getObject(columnIndex) instanceof Timestamp)
						|| (resultSet.getObject(columnIndex) instanceof TIMESTAMP)) {

					// read the DB time as wall clock time of the tenant zone
					dateTime = new DateTime(resultSet.getTimestamp(columnIndex));
					// The stored value carries no zone, so its wall-clock fields, read in the JVM
					// default zone, are rebuilt in the tenant zone. A stored 10:00 therefore means
					// 10:00 tenant time, whatever the server's zone is.
					dateTimeWithTenantZone = new DateTime(
							dateTime.getYear(), dateTime.getMonthOfYear(),
							dateTime.getDayOfMonth(), dateTime.getHourOfDay(),
							dateTime.getMinuteOfHour(),
							dateTime.getSecondOfMinute(),
							dateTime.getMillisOfSecond(),
							DateTimeZone.forTimeZone(TimeZone
									.getTimeZone(tenantTimeZone)));

					if (logger.isDebugEnabled()) {
						logger.debug("---Inside processDBResultSet: time in tenant zone :  "
								+ dateTimeWithTenantZone
								+ ", time zone : "
								+ tenantTimeZone);
					}

					// With a user zone, the same instant is printed in that zone. For example,
					// 10:00 in a UTC+02:00 tenant prints as 08:00+00:00 for a UTC user. Otherwise
					// it is printed in the tenant zone. TimeZone.getTimeZone falls back to GMT for
					// an unknown id.
					if (timeZoneFromUserInput != null
							&& !"".equals(timeZoneFromUserInput.trim())) {
						// convert into user time zone
						dateTimeFormatter = DateTimeFormat.forPattern(
								isoDateFormat).withZone(
								DateTimeZone.forTimeZone(TimeZone
										.getTimeZone(timeZoneFromUserInput)));
						messageElement = createMessageElement(
								fieldLabel,
								dateTimeFormatter
										.print(dateTimeWithTenantZone));
					} else {
						// convert into tenant time zone
						dateTimeFormatter = DateTimeFormat.forPattern(
								isoDateFormat).withZone(
								DateTimeZone.forTimeZone(TimeZone
										.getTimeZone(tenantTimeZone)));
						messageElement = createMessageElement(
								fieldLabel,
								dateTimeFormatter
										.print(dateTimeWithTenantZone));
					}
				} else {
					messageElement = createMessageElement(fieldLabel,
							resultSet.getObject(columnIndex));
				}

				if (messageElement != null) {
					elementList.add(messageElement);
				}
			}

			eDSAObject.setXmlContent(elementList);
			eDSAObjectList.add(eDSAObject);
			dbRecordsCount++;
		}

		logger.debug("---Inside processDBResultSet: total records count: "
				+ dbRecordsCount);

		// A non-empty result replaces the command object's objects and clears its batch. An empty
		// one throws error 1004 without touching the command object.
		if (dbRecordsCount != 0) {

			// no batching for an individual query
			eDSACommandObject.setBatch(null);
			eDSACommandObject.seteDSAObject(eDSAObjectList
					.toArray(new EDSAObject[eDSAObjectList.size()]));

		} else {
			throw new EDSAException(
					"1004: Not able to find : No object is found for this query/batch");
		}

		return eDSACommandObject;
	}

	/**
	 * Writes each BLOB from the rows to a file under tempFolderLocation and attaches it to that
	 * row's EDSAObject as a FileAttachment with the name, path and length. It expects the
	 * FILE_NAME, FILE_CONTENT column order of createAttachmentSQLString, because the name comes
	 * from the String column seen before the BLOB.
	 */
	public final static EDSACommandObject processDBBLOBResultSet(
			ResultSet resultSet, EDSACommandObject eDSACommandObject,
			String tempFolderLocation, long maxBlobSizeInByte) throws Exception {

		logger.debug("---Inside processDBBLOBResultSet: tempFolderLocation: "
				+ tempFolderLocation + " & maxBlobSizeInByte: "
				+ maxBlobSizeInByte);

		// write each BLOB into a temp file attachment;
		// use DB meta data
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		int numberOfColumns = resultSetMetaData.getColumnCount();
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();

		EDSAObject eDSAObject;
		List<Object> fileList;
		String fileName;

		MappedByteBuffer mbb = null;
		FileChannel fc = null;
		File tempFile = null;
		RandomAccessFile raf = null;
		try {

			while (resultSet.next()) {
				eDSAObject = new EDSAObject();
				fileList = new ArrayList<Object>();
				fileName = null;

				for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {

					logger.debug("---Inside processDBBLOBResultSet: db object type: "
							+ (resultSet.getObject(columnIndex) == null ? null : resultSet
									.getObject(columnIndex).getClass().getCanonicalName())
							+ " & DB column name: "
							+ resultSetMetaData.getColumnName(columnIndex));

					// Any String column sets the name. With several, the last one before the BLOB
					// column is used, and the name is reset for each row.
					if (resultSet.getObject(columnIndex) instanceof String) {
						fileName = resultSet.getString(columnIndex);
						logger.debug("---Inside processDBBLOBResultSet: fileName: "
								+ fileName);
					}
					// Only oracle.sql.BLOB values are turned into files. A null BLOB adds no
					// attachment, but the row's object is still added to the list.
					if (resultSet.getObject(columnIndex) instanceof BLOB) {
						BLOB blob = (BLOB) resultSet.getBlob(columnIndex);
						if (blob != null) {
							// An oversized BLOB stops the whole call. The 1003 error raised here
							// is caught below and becomes the cause of a 1000 error.
							if (blob.length() > maxBlobSizeInByte) {
								throw new EDSAException(
										"1003: Not supported : Found BLOB size : "
												+ blob.length()
												+ " byte(s), "
												+ "which is greater than allowed limit of: "
												+ maxBlobSizeInByte + " byte(s)");
							} else {

								// The whole BLOB is read into memory. The cast to int requires the
								// size limit to keep the length within int range.
								byte[] bdata = blob.getBytes(1,
										(int) blob.length());

								// The path is plain concatenation, so tempFolderLocation must end
								// with a separator. The BLOB's hashCode is added to tell apart
								// files that have the same name.
								tempFile = new File(tempFolderLocation
										+ fileName + "." + blob.hashCode());

								logger.debug("---Inside processDBBLOBResultSet: temp file path: "
										+ tempFile.getAbsolutePath()
										+ " & bytes length from blob: "
										+ blob.getBytes().length);

								raf = new RandomAccessFile(tempFile, "rw");
								fc = raf.getChannel();
								// Mapping READ_WRITE with the BLOB length grows the file to that
								// size, so the put below fills it exactly.
								mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0,
										blob.length());

								// write the byte array into a mapped byte
								// buffer
								mbb.put(bdata);

								// add the attachment to the object
								fileList.add(new FileAttachment(fileName,
										tempFolderLocation + fileName + "."
												+ blob.hashCode(), blob
												.length()));
								// The row's growing list is set again after each BLOB, so the
								// object ends with all of that row's attachments.
								eDSAObject.setObjectContent(fileList);

								// Each file is closed as soon as it is written, so no handle stays
								// open into the next row.
								if (fc != null) {
									fc.close();
								}

								if (raf != null) {
									raf.close();
								}
							}
						}
					}
				}

				eDSAObjectList.add(eDSAObject);
			}
		} catch (Exception e) {
			// delete and then throw exception
			if (tempFile != null) {
				// On any failure, the file created most recently is deleted and the error is
				// wrapped as error 1000.
				tempFile.delete();
			}
			throw new EDSAException(
					"1000: EDSA internal issue : Problem while generating attachment from OLTP BLOB service",
					e);
		} finally {

			// The finally block closes again whatever the last iteration left open. Closing a
			// channel or file that is already closed has no effect.
			if (mbb != null) {
				mbb = null;
			}
			if (fc != null) {
				fc.close();
				fc = null;
			}
			if (raf != null) {
				raf.close();
				raf = null;
			}
		}

		logger.debug("---Inside processDBBLOBResultSet: total records count: "
				+ eDSAObjectList.size());

		// The empty-result error 1004 is thrown after the try block, so it is not rewrapped as
		// error 1000.
		if (eDSAObjectList.size() != 0) {

			// no batching for an individual query
			eDSACommandObject.setBatch(null);
			eDSACommandObject.seteDSAObject(eDSAObjectList
					.toArray(new EDSAObject[eDSAObjectList.size()]));

		} else {
			throw new EDSAException(
					"1004: Not able to find : No object is found for this query/batch");
		}

		return eDSACommandObject;

	}

	/**
	 * The batched variant without field translation. Each row becomes an EDSAObject of elements
	 * named by column label, with values passed as getObject returns them. An empty result returns
	 * null instead of throwing and leaves eDSACommandObject untouched.
	 */
	public final static EDSACommandObject processDBResultSet(
			ResultSet resultSet, EDSACommandObject eDSACommandObject,
			String totalBatchSize, String startOfBatch, String endOfBatch,
			String batchStringSeperator, String defaultQueryBatchSize)
			throws Exception {

		logger.debug("---Inside processDBResultSet: ");

		// from DB result set get all columns and add to EDSAObject;
		// use DB meta data
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		int numberOfColumns = resultSetMetaData.getColumnCount();
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();

		EDSAObject eDSAObject;
		List<Element> elementList;
		String fieldLabel;
		int dbRecordsCount = 0;

		while (resultSet.next()) {
			eDSAObject = new EDSAObject();
			elementList = new ArrayList<Element>();

			for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {

				fieldLabel = resultSetMetaData.getColumnLabel(columnIndex);

				MessageElement element = null;

				// Values are passed as they are, so dates are not converted here, unlike in the
				// time-zone variant.
				element = createMessageElement(fieldLabel,
						resultSet.getObject(columnIndex));

				if (element != null) {
					elementList.add(element);
				}

			}

			eDSAObject.setXmlContent(elementList);
			eDSAObjectList.add(eDSAObject);

			dbRecordsCount++;
		}

		logger.debug("---Inside processDBResultSet: total records count: "
				+ dbRecordsCount);

		if (dbRecordsCount != 0) {

			// update batch string
			if (Integer.parseInt(endOfBatch) < Integer.parseInt(totalBatchSize)) {
				// A next batch is offered only while end is less than total. For example, with
				// total 120, end 100 gives a next batch, and end 120 clears it.
				String batchId = getNextBatchId(totalBatchSize,
						defaultQueryBatchSize, endOfBatch, batchStringSeperator);
				logger.debug("---Inside processDBResultSet: found a valid next batch: "
						+ batchId);
				eDSACommandObject.setBatch(batchId);
			} else {
				// No more batch left
				logger.debug("---Inside processDBResultSet: found no next batch ");
				eDSACommandObject.setBatch(null);
			}
			eDSACommandObject.seteDSAObject(eDSAObjectList
					.toArray(new EDSAObject[eDSAObjectList.size()]));

		} else {
			// Null here, rather than an exception, tells the caller that this batch held no rows.
			return null;
		}

		return eDSACommandObject;
	}

	/**
	 * The batched variant with translation. COUNTRY ids become names through countryMap, and every
	 * other column goes through createCustomFieldElement, which handles custom and picklist
	 * values. The empty-result and batch rules match the untranslated batched variant.
	 */
	public final static EDSACommandObject processDBResultSet(
			ResultSet resultSet, EDSACommandObject eDSACommandObject,
			Map<String, CRMCustomField> customFieldMapping,
			Map<String, String> countryMap, String totalBatchSize,
			String startOfBatch, String endOfBatch,
			String batchStringSeperator, String defaultQueryBatchSize)
			throws Exception {

		logger.debug("---Inside processDBResultSet: tagMapping: "
				+ customFieldMapping);

		// from DB result set get all columns and add to EDSAObject;
		// use DB meta data
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		int numberOfColumns = resultSetMetaData.getColumnCount();
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();

		EDSAObject eDSAObject;
		List<Element> elementList;
		String fieldLabel;
		int dbRecordsCount = 0;

		while (resultSet.next()) {
			eDSAObject = new EDSAObject();
			elementList = new ArrayList<Element>();

			for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {

				fieldLabel = resultSetMetaData.getColumnLabel(columnIndex);

				MessageElement element = null;

				if (fieldLabel.equalsIgnoreCase("COUNTRY")) {
					// String concatenation turns a null column into the text 'null'. That text
					// finds no country unless the map holds such a key, so the element is then
					// left out.
					String countryId = resultSet.getObject(columnIndex) + "";
					String countryName = countryMap.get(countryId.trim());

					if (countryId != null && countryName != null) {
						element = createMessageElement(fieldLabel, countryName);
					}
				} else {
					// Every non-COUNTRY column goes through createCustomFieldElement, including
					// the plain contact columns, which it returns as strings.
					element = createCustomFieldElement(customFieldMapping,
							resultSet, columnIndex);
				}

				if (element != null) {
					elementList.add(element);
				}

			}

			eDSAObject.setXmlContent(elementList);
			eDSAObjectList.add(eDSAObject);

			dbRecordsCount++;
		}

		logger.debug("---Inside processDBResultSet: total records count: "
				+ dbRecordsCount);

		if (dbRecordsCount != 0) {

			// update batch string
			if (Integer.parseInt(endOfBatch) < Integer.parseInt(totalBatchSize)) {
				// The next batch string has the same form as in the untranslated variant, built by
				// getNextBatchId from total, default size and end.
				String batchId = getNextBatchId(totalBatchSize,
						defaultQueryBatchSize, endOfBatch, batchStringSeperator);
				logger.debug("---Inside processDBResultSet: found a valid next batch: "
						+ batchId);
				eDSACommandObject.setBatch(batchId);
			} else {
				// No more batch left
				logger.debug("---Inside processDBResultSet: found no next batch ");
				eDSACommandObject.setBatch(null);
			}
			eDSACommandObject.seteDSAObject(eDSAObjectList
					.toArray(new EDSAObject[eDSAObjectList.size()]));

		} else {
			return null;
		}

		return eDSACommandObject;
	}

	/**
	 * This method creates the message element for a result set column
	 * 
	 * @param customFieldMapping
	 * @param resultSet
	 * @param columnIndex
	 * @throws Exception
	 */
	private final static MessageElement createCustomFieldElement(
			Map<String, CRMCustomField> customFieldMapping, ResultSet resultSet,
			int columnIndex) throws Exception {

		// Works on the column label so that aliases from either select clause drive the lookup.
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

		String columnLabel = resultSetMetaData.getColumnLabel(columnIndex);

		// custom field aliases carry the ___C suffix; strip it to get the
		// custom field label
		if (columnLabel.endsWith(customFieldConstant)) {
			logger.debug("---Inside createCustomFieldElement field label: "
					+ columnLabel + "contains temp char, removing temp char: "
					+ customFieldConstant + " from it");
			// For example, 'NOTES___C' becomes 'NOTES'.
			columnLabel = columnLabel.substring(0, columnLabel.length()
					- customFieldConstant.length());
		}

		// A column counts as a custom field when 'contacts.' plus its lower-cased label is a key
		// of customFieldMapping. For example, alias CF01 from the default select gives
		// contacts.cf01.
		if (customFieldMapping.keySet().contains(
				"contacts." + columnLabel.toLowerCase())) {

			// The column must hold the object type registered by updateOracleObjectTypeMap, or
			// this cast fails.
			DBCustomFields customFields = (DBCustomFields) resultSet
					.getObject(columnIndex);

			if (customFields != null) {
				String customFieldValue = null;
				// The first non-null of text, date and non-zero picklist id is used. A zero
				// picklist id counts as no value, and a field with none of them yields a null
				// value.
				if (customFields.getWPJ_TEXT() != null) {
					customFieldValue = customFields.getWPJ_TEXT();
				} else if (customFields.getWPJ_DATE() != null) {
					customFieldValue = customFields.getWPJ_DATE().toString();
				} else if (customFields.getWPJ_PICKLIST() != null
						&& customFields.getWPJ_PICKLIST().longValue() != 0L) {
					// The picklist id is turned into text so that it can be compared with the
					// option ids, which are held as strings.
					customFieldValue = new String(customFields
							.getWPJ_PICKLIST() + "");

					CRMCustomField cRMField = customFieldMapping
							.get("contacts." + columnLabel.toLowerCase());

					List<CRMPickListField> cRMPickListFieldList = cRMField
							.getcRMPickListFields();

					// The id is swapped for the option's display text. An id with no matching
					// option stays as numeric text.
					for (CRMPickListField cRMPickListField : cRMPickListFieldList) {
						if (customFieldValue.equalsIgnoreCase(cRMPickListField
								.getId())) {
							customFieldValue = cRMPickListField.getFieldValue();
						}
					}
				}

				if (columnLabel != null) {
					// The element is named by the field's upper-cased label, not by the column
					// alias.
					return createMessageElement(customFieldMapping
							.get("contacts." + columnLabel.toLowerCase())
							.getFieldLabel().toUpperCase(), customFieldValue);
				} else {
					return null;
				}

			} else {
				return null;
			}
		} else {

			// For other columns, a label equal to a picklist field's label has its id replaced by
			// the option text. The first matching option returns at once.
			for (CRMCustomField cRMField : customFieldMapping.values()) {
				if (cRMField.isPicklist()
						&& columnLabel.equalsIgnoreCase(cRMField
								.getFieldLabel())) {

					List<CRMPickListField> cRMPickListFieldList = cRMField
							.getcRMPickListFields();

					for (CRMPickListField cRMPickListField : cRMPickListFieldList) {
						if (cRMPickListField.getId().equalsIgnoreCase(
								resultSet.getString(columnIndex))) {
							return createMessageElement(columnLabel,
									cRMPickListField.getFieldValue());
						}
					}
				}
			}

			// Any remaining column becomes a string element under its label. A SQL NULL gives a
			// null value.
			return createMessageElement(columnLabel, resultSet
					.getString(columnIndex));
		}

	}

	/**
	 * Builds 'total<sep>(end+1)<sep>(end+default)'. For example, total 120, end 50, default 50 and
	 * separator ':' give '120:51:100'. The new end is not capped at total. A non-numeric end or
	 * default is error 1008, and total is copied as text without being parsed.
	 */
	private final static String getNextBatchId(String totalBatchSize,
			String defaultQueryBatchSize, String endOfBatch,
			String batchStringSeperator) {

		try {
			int incrementedEndOfBatch = Integer.parseInt(endOfBatch);
			int nextIncrementedEndOfBatch = incrementedEndOfBatch + 1;
			int defaultQueryBatchSizeInt = Integer
					.parseInt(defaultQueryBatchSize);
			return totalBatchSize + batchStringSeperator
					+ nextIncrementedEndOfBatch + batchStringSeperator
					+ (incrementedEndOfBatch + defaultQueryBatchSizeInt + "");
		} catch (NumberFormatException numberFormatException) {
			throw new EDSAException(
					"1008: Input value is not valid : Batch information is not valid",
					numberFormatException);
		}
	}

	/**
	 * CRM Object customer public constants
	 * 
	 */
	public final static class CRMObjectCustomer {

		/**
		 * An eager singleton. It holds only constant strings, so one shared instance serves every
		 * caller.
		 */
		final static CRMObjectCustomer cRMObjectCustomer = new CRMObjectCustomer();

		private CRMObjectCustomer() {
			super();
		}

		/**
		 * Returns the shared instance. getDefaultSelectClauseForObjectCount uses it for the id
		 * column.
		 */
		public final static CRMObjectCustomer getInstance() {
			return cRMObjectCustomer;
		}

		/**
		 * Table alias prefixes. They must match the aliases in getDefaultFromClause, because the
		 * getters build column names from them.
		 */
		private final String Contacts = "contacts.";
		private final String Emails = "emails.";
		private final String VoicePhones = "voicephones.";
		private final String FaxPhones = "faxphones.";
		private final String AlternativePhones = "alternativephones.";
		private final String Addresses = "addresses.";

		/**
		 * API names. The getters append them to a table prefix, so getCity gives addresses.CITY.
		 */
		private final String id = "ID";
		private final String firstName = "FIRSTNAME";
		private final String lastName = "LASTNAME";
		private final String email = "EMAIL";
		private final String company = "COMPANY";
		private final String voice = "VOICE";
		private final String fax = "FAX";
		private final String city = "CITY";
		private final String stateName = "STATE_NAME";
		private final String country = "COUNTRY";
		private final String alternative = "ALTERNATIVE";
		private final String password = "PASSWORD";
		private final String comments = "COMMENTS";
		private final String scAccess = "SC_ACCESS";

		/**
		 * The phone number column shared by all three phone aliases. VOICE, FAX and ALTERNATIVE
		 * differ only in their alias.
		 */
		private final String PNumber = "pnumber";

		public final String getId() {
			return Contacts + id;
		}

		public final String getFirstName() {
			return Contacts + firstName;
		}

		public final String getLastName() {
			return Contacts + lastName;
		}

		public final String getEmail() {
			return Emails + email;
		}

		public final String getCompany() {
			return Contacts + company;
		}

		public final String getVoice() {
			return VoicePhones + PNumber;
		}

		public final String getFax() {
			return FaxPhones + PNumber;
		}

		public String getCity() {
			return Addresses + city;
		}

		public String getStateName() {
			return Addresses + stateName;
		}

		public String getCountry() {
			return Addresses + country;
		}

		public final String getAlternative() {
			return AlternativePhones + PNumber;
		}

		public final String getPassword() {
			return Contacts + password;
		}

		public final String getComments() {
			return Contacts + comments;
		}

		public final String getScAccess() {
			return Contacts + scAccess;
		}

		@Override
		public final String toString() {
			return "CRMObjectCustomer [Addresses=" + Addresses
					+ ", AlternativePhones=" + AlternativePhones + ", Contacts="
					+ Contacts + ", Emails=" + Emails + ", FaxPhones="
					+ FaxPhones + ", PNumber=" + PNumber + ", VoicePhones="
					+ VoicePhones + ", alternative=" + alternative + ", city="
					+ city + ", comments=" + comments + ", company=" + company
					+ ", country=" + country + ", email=" + email + ", fax="
					+ fax + ", firstName=" + firstName + ", id=" + id
					+ ", lastName=" + lastName + ", password=" + password
					+ ", scAccess=" + scAccess + ", stateName=" + stateName
					+ ", voice=" + voice + "]";
		}

		/**
		 * Maps each upper-case API name to its qualified column, for example VOICE →
		 * voicephones.pnumber and COUNTRY → addresses.COUNTRY. Upper-case keys are what
		 * replaceNormalFieldsWithDBFields looks up after it upper-cases the caller's names. A new
		 * map is built on every call.
		 */
		public final Map<String, String> getNormalFieldMap() throws Exception {
			Map<String, String> normalFieldMapping = new HashMap<String, String>();
			normalFieldMapping.put("ID", getId());
			normalFieldMapping.put("FIRSTNAME", getFirstName());
			normalFieldMapping.put("LASTNAME", getLastName());
			normalFieldMapping.put("EMAIL", getEmail());
			normalFieldMapping.put("COMPANY", getCompany());
			normalFieldMapping.put("VOICE", getVoice());
			normalFieldMapping.put("FAX", getFax());
			normalFieldMapping.put("CITY", getCity());
			normalFieldMapping.put("STATE_NAME", getStateName());
			normalFieldMapping.put("COUNTRY", getCountry());
			normalFieldMapping.put("ALTERNATIVE", getAlternative());
			normalFieldMapping.put("PASSWORD", getPassword());
			normalFieldMapping.put("COMMENTS", getComments());
			normalFieldMapping.put("SC_ACCESS", getScAccess());

			return normalFieldMapping;
		}
	}
}
