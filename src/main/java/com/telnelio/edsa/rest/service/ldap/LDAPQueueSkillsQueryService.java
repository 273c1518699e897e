/*
 * Reads queue-relation entries from an LDAP directory below a tenant node and returns the
 * attributes of each entry as XML elements inside the command object. The getObjects variants are
 * the only working operations. Without a query, or with a query that carries no queue id, they
 * list every relation under the tenant. With a queue id, they keep only entries whose
 * wpj-queue-name ends with that id. The tenant comes from the command object, or else from the
 * first piece of the agent id split by splitString. Counting, selects with extra arguments,
 * create, update and delete all throw EDSAException code 1003.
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

/**
 * Service for returning Queue skills previlages using LDAP.
 * Supports only Fetching, No support for Creation/Updation/Delation of Queue skill
 *
 */
public final class LDAPQueueSkillsQueryService  implements LDAPQueryService{

    /**
     * Logger object
     */
    private final Logger logger = Logger.getLogger(LDAPQueueSkillsQueryService.class.getName());

	
	/**
	 * LDAP service initilized at spring container
	 */
	private LDAPService lDAPService;
	
    /**
     * A String to split the incoming AgentID
     */
    private String splitString;

	
	/**
	 * Constuctor for initilize LDAP service
	 * @param splitString
	 * @param lDAPService
	 */
	public LDAPQueueSkillsQueryService(String splitString,LDAPService lDAPService){
		// splitString is passed to String.split, so it is read as a regular expression, and
		// characters such as "." or "|" act as regex operators rather than literal separators.
		this.splitString=splitString;
		this.lDAPService=lDAPService;
	}
	
