/*
 * Maps a tenant or agent id to one of two injected session managers by CRM type. The type comes
 * from the object cached under the whole id. Failing that, it comes from the tenant service,
 * called with the part of the id before the split character. Only the configured FBMC identifier,
 * trimmed and matched ignoring case, selects the FBMC manager; every other result, including a
 * null type, falls back to the CTL manager.
 */
package com.telnelio.edsa.rest.service.crm.session;

import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.Agent;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;

import org.apache.log4j.Logger;

/**
 * Picks the session manager of the CRM of a tenant or agent: the FBMC manager for a tenant whose
 * CRM type is the FBMC one, else the CTL manager.
 */
public final class CRMSessionFactory {

	private final Logger logger = Logger.getLogger(CRMSessionFactory.class.getName());

	private CRMSessionManager cTLCRMSessionManager;
	private CRMSessionManager fBMCCRMSessionManager;
	private TenantInfoService tenantInfoService;
	private CRMSessionCache cRMSessionCache;
	/**
	 * Separator between tenant id and agent, read as a regular expression.
	 */
	private String agentIdSplitCharacter;
	private String fBMCCRMIdentifier;

	/**
	 * The CRM type comes from the cached tenant or agent of this id, else from a fresh fetch of
	 * its tenant.
	 */
	public final CRMSessionManager getCRMSessionManager(final String userId) throws Exception {
		logger.debug("---Inside getCRMSessionManager id: " + userId);
		final Object cached = cRMSessionCache.recover(userId);
		String crmName = null;
		// A cached tenant with a null CRM name falls through to the fetch, but a cached agent is
		// used as is, even when its CRM name is null.
		if (cached instanceof Tenant && ((Tenant) cached).getCrmName() != null) {
			crmName = ((Tenant) cached).getCrmName();
		} else if (cached instanceof Agent) {
			crmName = ((Agent) cached).getCrmName();
		} else {
			// Example with split character "\\|": id "t7|jdoe" fetches tenant "t7". On a cache
			// miss, or for a cached object of another type, the fetched tenant is used but not
			// admitted.
			final Tenant tenant = tenantInfoService.getTenantInformation(userId.split(agentIdSplitCharacter)[0].trim());
			// A tenant cached without its CRM information (by a direct DB or LDAP request) is
			// replaced, so the session manager answers with the CRM information.
			if (cached instanceof Tenant) {
				cRMSessionCache.admit(userId, tenant);
			}
			crmName = tenant.getCrmName();
		}
		if (crmName != null && crmName.trim().equalsIgnoreCase(fBMCCRMIdentifier)) {
			return fBMCCRMSessionManager;
		}
		return cTLCRMSessionManager;
	}

	public final void setcTLCRMSessionManager(final CRMSessionManager cTLCRMSessionManager) {
		this.cTLCRMSessionManager = cTLCRMSessionManager;
	}

	public final void setfBMCCRMSessionManager(final CRMSessionManager fBMCCRMSessionManager) {
		this.fBMCCRMSessionManager = fBMCCRMSessionManager;
	}

	public final void setTenantInfoService(final TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

	public final void setcRMSessionCache(final CRMSessionCache cRMSessionCache) {
		this.cRMSessionCache = cRMSessionCache;
	}

	public final void setAgentIdSplitCharacter(final String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	public final void setfBMCCRMIdentifier(final String fBMCCRMIdentifier) {
		this.fBMCCRMIdentifier = fBMCCRMIdentifier;
	}
}
