/*
 * Reads contacts of one CTL tenant through EDSATestContext.get and checks counts, field selection,
 * ordering and the q filter. It also checks the 400, 500 and 503 answers for unsupported types,
 * unknown fields, malformed queries and a customer read that fails in the database.
 */
package com.telnelio.edsa.rest.service.crm;

import static com.telnelio.edsa.EDSATestContext.body;
import static com.telnelio.edsa.EDSATestContext.count;
import static com.telnelio.edsa.EDSATestContext.get;
import static com.telnelio.edsa.EDSATestContext.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMMessageFormatUtils;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * CTL CRM objects of tenant acme (five contacts) through /object/{type}.
 */
public class CTLCRMServiceTest {

	@Test
	public void listsEveryContact() throws Exception {
		Response response = get("contact", "tenant=acme");
		assertEquals(200, response.getStatus());
		assertEquals(5, count(response, "<EDSAObject>"));
	}

	@Test
	public void agentListsTheContactsOfItsTenant() throws Exception {
		// The agent logs in first; its list must then match the tenant's list object for object.
		assertEquals(200, session("POST", "acme_agent02").getStatus());
		Response response = get("contact", "agent=acme_agent02");
		assertEquals(200, response.getStatus());
		assertEquals(5, count(response, "<EDSAObject>"));
		assertEquals(objects(get("contact", "tenant=acme")), objects(response));
		assertTrue(body(session("GET", "acme_agent02")).contains("<Agent>acme_agent02</Agent>"));
	}

	/**
	 * Cuts the body from the first <EDSAObject> to the start of the last </EDSAObject>, so two
	 * responses compare by their objects alone, whatever wraps them.
	 */
	private static String objects(Response response) throws Exception {
		String body = body(response);
		return body.substring(body.indexOf("<EDSAObject>"), body.lastIndexOf("</EDSAObject>"));
	}

	@Test
	public void queryFiltersContacts() throws Exception {
		// & and | are the query's AND and OR; the filter must keep exactly two contacts.
		Response response = get("contact", "tenant=acme", "q=FIRSTNAME like 'J%' & (ID > 1 | LASTNAME = 'Nobody')");
		assertEquals(200, response.getStatus());
		String body = body(response);
		assertEquals(2, count(response, "<EDSAObject>"));
		assertTrue(body.contains("<FIRSTNAME>Jane</FIRSTNAME>") && body.contains("<FIRSTNAME>Jack</FIRSTNAME>"));
	}

	@Test
	public void selectAndOrderPickAndSortFields() throws Exception {
		// Ordered by LASTNAME descending, then ID; the objects hold only the selected fields, so
		// no COMPANY element appears.
		Response response = get("contact", "tenant=acme", "select=FIRSTNAME,LASTNAME", "order=LASTNAME DESC,ID");
		assertEquals(200, response.getStatus());
		String body = body(response);
		assertTrue(body, body.contains("<EDSAObject><FIRSTNAME>Mia</FIRSTNAME><LASTNAME>Wong</LASTNAME></EDSAObject>"
				+ "<EDSAObject><FIRSTNAME>Jack</FIRSTNAME><LASTNAME>Sparrow</LASTNAME></EDSAObject>"));
		assertEquals(0, count(response, "<COMPANY>"));
	}

	@Test
	public void countsContacts() throws Exception {
		// The count path honours the q filter too.
		assertTrue(body(get("contact/count", "tenant=acme")).contains("<Count>5</Count>"));
		assertTrue(body(get("contact/count", "tenant=acme", "q=COMPANY = 'Acme Ltd'")).contains("<Count>2</Count>"));
	}

	@Test
	public void customerReadStopsAtTheOracleOnlySQLOfTheStandIn() throws Exception {
		Response response = get("customer", "tenant=acme", "q=FIRSTNAME = 'John'");
		// The customer read fails in the database and is answered with 503 and code 1010.
		assertEquals(503, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1010: "));
	}

	@Test
	public void customerQueryValuesAndBatchBoundsEnterTheSQLAsLiterals() throws Exception {
		// Builds the customer SQL with the optional arguments null, "," and " " as separators and
		// rows 1 to 10: query values become quoted literals and the bounds become ROWNUM <= 10 and
		// rnum >= 1 in the nested selects.
		String sql = CTLCRMMessageFormatUtils.createSQLString("ACME", "LASTNAME = Lee & ID > 2", null, null, null, null,
				null, ",", " ", "1", "10").replaceAll("\\s+", " ");
		assertTrue(sql, sql.endsWith(" AND LASTNAME = 'Lee' AND ID > 2 ) a WHERE ROWNUM <= 10 ) WHERE rnum >= 1"));
	}

	@Test
	public void customerRefusesAnAgent() throws Exception {
		Response response = get("customer", "agent=acme_agent01");
		// Customers are read only for a tenant; an agent request is refused as unsupported with
		// 400.
		assertEquals(400, response.getStatus());
		assertEquals("<EDSA><Error>1003: Not supported : Agent is not supported by the CRM</Error></EDSA>", body(response));
	}

	@Test
	public void followUpsAndCasesAreNotSupported() throws Exception {
		for (String objectType : new String[] { "followup", "case" }) {
			Response response = get(objectType, "tenant=acme");
			assertEquals(400, response.getStatus());
			assertTrue(body(response).startsWith("<EDSA><Error>1003: Not supported"));
		}
	}

	@Test
	public void unknownObjectTypeIsNotSupported() throws Exception {
		Response response = get("nosuch", "tenant=acme");
		assertEquals(400, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1003: "));
	}

	@Test
	public void selectOfAnUnknownFieldIsAnError() throws Exception {
		Response response = get("contact", "tenant=acme", "select=FIRSTNAME,NOPE");
		// An unknown select field answers 500 with the bare message and no numeric code.
		assertEquals(500, response.getStatus());
		assertEquals("<EDSA><Error>Invalid select field: NOPE</Error></EDSA>", body(response));
	}

	@Test
	public void malformedQueryIsInvalid() throws Exception {
		// The unbalanced parenthesis is caught on the count path too, with 400 and code 1008.
		Response response = get("contact/count", "tenant=acme", "q=(FIRSTNAME = 'John'");
		assertEquals(400, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1008: Input value is not valid : Query is not valid"));
	}
}
