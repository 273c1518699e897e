/*
 * Exercises the directory-backed resources AgentSkills, QueueSkills and Schedules through REST
 * calls made with the test context's get, post, put and delete, then counts EDSAObject elements in
 * the XML replies. The expected counts fix the directory's data: 5 agent skills, 5 queue skills
 * and 3 schedules for acme. The tests also fix the outcomes: 404 with error 1004 when nothing
 * matches, 400 with error 1003 for count, select, order and every write, and 401 for the tenant
 * frozen.
 */
package com.telnelio.edsa.rest.service.ldap;

import static com.telnelio.edsa.EDSATestContext.body;
import static com.telnelio.edsa.EDSATestContext.count;
import static com.telnelio.edsa.EDSATestContext.delete;
import static com.telnelio.edsa.EDSATestContext.get;
import static com.telnelio.edsa.EDSATestContext.post;
import static com.telnelio.edsa.EDSATestContext.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * Agent skills, queue skills and schedules of tenant acme in the stand-in directory.
 */
public class LDAPQueryServiceTest {

	@Test
	public void agentSkillsOfTheTenant() throws Exception {
		// The first argument names the resource; the rest are query parameters.
		Response response = get("AgentSkills", "tenant=acme");
		assertEquals(200, response.getStatus());
		assertEquals(5, count(response, "<EDSAObject>"));
	}

	@Test
	public void poolSettingsReachTheLDAPProvider() throws Exception {
		// the JDK LDAP provider reads its pool sizes and timeout from system properties alone
		get("AgentSkills", "tenant=acme");
		// A request is made first so that the service has set these properties before they are
		// read. The pool timeout property is in milliseconds.
		assertEquals("10", System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize"));
		assertEquals("300000", System.getProperty("com.sun.jndi.ldap.connect.pool.timeout"));
	}

	@Test
	public void agentSkillsOfOneAgent() throws Exception {
		// The q parameter filters on one agent; agent02 has 2 skills, and one of them is in
		// queue_billing.
		Response response = get("AgentSkills", "tenant=acme", "q=agentId=agent02");
		assertEquals(2, count(response, "<EDSAObject>"));
		assertTrue(body(response).contains("<wpj-queue-name>queue_billing</wpj-queue-name>"));
		// The resource name is given in lower case here, and an agent parameter is used instead of
		// tenant. The call must still find agent01's 2 skills.
		assertEquals(2, count(get("agentskills", "agent=acme_agent01", "q=agentId=agent01"), "<EDSAObject>"));
	}

	@Test
	public void queueSkills() throws Exception {
		assertEquals(5, count(get("QueueSkills", "tenant=acme"), "<EDSAObject>"));
		// A queueId filter must return only that queue's 2 entries, so no queue_sales entry may
		// appear in the body.
		Response support = get("QueueSkills", "agent=acme_agent03", "q=queueId=support");
		assertEquals(2, count(support, "<EDSAObject>"));
		assertEquals(0, count(support, "queue_sales"));
	}

	@Test
	public void schedulesAllByIdAndByName() throws Exception {
		assertEquals(3, count(get("Schedules", "tenant=acme"), "<EDSAObject>"));
		Response night = get("Schedules", "tenant=acme", "q=scheduleId=night");
		assertEquals(1, count(night, "<EDSAObject>"));
		assertTrue(body(night).contains("<wpj-schedule-name>Night Shift</wpj-schedule-name>"));
		// The lower-case name still finds the schedule with id day, so the expected name match
		// ignores case.
		Response day = get("Schedules", "tenant=acme", "q=scheduleName=day shift");
		assertEquals(1, count(day, "<EDSAObject>"));
		assertTrue(body(day).contains("<wpj-schedule-id>day</wpj-schedule-id>"));
	}

	@Test
	public void scheduleByNameSkipsSchedulesWithoutName() throws Exception {
		// Tenant globex holds schedules that have no name. The name search must pass over them
		// instead of failing, and return only the late one.
		Response late = get("Schedules", "tenant=globex", "q=scheduleName=late shift");
		assertEquals(1, count(late, "<EDSAObject>"));
		assertTrue(body(late).contains("<wpj-schedule-id>late</wpj-schedule-id>"));
	}

	@Test
	public void emptyIdListsEverything() throws Exception {
		// An empty id or name value counts as no filter and gives the full list. A further
		// parameter after the empty value, as in the next line, changes nothing.
		assertEquals(5, count(get("QueueSkills", "tenant=acme", "q=queueId="), "<EDSAObject>"));
		assertEquals(5, count(get("QueueSkills", "tenant=acme", "q=queueId=&level=1"), "<EDSAObject>"));
		assertEquals(3, count(get("Schedules", "tenant=acme", "q=scheduleId="), "<EDSAObject>"));
		assertEquals(3, count(get("Schedules", "tenant=acme", "q=scheduleName="), "<EDSAObject>"));
	}

	@Test
	public void missingEntriesAreNotFound() throws Exception {
		// Each resource is queried with an id that no entry has.
		for (Response response : new Response[] { get("AgentSkills", "tenant=acme", "q=agentId=agent99"),
				get("QueueSkills", "tenant=acme", "q=queueId=nomatch"), get("Schedules", "tenant=acme", "q=scheduleId=x") }) {
			assertEquals(404, response.getStatus());
			assertTrue(body(response).startsWith("<EDSA><Error>1004: Not able to find"));
		}
	}

	@Test
	public void otherOperationsAreNotSupported() throws Exception {
		String body = "<EDSA><Tenant>acme</Tenant><EDSAObject><X>1</X></EDSAObject></EDSA>";
		// The cases are the count path, the select and order parameters, and POST, PUT and DELETE.
		// All of them are refused alike.
		for (Response response : new Response[] { get("Schedules/count", "tenant=acme"),
				get("AgentSkills", "tenant=acme", "select=cn"), get("QueueSkills", "tenant=acme", "order=cn"),
				post("Schedules", body), put("AgentSkills", body), delete("QueueSkills", "1", "tenant=acme") }) {
			assertEquals(400, response.getStatus());
			assertTrue(body(response).startsWith("<EDSA><Error>1003: Not supported"));
		}
	}

	@Test
	public void disabledTenantIsRefused() throws Exception {
		// The tenant frozen is expected to be turned away as unauthorized.
		Response response = get("Schedules", "tenant=frozen");
		assertEquals(401, response.getStatus());
	}
}
