/*
 * Runs SQL through the OLTP, OLAP and OLTPRCDG object types, creates and updates rows through
 * OLTP, and fetches attachments as zip streams, all against the database EDSATestContext loads.
 * Rows come back as EDSAObject elements named by column, and errors as mapped status codes. The
 * last tests check that a zip write failing for lack of a pooled writer leaves the pool count
 * unchanged.
 */
package com.telnelio.edsa.rest.service.directdb;

import static com.telnelio.edsa.EDSATestContext.bean;
import static com.telnelio.edsa.EDSATestContext.body;
import static com.telnelio.edsa.EDSATestContext.count;
import static com.telnelio.edsa.EDSATestContext.get;
import static com.telnelio.edsa.EDSATestContext.post;
import static com.telnelio.edsa.EDSATestContext.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.service.writer.utils.ZipWriterTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.Test;
import org.springframework.aop.target.CommonsPoolTargetSource;

/**
 * OLTP, OLAP, OLTPRCDG queries, OLTP create and update, and CtlAttachments on the stand-in
 * database.
 */
public class DirectDBServiceTest {

	@Test
	public void oltpQueryAnswersOneObjectPerRow() throws Exception {
		// Three rows give three objects, each holding the selected columns as elements.
		Response response = get("OLTP", "tenant=acme", "q=SELECT ID, FIRSTNAME FROM ACME.CONTACTS WHERE ID <= 3 ORDER BY ID");
		assertEquals(200, response.getStatus());
		assertEquals(3, count(response, "<EDSAObject>"));
		assertTrue(body(response).contains("<EDSAObject><ID>1</ID><FIRSTNAME>John</FIRSTNAME></EDSAObject>"));
	}

	@Test
	public void agentQueriesItsTenantSchema() throws Exception {
		// The query names TENANT_SCHEMA rather than a schema, and the agent's request reads its
		// tenant's contacts.
		Response response = get("OLTP", "agent=acme_agent01", "q=SELECT LASTNAME FROM TENANT_SCHEMA.CONTACTS WHERE ID = 2");
		assertEquals(200, response.getStatus());
		assertTrue(body(response).contains("<EDSAObject><LASTNAME>Doe</LASTNAME></EDSAObject>"));
	}

	@Test
	public void datesAreInTheTenantsOrTheRequestsTimeZone() throws Exception {
		// The timestamp is rendered at the tenant's offset -05:00, or moved to the timeZone
		// parameter: 10:00 at -05:00 is 15:00 UTC, which is 20:30 at +05:30.
		String query = "q=SELECT TIMESTAMP '2026-01-02 10:00:00' AS T FROM DUAL";
		assertTrue(body(get("OLTP", "tenant=acme", query)).contains("<T>2026-01-02T10:00:00-05:00</T>"));
		assertTrue(body(get("OLTP", "tenant=acme", "timeZone=Asia/Kolkata", query)).contains("<T>2026-01-02T20:30:00+05:30</T>"));
	}

	@Test
	public void olapAndRcdgQueryTheirPools() throws Exception {
		assertTrue(body(get("OLAP", "tenant=acme", "q=SELECT COUNT(*) AS N FROM ACME.CONTACTS")).contains("<N>5</N>"));
		assertTrue(body(get("OLTPRCDG", "tenant=acme", "q=SELECT COMPANY FROM ACME.CONTACTS WHERE ID = 3"))
				.contains("<COMPANY>Initech</COMPANY>"));
	}

	@Test
	public void createGivesTheNewIdAndUpdateChangesTheRow() throws Exception {
		// TABLE names the target table and the other elements are columns; the reply's <Id> is the
		// new key.
		Response created = post("OLTP", "<EDSA><EDSAObject><TABLE>CONTACTS</TABLE><FIRSTNAME>Neo</FIRSTNAME>"
				+ "<SC_ACCESS>1</SC_ACCESS></EDSAObject></EDSA>", "tenant=globex");
		assertEquals(200, created.getStatus());
		Matcher id = Pattern.compile("<Id>(\\d+)</Id>").matcher(body(created));
		assertTrue(body(created), id.find());
		// The apostrophe in the value must come back unchanged from the later read.
		Response updated = put("OLTP", "<EDSA><EDSAObject><TABLE>CONTACTS</TABLE><ID>" + id.group(1)
				+ "</ID><COMPANY>Meta'cortex</COMPANY></EDSAObject></EDSA>", "tenant=globex");
		assertEquals(200, updated.getStatus());
		Response row = get("OLTP", "tenant=globex", "q=SELECT FIRSTNAME, COMPANY FROM GLOBEX.CONTACTS WHERE ID = " + id.group(1));
		assertTrue(body(row).contains("<FIRSTNAME>Neo</FIRSTNAME><COMPANY>Meta'cortex</COMPANY>"));
	}

