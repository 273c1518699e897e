/*
 * Answers read-only schedule lookups for one tenant by searching an LDAP directory for entries of
 * object class wpj-schedule and turning each entry into an EDSAObject. The query-taking getObjects
 * parses the query into a schedule id or name and sends the call to one of three private lookups:
 * by id, by name, or all schedules. Each lookup works out the tenant, searches under that tenant's
 * directory node, maps every attribute of each entry to one XML element, and puts the resulting
 * array on the same command object it returns. The injected LDAPService and the agent-id separator
 * are the only shared state. All count, create, update, delete and select/order variants throw a
 * 1003 "not supported" exception.
 */
package com.telnelio.edsa.rest.service.ldap;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.ldap.LDAPService;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.service.crm.CRMMessageFormatUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public final class LDAPScheduleQueryService implements LDAPQueryService {

	private final Logger logger = Logger
			.getLogger(LDAPScheduleQueryService.class.getName());

	private LDAPService lDAPService;

	/**
	 * Passed to String.split, so it is read as a regular expression; it splits the agent id when
	 * the command carries no tenant, and the part before the first match is the tenant.
	 */
	private String splitString;

	public LDAPScheduleQueryService(String splitString, LDAPService lDAPService) {
		this.splitString = splitString;
		this.lDAPService = lDAPService;
	}

	/**
	 * Counting is not offered; both overloads fail at once with error 1003 and never reach the
	 * directory.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSACommandObject, String query) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject)
			throws Exception {
		logger.debug("---Inside getObjects ");
		
		return getSchedules(eDSACommandObject);
	}

	/**
	 * An id wins over a name: for "scheduleName=Night&scheduleId=7" only the id lookup runs, and a
	 * query with neither key (or a null query) returns every schedule of the tenant.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject,
			final String query) throws Exception {
		logger.debug("---Inside getObjects: query: " + query);
		final String scheduleId = getScheduleIdFromQuery(query);
		final String scheduleName = getScheduleNameFromQuery(query);
		logger.debug("---Inside getObjects: scheduleId: " + scheduleId
					+ " & scheduleName : " + scheduleName);
		
		if (scheduleId != null && !"".equals(scheduleId)) {
			return getScheduleById(eDSACommandObject, scheduleId);
		} else if (scheduleName != null && !"".equals(scheduleName)) {
			return getScheduleByName(eDSACommandObject, scheduleName);
		} else {
			return getSchedules(eDSACommandObject);
		}
	}

	/**
	 * Returns the command object unchanged when the search yields no enumeration or an empty one;
	 * a search that returns entries but none with attributes ends in error 1004 instead.
	 */
	private final EDSACommandObject getSchedules(final EDSACommandObject eDSACommandObject)
			throws Exception {
		logger.debug("---Inside getSchedules");
		NamingEnumeration<?> answer = null;
		NamingEnumeration<? extends Attribute> nEnum = null;
		String tenantId = eDSACommandObject.getTenant();
		// Tenant fallback, for example agent "t1_agent9" with splitString "_" gives tenant "t1";
		// the value is trimmed and RDN-escaped below so commas or plus signs in it cannot change
		// the name's structure.
		if (tenantId == null || "".equals(tenantId)) {
			String agentId = eDSACommandObject.getAgent();
			tenantId = agentId.split(splitString)[0];
		}
		final String scheduleFilter = "wpj-tenant-obj-id="
				+ Rdn.escapeValue(tenantId.trim()) + ",o=directory.example";
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningObjFlag(false);
		// Subtree scope reaches schedules at any depth below the tenant node, not just its direct
		// children.
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			answer = lDAPService.search(scheduleFilter, "(objectclass=wpj-schedule)",
					searchControls, true);
			if (answer != null && answer.hasMoreElements()) {
				List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
				while (answer.hasMoreElements()) {
					SearchResult searchResult = (SearchResult) answer.next();
					logger.debug("---Inside getSchedules: sub node name: "
							+ searchResult.getName());

					EDSAObject eDSAObject = new EDSAObject();
					List<Element> elementList = new ArrayList<Element>();
					Attributes attributes = searchResult.getAttributes();
					// Attribute.get() takes only the first value of each attribute, so a
					// multi-valued attribute is shown by its first value alone.
					if (attributes != null && attributes.getAll() != null) {
						nEnum = attributes.getAll();
						while (nEnum.hasMoreElements()) {
							Attribute att = nEnum.nextElement();
							elementList
									.add(CRMMessageFormatUtils.createMessageElement(
											att.getID(), att.get()));
						}
						eDSAObject.setXmlContent(elementList);
						eDSAObjectList.add(eDSAObject);
					}
				}
				if (eDSAObjectList.size() == 0) {
					throw new EDSAException("1004: Not able to find : "
							+ eDSACommandObject.getObjectType());
				}
				// The batch is cleared before the result array is set, so the reply carries only
				// the objects found here.
				eDSACommandObject.setBatch(null);
				eDSACommandObject.seteDSAObject(eDSAObjectList
						.toArray(new EDSAObject[eDSAObjectList.size()]));
			}
		} catch (NameNotFoundException nameNotFoundException) {
			logger.debug("---Inside getSchedules: Node is not found at LDAP: "
					+ scheduleFilter);
			throw new EDSAException(
					"1004: Not able to find : Agent skill information is not found ",
					nameNotFoundException);

		} catch (NamingException namingException) {
			logger.error("=*=Exception at getSchedules: ", namingException);
			throw new EDSAException("1004: Not able to find : Node not found : "
					+ scheduleFilter, namingException);
		} finally {
			// An exception thrown from this finally block replaces any exception already on its
			// way out, so a failed close shows as 1007 rather than the original 1004. Only the
			// attribute enumeration of the last processed entry is still referenced here.
			try {
				if (answer != null)
					answer.close();
				if (nEnum != null)
					nEnum.close();
			} catch (NamingException e) {
				throw new EDSAException(
						"1007: LDAP connectivity issue : Not able to close LDAP connection");
			}
		}
		return eDSACommandObject;
	}

	/**
	 * Builds the name from the schedule id under the tenant node, so the subtree search starts at
	 * that one schedule entry rather than scanning the whole tenant.
	 */
	private final EDSACommandObject getScheduleById(
			final EDSACommandObject eDSACommandObject, final String scheduleIdFromQuery)
			throws Exception {
		logger.debug("---Inside getScheduleById: scheduleIdFromQuery: "
				+ scheduleIdFromQuery);
		NamingEnumeration<?> answer = null;
		NamingEnumeration<? extends Attribute> nEnum = null;
		
		String tenantId = eDSACommandObject.getTenant();
		if (tenantId == null || "".equals(tenantId)) {
			String agentId = eDSACommandObject.getAgent();
			tenantId = agentId.split(splitString)[0];
		}
		// The id comes from the query untrimmed; trimming here means "scheduleId= 7 " still finds
		// id 7.
		final String scheduleFilter = "wpj-schedule-id="
				+ Rdn.escapeValue(scheduleIdFromQuery.trim()) + ",wpj-tenant-obj-id="
				+ Rdn.escapeValue(tenantId.trim()) + ",o=directory.example";
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningObjFlag(false);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			answer = lDAPService.search(scheduleFilter, "(objectclass=wpj-schedule)",
					searchControls, true);
			if (answer != null && answer.hasMoreElements()) {
				List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
				while (answer.hasMoreElements()) {
					SearchResult searchResult = (SearchResult) answer.next();
					logger.debug("---Inside getScheduleById: sub node name: "
							+ searchResult.getName());
					EDSAObject eDSAObject = new EDSAObject();
					List<Element> elementList = new ArrayList<Element>();
					Attributes attributes = searchResult.getAttributes();
					if (attributes != null && attributes.getAll() != null) {
						nEnum = attributes.getAll();
						while (nEnum.hasMoreElements()) {
							Attribute att = nEnum.nextElement();
							elementList
									.add(CRMMessageFormatUtils.createMessageElement(
											att.getID(), att.get()));
						}
						eDSAObject.setXmlContent(elementList);
						eDSAObjectList.add(eDSAObject);
					}
				}
				if (eDSAObjectList.size() == 0) {
					throw new EDSAException("1004: Not able to find : "
							+ eDSACommandObject.getObjectType());
				}
				eDSACommandObject.setBatch(null);
				eDSACommandObject.seteDSAObject(eDSAObjectList
						.toArray(new EDSAObject[eDSAObjectList.size()]));
			}
		} catch (NameNotFoundException nameNotFoundException) {
			logger.debug("---Inside getScheduleById: Node is not found at LDAP: "
					+ scheduleFilter);
			throw new EDSAException(
					"1004: Not able to find : Agent skill information is not found ",
					nameNotFoundException);

		} catch (NamingException namingException) {
			logger.error("=*=Exception at getScheduleById: ", namingException);
			throw new EDSAException("1004: Not able to find : Node not found : "
					+ scheduleFilter, namingException);
		} finally {
			try {
				if (answer != null)
					answer.close();
				if (nEnum != null)
					nEnum.close();
			} catch (NamingException e) {
				throw new EDSAException(
						"1007: LDAP connectivity issue : Not able to close LDAP connection");
			}
		}
		return eDSACommandObject;
	}

	/**
	 * Lists every schedule under the tenant, as getSchedules does, and filters on the client by
	 * comparing the wpj-schedule-name attribute with the requested name.
	 */
	private final EDSACommandObject getScheduleByName(
			final EDSACommandObject eDSACommandObject, final String scheduleNameFromQuery)
			throws Exception {
		logger.debug("---Inside getScheduleByName: scheduleNameFromQuery: "
				+ scheduleNameFromQuery);
		NamingEnumeration<?> answer = null;
		NamingEnumeration<? extends Attribute> nEnum = null;
		String tenantId = eDSACommandObject.getTenant();
		if (tenantId == null || "".equals(tenantId)) {
			String agentId = eDSACommandObject.getAgent();
			tenantId = agentId.split(splitString)[0];
		}
		final String scheduleFilter = "wpj-tenant-obj-id="
				+ Rdn.escapeValue(tenantId.trim()) + ",o=directory.example";
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningObjFlag(false);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			answer = lDAPService.search(scheduleFilter, "(objectclass=wpj-schedule)",
					searchControls, true);
			if (answer != null && answer.hasMoreElements()) {
				List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
				while (answer.hasMoreElements()) {
					SearchResult searchResult = (SearchResult) answer.next();

					EDSAObject eDSAObject = new EDSAObject();
					List<Element> elementList = new ArrayList<Element>();
					Attributes attributes = searchResult.getAttributes();
					logger.debug("---Inside getScheduleByName: sub node name: "
							+ searchResult.getName() + ", schedule name : "
							+ attributes.get("wpj-schedule-name"));
					if (attributes != null && attributes.getAll() != null) {
						// The match ignores case and trims only the stored name, so a stored "
						// Night " matches the query value "night" but not " night". Entries
						// without the attribute are skipped and logged.
						if (attributes.get("wpj-schedule-name") != null
								&& scheduleNameFromQuery
										.equalsIgnoreCase(((String) attributes.get(
												"wpj-schedule-name").get()).trim())) {
							nEnum = attributes.getAll();
							while (nEnum.hasMoreElements()) {
								Attribute att = nEnum.nextElement();
								elementList
										.add(CRMMessageFormatUtils
												.createMessageElement(att.getID(),
														att.get()));
							}
							eDSAObject.setXmlContent(elementList);
							eDSAObjectList.add(eDSAObject);
						} else {
							logger.debug("---Inside getScheduleByName: sub node name: "
									+ searchResult.getName()
									+ ", is not matched with schedule name : "
									+ attributes.get("wpj-schedule-name"));
						}

					}
				}
				// An empty list here means no entry had a matching name, and that gives error 1004
				// even though the tenant has schedules.
				if (eDSAObjectList.size() == 0) {
					throw new EDSAException("1004: Not able to find : "
							+ eDSACommandObject.getObjectType());
				}
				eDSACommandObject.setBatch(null);
				eDSACommandObject.seteDSAObject(eDSAObjectList
						.toArray(new EDSAObject[eDSAObjectList.size()]));
			}
		} catch (NameNotFoundException nameNotFoundException) {
			logger.debug("---Inside getScheduleByName: Node is not found at LDAP: "
					+ scheduleFilter);
			throw new EDSAException(
					"1004: Not able to find : Agent skill information is not found ",
					nameNotFoundException);

		} catch (NamingException namingException) {
			logger.error("=*=Exception at getScheduleByName: ", namingException);
			throw new EDSAException("1004: Not able to find : Node not found : "
					+ scheduleFilter, namingException);
		} finally {
			try {
				if (answer != null)
					answer.close();
				if (nEnum != null)
					nEnum.close();
			} catch (NamingException e) {
				throw new EDSAException(
						"1007: LDAP connectivity issue : Not able to close LDAP connection");
			}
		}
		return eDSACommandObject;
	}

	/**
	 * Field selection and ordering are not offered, so both overloads fail with error 1003 before
	 * reading the query.
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject,
			String query, String select) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject,
			String query, String select, String order) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * The service is read-only: create, update and delete all throw error 1003 and leave the
	 * directory unchanged.
	 */
	@Override
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject)
			throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommandObject)
			throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final boolean deleteObject(EDSACommandObject eDSACommandObject,
			String idToBeDeleted) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Returns the value of the first "SCHEDULEID" key=value pair in an
	 * '&'-separated query, or null if there is none.
	 */
	private final String getScheduleIdFromQuery(String query) {
		// The key test is a case-insensitive substring check, so "scheduleid=7", "SCHEDULEID=7"
		// and even "myScheduleIdX=7" all match.
		if (query == null || "".equals(query))
			return null;
		if (query.contains("&")) {
			// With "scheduleName=Night&scheduleId=7" the first part does not contain SCHEDULEID
			// and the second yields "7"; empty parts such as those from "&&" are skipped.
			String[] queryArr = query.split("&");
			for (String queryVar : queryArr) {
				if (queryVar != null && !"".equals(queryVar)
						&& queryVar.toUpperCase().trim().contains("SCHEDULEID")
						&& queryVar.contains("=")) {
					// Only the text between the first and second '=' is returned, so
					// "scheduleId=a=b" gives "a" and "scheduleId=" gives an empty string, which
					// getObjects treats as no id.
					return queryVar.split("=", -1)[1];
				}
			}
		} else {
			// Without '&' the whole query is one pair; leading and trailing spaces do not affect
			// the key test, but the returned value keeps them.
			if (query.toUpperCase().trim().contains("SCHEDULEID")
					&& query.contains("=")) {
				return query.split("=", -1)[1];
			}
		}
		return null;
	}

	/**
	 * Returns the value of the first "SCHEDULENAME" key=value pair in an
	 * '&'-separated query, or null if there is none.
	 */
	private final String getScheduleNameFromQuery(String query) {
		// Uses the same parsing as the id method; because "SCHEDULENAME" does not contain
		// "SCHEDULEID", the two keys never match each other's pair.
		if (query == null || "".equals(query))
			return null;
		if (query.contains("&")) {
			String[] queryArr = query.split("&");
			for (String queryVar : queryArr) {
				if (queryVar != null && !"".equals(queryVar)
						&& queryVar.toUpperCase().trim().contains("SCHEDULENAME")
						&& queryVar.contains("=")) {
					// The name is returned as written, with no trimming and no URL decoding, so
					// "scheduleName=Night%20Shift" compares the literal text "Night%20Shift".
					return queryVar.split("=", -1)[1];
				}
			}
		} else {
			// For the single pair "scheduleName=Night" this branch returns "Night", and
			// getScheduleByName compares it against each stored name.
			if (query.toUpperCase().trim().contains("SCHEDULENAME")
					&& query.contains("=")) {
				return query.split("=", -1)[1];
			}
		}
		return null;
	}

	/**
	 * Returns the directory service that all three lookups send their searches to.
	 */
	public final LDAPService getlDAPService() {
		return lDAPService;
	}

	public final String getSplitString() {
		return splitString;
	}

	/**
	 * Replacing the service or the separator changes later lookups only; each lookup reads both
	 * fields when it runs.
	 */
	public final void setlDAPService(LDAPService lDAPService) {
		this.lDAPService = lDAPService;
	}

	public final void setSplitString(String splitString) {
		this.splitString = splitString;
	}

}
