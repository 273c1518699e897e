/*
 * Reads agent skill entries from LDAP and returns them as command-object results; all write and
 * count operations throw a 1003 EDSAException. getObjects without a query, or with a query that
 * has no agent id, searches under the tenant's node. A query that names an agent narrows the
 * search to that agent's uid node. The tenant id comes from the command object, or from the agent
 * id's prefix before splitString when no tenant is set. Each matching entry of objectclass
 * wpj-relation-to-queue becomes one EDSAObject whose XML content holds one element per attribute.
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

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * 
 * It is implementation class of LDAPQueryService it is used to get agent skills
 * 
 */
public final class LDAPAgentSkillsQueryService implements LDAPQueryService {

	private final Logger logger = Logger.getLogger(LDAPAgentSkillsQueryService.class.getName());
	private LDAPService lDAPService;
	/**
	 * Separator between tenant and agent in an agent id. It is used as a regex when splitting the
	 * caller's agent id and as literal text when building the uid node name, e.g. "_" joins "t1"
	 * and "agent01" into uid=t1_agent01.
	 */
	private String splitString;
	
	/**
	 * Both collaborators are set here; the setters below can replace them later.
	 */
	public LDAPAgentSkillsQueryService(String splitString,LDAPService lDAPService){
		this.splitString=splitString;
		this.lDAPService=lDAPService;
	}
	
