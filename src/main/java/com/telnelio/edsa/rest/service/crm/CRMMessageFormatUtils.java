/*
 * Static helpers that CRM-specific subclasses share: they build Axis message elements and
 * EDSAObjects for responses, and they turn the query syntax into SQL. createWhereClause splits the
 * query into tokens and checks the grammar with a small state machine. It converts each condition
 * through createCondition, then upper-cases LIKE and replaces the & and | connectors outside
 * literals with AND and OR. quoteQueryValues calls createWhereClause only to validate, then
 * rewrites just the text-valued conditions. The protected constructor lets subclasses exist while
 * the class itself is abstract.
 */
package com.telnelio.edsa.rest.service.crm;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.resource.EDSAObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Element;

/**
 * Message helpers shared by the CRM specific format utilities: building response elements and
 * turning the query syntax of a request into SQL.
 * <p>
 * Query syntax: conditions "FIELD op VALUE" with op one of = != &lt; &gt; &lt;= &gt;= LIKE, joined
 * by &amp; (and) or | (or) and grouped by parentheses. VALUE is a quoted string, a number or NULL.
 */
public abstract class CRMMessageFormatUtils {

	private static final String invalidQuery = "1008: Input value is not valid : Query is not valid";

	/**
	 * Groups are field, operator and value. LIKE needs whitespace on both sides, so "nameLIKE'x'"
	 * does not match. The lazy value group leaves out trailing blanks.
	 */
	private static final Pattern condition = Pattern
			.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(<=|>=|!=|=|<|>|\\s[Ll][Ii][Kk][Ee]\\s)\\s*(.*?)\\s*");

	private static final Pattern number = Pattern.compile("-?\\d+(\\.\\d+)?");

	private static final Pattern identifier = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	protected CRMMessageFormatUtils() {
	}

	/**
	 * @return an element named name holding the value as text (empty for a null value)
	 */
	public static MessageElement createMessageElement(final String name, final Object value) throws Exception {
		final MessageElement messageElement = new MessageElement("", name);
		if (value != null) {
			messageElement.addTextNode(String.valueOf(value));
		}
		return messageElement;
	}

	/**
	 * @return an object with one element per entry of the map (none for a null map)
	 */
	public static EDSAObject createEDSAObject(final Map<String, String> info) throws Exception {
		final EDSAObject eDSAObject = new EDSAObject();
		final List<Element> elementList = new ArrayList<Element>();
		if (info != null) {
			for (Map.Entry<String, String> entry : info.entrySet()) {
				elementList.add(createMessageElement(entry.getKey(), entry.getValue()));
			}
		}
		eDSAObject.setXmlContent(elementList);
		return eDSAObject;
	}

	/**
	 * Appends the element name with the value to the target.
	 *
	 * @return the target
	 */
	public static EDSAObject addNode(final String name, final String value, final EDSAObject target) throws Exception {
		if (target.getXmlContent() == null) {
			target.setXmlContent(new ArrayList<Element>());
		}
		target.getXmlContent().add(createMessageElement(name, value));
		return target;
	}

	/**
	 * Converts a query into a SQL where clause.
	 *
	 * @return " WHERE condition", or "" for an empty query
	 */
	public static String createWhereClause(final String query) throws Exception {
		if (query == null || "".equals(query.trim())) {
			return "";
		}
		// Delimiters are returned as tokens, so any value holding & | ( or ) is split apart and
		// then rejected as invalid.
		final StringTokenizer stringTokenizer = new StringTokenizer(query, "&|()", true);
		final StringBuilder whereClause = new StringBuilder();
		// A condition or "(" is expected at the start and after a connector or "(". A ")" or
		// connector is accepted only after a condition, and depth counts the open parentheses.
		boolean expectCondition = true;
		int depth = 0;
		while (stringTokenizer.hasMoreTokens()) {
			final String token = stringTokenizer.nextToken();
			if ("(".equals(token) && expectCondition) {
				depth++;
				whereClause.append(" ( ");
			} else if (")".equals(token) && !expectCondition && depth > 0) {
				depth--;
				whereClause.append(" ) ");
			} else if (("&".equals(token) || "|".equals(token)) && !expectCondition) {
				expectCondition = true;
				whereClause.append(" ").append(token).append(" ");
			} else if ("".equals(token.trim())) {
				continue;
			} else if (expectCondition && !"&|()".contains(token)) {
				expectCondition = false;
				whereClause.append(createCondition(token));
			} else {
				throw new EDSAException(invalidQuery + " : " + query);
			}
		}
		// Rejects a query that ends on a connector or leaves parentheses open, e.g. "a=1 &" or
		// "(a=1".
		if (expectCondition || depth != 0) {
			throw new EDSAException(invalidQuery + " : " + query);
		}
		// Example: "(name='O''Brien' | age>=30) & city like 'Lon%'" becomes " WHERE ( NAME =
		// 'O''Brien'  OR  AGE >= 30 )  AND  CITY LIKE 'Lon%'", give or take inner spacing.
		return " WHERE " + replaceMathOperator(replaceLikeOpCase(whereClause.toString())).trim();
	}

