/*
 * Checks the static query and order parsers directly, without the Spring context, by exact output
 * text and by the 1008 error prefix on malformed input.
 */
package com.telnelio.edsa.rest.service.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telnelio.edsa.exception.EDSAException;

import org.junit.Test;

public class CRMMessageFormatUtilsTest {

	private static String where(String query) throws Exception {
		// Collapses whitespace runs to one space so the assertions do not depend on the parser's
		// spacing.
		return CRMMessageFormatUtils.createWhereClause(query).replaceAll("\\s+", " ");
	}

	@Test
	public void whereClauseJoinsGroupsAndQuotes() throws Exception {
		// Field names are upper-cased, & and | become AND and OR, a doubled quote stays escaped, a
		// bare word such as Smith is quoted, numbers stay bare, and a blank query gives an empty
		// string.
		assertEquals(" WHERE FIRSTNAME = 'O''Neil' AND ( ID >= 2 OR LASTNAME LIKE 'S%' )",
				where("firstname='O''Neil' & (ID >= 2 | LASTNAME like 'S%')"));
		assertEquals(" WHERE LASTNAME != 'Smith' AND ID < -1.5", where("LASTNAME != Smith & ID<-1.5"));
		assertEquals("", where("  "));
	}

	@Test
	public void whereClauseTurnsNullIntoIsNull() throws Exception {
		assertEquals(" WHERE EMAIL IS NULL OR PHONE IS NOT NULL", where("EMAIL = NULL | PHONE != null"));
	}

	@Test
	public void malformedQueriesAreRefused() throws Exception {
		// fail throws an AssertionError, not an EDSAException, so a query that parses escapes the
		// catch and fails under its own text.
		for (String query : new String[] { "FIRSTNAME = 'x' &", "(ID > 1", "ID > 1)", "& ID = 1", "ID >",
				"1D = 2", "LASTNAME = x' OR '1'='1", "ID = 1 () " }) {
			try {
				CRMMessageFormatUtils.createWhereClause(query);
				fail(query);
			} catch (EDSAException e) {
				assertEquals(query, true, e.getMessage().startsWith("1008: Input value is not valid : Query is not valid"));
			}
		}
	}

	@Test
	public void orderClauseTakesFieldAndDirection() throws Exception {
		// Direction defaults to ASC and ignores case; the second argument separates field from
		// direction.
		assertEquals("FIRSTNAME ASC", CRMMessageFormatUtils.parseAndValidateOrderClause(" FIRSTNAME ", " "));
		assertEquals("LASTNAME DESC", CRMMessageFormatUtils.parseAndValidateOrderClause("LASTNAME   desc", " "));
		assertEquals("CITY DESC", CRMMessageFormatUtils.parseAndValidateOrderClause("CITY:DESC", ":"));
	}

	@Test
	public void malformedOrderClausesAreRefused() throws Exception {
		for (String order : new String[] { "LASTNAME UP", "A B C", "1X ASC", "", "ID; DROP" }) {
			try {
				CRMMessageFormatUtils.parseAndValidateOrderClause(order, " ");
				fail(order);
			} catch (EDSAException e) {
				assertEquals(order, true, e.getMessage().startsWith("1008: "));
			}
		}
	}

	@Test
	public void mathOperatorsBecomeAndOrOutsideLiteralsOnly() throws Exception {
		// & and | inside quoted literals stay, and the outer-join marker (+) passes through.
		assertEquals("a.ID = b.ID (+) AND X = 'A&B|C' OR Y = 1",
				CRMMessageFormatUtils.replaceMathOperator("a.ID = b.ID (+)&X = 'A&B|C'|Y = 1").replaceAll("\\s+", " "));
	}
}