	/**
	 * Counting is not offered; both count variants throw 1003 without touching LDAP.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSACommandObject) throws Exception {
		// this is not supported operation return error
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");

	}

	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSACommandObject, String query)
			throws Exception {
		// this is not supported operation return error
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
		
	}

	/**
	 * This method returns skills of all agents of the tenant taken from command object
	 * 
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject)throws Exception {
		
		logger.debug("---Inside getObjects ");
		return getAgentsSkills(eDSACommandObject);
	}

	/**
	 * This method returns skills of particular agent, it will find out Agent id from query and execute to get agent skills
	 * 
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query) throws Exception {
		
		logger.debug("---Inside getObjects: query: " + query);
		String agentIdFromQuery = getAgentIdFromQuery(query);
		logger.debug("---Inside getObjects: agentIdFromQuery: "
				+ agentIdFromQuery);

		// An absent or empty agent id, e.g. from the query "agentId=", falls back to the
		// tenant-wide search.
		if (agentIdFromQuery == null || "".equals(agentIdFromQuery)) {

			return getAgentsSkills(eDSACommandObject);

		} else {

			return getAgentSkills(eDSACommandObject, agentIdFromQuery);
		}
	}

	/**
	 * This function will get Skills of all agents of the tenant
	 * 
	 * @param eDSACommandObject
	 * @return EDSACommandObject
	 * @throws Exception
	 */
	private final EDSACommandObject getAgentsSkills(EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside getAgentsSkills");
		
		// get tenantid
		String tenantId = eDSACommandObject.getTenant();
		// Without a tenant the agent id is required; its segment before the first splitString
		// match becomes the tenant, e.g. "t1_a7" with "_" gives "t1".
		if (tenantId == null || "".equals(tenantId)) {
			String agentId = eDSACommandObject.getAgent();
			tenantId = agentId.split(splitString)[0];
		}

		// Names the tenant's node under o=whitepj.net; with subtree scope, every queue-relation
		// entry below it, for all agents, is matched.
		String agentSkillFilter = "wpj-tenant-obj-id=" + tenantId.trim() + ",o=whitepj.net";

		SearchControls searchControls = new SearchControls();
		// Only the attributes are read; a returned object would keep its pooled LDAP connection in use
		searchControls.setReturningObjFlag(false);
		// Search scope is subtree (sub node and its sub node)
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration<?> answer = null;
		NamingEnumeration<? extends Attribute> nEnum = null;

		try {

			answer = lDAPService.search(agentSkillFilter,
					"(objectclass=wpj-relation-to-queue)", searchControls, true);

			// When the search yields nothing, the command object is returned unchanged, with no
			// error and no eDSAObject set.
			if (answer != null && answer.hasMoreElements()) {

				List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
				while (answer.hasMoreElements()) {
					SearchResult searchResult = (SearchResult) answer.next();
					logger.debug("---Inside getAgentsSkills: sub node name: "+searchResult.getName());
					
					EDSAObject eDSAObject = new EDSAObject();
					List<Element> elementList = new ArrayList<Element>();

					Attributes attributes = searchResult.getAttributes();

					// Entries without attributes are skipped, so the list can end up empty even
					// when the search found entries; that case is reported as 1004 below.
					if (attributes != null && attributes.getAll() != null) {
						nEnum = attributes.getAll();
						Attribute att = null;
						while (nEnum.hasMoreElements()) {

							att = nEnum.nextElement();
							// Attribute.get returns only the first value, so further values of a
							// multi-valued attribute are not carried into the element.
							elementList.add(CRMMessageFormatUtils.createMessageElement(att.getID(), att.get()));

						}// while
						
						eDSAObject.setXmlContent(elementList);
						eDSAObjectList.add(eDSAObject);
					}// if attributes!=null
					
				}// while
				
				if (eDSAObjectList.size() == 0)
					throw new EDSAException("1004: Not able to find : "+ eDSACommandObject.getObjectType());

				// The batch is cleared and the collected objects become the command object's
				// result array, which is then returned to the caller.
				eDSACommandObject.setBatch(null);
				eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));

			}// if
			
		} catch (NameNotFoundException nameNotFoundException) {
			// NameNotFoundException is a subclass of NamingException, so its catch must stay first
			// to map a missing node to the specific skill-not-found message.
			logger.debug("---Inside getAgentsSkills: Node is not found at LDAP: " + agentSkillFilter);
			throw new EDSAException("1004: Not able to find : Agent skill information is not found ",nameNotFoundException);

		} catch (NamingException namingException) {

			logger.error("=*=Exception at getAgentsSkills: ",namingException);
			throw new EDSAException("1004: Not able to find : Node not found : "+ agentSkillFilter,namingException);

		} finally {
			// Closes the search results and the attribute enumeration of the last processed entry;
			// a failure to close becomes a 1007 EDSAException.
			try {
				if (answer != null)
					answer.close();
				if (nEnum != null)
					nEnum.close();

			} catch (NamingException e) {

				throw new EDSAException(
						"1007: LDAP connectivity issue : Not able to close LDAP connection");
			}
		}// finally

		return eDSACommandObject;
	}//function
	
	
	/**
	 * This function will get Skills of agent from Query. 
	 * e.g. aCdDetails?q=agentId=agent01 where agent01 agent id.
	 * 
	 * @param eDSACommandObject
	 * @param agentIdFromQuery - Agent whose skills are to be fetched should be sent with query
	 * @return EDSACommandObject
	 * @throws Exception
	 */
	private final EDSACommandObject getAgentSkills(EDSACommandObject eDSACommandObject, String agentIdFromQuery)
			throws Exception {
		logger.debug("---Inside getAgentSkills: agentIdFromQuery: "
				+ agentIdFromQuery);
		
		// get tenantid
		String tenantId = eDSACommandObject.getTenant();
		if (tenantId == null || "".equals(tenantId)) {
			String agentId = eDSACommandObject.getAgent();
			tenantId = agentId.split(splitString)[0];
		}

		// Unlike the tenant-wide search, the base is the agent's own uid node, built from tenant,
		// splitString and agent id, e.g. uid=t1_agent01,wpj-tenant-obj-id=t1,o=whitepj.net.
		String agentSkillFilter = "uid="+tenantId.trim()+ splitString + agentIdFromQuery.trim() + ",wpj-tenant-obj-id="+ tenantId.trim() + ",o=whitepj.net";

		SearchControls searchControls = new SearchControls();
		// Only the attributes are read; a returned object would keep its pooled LDAP connection in use
		searchControls.setReturningObjFlag(false);
		// Search scope is subtree (sub node and its sub node)
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration<?> answer = null;
		NamingEnumeration<? extends Attribute> nEnum = null;

		try {

			answer = lDAPService.search(agentSkillFilter,
					"(objectclass=wpj-relation-to-queue)", searchControls, true);

			// Result handling matches getAgentsSkills: no results return the object unchanged,
			// entries without attributes are skipped, and a result where all entries were skipped
			// is a 1004.
			if (answer != null && answer.hasMoreElements()) {

				List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
				while (answer.hasMoreElements()) {
					SearchResult searchResult = (SearchResult) answer.next();
					logger.debug("---Inside getAgentSkills: sub node name: "+searchResult.getName());
					
					EDSAObject eDSAObject = new EDSAObject();
					List<Element> elementList = new ArrayList<Element>();

					Attributes attributes = searchResult.getAttributes();

					if (attributes != null && attributes.getAll() != null) {
						nEnum = attributes.getAll();
						Attribute att = null;
						while (nEnum.hasMoreElements()) {

							att = nEnum.nextElement();
							elementList.add(CRMMessageFormatUtils.createMessageElement(att.getID(), att.get()));

						}// while
						
						eDSAObject.setXmlContent(elementList);
						eDSAObjectList.add(eDSAObject);
					}// if attributes!=null
					
				}// while
				
				if (eDSAObjectList.size() == 0)
					throw new EDSAException("1004: Not able to find : "+ eDSACommandObject.getObjectType());

				eDSACommandObject.setBatch(null);
				eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));

			}// if
			
		} catch (NameNotFoundException nameNotFoundException) {
			logger.debug("---Inside getAgentSkills: Node is not found at LDAP: " + agentSkillFilter);
			throw new EDSAException("1004: Not able to find : Agent skill information is not found ",nameNotFoundException);

		} catch (NamingException namingException) {

			logger.error("=*=Exception at getAgentSkills: ",namingException);
			throw new EDSAException("1004: Not able to find : Node not found : "+ agentSkillFilter,namingException);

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
		}// finally

		return eDSACommandObject;
	}//function

	/**
	 * This method is not supported
	 * 
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * This method is not supported
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select, String order) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * This method is not supported
	 */
	@Override
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * This method is not supported
	 */
	@Override
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * This method is not supported
	 */
	@Override
	public final boolean deleteObject(EDSACommandObject eDSACommandObject, String idToBeDeleted) throws Exception {
		throw new EDSAException(
				"1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	
	/**
	 * Returns the text between the first and second "=" of the first non-empty &-separated segment
	 * that contains "AGENTID" in any case, or null if no segment does. E.g.
	 * "type=x&agentId=agent01" gives "agent01". "agentId=" gives an empty string, because the -1
	 * limit keeps the trailing empty part instead of dropping it.
	 */
	private final String getAgentIdFromQuery(String query) {
		// extract agent from query e.g. aCdDetails?q=agentId=agent01
		if (query != null && !"".equals(query)) {
			if(query.contains("&")){
				String[] queryArr = query.split("&");
				
				for(String queryVar: queryArr){ 
					if(queryVar == null || "".equals(queryVar))
							continue;
					else{
						if(queryVar.toUpperCase().trim().contains("AGENTID")&& queryVar.contains("="))
							return queryVar.split("=", -1)[1];
					}
				}
			}else{
				// Without "&", the whole query is tested the same way.
				if (query.toUpperCase().trim().contains("AGENTID")&& query.contains("="))
					return query.split("=", -1)[1];
			}
		}

		return null;
	}

	/**
	 * @return the lDAPService
	 */
	public final LDAPService getlDAPService() {
		return lDAPService;
	}

	/**
	 * @return the splitString
	 */
	public final String getSplitString() {
		return splitString;
	}

	/**
	 * @param lDAPService the lDAPService to set
	 */
	public final void setlDAPService(LDAPService lDAPService) {
		this.lDAPService = lDAPService;
	}

	/**
	 * @param splitString the splitString to set
	 */
	public final void setSplitString(String splitString) {
		this.splitString = splitString;
	}
	
}
