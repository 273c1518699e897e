/*
 * Checks request input and prepares direct DB queries. validateDirectDBQuery splits the query into
 * SQL tokens and scans them for table positions, where isOwnSchema inspects any schema qualifier.
 * replaceTenantDBSchema then substitutes the tenant schema for the placeholder. Invalid input
 * throws error 1008, while a foreign schema only yields false.
 */
package com.telnelio.edsa.rest.service.validator;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.dto.Tenant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Validates requests before they reach a service.
 */
public final class EDSARequestValidator {

	private final Logger logger = Logger.getLogger(EDSARequestValidator.class.getName());

	/**
	 * Written in a direct DB query in place of the tenant's own DB schema.
	 */
	private static final String TENANT_DB_SCHEMA_PLACEHOLDER = "(?i)\\bTENANT_SCHEMA\\b";

	/**
	 * SQL tokens: quoted literals and identifiers as a whole, any other character alone.
	 */
	private static final Pattern SQL_TOKEN = Pattern
			.compile("'(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_$#]*|\\S");

	/**
	 * Throws exception in case if requested uri is invalid.
	 */
	public final void validateSessionRequest(final String id) {
		if (id == null || "".equals(id.trim())) {
			throw new EDSAException("1008: Input value is not valid : Agent/Tenant information is not valid");
		}
	}

	/**
	 * A query may read or write only the tables of the tenant's own schema: every schema that
	 * qualifies a table (after FROM, JOIN, INTO, UPDATE or in a FROM list) and matches the
	 * tenant DB schema name pattern must be the tenant's.
	 *
	 * @return true when the query names no other tenant's schema
	 */
	public final boolean validateDirectDBQuery(final String query, final Tenant tenant,
			final String tenantDBSchemaNamePattern) {
		logger.debug("---Inside validateDirectDBQuery: query: " + query);
		if (query == null || "".equals(query.trim())) {
			throw new EDSAException("1008: Input value is not valid : Query is not valid");
		}
		final Pattern schemaNamePattern = Pattern.compile(tenantDBSchemaNamePattern, Pattern.CASE_INSENSITIVE);
		final List<String> tokens = new ArrayList<String>();
		final Matcher matcher = SQL_TOKEN.matcher(query);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		boolean inTableList = false;
		// Stops one short of the end, since each keyword is checked against the token after it.
		for (int i = 0; i < tokens.size() - 1; i++) {
			final String token = tokens.get(i).toUpperCase();
			// Example with tenant schema T1 and pattern "T\\d+": in SELECT * FROM T1.A, T2.B WHERE
			// ..., FROM checks T1, and the comma inside the table list checks T2. T2 matches the
			// pattern but is not T1, so the result is false.
			if (token.equals("FROM") || token.equals("JOIN") || token.equals("INTO") || token.equals("UPDATE")) {
				inTableList = true;
				if (!isOwnSchema(tokens, i + 1, tenant, schemaNamePattern)) {
					return false;
				}
			} else if (token.equals(",") && inTableList && !isOwnSchema(tokens, i + 1, tenant, schemaNamePattern)) {
				return false;
			} else if (token.equals("WHERE") || token.equals("SET") || token.equals("ON") || token.equals("GROUP")
					|| token.equals("ORDER") || token.equals("VALUES") || token.equals("SELECT")
					|| token.equals("(") || token.equals(")")) {
				// These tokens end a table list, so later commas, as in a SET or VALUES list, are
				// not read as table separators.
				inTableList = false;
			}
		}
		return true;
	}

	/**
	 * @return false when the token at index qualifies a table with another tenant's schema
	 */
	private final boolean isOwnSchema(final List<String> tokens, final int index, final Tenant tenant,
			final Pattern schemaNamePattern) {
		// A token counts as a schema only when the next token is a dot; an unqualified table
		// passes.
		if (index + 1 < tokens.size() && ".".equals(tokens.get(index + 1))) {
			// Double quotes are stripped, so a quoted "T2" is compared as T2.
			final String schema = tokens.get(index).replace("\"", "");
			// A schema outside the pattern passes. The tenant's own schema is matched ignoring
			// case.
			if (schemaNamePattern.matcher(schema).matches() && !schema.equalsIgnoreCase(tenant.getDbSchemaName())) {
				logger.debug("---Inside validateDirectDBQuery: DB schema " + schema + " is not the tenant's");
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the query with the tenant's DB schema in place of TENANT_SCHEMA
	 */
	public final String replaceTenantDBSchema(final String query, final Tenant tenant) {
		if (query == null) {
			return null;
		}
		// quoteReplacement keeps any $ or \ in the schema name literal in the replacement.
		return query.replaceAll(TENANT_DB_SCHEMA_PLACEHOLDER, Matcher.quoteReplacement(tenant.getDbSchemaName()));
	}
}
