/*
 * Hands out a cached SOAP binding stub for the IVR service per tenant, rebuilding it whenever the
 * caller's external username, password or endpoint differ from those stored on the tenant.
 * getSoapBindingStubForTenant looks the tenant up in the session cache, falls back to the tenant
 * info service on a miss, then reuses or builds the stub and writes the tenant back into the
 * cache. invalidateSession clears a cached tenant's stub so the next lookup must build a new one.
 * Both collaborators are injected through setters and must be set before either method runs. The
 * reset, login and session-info operations always throw.
 */
package com.telnelio.edsa.rest.service.crm.custom.fbmc.session;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.crm.custom.fbmc.FBMCSOAPClient;
import com.telnelio.edsa.rest.service.crm.session.CRMSessionManager;
import com.fbmc.webservice.IVRServiceStub;

import org.apache.log4j.Logger;

public final class FBMCCRMSessionManager implements CRMSessionManager {

	private final Logger logger = Logger
			.getLogger(FBMCCRMSessionManager.class.getName());

	/**
	 * This holds the information about the tenant and its corresponding session
	 * information.
	 */
	private CRMSessionCache cRMSessionCache;

	/**
	 * Service used to fetch the tenant information when it is not cached.
	 */
	private TenantInfoService tenantInfoService;

	/**
	 * Synchronized on the manager, so two threads cannot check and replace the same tenant's stub
	 * at once.
	 */
	public final synchronized IVRServiceStub getSoapBindingStubForTenant(
			final String tenantId, final String externalUsername,
			final String externalPassword, final String externalEndpointURL)
			throws Exception {

		logger.debug("---Inside getSoapBindingStubForTenant: " + tenantId);
		Tenant tenant = (Tenant) cRMSessionCache.recover(tenantId);
		if (tenant == null) {
			logger.debug("---Inside getSoapBindingStubForTenant: tenant not found in cache hence going for fresh fetch. Seems like cache limit is reached");
			// A tenant fetched here is admitted into the cache at the end of this method, so the
			// next call for the same id can hit the cache; an unknown id fails with code 1012.
			tenant = tenantInfoService.getTenantInformation(tenantId);
			if (tenant == null) {
				throw new EDSAException("1012: Not authorized : Tenant");
			}
		} else {
			logger.debug("---Inside getSoapBindingStubForAgent: tenant is found in cache");
		}

		IVRServiceStub soapBindingStub = (IVRServiceStub) tenant
				.getSoapStub2();
		// For example, if the stored username is "a" and the caller passes "b", the credentials
		// count as changed and a new stub is built even though one exists.
		if (soapBindingStub == null
				|| isExternalCredentialChanged(externalUsername,
						externalPassword, externalEndpointURL,
						tenant.getExternalUsername(),
						tenant.getExternalPassword(),
						tenant.getExternalEndpointURL()) == true) {

			// The tenant's stored credentials are updated before the stub is built, so later calls
			// compare against these values. The old stub is dropped first, so a failed build leaves
			// none to reuse with the new credentials.
			tenant.setSoapStub2(null);
			tenant.setExternalUsername(externalUsername);
			tenant.setExternalPassword(externalPassword);
			tenant.setExternalEndpointURL(externalEndpointURL);

			// A new client is created for each rebuild; the returned stub carries the caller's
			// credentials and endpoint.
			FBMCSOAPClient clientInfo = new FBMCSOAPClient();
			soapBindingStub = clientInfo.createSoapBinding(externalUsername,
					externalPassword, externalEndpointURL);

			logger.debug("---Inside getSoapBindingStubForTenant: creating fresh stub, client info: "
					+ soapBindingStub);
			tenant.setSoapStub2(soapBindingStub);
		} else {
			logger.debug("---Inside getSoapBindingStubForTenant: cached soapbinding is used");
		}

		// Runs on both branches, so a freshly fetched tenant and any newly built stub end up
		// cached for later calls.
		cRMSessionCache.admit(tenantId, tenant);
		return soapBindingStub;
	}

	private final boolean isExternalCredentialChanged(
			String newExternalUsername, String newExternalPassword,
			String newExternalEndpointURL, String oldExternalUsername,
			String oldExternalPassword, String oldExternalEndpointURL) {

		// Adding temp empty values instead of the null
		if (newExternalUsername == null)
			newExternalUsername = "";
		if (newExternalPassword == null)
			newExternalPassword = "";
		if (newExternalEndpointURL == null)
			newExternalEndpointURL = "";
		if (oldExternalUsername == null)
			oldExternalUsername = "";
		if (oldExternalPassword == null)
			oldExternalPassword = "";
		if (oldExternalEndpointURL == null)
			oldExternalEndpointURL = "";

		// Checking the old and new tenant credentials with endpoint url
		if (newExternalUsername.equals(oldExternalUsername)
				&& newExternalPassword.equals(oldExternalPassword)
				&& newExternalEndpointURL.equals(oldExternalEndpointURL)) {
			// A null and an empty value count as the same, so a stored null password with an empty
			// one passed in gives false and the existing stub is kept.
			return false;
		}
		return true;
	}

	@Override
	public final boolean reset(final String id) throws Exception {
		// This manager serves sessions only as stubs through getSoapBindingStubForTenant; the
		// generic session operations are refused with code 1003.
		throw new EDSAException("1003: Not supported : "
				+ "Following operation is not supported by the EDSA");
	}

	@Override
	public final boolean login(final String id) throws Exception {
		throw new EDSAException("1003: Not supported : "
				+ "Following operation is not supported by the EDSA");
	}

	@Override
	public final BasicObject getSessionInfo(final String id) throws Exception {
		throw new EDSAException("1003: Not supported : "
				+ "Following operation is not supported by the EDSA");
	}

	public final void invalidateSession(final String tenantId) throws Exception {
		Tenant tenant = (Tenant) cRMSessionCache.recover(tenantId);
		if (tenant != null) {
			// Clearing the stub makes the next getSoapBindingStubForTenant call rebuild it even
			// when the credentials are unchanged.
			tenant.setSoapStub2(null);
			logger.debug("---Inside invalidateSession : session invalidated for tenant : "
					+ tenantId);
		} else {
			logger.warn("---Inside invalidateSession : tenant : "
					+ tenantId
					+ " is not found in cache, seems like cache is full");
			// The fetched tenant is only checked for existence and is neither changed nor cached,
			// so an unknown id raises code 1012 while a known one returns with nothing to clear.
			tenant = tenantInfoService.getTenantInformation(tenantId);
			if (tenant == null) {
				throw new EDSAException("1012: Not authorized : Tenant");
			}
		}
	}

	/**
	 * @return the cRMSessionCache
	 */
	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	/**
	 * @param cRMSessionCache
	 *            the cRMSessionCache to set
	 */
	public final void setcRMSessionCache(final CRMSessionCache cRMSessionCache) {
		// No null check is made; methods that use the cache fail until it is set.
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * @return the tenantInfoService
	 */
	public final TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	/**
	 * @param tenantInfoService
	 *            the tenantInfoService to set
	 */
	public final void setTenantInfoService(
			final TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

}
