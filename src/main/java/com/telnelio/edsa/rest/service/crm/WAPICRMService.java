/*
 * Sends CRM create, read and update requests to a WAPIClient. Each supported call turns the
 * request's tenant into an id with the inherited getTenantId and the configured splitString, then
 * uses the session manager to load that Tenant. It forwards the request with that tenant's CRM
 * user id and password. Deletes, counts, and reads with select or order throw EDSAException with
 * code 1003. The session manager, the client and splitString come in through setters and must be
 * set before any supported call.
 */
package com.telnelio.edsa.rest.service.crm;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.wapi.WAPIClient;
import com.telnelio.edsa.rest.service.crm.wapi.session.WAPICRMSessionManager;

import org.apache.log4j.Logger;

/**
 * Extends CRMService, and getTenantId is the only inherited member called here; no state is kept
 * per request, so calls share only the three injected fields.
 */
public class WAPICRMService extends CRMService {

	private final Logger logger = Logger.getLogger(WAPICRMService.class.getName());

	/**
	 * Maps a tenant id to the Tenant whose CRM credentials authenticate each forwarded call;
	 * nothing here checks it for null, so it must be injected before use.
	 */
	private WAPICRMSessionManager wAPICRMSessionManager;

	@Override
	public final EDSACommandObject createObject(final EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside createObject");
		// A null command is reported as an unsupported CRM object, not as a missing argument;
		// every forwarding method below runs the same two checks in this order.
		if (eDSACommandObject != null) {
			Tenant tenant = null;
			if (eDSACommandObject.getTenant() != null) {
				// getTenantId turns the raw tenant value into an id using splitString, and the
				// session manager maps that id to a Tenant; the client gets that tenant's CRM user
				// id and password, not any credentials carried on the command.
				tenant = wAPICRMSessionManager.getTenant(super.getTenantId(eDSACommandObject.getTenant(), splitString));
				return wAPIClient.createObject(eDSACommandObject, tenant.getCrmUserid(), tenant.getCrmPassword());
			} else {
				throw new EDSAException("1003: Not supported :  Tenant information is required for CRM");
			}
		} else {
			throw new EDSAException("1003: Not supported :  Following CRM object is not supported");
		}
	}

	@Override
	public final boolean deleteObject(final EDSACommandObject eDSACommandObject, final String idToBeDeleted) throws Exception {
		throw new EDSAException("1003: Not supported :  Following operation is not supported by the CRM");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside getObjects");
		if (eDSACommandObject != null) {
			Tenant tenant = null;
			if (eDSACommandObject.getTenant() != null) {
				tenant = wAPICRMSessionManager.getTenant(super.getTenantId(eDSACommandObject.getTenant(), splitString));
				return wAPIClient.getObjects(eDSACommandObject, tenant.getCrmUserid(), tenant.getCrmPassword());
			} else {
				throw new EDSAException("1003: Not supported :  Tenant information is required for CRM");
			}
		} else {
			throw new EDSAException("1003: Not supported :  Following CRM object is not supported");
		}
	}

	/**
	 * Passes the query string to the client unchanged; this method does not validate it or handle
	 * an empty value.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query) throws Exception {
		logger.debug("---Inside getObjects by dynamicQuery");
		if (eDSACommandObject != null) {
			Tenant tenant = null;
			if (eDSACommandObject.getTenant() != null) {
				tenant = wAPICRMSessionManager.getTenant(super.getTenantId(eDSACommandObject.getTenant(), splitString));
				return wAPIClient.getObjects(eDSACommandObject, tenant.getCrmUserid(), tenant.getCrmPassword(), query);
			}else {
				throw new EDSAException("1003: Not supported :  Tenant information is required for CRM");
			}
		} else {
			throw new EDSAException("1003: Not supported :  Following CRM object is not supported");
		}
	}

	@Override
	public final EDSACommandObject updateObject(final EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside updateObject");
		if (eDSACommandObject != null) {
			Tenant tenant = null;
			if (eDSACommandObject.getTenant() != null) {
				tenant = wAPICRMSessionManager.getTenant(super.getTenantId(eDSACommandObject.getTenant(), splitString));
				return wAPIClient.updateObject(eDSACommandObject, tenant.getCrmUserid(), tenant.getCrmPassword());
			} else {
				throw new EDSAException("1003: Not supported :  Tenant information is required for CRM");
			}
		} else {
			throw new EDSAException("1003: Not supported :  Following CRM object is not supported");
		}
	}

	/**
	 * The query-only overload above is forwarded, but adding a select argument makes the call fail
	 * with code 1003 before any tenant lookup.
	 */
	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query, final String select) throws Exception {
		throw new EDSAException("1003: Not supported :  Following operation is not supported by the CRM");
	}

	/**
	 * Both count overloads throw before the command or tenant is examined, so even a null command
	 * gets the same 1003 error.
	 */
	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject, final String query) throws Exception {
		throw new EDSAException("1003: Not supported :  Following operation is not supported by the CRM");
	}

	@Override
	public final EDSACommandObject getObjectsCount(final EDSACommandObject eDSACommandObject) throws Exception {
		throw new EDSAException("1003: Not supported :  Following operation is not supported by the CRM");
	}

	@Override
	public final EDSACommandObject getObjects(final EDSACommandObject eDSACommandObject, final String query, final String select, final String order)
			throws Exception {
		throw new EDSAException("1003: Not supported :  Following operation is not supported by the CRM");
	}

	/**
	 * 
	 * @return splitString
	 */
	public final String getSplitString() {
		return splitString;
	}

	/**
	 * 
	 * @param splitString
	 */
	public final void setSplitString(final String splitString) {
		this.splitString = splitString;
	}

	/**
	 * 
	 * @return wAPIClient
	 */
	public final WAPIClient getwAPIClient() {
		return wAPIClient;
	}

	/**
	 * 
	 * @param wAPIClient
	 */
	public final void setwAPIClient(final WAPIClient wAPIClient) {
		this.wAPIClient = wAPIClient;
	}

	/**
	 * 
	 * @return wAPICRMSessionManager
	 */
	public final WAPICRMSessionManager getwAPICRMSessionManager() {
		return wAPICRMSessionManager;
	}

	/**
	 * 
	 * @param wAPICRMSessionManager
	 */
	public final void setwAPICRMSessionManager(final WAPICRMSessionManager wAPICRMSessionManager) {
		this.wAPICRMSessionManager = wAPICRMSessionManager;
	}

	/**
	 * Delimiter passed to getTenantId on every tenant lookup; it is set through setSplitString.
	 */
	private String splitString;

	/**
	 * Client that carries out the create, read and update calls with the tenant's CRM credentials.
	 */
	private WAPIClient wAPIClient;

}
