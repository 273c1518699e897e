/*
 * Implemented once per CRM and chosen by the session factory from the CRM type; every operation
 * takes the same tenant or agent id and may throw.
 */
package com.telnelio.edsa.rest.service.crm.session;

import com.telnelio.edsa.internal.service.dto.BasicObject;

/**
 * Session operations of one CRM for a tenant or agent id.
 */
public interface CRMSessionManager {

	/**
	 * @return the tenant or agent the id stands for
	 */
	BasicObject getSessionInfo(String id) throws Exception;

	boolean login(String id) throws Exception;

	boolean reset(String id) throws Exception;
}
