/*
 * Checks the tenant-schema rules of EDSARequestValidator. validateDirectDBQuery is expected to
 * pass a query only when every schema it names that matches the given pattern is the tenant's own.
 * replaceTenantDBSchema is expected to put the tenant's schema in place of the placeholder.
 */
package com.telnelio.edsa.rest.service.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnelio.edsa.internal.service.dto.Tenant;

import org.junit.Test;

public class EDSARequestValidatorTest {

	/**
	 * Any identifier-like name matches this pattern, so every qualified table counts as being in
	 * some tenant's schema and must be ACME's.
	 */
	private static final String ANY_SCHEMA = "[A-Za-z][A-Za-z0-9_$#]*";
	private final EDSARequestValidator validator = new EDSARequestValidator();
	private final Tenant acme = new Tenant();
	{
		acme.setDbSchemaName("ACME");
	}

	@Test
	public void queriesOfTheTenantsOwnSchemaPass() {
		// These queries pass: lower-case acme, because the schema match ignores case; a foreign
		// schema that appears only inside a string literal; and a table with no schema at all.
		for (String query : new String[] { "SELECT * FROM acme.CONTACTS",
				"SELECT FILE_NAME FROM ACME.FILES FIL, ACME.ATTACHMENTS ATTCH WHERE FIL.ID = ATTCH.FILEID "
						+ "AND ATTCH.FOLLOWUPID = (SELECT ID FROM ACME.followups where CASEID = '1')",
				"SELECT c.ID, e.EMAIL FROM ACME.CONTACTS c JOIN ACME.EMAILS e ON c.ID = e.CONTACTID",
				"SELECT 'FROM GLOBEX.X' FROM ACME.CONTACTS", "INSERT INTO ACME.CONTACTS (ID) VALUES (1)",
				"SELECT * FROM CONTACTS" }) {
			assertTrue(query, validator.validateDirectDBQuery(query, acme, ANY_SCHEMA));
		}
	}

	@Test
	public void queriesOfAnotherSchemaFail() {
		// A foreign schema fails wherever it appears: in a FROM list, a JOIN, a subquery (also as
		// a quoted identifier), an UPDATE or an INSERT.
		for (String query : new String[] { "SELECT * FROM GLOBEX.CONTACTS",
				"SELECT * FROM ACME.CONTACTS, GLOBEX.CONTACTS", "SELECT * FROM ACME.CONTACTS c JOIN globex.EMAILS e ON 1 = 1",
				"SELECT * FROM ACME.CONTACTS WHERE ID IN (SELECT ID FROM \"GLOBEX\".CONTACTS)",
				"UPDATE GLOBEX.CONTACTS SET FIRSTNAME = 'x'", "INSERT INTO GLOBEX.CONTACTS (ID) VALUES (1)" }) {
			assertFalse(query, validator.validateDirectDBQuery(query, acme, ANY_SCHEMA));
		}
	}

	@Test
	public void onlySchemasMatchingThePatternAreTenantSchemas() {
		// SYS matches neither alternative of the pattern, so it is not a tenant schema and passes.
		// T_OTHER does match and is not ACME, so it fails.
		assertTrue(validator.validateDirectDBQuery("SELECT * FROM SYS.DUAL", acme, "T_[A-Z]+|ACME"));
		assertFalse(validator.validateDirectDBQuery("SELECT * FROM T_OTHER.CONTACTS", acme, "T_[A-Z]+|ACME"));
	}

	@Test
	public void placeholderBecomesTheTenantsSchema() {
		// Only the tenant_schema qualifier is replaced by ACME. The column MY_TENANT_SCHEMA, which
		// holds the placeholder's letters in upper case, stays as it is.
		assertEquals("SELECT MY_TENANT_SCHEMA FROM ACME.CONTACTS",
				validator.replaceTenantDBSchema("SELECT MY_TENANT_SCHEMA FROM tenant_schema.CONTACTS", acme));
	}
}