	@Test
	public void queryOfAnotherTenantsSchemaIsInvalid() throws Exception {
		// A tenant may query only its own schema; naming another gives 400 with 1008.
		Response response = get("OLTP", "tenant=acme", "q=SELECT * FROM GLOBEX.CONTACTS");
		assertEquals(400, response.getStatus());
		assertEquals("<EDSA><Error>1008: Input value is not valid : Query is not valid</Error></EDSA>", body(response));
	}

	@Test
	public void queryWithoutRowsIsNotFound() throws Exception {
		// A query that returns no rows answers 404.
		assertEquals(404, get("OLAP", "tenant=acme", "q=SELECT ID FROM ACME.CONTACTS WHERE ID = 999").getStatus());
	}

	@Test
	public void unservedOperationsAreNotSupported() throws Exception {
		// A count on OLTP and an OLTPRCDG read without q both answer 400.
		assertEquals(400, get("OLTP/count", "tenant=acme").getStatus());
		assertEquals(400, get("OLTPRCDG", "tenant=acme").getStatus());
	}

	@Test
	public void attachmentsComeAsAZipOfTheirFiles() throws Exception {
		// Each row holds the query, select kind, expected entry name and entry text; a Followup id
		// carries a dot-separated second part.
		String[][] requests = { { "q=500", "select=Case", "note.txt", "Hello, acme!" },
				{ "q=500.1", "select=Followup", "reply.txt", "Reply" }, { "q=7", "select=FAQ", "faq.txt", "FAQ" } };
		for (String[] request : requests) {
			Response response = get("CtlAttachments", "tenant=acme", request[0], request[1]);
			assertEquals(200, response.getStatus());
			assertEquals("application/zip", String.valueOf(response.getMetadata().getFirst("Content-Type")));
			// The zip is produced only when the StreamingOutput is written, here into memory, and
			// must hold exactly one entry.
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			((StreamingOutput) response.getEntity()).write(zip);
			ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
			assertEquals(request[2], entries.getNextEntry().getName());
			assertEquals(request[3], new String(ZipWriterTest.readAll(entries), StandardCharsets.UTF_8));
			assertNull(entries.getNextEntry());
		}
	}

	@Test
	public void attachmentWithEveryZipWriterBusyKeepsThePoolCount() throws Exception {
		// Borrows every writer the pool allows, so the attachment's write finds none free.
		CommonsPoolTargetSource pool = bean("zipWriterPool", CommonsPoolTargetSource.class);
		List<Object> writers = new ArrayList<Object>();
		while (writers.size() < pool.getMaxSize()) {
			writers.add(pool.getTarget());
		}
		try {
			Response response = get("CtlAttachments", "tenant=acme", "q=500", "select=Case");
			// The EDSAException comes from write, outside EDSATestContext.call, so it reaches the
			// test unmapped; afterwards the active count must still equal the maximum.
			try {
				((StreamingOutput) response.getEntity()).write(new ByteArrayOutputStream());
				fail();
			} catch (EDSAException e) {
				assertEquals(pool.getMaxSize(), pool.getActiveCount());
			}
		} finally {
			// Returns the borrowed writers so later tests find the pool free.
			for (Object writer : writers) {
				pool.releaseTarget(writer);
			}
		}
	}

	@Test
	public void attachmentRequestsOfWrongFormAreInvalid() throws Exception {
		// A Followup id without the dot form is refused with a format message, and an unknown
		// select kind gives 400.
		assertTrue(body(get("CtlAttachments", "tenant=acme", "q=500", "select=Followup"))
				.contains("Followup id should be in format"));
		assertEquals(400, get("CtlAttachments", "tenant=acme", "q=500", "select=Bogus").getStatus());
	}
}
