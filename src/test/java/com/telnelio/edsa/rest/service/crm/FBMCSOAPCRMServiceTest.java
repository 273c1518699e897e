/*
 * Calls ValidateUser and ChangePin of an IVR-backed tenant through EDSATestContext.get, passing
 * external credentials as query parameters. It then inspects the tenant held by the session cache
 * to see when its IVR stub is kept, replaced or rebuilt. The context lives for the whole run, so a
 * pin changed here stays changed for later tests.
 */
package com.telnelio.edsa.rest.service.crm;

import static com.telnelio.edsa.EDSATestContext.bean;
import static com.telnelio.edsa.EDSATestContext.body;
import static com.telnelio.edsa.EDSATestContext.get;
import static com.telnelio.edsa.EDSATestContext.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fbmc.webservice.IVRServiceStub;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;

import java.rmi.RemoteException;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * ValidateUser and ChangePin of tenant fbmcten, against the members of the IVR stub.
 */
public class FBMCSOAPCRMServiceTest {

	/**
	 * Credentials are copied by position, not by name, replacing username and then password; two
	 * extra arguments therefore drop externalPassword, a third would replace the query, and a
	 * fourth throws.
	 */
	private static Response ivr(String objectType, String query, String... credentials) {
		String[] parameters = { "tenant=fbmcten", "externalUsername=ivruser", "externalPassword=ivrpass", "q=" + query };
		System.arraycopy(credentials, 0, parameters, 1, credentials.length);
		return get(objectType, parameters);
	}

	private static Tenant cachedTenant() {
		// Each test calls ivr first, so the tenant is cached before this is read.
		return (Tenant) bean("cRMSessionCache", CRMSessionCache.class).recover("fbmcten");
	}

	@Test
	public void validateUserAnswersTheMember() throws Exception {
		Response response = ivr("ValidateUser", "memberid=M1003 and pin=1111");
		assertEquals(200, response.getStatus());
		assertTrue(body(response), body(response).contains("<ResultCode>0</ResultCode><ResultMessage>Success</ResultMessage>"
				+ "<EmployeeNumber>503</EmployeeNumber><ClientCode>FB02</ClientCode><FirstName>Lena</FirstName>"
				+ "<LastName>Fischer</LastName><MiddleInitial/><Address1>99 Pine Rd</Address1><Address2/>"
				+ "<City>Houston</City><State>TX</State><Zip>77001</Zip>"));
	}

	@Test
	public void validateUserRefusesAWrongPin() throws Exception {
		// The object type ignores case, and a wrong pin is still a 200 answer, with ResultCode 1
		// instead of 0.
		Response response = ivr("validateuser", "memberid=M1003 and pin=9999");
		assertEquals(200, response.getStatus());
		assertTrue(body(response).contains("<ResultCode>1</ResultCode>"));
	}

	@Test
	public void changedPinIsTheOnlyOneAccepted() throws Exception {
		// After the change, the new pin validates and the old one no longer does.
		Response response = ivr("changepin", "employeeNumber=502 and pin=7777");
		assertEquals(200, response.getStatus());
		assertTrue(body(response).contains("<ClientCode>0</ClientCode><Message>Pin is changed</Message>"));
		assertTrue(body(ivr("validateuser", "memberid=M1002 and pin=7777")).contains("<ResultCode>0</ResultCode>"));
		assertTrue(body(ivr("validateuser", "memberid=M1002 and pin=4321")).contains("<ResultCode>1</ResultCode>"));
	}

	@Test
	public void invalidQueriesAreRefused() throws Exception {
		for (String query : new String[] { "memberid=M1003 and pin=12a", "pin=1111", "employeeNumber=503" }) {
			// Queries starting with employee go to changepin, the rest to validateuser; a
			// non-numeric pin, a missing memberid and a missing pin each give 400 with 1008.
			Response response = ivr(query.startsWith("employee") ? "changepin" : "validateuser", query);
			assertEquals(query, 400, response.getStatus());
			assertTrue(body(response).startsWith("<EDSA><Error>1008: Input value is not valid"));
		}
	}

	@Test
	public void otherObjectTypesAreNotSupported() throws Exception {
		Response response = ivr("contact", "memberid=M1003 and pin=1111");
		assertEquals(400, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1003: "));
	}

	@Test
	public void sessionCallsAreNotSupported() throws Exception {
		Response response = session("POST", "fbmcten");
		assertEquals(400, response.getStatus());
		assertTrue(body(response).startsWith("<EDSA><Error>1003: "));
	}

	@Test
	public void refusedCredentialsAreInvalidInput() throws Exception {
		// Only the username is replaced; the refusal is 400 and its message names basic
		// authentication.
		Response response = ivr("validateuser", "memberid=M1003 and pin=1111", "externalUsername=intruder");
		assertEquals(400, response.getStatus());
		assertTrue(body(response).contains("basic authentication"));
	}

	@Test
	public void stubIsKeptWhileTheCredentialsStay() throws Exception {
		ivr("validateuser", "memberid=M1003 and pin=1111");
		Object stub = cachedTenant().getSoapStub2();
		ivr("validateuser", "memberid=M1003 and pin=1111");
		assertSame(stub, cachedTenant().getSoapStub2());
		// The second argument takes the password's slot, so this call changes the endpoint and
		// drops the password; the cached stub must then be a new object.
		ivr("validateuser", "memberid=M1003 and pin=1111", "externalUsername=ivruser",
				"externalEndpointURL=http://localhost:8092/IVRService2");
		assertNotSame(stub, cachedTenant().getSoapStub2());
	}

	@Test
	public void failingStubIsRebuiltAndTheCallRetried() throws Exception {
		ivr("validateuser", "memberid=M1003 and pin=1111");
		// A stub whose validateUser always throws RemoteException is planted in the cached tenant;
		// the call must still answer 200 with ResultCode 0 and leave a different stub cached.
		IVRServiceStub failingStub = new IVRServiceStub() {
			@Override
			public ValidateUserResponse validateUser(ValidateUser validateUser) throws RemoteException {
				throw new RemoteException("Connection reset");
			}
		};
		cachedTenant().setSoapStub2(failingStub);
		Response response = ivr("validateuser", "memberid=M1003 and pin=1111");
		assertEquals(200, response.getStatus());
		assertTrue(body(response).contains("<ResultCode>0</ResultCode>"));
		assertNotSame(failingStub, cachedTenant().getSoapStub2());
	}
}