	@Override
	public final EDSACommandObject getObjectsCount(
			final EDSACommandObject eDSACommandObject) throws Exception {
		// Counting is not offered for queue skills, so every call fails with code 1003.
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	@Override
	public final EDSACommandObject getObjectsCount(
			final EDSACommandObject eDSACommandObject, final String query)
			throws Exception {
		 throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * This method will retrive Queues skils pravileges belongs to passed agent
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject eDSACommandObject) throws Exception {
		// With no query there is nothing to filter on, so every queue relation under the tenant is
		// returned.
		return getQueuesSkills(eDSACommandObject);
	}

	/**
	 * This method will give agent skils pravileges belongs that passed Queue
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query)
			throws Exception {
        logger.debug("---Inside getObjects: query: " + query);
		// For example, a query "type=x&QueueId=Q7" yields "Q7", and a query with no queue id key
		// yields null.
		String queueIdFromQuery = getQueueIdFromQuery(query);
        logger.debug("---Inside getObjects: queueIdFromQuery: " + queueIdFromQuery);
		// A missing or empty queue id means no filter, so this call behaves exactly like the
		// single-argument getObjects.
		if (queueIdFromQuery == null || "".equals(queueIdFromQuery)){
		    return getQueuesSkills(eDSACommandObject);
		}
		return getQueueSkills(eDSACommandObject, queueIdFromQuery);
	}
	
	/**
	 * Fetching Queue skil privileges belongs to passed agent
	 * @param eDSACommandObject
	 * @return EDSACommandObject
	 * @throws Exception
	 */
	private final EDSACommandObject getQueuesSkills(final EDSACommandObject eDSACommandObject) throws Exception {
	    logger.debug("---Inside getQueuesSkills");
	    // Extract Tenant information from Agent by splitoing AgentId
        String tenantId = eDSACommandObject.getTenant();
        // The tenant falls back to the text before the first splitString match in the agent id,
        // e.g. agent "acme-42" with splitString "-" gives "acme". If the agent id has no match,
        // the whole id becomes the tenant.
        if (tenantId == null || "".equals(tenantId)) {
            String agentId = eDSACommandObject.getAgent();
            tenantId = agentId.split(splitString)[0];
        }
        // Tenant Node Full Name
        String queueSkillFilter =  "wpj-tenant-obj-id=" + Rdn.escapeValue(tenantId.trim()) + ",o=whitepj.net";
        SearchControls constraints = new SearchControls();
        // Only attributes are returned, not bound objects, and SUBTREE_SCOPE matches relation
        // entries at any depth below the tenant node.
        constraints.setReturningObjFlag(false);
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<?> answer = null;
        NamingEnumeration<? extends Attribute> nEnum = null;
        try {
            // Searching LDAP for queue relations below the tenant node
            answer = lDAPService.search(queueSkillFilter,  "(objectclass=wpj-relation-to-queue)", constraints, true);
            if (answer != null) {
                // An empty search result leaves the command object unchanged and raises no error,
                // unlike the 1004 case further down.
                if (answer.hasMoreElements()){
                    List<EDSAObject> eDSAObjectList=new ArrayList<EDSAObject>();
                    // Looping over the result
                    while (answer.hasMoreElements()) {
                        final SearchResult subsearchResult = (SearchResult) answer.next();
                        logger.debug("---Inside getQueuesSkills: sub node name: " + subsearchResult.getName());
                        final EDSAObject eDSAObject = new EDSAObject();
                        final List<Element> elementList=new ArrayList<Element>();
                        // Fetching all the attributes of the entry
                        Attributes attrs = subsearchResult.getAttributes();
                        // Entries without attributes are skipped and add nothing to the result
                        // list.
                        if (attrs != null && attrs.getAll() != null) {
                            nEnum = attrs.getAll();
                            // Looping over the result
                            while (nEnum.hasMoreElements()) {
                                final Attribute att = nEnum.nextElement();
                                // Creating message element
                                elementList.add(CRMMessageFormatUtils.createMessageElement(att.getID(), att.get()));
                            }
                            eDSAObject.setXmlContent(elementList);
                            // Adding to EDSA Object
                            eDSAObjectList.add(eDSAObject);
                        }
                    }
                    // This point is reached only when the search returned entries but none of them
                    // had attributes.
                    if(eDSAObjectList.size()==0){
                        throw new EDSAException("1004: Not able to find : "+eDSACommandObject.getObjectType());
                    }
                    // The batch is cleared and the object array is replaced, so the caller reads
                    // results from the same command object it passed in.
                    eDSACommandObject.setBatch(null);
                    eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));
                }
            }
        } catch (NameNotFoundException e) {
            logger.debug("---Inside getQueuesSkills: Node is not found at LDAP: " + queueSkillFilter);
            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Queue skill information is not found " , e);
        } catch (NamingException e) {
            logger.error("=*=Exception at getQueuesSkills: ", e);
            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Node not found : " + queueSkillFilter , e);
        } finally {
            // If a close fails, the 1007 exception thrown here replaces any exception already
            // leaving the try block. nEnum refers only to the attribute enumeration of the last
            // entry processed.
            try {
                if (answer != null) {
                    answer.close();
                }
                if (nEnum != null) {
                    nEnum.close();
                }
            } catch (NamingException ce) {
                throw new EDSAException("1007: LDAP connectivity issue : Not able to close LDAP connection");
            }
        }
        return eDSACommandObject;
    }
	
	/**
	 * Fetching agents skill privileges belongs to passed Queue
	 * @param eDSACommandObject
	 * @param queueIdFromQuery
	 * @return EDSACommandObject
	 * @throws Exception
	 */
	private final EDSACommandObject getQueueSkills(final EDSACommandObject eDSACommandObject, final String queueIdFromQuery) throws Exception {
        // This method follows the same flow as getQueuesSkills, plus a client-side match on the
        // queue name.
        logger.debug("---Inside getQueueSkills: queueIdFromQuery: " + queueIdFromQuery);
	    // Extract Tenant information from Agent by splitoing AgentId
	    String tenantId = eDSACommandObject.getTenant();
        if (tenantId == null || "".equals(tenantId)) {
            String agentId = eDSACommandObject.getAgent();
            tenantId = agentId.split(splitString)[0];
        }

        // Tenant Node Full Name
        String queueSkillFilter =  "wpj-tenant-obj-id=" + Rdn.escapeValue(tenantId.trim()) + ",o=whitepj.net";
        SearchControls constraints = new SearchControls();
        constraints.setReturningObjFlag(false);
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<?> answer = null;
        NamingEnumeration<? extends Attribute> nEnum = null;
        try {
            // Searching LDAP for queue relations with a queue name below the tenant node
            answer = lDAPService.search(queueSkillFilter,  "(&(objectclass=wpj-relation-to-queue)(wpj-queue-name=*))", constraints, true);
            if (answer != null) {
                if (answer.hasMoreElements()){
                    List<EDSAObject> eDSAObjectList=new ArrayList<EDSAObject>();
                    // Looping over the result
                    while (answer.hasMoreElements()) {
                        final SearchResult subsearchResult = (SearchResult) answer.next();
                        logger.debug("---Inside getQueueSkills: sub node name: " + subsearchResult.getName());
                        final EDSAObject eDSAObject = new EDSAObject();
                        final List<Element> elementList=new ArrayList<Element>();
                        // Fetching all the attributes of the entry
                        Attributes attrs = subsearchResult.getAttributes();
                        // Entries without a wpj-queue-name value are skipped silently, even though
                        // the filter should already exclude them.
                        if (attrs != null && attrs.getAll() != null && attrs.get("wpj-queue-name") != null && attrs.get("wpj-queue-name").get() != null) {
                            // Matching queue id from query
                            String queueName = (String) attrs.get("wpj-queue-name").get();
                            // This is a suffix match on the trimmed queue name, while the queue id
                            // itself is not trimmed. For example, id "Q7" matches "tenantA_Q7",
                            // and id "7" matches both "Q7" and "Q17".
                            if (queueName.trim().endsWith(queueIdFromQuery)) {
                                nEnum = attrs.getAll();
                                // Looping over the result
                                while (nEnum.hasMoreElements()) {
                                    final Attribute att = nEnum.nextElement();
                                    // Creating message element
                                    elementList.add(CRMMessageFormatUtils.createMessageElement(att.getID(), att.get()));
                                }
                                eDSAObject.setXmlContent(elementList);
                                // Adding to EDSA Object
                                eDSAObjectList.add(eDSAObject);
                            } else {
                                logger.debug("---Inside getQueueSkills: queue does not match with query");
                            }
                        }
                    }
                    // Code 1004 is raised when the search found relations but none of them matched
                    // the queue id or carried attributes.
                    if(eDSAObjectList.size()==0){
                        throw new EDSAException("1004: Not able to find : "+eDSACommandObject.getObjectType());
                    }
                    eDSACommandObject.setBatch(null);
                    eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));
                }
            }
        } catch (NameNotFoundException e) {
            logger.debug("---Inside getQueueSkills: Node is not found at LDAP: " + queueSkillFilter);
            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Queue skill information is not found " , e);
        } catch (NamingException e) {
            logger.error("=*=Exception at getQueueSkills: ", e);
            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Node not found : " + queueSkillFilter , e);
        } finally {
            try {
                if (answer != null) {
                    answer.close();
                }
                if (nEnum != null) {
                    nEnum.close();
                }
            } catch (NamingException ce) {
                throw new EDSAException("1007: LDAP connectivity issue : Not able to close LDAP connection");
            }
        }
        return eDSACommandObject;
	}

	/**
	 * Not supported
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject eDSACommandObject, final String query,
			final String select) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Not Supported
	 */
	@Override
	public final EDSACommandObject getObjects(
			final EDSACommandObject eDSACommandObject, final String query,
			final String select, final String order)  throws Exception 
			{
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Not supported
	 */
	@Override
	public final EDSACommandObject createObject(
			final EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Not Supported
	 */
	@Override
	public final  EDSACommandObject updateObject(
			final EDSACommandObject eDSACommandObject)throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Not Supported
	 */
	@Override
	public final boolean deleteObject(
			final EDSACommandObject eDSACommandObject, final String idToBeDeleted) throws Exception {
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}

	/**
	 * Method extract query values from query string
	 * @param query
	 * @return String - returns queue id
	 */
	private final String getQueueIdFromQuery(final String query) {
	    // A null or empty query returns null, which the caller treats as a request to list
	    // everything.
	    if (query == null || "".equals(query)) {
            return null;
        }
	    // Extracting QueueId from query
	    String[] queryArr;
	    // The query is split on "&" and the first parameter that contains "QUEUEID" in any case
	    // and has an "=" wins. The key check is a substring test, so "myQueueIdX=5" also matches.
	    if (query.contains("&")) {
	        queryArr = query.split("&");
	        for (String queryVar : queryArr) {
	            if (queryVar != null && !"".equals(queryVar) && queryVar.toUpperCase().trim().contains("QUEUEID") && queryVar.contains("=")) {
	                // The result is the text between the first and second "=" of that parameter,
	                // e.g. "QueueId=a=b" gives "a". It is not trimmed or URL-decoded. The -1 limit
	                // keeps the empty value of "QueueId=", which the caller then treats as no
	                // filter.
	                return queryVar.split("=", -1)[1];
	            }
	        }
	    } else {
	        // A query without "&" is treated as a single parameter, using the same rule as above.
	        if (query.toUpperCase().trim().contains("QUEUEID") && query.contains("=")) {
                return query.split("=", -1)[1];
            }
	    }
        // If no parameter names a queue id, null is returned and the full listing is used.
        return null;
    }
	
	/**
	 * 
	 * @return LDAPServrice
	 */
	public final LDAPService getlDAPService() {
		return lDAPService;
	}
	
	/**
	 * 
	 * @return - String
	 */
	public final String getSplitString() {
		return splitString;
	}

	/**
	 * The new service is used by the next search. Calls already in progress keep the service they
	 * began with.
	 */
	public final void setlDAPService(final LDAPService lDAPService) {
		this.lDAPService = lDAPService;
	}

	/**
	 * The new value becomes the regex used to split agent ids on later calls.
	 */
	public final void setSplitString(final String splitString) {
		this.splitString = splitString;
	}

}
