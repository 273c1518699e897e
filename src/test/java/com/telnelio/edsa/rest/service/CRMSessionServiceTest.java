/*
 * Calls the session service through EDSATestContext.session and checks the HTTP status and exact
 * XML returned for tenant and agent ids, including the error codes the exception mapper writes.
 */
package com.telnelio.edsa.rest.service;

import static com.telnelio.edsa.EDSATestContext.body;
import static com.telnelio.edsa.EDSATestContext.get;
import static com.telnelio.edsa.EDSATestContext.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class CRMSessionServiceTest {

	@Test
	public void tenantSessionHasTenantCrmTypeAndServiceURL() throws Exception {
		Response response = session("GET", "acme");
		assertEquals(200, response.getStatus());
		String body = body(response);
		assertTrue(body, body.contains("<Tenant>acme</Tenant><CrmType>CTL</CrmType>"
				+ "<CrmServiceURL>https://crm.acme.test</CrmServiceURL><Session-Info/>"));
	}

	@Test
	public void tenantSessionAfterADirectDBRequestKeepsItsCrmType() throws Exception {
		// the direct DB request caches the tenant without its CRM information
		assertEquals(200, get("OLAP", "tenant=acme", "q=SELECT ID FROM ACME.CONTACTS").getStatus());
		// The session read that follows must still report the CRM type although the tenant is
		// already cached.
		assertTrue(body(session("GET", "acme")).contains("<CrmType>CTL</CrmType>"));
	}

	@Test
	public void agentSessionHasAgentAndItsTenant() throws Exception {
		Response response = session("GET", "acme_agent01");
		assertEquals(200, response.getStatus());
		// An agent id yields the agent and then the tenant it belongs to.
		assertTrue(body(response).contains("<Agent>acme_agent01</Agent><Tenant>acme</Tenant><CrmType>CTL</CrmType>"));
	}

	@Test
	public void loginAndReset() throws Exception {
		// Login and reset both answer 200 with a fixed message body.
		Response login = session("POST", "acme");
		assertEquals(200, login.getStatus());
		assertEquals("<EDSA>Login is successfull</EDSA>", body(login));
		Response reset = session("PUT", "acme");
		assertEquals(200, reset.getStatus());
		assertEquals("<EDSA>CRM Session is updated</EDSA>", body(reset));
	}

	@Test
	public void unknownTenantIsNotFound() throws Exception {
		// An unknown tenant answers 404 with code 1009, while an unknown agent further down
		// answers 401.
		Response response = session("GET", "nosuch");
		assertEquals(404, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1009: "));
	}

	@Test
	public void disabledTenantIsRefused() throws Exception {
		// A tenant that exists but is not enabled is refused on login with 401 and code 1012.
		Response response = session("POST", "frozen");
		assertEquals(401, response.getStatus());
		assertEquals("<EDSA><Error>1012: Not authorized : Tenant is not enabled</Error></EDSA>", body(response));
	}

	@Test
	public void unknownAgentIsRefused() throws Exception {
		Response response = session("GET", "acme_agent99");
		assertEquals(401, response.getStatus());
		assertEquals("<EDSA><Error>1012: Not authorized : Agent</Error></EDSA>", body(response));
	}

	@Test
	public void emptyIdIsInvalid() throws Exception {
		// An id of only whitespace is refused with 400.
		assertEquals(400, session("GET", " ").getStatus());
	}
}
