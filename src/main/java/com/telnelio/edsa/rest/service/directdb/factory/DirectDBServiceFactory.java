/*
 * Picks the direct-DB service bean for a request after resolving the caller's tenant. getService
 * first derives a tenant key: either the tenant id as given, or the part of the agent id before
 * the configured split pattern. It then gets that tenant's information from the session cache
 * (batch requests only) or from the tenant info service, and passes it back to the cache under the
 * same key. Only after that does it map the object type to one of four Spring beans, looked up by
 * name from the injected application context. The cache, tenant service, split pattern and context
 * must all be injected before the first call.
 */
package com.telnelio.edsa.rest.service.directdb.factory;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.internal.service.factory.EDSAServiceFactory;
import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.directdb.DirectDBService;
import com.telnelio.edsa.rest.service.directdb.olap.OLAPDirectDBService;
import com.telnelio.edsa.rest.service.directdb.oltp.OLTPDirectDBAttachmentService;
import com.telnelio.edsa.rest.service.directdb.oltp.OLTPDirectDBService;
import com.telnelio.edsa.rest.service.directdb.oltp.OLTPRCDGDirectDBService;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class provides an object of {@link DirectDBService}. Depending on the
 * user type (tenant or agent) and object type (OLTP/OLAP/OLTPRCDG/CtlAttachments) it returns an
 * instance of {@link OLTPDirectDBService}, {@link OLAPDirectDBService},
 * {@link OLTPRCDGDirectDBService} or {@link OLTPDirectDBAttachmentService}
 * 
 * Usage: To be used to get the DirectDB service instances
 * 
 *
 */
