/*
 * Looks up a tenant by name in a CRM session cache and returns it as a Tenant. The cache, the
 * tenant info service and the WAPI client are each injected and read through their own setter and
 * getter pair. The cache must be set before getTenant is called.
 */
package com.telnelio.edsa.rest.service.crm.wapi.session;

import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.crm.wapi.WAPIClient;

import org.apache.log4j.Logger;

/**
 *
 * WAPI Integration
 */
public class WAPICRMSessionManager {

	private final Logger logger = Logger.getLogger(WAPICRMSessionManager.class.getName());

	private CRMSessionCache cRMSessionCache;
	private TenantInfoService tenantInfoService;
	private WAPIClient wAPIClient;

	/**
	 * The method is synchronized on this manager, so calls to it on the same instance run one at a
	 * time.
	 */
	public synchronized Tenant getTenant(String tenantName) throws Exception
	{
		logger.debug("---Inside getTenant: " + tenantName);

		// A null from the cache is returned as null. Any other value that is not a Tenant throws
		// ClassCastException.
		Tenant tenant = (Tenant) cRMSessionCache.recover(tenantName);

		return tenant;
	}

	public CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	public void setcRMSessionCache(CRMSessionCache cRMSessionCache) {
		this.cRMSessionCache = cRMSessionCache;
	}

	public TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	public void setTenantInfoService(TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

	public WAPIClient getwAPIClient() {
		return wAPIClient;
	}

	public void setwAPIClient(WAPIClient wAPIClient) {
		this.wAPIClient = wAPIClient;
	}
}
