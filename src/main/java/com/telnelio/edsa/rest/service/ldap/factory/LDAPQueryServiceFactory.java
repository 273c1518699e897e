/*
 * Resolves the tenant behind an LDAP command, keeps it in the CRM session cache, and hands back
 * the Spring-managed LDAP query service that matches the command's object type. The tenant is
 * keyed either by the command's tenant id or by the leading part of its agent id. Batch commands
 * try the cache first, while non-batch commands always fetch fresh tenant data. Spring must inject
 * the application context, cache, tenant service and split character through the setters before
 * getService is called.
 */
package com.telnelio.edsa.rest.service.ldap.factory;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.internal.service.factory.EDSAServiceFactory;
import com.telnelio.edsa.rest.constants.CRMConstants.CTLLDAPObjectType;
import com.telnelio.edsa.rest.constants.CRMConstants.UserType;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.ldap.LDAPAgentSkillsQueryService;
import com.telnelio.edsa.rest.service.ldap.LDAPQueryService;
import com.telnelio.edsa.rest.service.ldap.LDAPQueueSkillsQueryService;
import com.telnelio.edsa.rest.service.ldap.LDAPScheduleQueryService;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A factory class to create an LDAP query service based on input UserType.
 */
public class LDAPQueryServiceFactory implements ApplicationContextAware, EDSAServiceFactory {

