/*
 * Checks that the OLTP direct-DB create utilities turn an EDSA command object into an INSERT or
 * UPDATE statement for the tenant schema ACME, and that they refuse invalid objects with error
 * 1008. Each command is built by unmarshalling an XML body with JAXB. The utilities and the DB
 * service passed to them are looked up by bean name. The same tenant object is passed to every
 * call.
 */
package com.telnelio.edsa.rest.service.directdb;

import static com.telnelio.edsa.EDSATestContext.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.directdb.oltp.OLTPDirectDBCreateUtils;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class OLTPDirectDBCreateUtilsTest {

	private final OLTPDirectDBCreateUtils createUtils = bean("oLTPDirectDBCreateUtils", OLTPDirectDBCreateUtils.class);
	private final DBService dBService = bean("oLTPDBService", DBService.class);
	private final Tenant acme = new Tenant();
	{
		acme.setDbSchemaName("ACME");
	}

	/**
	 * Wraps the given sibling field elements in EDSA and EDSAObject and unmarshals them with a new
	 * JAXB context on each call. A TABLE element names the target table.
	 */
	private static EDSACommandObject command(String fields) throws Exception {
		return (EDSACommandObject) JAXBContext.newInstance(EDSACommandObject.class).createUnmarshaller()
				.unmarshal(new StringReader("<EDSA><EDSAObject>" + fields + "</EDSAObject></EDSA>"));
	}

	@Test
	public void insertQuotesTextAndKeepsNumbers() throws Exception {
		// The expected text shows several rules. The table name is upper-cased and prefixed with
		// the tenant schema, and so are the field names. Text is quoted with an inner quote
		// doubled, so O'Neil becomes 'O''Neil'. The padded number " 1 " is written bare as 1. The
		// empty COMMENTS element becomes NULL.
		assertEquals("INSERT INTO ACME.CONTACTS (FIRSTNAME, SC_ACCESS, COMMENTS) VALUES ('O''Neil', 1, NULL)",
				createUtils.createInsertQuery(command("<TABLE>contacts</TABLE><firstname>O'Neil</firstname>"
						+ "<SC_ACCESS> 1 </SC_ACCESS><COMMENTS/>"), acme, dBService));
	}

	@Test
	public void updateSetsTheFieldsOfTheRowOfItsId() throws Exception {
		// ID moves to the WHERE clause even though it comes between the other fields. The
		// remaining fields keep their order in SET.
		assertEquals("UPDATE ACME.CONTACTS SET LASTNAME = 'Doe', COMPANY = 'X' WHERE ID = 2",
				createUtils.createUpdateQuery(command("<TABLE>CONTACTS</TABLE><LASTNAME>Doe</LASTNAME><ID>2</ID>"
						+ "<COMPANY>X</COMPANY>"), acme, dBService));
	}

	@Test
	public void invalidObjectsAreRefused() throws Exception {
		// The insert cases are: no TABLE, a table already qualified with a schema, an unknown
		// table, an unknown column, a non-numeric value for the numeric SC_ACCESS, and no fields
		// at all. The update cases are: no ID, and only an ID.
		String[][] cases = { { "insert", "<FIRSTNAME>A</FIRSTNAME>" }, { "insert", "<TABLE>ACME.CONTACTS</TABLE><ID>1</ID>" },
				{ "insert", "<TABLE>NOSUCH</TABLE><ID>1</ID>" }, { "insert", "<TABLE>CONTACTS</TABLE><NOPE>1</NOPE>" },
				{ "insert", "<TABLE>CONTACTS</TABLE><SC_ACCESS>1 OR 1=1</SC_ACCESS>" }, { "insert", "<TABLE>CONTACTS</TABLE>" },
				{ "update", "<TABLE>CONTACTS</TABLE><FIRSTNAME>A</FIRSTNAME>" }, { "update", "<TABLE>CONTACTS</TABLE><ID>1</ID>" } };
		for (String[] invalid : cases) {
			try {
				if (invalid[0].equals("insert")) {
					createUtils.createInsertQuery(command(invalid[1]), acme, dBService);
				} else {
					createUtils.createUpdateQuery(command(invalid[1]), acme, dBService);
				}
				// This line is reached only when no exception is thrown; the case's fields are the
				// failure message.
				fail(invalid[1]);
			} catch (EDSAException e) {
				// Each case must fail with the 1008 prefix. Any other exception type escapes the
				// catch and fails the test.
				assertEquals(invalid[1], true, e.getMessage().startsWith("1008: Input value is not valid"));
			}
		}
	}
}
