/*
 * Turns the first object of a direct DB request into SQL text. getFields reads its elements into
 * an ordered map, and getTable takes TABLE out of that map and qualifies it with the tenant
 * schema. getColumnTypes reads the table's column types from the database, and toSqlValue renders
 * each value by that type. Only names matching IDENTIFIER and confirmed as columns, and values
 * rendered as numbers, quoted strings or NULL, enter the statement.
 */
package com.telnelio.edsa.rest.service.directdb.oltp;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Builds the INSERT and UPDATE statements of OLTP direct DB requests from the first EDSAObject of
 * the request: its TABLE element names a table of the tenant's DB schema, every other element a
 * column and its value. An update changes the row whose ID element it gives.
 */
public final class OLTPDirectDBCreateUtils {

	private final Logger logger = Logger.getLogger(OLTPDirectDBCreateUtils.class.getName());

	private static final String TABLE_ELEMENT = "TABLE";
	private static final String ID_COLUMN = "ID";
	/**
	 * Names must start with a letter and hold only letters, digits, _, $ and #; table and field
	 * names are checked against it before they are concatenated into SQL.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
	/**
	 * Plain decimals only: "-12" and "3.50" pass, while "+3", "1e5" and ".5" do not.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	/**
	 * @return INSERT INTO schema.table (columns) VALUES (values)
	 */
	public final String createInsertQuery(EDSACommandObject eDSACommandObject, Tenant tenant, DBService dBService)
			throws Exception {
		// Example: elements TABLE "orders", NAME "O'Neil" and QTY "4", on a tenant with schema S1
		// where QTY is numeric and NAME character, give INSERT INTO S1.ORDERS (NAME, QTY) VALUES
		// ('O''Neil', 4).
		final Map<String, String> fields = getFields(eDSACommandObject);
		final String table = getTable(fields, tenant);
		final Map<String, Integer> columnTypes = getColumnTypes(table, dBService);
		final StringBuilder columns = new StringBuilder();
		final StringBuilder values = new StringBuilder();
		// Columns and values come from the same ordered map, so they stay paired in element order.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			columns.append(columns.length() == 0 ? "" : ", ").append(field.getKey());
			values.append(values.length() == 0 ? "" : ", ").append(toSqlValue(field, columnTypes));
		}
		final String insertQuery = "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")";
		logger.debug("---Inside createInsertQuery: " + insertQuery);
		return insertQuery;
	}

	/**
	 * @return UPDATE schema.table SET column = value, ... WHERE ID = id
	 */
	public final String createUpdateQuery(EDSACommandObject eDSACommandObject, Tenant tenant, DBService dBService)
			throws Exception {
		// getTable runs before the ID check, removing TABLE and refusing a request that has no
		// other field.
		final Map<String, String> fields = getFields(eDSACommandObject);
		final String table = getTable(fields, tenant);
		final Map<String, Integer> columnTypes = getColumnTypes(table, dBService);
		if (!fields.containsKey(ID_COLUMN)) {
			throw new EDSAException("1008: Input value is not valid : ID of the record to update is not found");
		}
		// ID is taken out of the map so it never appears in the SET list. Its value is still
		// rendered by the ID column's type, so the table must have an ID column.
		final Map.Entry<String, String> id = new AbstractMap.SimpleEntry<String, String>(ID_COLUMN,
				fields.remove(ID_COLUMN));
		final StringBuilder assignments = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			assignments.append(assignments.length() == 0 ? "" : ", ").append(field.getKey()).append(" = ")
					.append(toSqlValue(field, columnTypes));
		}
		// A request holding only TABLE and ID reaches this point with no assignments and is
		// refused.
		if (assignments.length() == 0) {
			throw new EDSAException("1008: Input value is not valid : No field to update is found");
		}
		final String updateQuery = "UPDATE " + table + " SET " + assignments + " WHERE " + ID_COLUMN + " = "
				+ toSqlValue(id, columnTypes);
		logger.debug("---Inside createUpdateQuery: " + updateQuery);
		return updateQuery;
	}

	/**
	 * @return the elements of the first EDSAObject by upper-cased name, in their order
	 */
	private final Map<String, String> getFields(EDSACommandObject eDSACommandObject) {
		if (eDSACommandObject.geteDSAObject() == null || eDSACommandObject.geteDSAObject().length == 0
				|| eDSACommandObject.geteDSAObject()[0] == null
				|| eDSACommandObject.geteDSAObject()[0].getXmlContent() == null) {
			throw new EDSAException("1008: Input value is not valid : Object is not found in request");
		}
		final List<Element> elements = eDSACommandObject.geteDSAObject()[0].getXmlContent();
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Element element : elements) {
			// Namespaced elements use their local name. Names are upper-cased, so "qty" and "QTY"
			// are one field: the later value overwrites the earlier one but keeps the first one's
			// position.
			final String name = (element.getLocalName() != null ? element.getLocalName() : element.getTagName())
					.toUpperCase();
			if (!IDENTIFIER.matcher(name).matches()) {
				throw new EDSAException("1008: Input value is not valid : Field is not valid : " + name);
			}
			// The value is the first child's node value. An empty element gives null, later
			// rendered as NULL, and an element whose first child is another element gives null as
			// well.
			fields.put(name, element.getFirstChild() == null ? null : element.getFirstChild().getNodeValue());
		}
		return fields;
	}

	/**
	 * Removes the TABLE element from the fields.
	 *
	 * @return schema.table
	 */
	private final String getTable(Map<String, String> fields, Tenant tenant) {
		final String table = fields.remove(TABLE_ELEMENT);
		// The table name is trimmed for both the check and the result, and any case given is
		// upper-cased.
		if (table == null || !IDENTIFIER.matcher(table.trim()).matches()) {
			throw new EDSAException("1008: Input value is not valid : Table is not valid : " + table);
		}
		if (fields.isEmpty()) {
			throw new EDSAException("1008: Input value is not valid : No field is found");
		}
		// The schema comes from the tenant, never from the request.
		return tenant.getDbSchemaName() + "." + table.trim().toUpperCase();
	}

	/**
	 * @return the SQL type of each column of the table, by upper-cased column name
	 */
	private final Map<String, Integer> getColumnTypes(String table, DBService dBService) throws Exception {
		final Map<String, Integer> columnTypes = new HashMap<String, Integer>();
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dBService.getConnection();
			statement = connection.createStatement();
			// The false condition returns no rows, only the result metadata with each column's
			// name and java.sql.Types code.
			resultSet = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0");
			final ResultSetMetaData metaData = resultSet.getMetaData();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				// Keys are upper-cased to match the upper-cased field names.
				columnTypes.put(metaData.getColumnName(i).toUpperCase(), metaData.getColumnType(i));
			}
		} catch (SQLException e) {
			// Any SQL failure here, such as an unknown table, is reported as an invalid table.
			throw new EDSAException("1008: Input value is not valid : Table is not valid : " + table, e);
		} finally {
			// Closed in the reverse order of opening.
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return columnTypes;
	}

	/**
	 * @return the value as a SQL literal of its column's type
	 */
	private final String toSqlValue(Map.Entry<String, String> field, Map<String, Integer> columnTypes) {
		final Integer type = columnTypes.get(field.getKey());
		// A field that is not a column of the table is refused, so every column name in the
		// statement was confirmed by the database.
		if (type == null) {
			throw new EDSAException("1008: Input value is not valid : Field is not valid : " + field.getKey());
		}
		final String value = field.getValue();
		// An empty value becomes SQL NULL for every column type, so an empty string is never
		// written as a literal.
		if (value == null || "".equals(value)) {
			return "NULL";
		}
		switch (type) {
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				// Numbers are written unquoted after trimming; for example, " 42 " becomes 42 and
				// "4,2" is refused.
				if (!NUMBER.matcher(value.trim()).matches()) {
					throw new EDSAException("1008: Input value is not valid : " + field.getKey() + " is not a number");
				}
				return value.trim();
			default:
				// Every other type, dates included, becomes a quoted literal with each single
				// quote doubled: it's becomes 'it''s'.
				return "'" + value.replace("'", "''") + "'";
		}
	}
}