	private final Logger logger = Logger.getLogger(LDAPQueryServiceFactory.class
			.getName());
	/**
	 * Used as a regular expression by String.split, so characters such as "|" or "." must be
	 * escaped in configuration to split literally.
	 */
	private String agentIdSplitCharacter;
	/**
	 * Supplied through ApplicationContextAware and used only to look up the query service beans by
	 * name.
	 */
	private ApplicationContext applicationContext;
	/**
	 * Holds Tenant objects keyed by tenant id or by the trimmed agent id prefix, so the two user
	 * types share one key space.
	 */
	private CRMSessionCache cRMSessionCache;
	private TenantInfoService tenantInfoService;
	
	
	/*
	 * Factory method for creating instance of different LDAP implementation.
	 * @see
	 * com.telnelio.edsa.internal.service.factory.EDSAServiceFactory#getService
	 * (com.telnelio.edsa.rest.resource.EDSACommandObject,
	 * com.telnelio.edsa.rest.constants.CRMConstants.UserType)
	 */
	@Override
	public final synchronized LDAPQueryService getService(
			EDSACommandObject command, UserType userType) throws Exception {
		// The method is synchronized, so concurrent callers on one factory wait for each other,
		// including during remote tenant lookups.
		LDAPQueryService lDAPQueryService = null;
		logger.debug("---Inside getService");
		String id = null;
		// A null userType throws NullPointerException here before any lookup.
		switch (userType) {
		case Tenant:
			id = command.getTenant();
			Tenant tenant = null;
			
			// Only batch requests may reuse a cached tenant, so calls in one batch share a single
			// lookup.
			if (command.getBatch() != null) {

				logger.debug("---Inside getService: found a batch request. Going to fetch cached tenant information");
				
				// find from cache
				tenant  = (Tenant) cRMSessionCache
					.recover(id);

				if (tenant == null) {
					logger.debug("---Inside getService: tenant not found in cache. Going to fetch fresh tenant information");

					// Unsupported object types are rejected before any tenant lookup, so a cache
					// miss never triggers a remote fetch for them; the comparison ignores case.
					if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.AgentSkills.toString()) 
							|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.QueueSkills.toString())
							|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.Schedules.toString())){
						
						//fetch LDAP information everytime so dont force fetch cached information
						tenant = tenantInfoService.getTenantInformation(id, false);
					}else{
						throw new EDSAException(
							"1003: Not supported : LDAP service is not enabled for this object: "+command.getObjectType());
					}	
				}
				else{
					logger.debug("---Inside getService: tenant found in cache tenant"
							+ tenant);
				}
			}
			else {	
				// Non-batch requests skip the cache and always call the tenant service.
				logger.debug("---Inside getService: found a non batch request. Going to fetch fresh tenant information");

				//fetch non cached information
				if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.AgentSkills.toString()) 
						|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.QueueSkills.toString())
						|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.Schedules.toString())){
					
					//fetch LDAP information everytime so dont force fetch cached information
					tenant = tenantInfoService.getTenantInformation(id, false);
				}else{
					throw new EDSAException(
						"1003: Not supported : LDAP service is not enabled for this object: "+command.getObjectType());
				}	
			}
			// Admitted on every path, including a cache hit, so a non-batch fetch also refreshes
			// the entry later batch calls will find.
			cRMSessionCache.admit(id, tenant);
			break;

		case Agent:
			id = command.getAgent();
			// Keeps only the text before the first match; for example "7001@acme" split on "@"
			// gives "7001", and an id without the separator is kept whole. A null agent id or
			// split character throws NullPointerException.
			id = id.split(agentIdSplitCharacter)[0];
			// Trimming makes "7001 @acme" and "7001@acme" map to the same cache key.
			id = id.trim();
			
			Tenant tenantBasedOnAgent = null;
			if (command.getBatch() != null) {
				logger.debug("---Inside getService: found a batch request. Going to fetch cached tenant information");
				
				// find from cache
				tenantBasedOnAgent = (Tenant) cRMSessionCache
					.recover(id);

				if (tenantBasedOnAgent == null) {
					logger.debug("---Inside getService: tenant not found in cache. Going to fetch fresh tenant information");

					if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.AgentSkills.toString()) 
							|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.QueueSkills.toString())
							|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.Schedules.toString())){
						
						//fetch LDAP information everytime so dont force fetch cached information
						tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
					}else{
						throw new EDSAException(
							"1003: Not supported : LDAP service is not enabled for this object: "+command.getObjectType());
					}	
				}
				else{
					logger.debug("---Inside getService: tenant found in cache tenant"
							+ tenantBasedOnAgent);
				}
			}
			else {	
				logger.debug("---Inside getService: found a non batch request. Going to fetch fresh tenant information");

				//fetch non cached information
				if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.AgentSkills.toString()) 
						|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.QueueSkills.toString())
						|| command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.Schedules.toString())){
					
					//fetch LDAP information everytime so dont force fetch cached information
					tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
				}else{
					throw new EDSAException(
						"1003: Not supported : LDAP service is not enabled for this object: "+command.getObjectType());
				}	
			}
			// Stores the tenant under the agent-derived key, so a later batch call for the same
			// agent prefix hits the cache.
			cRMSessionCache.admit(id, tenantBasedOnAgent);
			
			break;

		// Any user type other than Tenant or Agent is rejected.
		default:
			throw new EDSAException(
					"1003: Not supported : Please provide valid Agent/Tenant only");
		}
		
		
		// The resolved tenant is not returned; only the bean chosen by object type is, and the
		// same names are accepted here as in the checks above.
		if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.AgentSkills.toString())){
			// Beans are fetched by name on each call, so the bean scope in the context decides
			// whether callers share an instance.
			lDAPQueryService = (LDAPAgentSkillsQueryService) getApplicationContext().getBean(
					"lDAPAgentSkillsQueryService");	
		}else if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.QueueSkills.toString())){
			lDAPQueryService = (LDAPQueueSkillsQueryService) getApplicationContext().getBean(
					"lDAPQueueSkillsQueryService");
			
		}else if(command.getObjectType().equalsIgnoreCase(CTLLDAPObjectType.Schedules.toString())){
			lDAPQueryService = (LDAPScheduleQueryService) getApplicationContext().getBean(
					"lDAPScheduleQueryService");
		}else {
			throw new EDSAException(
					"1003: Not supported : Following LDAP object: "+command.getObjectType() +" : is not enabled for direct query");
		}
		

		return lDAPQueryService;
	}

	/**
	 * Getter method for agentIdSplitCharacter
	 */
	public final String getAgentIdSplitCharacter() {
		return agentIdSplitCharacter;
	}

	/**
	 * setter method for agentIdSplitCharacter.
	 */
	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	/*
	 * Override method to set application context.
	 * @see
	 * org.springframework.context.ApplicationContextAware#setApplicationContext
	 * (org.springframework.context.ApplicationContext)
	 */
	@Override
	public final void setApplicationContext(
			ApplicationContext applicationContext) throws BeansException {
		// Called by Spring during bean initialization; getService cannot resolve beans until this
		// has run.
		this.applicationContext = applicationContext;
	}

	/**
	 * get application context.
	 */
	public final ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * getter method for CRMSessionCache
	 */
	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	/**
	 * Setter method for CRMSessionCache
	 */
	public final void setcRMSessionCache(CRMSessionCache cRMSessionCache) {
		// Must be set before getService, which reads and writes this cache on every Tenant or
		// Agent call.
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * Getter method for TenantInfoService
	 */
	public final TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	/**
	 * Setter method for TenantInfoService
	 */
	public final void setTenantInfoService(
			TenantInfoService tenantInfoService) {
		// Must be set before getService, which calls it on every cache miss and on every non-batch
		// request.
		this.tenantInfoService = tenantInfoService;
	}
}
