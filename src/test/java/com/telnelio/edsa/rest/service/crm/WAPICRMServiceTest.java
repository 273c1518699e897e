/*
 * Creates, updates and lists customers of a WAPI-backed tenant through the object service, against
 * the WAPI HTTP server that EDSATestContext starts. Customers accumulate in that server across
 * tests, so lists are checked for content rather than size. Unsupported operations and bad input
 * are checked by status and error prefix.
 */
package com.telnelio.edsa.rest.service.crm;

import static com.telnelio.edsa.EDSATestContext.bean;
import static com.telnelio.edsa.EDSATestContext.body;
import static com.telnelio.edsa.EDSATestContext.count;
import static com.telnelio.edsa.EDSATestContext.delete;
import static com.telnelio.edsa.EDSATestContext.get;
import static com.telnelio.edsa.EDSATestContext.post;
import static com.telnelio.edsa.EDSATestContext.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * Customers of tenant wapiten, kept by the WAPI stand-in.
 */
public class WAPICRMServiceTest {

	/**
	 * Posts a customer and returns the digits of ACCOUNTNUM from the reply's <customer> element,
	 * failing with the body as message when none is there.
	 */
	private static String create(String firstName) throws Exception {
		Response response = post("customer", "<EDSA><Tenant>wapiten</Tenant><EDSAObject><FIRSTNAME>" + firstName
				+ "</FIRSTNAME><LASTNAME>Lee</LASTNAME><AUTOPASSWD>false</AUTOPASSWD><PASSWORD>pw</PASSWORD></EDSAObject></EDSA>");
		assertEquals(200, response.getStatus());
		Matcher accountNumber = Pattern.compile("<customer><ACCOUNTNUM>(\\d+)</ACCOUNTNUM>").matcher(body(response));
		assertTrue(body(response), accountNumber.find());
		return accountNumber.group(1);
	}

	@Test
	public void createGivesAnAccountNumber() throws Exception {
		create("Ann");
	}

	@Test
	public void cachedTenantPrintsNoCrmPassword() throws Exception {
		create("Ivy");
		// toString of the cached tenant shows the CRM user but masks the password.
		String tenant = bean("cRMSessionCache", CRMSessionCache.class).recover("wapiten").toString();
		assertTrue(tenant, tenant.contains("crmUserid=wapiuser, crmPassword=****"));
		assertFalse(tenant, tenant.contains("wapipass"));
	}

	@Test
	public void updateChangesTheCustomer() throws Exception {
		String accountNumber = create("Bob");
		// The body carries only ACCOUNTNUM and FIRSTNAME, and the reply must keep LASTNAME from
		// creation, so fields left out are not cleared.
		Response response = put("customer", "<EDSA><Tenant>wapiten</Tenant><EDSAObject><ACCOUNTNUM>" + accountNumber
				+ "</ACCOUNTNUM><FIRSTNAME>Robert</FIRSTNAME></EDSAObject></EDSA>");
		assertEquals(200, response.getStatus());
		assertTrue(body(response).contains("<ACCOUNTNUM>" + accountNumber + "</ACCOUNTNUM><ISDELETED>false</ISDELETED>"
				+ "<FIRSTNAME>Robert</FIRSTNAME><LASTNAME>Lee</LASTNAME>"));
	}

	@Test
	public void listsEveryCustomerAndFiltersByDynamicQuery() throws Exception {
		String carl = create("Carl");
		create("Dora");
		Response all = get("customer", "tenant=wapiten");
		assertEquals(200, all.getStatus());
		assertTrue(body(all).contains("<FIRSTNAME>Carl</FIRSTNAME>") && body(all).contains("<FIRSTNAME>Dora</FIRSTNAME>"));
		// Parameters besides tenant act as a filter, here isdeleted and the account number, which
		// must leave exactly one customer.
		Response carls = get("customer", "tenant=wapiten", "isdeleted=false", "ACCOUNTNUM=" + carl);
		assertEquals(1, count(carls, "<customer>"));
		assertTrue(body(carls).contains("<FIRSTNAME>Carl</FIRSTNAME>"));
	}

	@Test
	public void objectWithoutFieldsIsInvalid() throws Exception {
		Response response = post("customer", "<EDSA><Tenant>wapiten</Tenant><EDSAObject/></EDSA>");
		assertEquals(400, response.getStatus());
		assertEquals("<EDSA><Error>1008: Input value is not valid : Object has no field</Error></EDSA>", body(response));
	}

	@Test
	public void updateOfAnUnknownAccountNumberIsAServiceError() throws Exception {
		// The WAPI server's 404 for an unknown account comes back as 503 with code 1025 and the
		// upstream status in the text.
		Response response = put("customer", "<EDSA><Tenant>wapiten</Tenant><EDSAObject><ACCOUNTNUM>invalidACCOUNTNUM"
				+ "</ACCOUNTNUM></EDSAObject></EDSA>");
		assertEquals(503, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1025: WAPI service : Service error : 404"));
	}

	@Test
	public void requestWithoutTenantIsNotSupported() throws Exception {
		// An Agent without a Tenant in the body is refused with 400 and code 1003.
		Response response = post("customer", "<EDSA><Agent>wapiten_agent01</Agent><EDSAObject><FIRSTNAME>Eve</FIRSTNAME>"
				+ "</EDSAObject></EDSA>");
		assertEquals(400, response.getStatus());
		assertEquals("<EDSA><Error>1003: Not supported :  Tenant information is required for CRM</Error></EDSA>", body(response));
	}

	@Test
	public void deleteCountSelectAndOrderAreNotSupported() throws Exception {
		// The array is built before the loop, so all four requests run first; each must answer 400
		// with 1003.
		for (Response response : new Response[] { delete("customer", "1000", "tenant=wapiten"),
				get("customer/count", "tenant=wapiten"), get("customer", "tenant=wapiten", "select=FIRSTNAME"),
				get("customer", "tenant=wapiten", "order=FIRSTNAME") }) {
			assertEquals(400, response.getStatus());
			assertTrue(body(response).startsWith("<EDSA><Error>1003: Not supported"));
		}
	}
}
