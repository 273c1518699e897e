package com.telnelio.edsa.internal.service;

import com.telnelio.edsa.internal.service.dto.Agent;

/**
 * Provides the agent information kept in LDAP.
 */
public interface AgentInfoService {

	/**
	 * @param agentId the agent id, "tenantId" + separator + agent
	 * @return the agent, or null when no such agent exists
	 */
	Agent getAgentInformation(String agentId) throws Exception;
}
