/*
 * Holds one tenant's configuration as a mutable, serializable value: its database schema, enabled
 * and outbound flags, time zone, CRM login, session and endpoint details, Axis 1 and Axis2 SOAP
 * stubs, a free-form string map and external endpoint credentials. Each accessor reads or writes
 * its field directly, except setCrmSecurityToken, which stores a copy of the array and ignores
 * null. No method needs another to run first, and every instance field starts null except crmPort,
 * which starts at 80. toString builds a one-line summary with the password and session fields
 * masked.
 */
package com.telnelio.edsa.internal.service.dto;

import java.util.Arrays;
import java.util.Map;

import org.apache.axis.client.Stub;

// TODO - JAVADOC all the methods. Make package protected and define proper packaging model
public final class Tenant implements BasicObject {
	
	/**
	 * Fixed at 1, with Serializable inherited through BasicObject; Java serialization checks this
	 * value when it reads back a stored Tenant.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String dbSchemaName;
	/**
	 * Boxed rather than boolean, so null (never set) is distinct from false; unboxing a null here,
	 * as in if (getEnabled()), throws NullPointerException.
	 */
	private Boolean enabled;
	private Boolean outBoundEnabled;
	private String timeZone;
	private String crmUserid;
	private String crmPassword;
	private String crmSessionId;
	private String crmOrgName;
	private String crmName;
	private String crmServiceURL;
	private String crmServiceProtocol;
	/**
	 * Default used when setCrmPort is never called; as an int it can never be null, unlike the
	 * other connection fields.
	 */
	private int crmPort = 80;
	private String crmAccountId;
	
	// Axis 1 stub; soapStub2 holds an Axis2 stub
	private Stub soapStub;
	private org.apache.axis2.client.Stub soapStub2;
	/**
	 * setAdditionalInfo keeps the caller's map object and getAdditionalInfo hands that same object
	 * back, so edits made through either reference show up in both.
	 */
	private Map<String, String> additionalInfo;
	private String[] crmSecurityToken;
	private String externalUsername;
	private String externalPassword;
	private String externalEndpointURL;


	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDbSchemaName() {
		return dbSchemaName;
	}

	public final void setDbSchemaName(String dbSchemaName) {
		this.dbSchemaName = dbSchemaName;
	}

	public final Boolean getEnabled() {
		return enabled;
	}

	public final void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public final Boolean getOutBoundEnabled() {
		return outBoundEnabled;
	}

	public final void setOutBoundEnabled(Boolean outBoundEnabled) {
		this.outBoundEnabled = outBoundEnabled;
	}

	public final String getTimeZone() {
		return timeZone;
	}

	public final void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public final String getCrmUserid() {
		return crmUserid;
	}

	public final void setCrmUserid(String crmUserid) {
		this.crmUserid = crmUserid;
	}

	public final String getCrmPassword() {
		return crmPassword;
	}

	public final void setCrmPassword(String crmPassword) {
		this.crmPassword = crmPassword;
	}

	public final String getCrmSessionId() {
		return crmSessionId;
	}

	public final void setCrmSessionId(String crmSessionId) {
		this.crmSessionId = crmSessionId;
	}

	public final String getCrmOrgName() {
		return crmOrgName;
	}

	public final void setCrmOrgName(String crmOrgName) {
		this.crmOrgName = crmOrgName;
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

	public final String getExternalUsername() {
		return externalUsername;
	}

	public final void setExternalUsername(String externalUsername) {
		this.externalUsername = externalUsername;
	}

	public final String getExternalPassword() {
		return externalPassword;
	}

	public final void setExternalPassword(String externalPassword) {
		this.externalPassword = externalPassword;
	}
	
	public String getExternalEndpointURL() {
		return externalEndpointURL;
	}

	public final void setExternalEndpointURL(String externalEndpointURL) {
		this.externalEndpointURL = externalEndpointURL;
	}

	public final String getCrmServiceProtocol() {
		return crmServiceProtocol;
	}

	public final void setCrmServiceProtocol(String crmServiceProtocol) {
		this.crmServiceProtocol = crmServiceProtocol;
	}	
	
	public final int getCrmPort() {
		return crmPort;
	}

	public final void setCrmPort(int crmPort) {
		this.crmPort = crmPort;
	}	

	public final Map<String, String> getAdditionalInfo() {
		return additionalInfo;
	}

	public final void setAdditionalInfo(Map<String, String> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public final String getCrmAccountId() {
		return crmAccountId;
	}

	public final void setCrmAccountId(String crmAccountId) {
		this.crmAccountId = crmAccountId;
	}

	public final Stub getSoapStub() {
		return soapStub;
	}

	public final void setSoapStub(Stub soapStub) {
		this.soapStub = soapStub;
	}

	public final org.apache.axis2.client.Stub getSoapStub2() {
		return soapStub2;
	}

	public final void setSoapStub2(org.apache.axis2.client.Stub soapStub2) {
		this.soapStub2 = soapStub2;
	}

	public final String[] getCrmSecurityToken() {
		return crmSecurityToken;
	}
	
	/**
	 * A null argument is ignored, so any token set earlier stays in place; the throws Exception
	 * clause makes callers catch or declare it even though nothing here throws a checked
	 * exception.
	 */
	public final void setCrmSecurityToken(String[] crmSecurityToken) throws Exception {
		if ((crmSecurityToken != null)) {
			// clone makes a new array holding the same String elements: after setting {"a","b"}
			// and then changing the caller's array to {"x","b"}, the stored token is still
			// {"a","b"}.
			this.crmSecurityToken = crmSecurityToken.clone();
		}
	}

	/**
	 * With crmPassword set to "secret" the output contains crmPassword=****, while a null password
	 * prints crmPassword=null, so the text shows whether a secret is set without revealing it.
	 */
	@Override
	public final String toString() {
		// The CRM password, session id and external password print as **** when set; the token
		// array goes through Arrays.toString so its elements print rather than the array identity.
		// The stubs and the map print through their own toString.
		return "Tenant [name=" + name + ", dbSchemaName=" + dbSchemaName
				+ ", enabled=" + enabled + ", outBoundEnabled="
				+ outBoundEnabled + ", timeZone=" + timeZone + ", crmUserid="
				+ crmUserid + ", crmPassword=" + (crmPassword == null ? null : "****")
				+ ", crmSessionId=" + (crmSessionId == null ? null : "****") + ", crmOrgName="
				+ crmOrgName + ", crmName=" + crmName + ", crmServiceURL="
				+ crmServiceURL + ", crmServiceProtocol=" + crmServiceProtocol
				+ ", crmPort=" + crmPort + ", crmAccountId=" + crmAccountId
				+ ", soapStub=" + soapStub + ", soapStub2=" + soapStub2
				+ ", additionalInfo=" + additionalInfo
				+ ", crmSecurityToken=" + Arrays.toString(crmSecurityToken)
				+ ", externalUsername=" + externalUsername
				+ ", externalPassword=" + (externalPassword == null ? null : "****") + "]";
	}

}
