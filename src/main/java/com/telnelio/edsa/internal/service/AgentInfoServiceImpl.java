/*
 * Builds an Agent for an agent id in four steps. It takes the tenant id from the front of the
 * agent id and loads that tenant through TenantInfoService. It then runs an object-scope LDAP
 * search to confirm that the agent's entry exists. Finally it fills the Agent from the trimmed id
 * and the tenant's name and CRM fields. The LDAP service, the tenant service and the separator are
 * injected by setters and must all be set before the first call.
 */
package com.telnelio.edsa.internal.service;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.ldap.LDAPService;
import com.telnelio.edsa.internal.service.dto.Agent;
import com.telnelio.edsa.internal.service.dto.Tenant;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * @see
 * AgentInfoService
 *
 * The agent entry is uid=agentId,wpj-tenant-obj-id=tenantId,o=whitepj.net; the CRM information
 * comes from the agent's tenant.
 */
public final class AgentInfoServiceImpl implements AgentInfoService {

	private final Logger logger = Logger.getLogger(AgentInfoServiceImpl.class.getName());
	private LDAPService lDAPService;
	private TenantInfoService tenantInfoService;
	/**
	 * Separator between tenant id and agent, read as a regular expression.
	 */
	private String agentIdSplitCharacter;

	@Override
	public final Agent getAgentInformation(String agentId) throws Exception {
		logger.debug("---Inside getAgentInformation: agent: " + agentId);
		// Only the first piece is used, e.g. with separator "@" the id " t1@bob" gives "t1". If
		// the separator is absent, the whole trimmed id becomes the tenant id.
		final String tenantId = agentId.split(agentIdSplitCharacter)[0].trim();
		// The tenant is loaded before the agent's entry is checked, so a failing tenant lookup
		// propagates even for an agent that does not exist.
		final Tenant tenant = tenantInfoService.getTenantInformation(tenantId);
		// The uid is the whole trimmed agent id, tenant prefix included. Rdn.escapeValue escapes
		// DN-special characters such as ',' or '+' so that a value cannot change the DN's
		// structure.
		final String agentNode = "uid=" + Rdn.escapeValue(agentId.trim()) + ",wpj-tenant-obj-id="
				+ Rdn.escapeValue(tenantId) + ",o=whitepj.net";
		SearchControls searchControls = new SearchControls();
		// OBJECT_SCOPE together with the match-all filter makes this a pure existence check on the
		// entry itself.
		searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
		NamingEnumeration<?> answer = null;
		try {
			answer = lDAPService.search(agentNode, "(objectclass=*)", searchControls, true);
			// A missing agent appears either as an empty result or as NameNotFoundException, and
			// both give null.
			if (answer == null || !answer.hasMoreElements()) {
				return null;
			}
		} catch (NameNotFoundException e) {
			logger.debug("---Inside getAgentInformation: Node is not found at LDAP: " + agentNode);
			return null;
		} finally {
			// Runs on every path, including the early returns. A failed close surfaces as code
			// 1007, which the mapper answers with 503.
			try {
				if (answer != null) {
					answer.close();
				}
			} catch (NamingException e) {
				throw new EDSAException("1007: LDAP connectivity issue : Not able to close LDAP connection");
			}
		}
		// No LDAP attributes are read; every value comes from the agent id or the tenant.
		Agent agent = new Agent();
		agent.setName(agentId.trim());
		agent.setTenantName(tenant.getName());
		agent.setCrmName(tenant.getCrmName());
		agent.setCrmServiceURL(tenant.getCrmServiceURL());
		agent.setCrmServiceProtocol(tenant.getCrmServiceProtocol());
		return agent;
	}

	public final void setlDAPService(LDAPService lDAPService) {
		this.lDAPService = lDAPService;
	}

	public final void setTenantInfoService(TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}
}