	/**
	 * Checks the query as createWhereClause does and writes each text value as a SQL literal,
	 * keeping the query's connectors, numbers and NULL values for a CRM's own field replacement.
	 */
	protected static String quoteQueryValues(final String query) throws Exception {
		// The result is discarded; this call only throws 1008 for an invalid query.
		createWhereClause(query);
		final StringBuilder quotedQuery = new StringBuilder();
		final StringTokenizer stringTokenizer = new StringTokenizer(query, "&|()", true);
		while (stringTokenizer.hasMoreTokens()) {
			final String token = stringTokenizer.nextToken();
			final Matcher matcher = condition.matcher(token);
			// Only conditions with text values are rewritten, with an upper-case field and a
			// quoted value. Connectors, parentheses, and number and NULL conditions are copied as
			// they are: "name=Bob & age>3" gives " NAME = 'Bob' & age>3".
			if (matcher.matches() && !"NULL".equalsIgnoreCase(matcher.group(3)) && !number.matcher(matcher.group(3)).matches()) {
				quotedQuery.append(" ").append(createCondition(token)).append(" ");
			} else {
				quotedQuery.append(token);
			}
		}
		return quotedQuery.toString();
	}

	/**
	 * "FIELD op VALUE" as SQL, with the value written as a SQL literal.
	 */
	private static String createCondition(final String atom) throws Exception {
		final Matcher matcher = condition.matcher(atom);
		// An empty value, as in "name=", is rejected.
		if (!matcher.matches() || "".equals(matcher.group(3))) {
			throw new EDSAException(invalidQuery + " : " + atom.trim());
		}
		final String field = matcher.group(1).toUpperCase();
		final String operator = matcher.group(2).trim().toUpperCase();
		final String value = matcher.group(3);
		// NULL matches in any case: "=" gives IS NULL, and every other operator, even "<", gives
		// IS NOT NULL.
		if ("NULL".equalsIgnoreCase(value)) {
			return field + ("=".equals(operator) ? " IS NULL" : " IS NOT NULL");
		}
		if (number.matcher(value).matches()) {
			return field + " " + operator + " " + value;
		}
		String text = value;
		// The outer quotes are removed and doubled quotes collapsed, and the return line doubles
		// them again: 'O''Brien' becomes O'Brien and then 'O''Brien'. Unquoted text is quoted as
		// well (Bob becomes 'Bob'), but unquoted text that contains a quote is rejected.
		if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
			text = value.substring(1, value.length() - 1).replace("''", "'");
		} else if (value.contains("'")) {
			throw new EDSAException(invalidQuery + " : " + atom.trim());
		}
		return field + " " + operator + " '" + text.replace("'", "''") + "'";
	}

	/**
	 * Validates one order entry "FIELD[separator(ASC|DESC)]".
	 *
	 * @return "FIELD ASC" or "FIELD DESC"
	 */
	public static String parseAndValidateOrderClause(final String orderToken, final String orderFieldsSeparator)
			throws Exception {
		final List<String> parts = new ArrayList<String>();
		if (orderToken != null) {
			// Pattern.quote makes the separator literal, and empty pieces are dropped, so with ":"
			// both "name::desc" and "name:desc" give "name DESC".
			for (String part : orderToken.trim().split(Pattern.quote(orderFieldsSeparator))) {
				if (!"".equals(part.trim())) {
					parts.add(part.trim());
				}
			}
		}
		// The field keeps its case; a null token, more than two parts or a non-identifier field
		// fail with 1008, e.g. "a:b:c" or "1x".
		if (parts.isEmpty() || parts.size() > 2 || !identifier.matcher(parts.get(0)).matches()) {
			throw new EDSAException("1008: Input value is not valid : Order clause is not valid : " + orderToken);
		}
		final String direction = parts.size() == 2 ? parts.get(1).toUpperCase() : "ASC";
		if (!"ASC".equals(direction) && !"DESC".equals(direction)) {
			throw new EDSAException("1008: Input value is not valid : Order clause is not valid : " + orderToken);
		}
		return parts.get(0) + " " + direction;
	}

	/**
	 * Writes the LIKE operator in upper case, as the field replacement expects " LIKE ".
	 */
	protected static String replaceLikeOpCase(final String whereFragment) throws Exception {
		// Any run of whitespace around the operator collapses to a single space.
		return whereFragment.replaceAll("(?i)\\s+like\\s+", " LIKE ");
	}

	/**
	 * Replaces the query connectors &amp; and | outside quoted literals with AND and OR.
	 */
	protected static String replaceMathOperator(final String whereClause) throws Exception {
		final StringBuilder result = new StringBuilder();
		boolean inLiteral = false;
		for (char character : whereClause.toCharArray()) {
			// A doubled quote flips the flag twice, so an escaped quote inside a literal does not
			// end it.
			if (character == '\'') {
				inLiteral = !inLiteral;
			}
			if (!inLiteral && character == '&') {
				result.append(" AND ");
			} else if (!inLiteral && character == '|') {
				result.append(" OR ");
			} else {
				result.append(character);
			}
		}
		return result.toString();
	}
}
