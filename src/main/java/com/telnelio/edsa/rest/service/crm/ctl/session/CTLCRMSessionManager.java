/*
 * Resolves an id to the Agent or Tenant it belongs to, checking CRMSessionCache first and falling
 * back to AgentInfoService or TenantInfoService on a miss. An id containing agentIdSplitCharacter
 * is treated as an agent id, and any other id as a tenant id. A successful lookup is admitted into
 * the cache under that same id. getSessionInfo returns the resolved object, login runs the same
 * steps and reports true, and reset simply delegates to login. All four collaborators are injected
 * through setters and must be set before the first call.
 */
package com.telnelio.edsa.rest.service.crm.ctl.session;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.AgentInfoService;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.Agent;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.crm.session.CRMSessionManager;

import org.apache.log4j.Logger;

public final class CTLCRMSessionManager implements CRMSessionManager {

        private final Logger logger = Logger.getLogger(CTLCRMSessionManager.class.getName());
        
        private CRMSessionCache cRMSessionCache;
        private AgentInfoService agentInfoService;
        private TenantInfoService tenantInfoService;
        /**
         * Decides which service handles a cache miss: the id is only tested for containing this
         * text, never split on it. It must be non-null before any miss, because String.contains
         * throws NullPointerException on a null argument.
         */
        private String agentIdSplitCharacter;

        /**
         * Returns the cached or freshly loaded Agent or Tenant for the id. A failed lookup throws
         * EDSAException 1012, and a cached value of any other type throws EDSAException 1008.
         */
        public final BasicObject getSessionInfo(final String id) throws Exception
        {
            logger.debug("---Inside getSessionInfo id: " + id);

            // The cache is untyped, so this cast assumes only BasicObject values are stored under
            // these ids; the instanceof checks below sort out the subtype.
            BasicObject basicObject = (BasicObject)cRMSessionCache.recover(id);

            if(basicObject == null)
            {
                // With a separator of "_", the id "acme_42" goes to the agent service and "acme"
                // goes to the tenant service.
                if(id.contains(agentIdSplitCharacter))
                {
                    logger.debug("---Inside getSessionInfo agent: " + id);
                    final Agent agent = agentInfoService.getAgentInformation(id);
                    // A service answer of null is treated as an authorization failure, not as a
                    // missing record, and nothing is cached for that id.
                    if(agent == null)
                       throw new EDSAException("1012: Not authorized : Agent");
                    
                    cRMSessionCache.admit(id, agent);
                    return agent;
                }
                else
                {
                    logger.debug("---Inside getSessionInfo tenant: " + id);
                    final Tenant tenant = tenantInfoService.getTenantInformation(id);
                    if(tenant == null)
                       throw new EDSAException("1012: Not authorized : Tenant");
                    
                    cRMSessionCache.admit(id, tenant);
                    return tenant;
                }
            }
            else
            {
                if(basicObject instanceof Agent)
                {
                    logger.debug("---Inside getSessionInfo agent: " + id);
                    final Agent agent = (Agent)basicObject;
                    // A cache hit is passed back to admit under the same id, so hits and misses
                    // both end with the same cache call.
                    cRMSessionCache.admit(id, agent);
                    return agent;
                }
                else if(basicObject instanceof Tenant)
                {
                    logger.debug("---Inside getSessionInfo tenant from cache: " + id);
                    final Tenant tenant = (Tenant)basicObject;
                    cRMSessionCache.admit(id, tenant);
                    return tenant;
                }
                else
                {
                   // Reached only when the cache holds a BasicObject that is neither an Agent nor
                   // a Tenant.
                   throw new EDSAException("1008: Input value is not valid :  Agent/Tenant information is not valid");  
                }
            }
        }
        
        /**
         * Mirrors getSessionInfo step for step but discards the object. Every path that does not
         * throw returns true, so failure is signalled only by an exception.
         */
        public final boolean login(final String id) throws Exception
        {
            logger.debug("---Inside login id: " + id);

            BasicObject basicObject = (BasicObject)cRMSessionCache.recover(id);

            if(basicObject == null)
            {
                if(id.contains(agentIdSplitCharacter))
                {
                    logger.debug("---Inside login agent: " + id);
                    final Agent agent = agentInfoService.getAgentInformation(id);
                    if(agent == null)
                       throw new EDSAException("1012: Not authorized : Agent");
                    
                    cRMSessionCache.admit(id, agent);
                    return true;
                }
                else
                {
                    logger.debug("---Inside login tenant: " + id);
                    final Tenant tenant = tenantInfoService.getTenantInformation(id);
                    if(tenant == null)
                       throw new EDSAException("1012: Not authorized : Tenant");
                    
                    cRMSessionCache.admit(id, tenant);
                    return true;
                }
            }
            else
            {
                if(basicObject instanceof Agent)
                {
                    logger.debug("---Inside login agent: " + id);
                    final Agent agent = (Agent)basicObject;
                    cRMSessionCache.admit(id, agent);
                    return true;
                }
                else if(basicObject instanceof Tenant)
                {
                    logger.debug("---Inside login tenant from cache: " + id);
                    final Tenant tenant = (Tenant)basicObject;
                    cRMSessionCache.admit(id, tenant);
                    return true;
                }
                else
                {
                   throw new EDSAException("1008: Input value is not valid : Agent/Tenant information is not valid");  
                }
            }
        }

        /**
         * Has no logic of its own: it repeats login, which re-admits the id whether or not it was
         * already cached.
         */
        public final boolean reset(final String id) throws Exception
        {
            logger.debug("---Inside reset id: " + id);

            return login(id);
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
        this.cRMSessionCache = cRMSessionCache;
    }

    /**
     * @return the agentInfoService
     */
    public final AgentInfoService getAgentInfoService() {
        return agentInfoService;
    }

    /**
     * @param agentInfoService the agentInfoService to set
     */
    public final void setAgentInfoService(AgentInfoService agentInfoService) {
        this.agentInfoService = agentInfoService;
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
        this.tenantInfoService = tenantInfoService;
    }

    /**
     * @return the agentIdSplitCharacter
     */
    public final String getAgentIdSplitCharacter() {
        return agentIdSplitCharacter;
    }

    /**
     * @param agentIdSplitCharacter the agentIdSplitCharacter to set
     */
    public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
        this.agentIdSplitCharacter = agentIdSplitCharacter;
    }
}
