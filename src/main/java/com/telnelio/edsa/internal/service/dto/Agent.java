/*
 * Holds an agent's name and its tenant's name, CRM name, service URL and protocol.
 * AgentInfoServiceImpl fills these through the setters, and callers read them through the getters.
 */
package com.telnelio.edsa.internal.service.dto;

import java.util.Map;

/**
 * An agent of a tenant, with the CRM information of that tenant.
 */
public final class Agent implements BasicObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String tenantName;
	private String crmName;
	private String crmServiceURL;
	private String crmServiceProtocol;
	/**
	 * The class has no setter for this field, so an Agent built through these setters returns null
	 * here.
	 */
	private Map<String, String> additionalInfo;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getTenantName() {
		return tenantName;
	}

	public final void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public final String getCrmName() {
		return crmName;
	}

	public final void setCrmName(String crmName) {
		this.crmName = crmName;
	}

	public final String getCrmServiceURL() {
		return crmServiceURL;
	}

	public final void setCrmServiceURL(String crmServiceURL) {
		this.crmServiceURL = crmServiceURL;
	}

	public final String getCrmServiceProtocol() {
		return crmServiceProtocol;
	}

	public final void setCrmServiceProtocol(String crmServiceProtocol) {
		this.crmServiceProtocol = crmServiceProtocol;
	}

	public final Map<String, String> getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * The CRM URL, protocol and additional info are left out of this text.
	 */
	@Override
	public final String toString() {
		return "Agent [name=" + name + ", tenantName=" + tenantName + ", crmName=" + crmName + "]";
	}
}