public final class DirectDBServiceFactory implements
ApplicationContextAware, EDSAServiceFactory {

	private final Logger logger = Logger.getLogger(DirectDBServiceFactory.class.getName());
	
	/**
	 * Set by Spring through setApplicationContext; getService reads it through the getter to look
	 * up the service beans by name.
	 */
	private ApplicationContext applicationContext;
	/**
	 * Applied by String.split as a regular expression when cutting the tenant part out of an agent
	 * id, so it must be set before any Agent request reaches getService.
	 */
	private String agentIdSplitCharacter;
	/**
	 * Source of fresh tenant information on cache misses and on every non-batch request.
	 */
	private TenantInfoService tenantInfoService;
	/**
	 * Keyed by the derived tenant id; read only for batch requests but handed the tenant on every
	 * lookup that does not throw.
	 */
	private CRMSessionCache cRMSessionCache;
	
	/**
	 * Synchronized on the factory, so concurrent requests resolve tenants one at a time, including
	 * any call to the tenant info service. Object types are matched case-insensitively against the
	 * toString of the OLTP, OLAP, OLTPRCDG and CtlAttachments constants; any other type throws a
	 * 1003 EDSAException before a bean is looked up.
	 */
	@Override
	public final synchronized DirectDBService getService(EDSACommandObject eDSACommandObject, 
			CRMConstants.UserType userType) throws Exception {
		
		logger.debug("---Inside getService");
		
		DirectDBService directDBService = null;
		String id = null;
		
		switch (userType) {
		
			case Tenant : 
				
				// For tenant users the tenant id from the command object is used as the cache key
				// unchanged.
				id = eDSACommandObject.getTenant();
				
				Tenant tenant = null;
				
				// check whether this is a batch request
				if(eDSACommandObject.getBatch() != null) {
					
					logger.debug("---Inside getService: found a batch request. Going to fetch cached tenant information");
					
					// Batch requests reuse tenant information cached by an earlier request under
					// the same key; the cast assumes the cache holds Tenant objects there.
					tenant = (Tenant) cRMSessionCache.recover(id);
					
					if(tenant == null) { //if tenant is not present in the cache, then fetch fresh tenant information.
						
						logger.debug("---Inside getService: tenant not found in cache. Going to fetch fresh tenant information");
						
						// All four supported types make the same call; any other object type falls
						// through to the 1003 exception.
						if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTP.toString())) {

							tenant = tenantInfoService.getTenantInformation(id, false);
							
						} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLAP.toString())) {

							tenant = tenantInfoService.getTenantInformation(id, false);
							
						} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTPRCDG.toString())) {							
							
							tenant = tenantInfoService.getTenantInformation(id, false);
							
						} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.CtlAttachments.toString())) {							
							
							tenant = tenantInfoService.getTenantInformation(id, false);
							
						} else {
							
							throw new EDSAException("1003: Not supported : Direct DB service is not enabled for this object: " + eDSACommandObject.getObjectType());
						}
					} else {
						
						logger.debug("---Inside getService: tenant found in cache tenant" + tenant);
					}
				} else { // this is a non batch request
					
					// Non-batch requests skip the cache and always fetch fresh tenant information,
					// which the admit call below then places in the cache.
					logger.debug("---Inside getService: found a non batch request. Going to fetch fresh tenant information");
					
					if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTP.toString())) {
						

						tenant = tenantInfoService.getTenantInformation(id, false);
						
					}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLAP.toString())) {
						
						tenant = tenantInfoService.getTenantInformation(id, false);
						
					}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTPRCDG.toString())) {							
						
						tenant = tenantInfoService.getTenantInformation(id, false);
						
					} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.CtlAttachments.toString())) {							
						
						tenant = tenantInfoService.getTenantInformation(id, false);
						
					} else{
						
						throw new EDSAException("1003: Not supported : Direct DB service is not enabled for this object: " + eDSACommandObject.getObjectType());
					}
				}
				
				// Also runs on a cache hit, so the entry is admitted again with the object just
				// recovered.
				cRMSessionCache.admit(id, tenant);
				
				break;
				
			case Agent:
				
				id = eDSACommandObject.getAgent();
				// Keeps the text before the first match of the split pattern and trims it. For
				// example, with the pattern \\. the agent id "100 .test" splits into "100 " and
				// "test", giving the key "100". An agent id with no match is used whole.
				id = (id.split(agentIdSplitCharacter))[0].trim();
				
				Tenant tenantBasedOnAgent = null;
				
				// check whether this is a batch request
				if(eDSACommandObject.getBatch() != null) {
					
					logger.debug("---Inside getService: found a batch request. Going to fetch cached tenant information");
					
					// Mirrors the tenant branch but is keyed by the tenant part of the agent id,
					// so agent and tenant requests whose keys match share one cache entry.
					tenantBasedOnAgent = (Tenant) cRMSessionCache.recover(id);
					
					if(tenantBasedOnAgent == null) { //if tenant is not present in the cache, then fetch fresh tenant information.
						
						logger.debug("---Inside getService: tenant not found in cache. Going to fetch fresh tenant information");
						
						if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTP.toString())) {
							
							tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
							
						} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLAP.toString())) {
							
							tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
							
						} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTPRCDG.toString())) {							
							
							tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
							
						} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.CtlAttachments.toString())) {							
							
							tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
							
						} else {
							
							throw new EDSAException("1003: Not supported : Direct DB service is not enabled for this object: " + eDSACommandObject.getObjectType());
						}
					} else {
						
						logger.debug("---Inside getService: tenant found in cache tenant" + tenantBasedOnAgent);
					}
				} else { // this is a non batch request
					
					logger.debug("---Inside getService: found a non batch request. Going to fetch fresh tenant information");
					
					if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTP.toString())) {
						
						
						tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
						
					}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLAP.toString())) {
						
						tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
						
					}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTPRCDG.toString())) {		
						
						tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
						
					} else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.CtlAttachments.toString())) {							
						
						tenantBasedOnAgent = tenantInfoService.getTenantInformation(id, false);
						
					} else {
						
						throw new EDSAException("1003: Not supported : Direct DB service is not enabled for this object: " + eDSACommandObject.getObjectType());
					}
				}
				
				// Caches under the derived tenant key, not the full agent id.
				cRMSessionCache.admit(id, tenantBasedOnAgent);
				
				break;
				
			// Any user type other than Tenant or Agent is rejected before any tenant lookup.
			default: 
				
				throw new EDSAException("1003: Not supported : Please provide valid Agent/Tenant only");
		}
		
		// Repeats the object-type test to choose the bean. The bean names are fixed strings that
		// must match the Spring configuration, and each cast throws ClassCastException if the
		// named bean is of another type.
		if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTP.toString())) {

			directDBService = (OLTPDirectDBService) getApplicationContext().getBean("oLTPDirectDBService");
		
		}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLAP.toString())) {
		
			directDBService = (OLAPDirectDBService)  getApplicationContext().getBean("oLAPDirectDBService");
		
		}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.OLTPRCDG.toString())) {							
			directDBService = (OLTPRCDGDirectDBService) getApplicationContext().getBean("oLTPRCDGDirectDBService");
			
		}else if(eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.CTLCRMObjectType.CtlAttachments.toString())) {							
			directDBService = (OLTPDirectDBAttachmentService) getApplicationContext().getBean("oLTPDirectDBAttachmentService");
			
		}else {
			
			throw new EDSAException("1003: Not supported : Following DB object: " + eDSACommandObject.getObjectType() + " : is not enabled for direct DB query");
		}
		
		// The resolved tenant is not returned; it is left in the session cache under the derived
		// key.
		return directDBService;
	}

	public final String getAgentIdSplitCharacter() {
		return agentIdSplitCharacter;
	}

	/**
	 * The value is applied as a regular expression, so characters such as a dot need escaping to
	 * match literally.
	 */
	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	/**
	 * Called by Spring once the factory bean is created; this supplies the context that getService
	 * uses for bean lookup.
	 */
	@Override
	public final void setApplicationContext(ApplicationContext ApplicationContext)
			throws BeansException {

		this.applicationContext = ApplicationContext;
	}

	public final ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @return the cRMSessionCache
	 */
	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	/**
	 * @param cRMSessionCache the cRMSessionCache to set
	 */
	public final void setcRMSessionCache(CRMSessionCache cRMSessionCache) {
		// Must be injected before getService runs, since both user-type branches call admit on it.
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * @return the tenantInfoService
	 */
	public final TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	/**
	 * @param tenantInfoService the tenantInfoService to set
	 */
	public final void setTenantInfoService(TenantInfoService tenantInfoService) {
		// Must be injected before getService runs; every cache miss and every non-batch request
		// calls it with false as the second argument.
		this.tenantInfoService = tenantInfoService;
	}
}
