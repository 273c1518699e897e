package com.telnelio.edsa.internal.service;

import com.telnelio.edsa.internal.service.dto.Tenant;

/**
 * Provides the tenant information kept in LDAP and in the tenant DB.
 */
public interface TenantInfoService {

	/**
	 * @param tenantId the tenant id
	 * @param outboundEnabled true gives null without a lookup
	 * @return the tenant with its time zone and DB schema
	 */
	Tenant getTenantInformation(String tenantId, boolean outboundEnabled) throws Exception;

	/**
	 * @param tenantId the tenant id
	 * @return the tenant with its time zone, DB schema and CRM information
	 */
	Tenant getTenantInformation(String tenantId) throws Exception;
}
