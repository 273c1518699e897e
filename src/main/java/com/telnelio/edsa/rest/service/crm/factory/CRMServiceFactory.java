/*
 * Chooses the CRM service bean for a request. It takes the tenant id from the request, or the part
 * of the agent id before the split character. It reuses the cached tenant when that tenant carries
 * a CRM name, otherwise fetches it, and stores the result back in the shared cache under that id.
 * The trimmed CRM name is then matched, ignoring case, against the three configured identifiers to
 * pick a bean by name from the Spring context. The identifiers, split character, cache and tenant
 * service come in through the setters and must be set before the first call.
 */
package com.telnelio.edsa.rest.service.crm.factory;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.internal.service.factory.EDSAServiceFactory;
import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.CRMService;
import com.telnelio.edsa.rest.service.crm.CTLCRMService;
import com.telnelio.edsa.rest.service.crm.FBMCSOAPCRMService;
import com.telnelio.edsa.rest.service.crm.WAPICRMService;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class provides an object of {@link CRMService}. Depending on the CRM type of the tenant
 * (or of the agent's tenant) it returns an instance of {@link CTLCRMService},
 * {@link WAPICRMService} or {@link FBMCSOAPCRMService}.
 *
 * Usage: To be used to get the CRM service instances
 */
public final class CRMServiceFactory implements ApplicationContextAware, EDSAServiceFactory {

	private final Logger logger = Logger.getLogger(CRMServiceFactory.class.getName());

	private ApplicationContext applicationContext;
	private String agentIdSplitCharacter;
	private TenantInfoService tenantInfoService;
	private CRMSessionCache cRMSessionCache;
	private String telnelioCRMIdentifier;
	private String wAPICRMIdentifier;
	private String fBMCCRMIdentifier;

	/**
	 * Synchronized, so all lookups through this factory instance, including cache reads and
	 * writes, run one at a time.
	 */
	@Override
	public final synchronized CRMService getService(EDSACommandObject eDSACommandObject,
			CRMConstants.UserType userType) throws Exception {

		logger.debug("---Inside getService");

		String id = null;
		// Only Tenant and Agent ids are resolved; any other user type ends with error 1003 before
		// the cache is touched.
		switch (userType) {
			case Tenant:
				id = eDSACommandObject.getTenant();
				break;
			case Agent:
				// Example with split character "\\|": agent "t7 |jdoe" gives "t7", so an agent is
				// looked up and cached under its tenant's id.
				id = (eDSACommandObject.getAgent().split(agentIdSplitCharacter))[0].trim();
				break;
			default:
				throw new EDSAException("1003: Not supported : Please provide valid Agent/Tenant only");
		}

		// The cached tenant is reused, so a CRM session held in it (such as the FBMC stub) lives
		// on, unless it was cached without its CRM information.
		Tenant tenant = (Tenant) cRMSessionCache.recover(id);
		// A cache hit whose CRM name is null counts as a miss, so the tenant is fetched again.
		if (tenant == null || tenant.getCrmName() == null) {
			logger.debug("---Inside getService: going to fetch fresh tenant information");
			tenant = tenantInfoService.getTenantInformation(id);
		}
		// The CRM services read the tenant and its CRM credentials from the cache.
		cRMSessionCache.admit(id, tenant);

		// Checked again after the fetch: a freshly read tenant without a CRM type is still cached
		// as it is, but it gives error 1009.
		if (tenant.getCrmName() == null) {
			throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM integration information is missing:CRM type");
		}
		String crmName = tenant.getCrmName().trim();
		// The identifiers are compared in this order, so if two are configured alike the first
		// match wins; a CRM name matching none gives error 1003.
		if (crmName.equalsIgnoreCase(telnelioCRMIdentifier)) {
			return (CTLCRMService) getApplicationContext().getBean("cTLCRMService");
		} else if (crmName.equalsIgnoreCase(wAPICRMIdentifier)) {
			return (WAPICRMService) getApplicationContext().getBean("wAPICRMService");
		} else if (crmName.equalsIgnoreCase(fBMCCRMIdentifier)) {
			return (FBMCSOAPCRMService) getApplicationContext().getBean("fBMCSOAPCRMService");
		}
		throw new EDSAException("1003: Not supported : Following CRM is not supported by the EDSA: " + crmName);
	}

	/**
	 * Passed to String.split, so regex metacharacters such as "." must be escaped in
	 * configuration.
	 */
	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	@Override
	public final void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public final ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public final void setcRMSessionCache(CRMSessionCache cRMSessionCache) {
		this.cRMSessionCache = cRMSessionCache;
	}

	public final void setTenantInfoService(TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

	/**
	 * @param telnelioCRMIdentifier CRM type of the CTL CRM tenants
	 */
	public final void setTelnelioCRMIdentifier(String telnelioCRMIdentifier) {
		this.telnelioCRMIdentifier = telnelioCRMIdentifier;
	}

	/**
	 * @param wAPICRMIdentifier CRM type of the WAPI CRM tenants
	 */
	public final void setwAPICRMIdentifier(String wAPICRMIdentifier) {
		this.wAPICRMIdentifier = wAPICRMIdentifier;
	}

	/**
	 * @param fBMCCRMIdentifier CRM type of the FBMC tenants
	 */
	public final void setfBMCCRMIdentifier(String fBMCCRMIdentifier) {
		this.fBMCCRMIdentifier = fBMCCRMIdentifier;
	}
}
