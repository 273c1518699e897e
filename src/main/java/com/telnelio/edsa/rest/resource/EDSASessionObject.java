package com.telnelio.edsa.rest.resource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Resource class holding the response to a basic session request.
 *
 */
@XmlRootElement(name = "EDSA")
@XmlAccessorType(XmlAccessType.FIELD)
public class EDSASessionObject {

	@XmlElement(name = "Agent")
	private String agent;

	@XmlElement(name = "Tenant")
	private String tenant;

	@XmlElement(name = "CrmType")
	private String crmType;

	@XmlElement(name = "CrmServiceURL")
	private String crmServiceURL;

	@XmlElement(name = "CrmBrandingURL")
	private String crmBrandingURL;

	/**
	 * Field access binds this field directly, and each array entry is written as its own
	 * Session-Info element.
	 */
	@XmlElement(name = "Session-Info")
	private EDSAObject[] eDSAObject;

	/**
	 * @return the agent
	 */
	public final String getAgent() {
		return agent;
	}

	/**
	 * @param agent the agent to set
	 */
	public final void setAgent( String agent ) {
		this.agent = agent;
	}

	/**
	 * @return the tenant
	 */
	public final String getTenant() {
		return tenant;
	}

	/**
	 * @param tenant the tenant to set
	 */
	public final void setTenant( String tenant ) {
		this.tenant = tenant;
	}

	/**
	 * @return the crmType
	 */
	public final String getCrmType() {
		return crmType;
	}

	/**
	 * @param crmType the crmType to set
	 */
	public final void setCrmType( String crmType ) {
		this.crmType = crmType;
	}

	/**
	 * @return the crmServiceURL
	 */
	public final String getCrmServiceURL() {
		return crmServiceURL;
	}

	/**
	 * @param crmServiceURL the crmServiceURL to set
	 */
	public final void setCrmServiceURL( String crmServiceURL ) {
		this.crmServiceURL = crmServiceURL;
	}

	/**
	 * @return the crmBrandingURL
	 */
	public final String getCrmBrandingURL() {
		return crmBrandingURL;
	}

	/**
	 * @param crmBrandingURL the crmBrandingURL to set
	 */
	public final void setCrmBrandingURL( String crmBrandingURL ) {
		this.crmBrandingURL = crmBrandingURL;
	}

	/**
	 * @return the eDSAObject
	 */
	public final EDSAObject[] geteDSAObject() {
		return eDSAObject;
	}

	/**
	 * @param eDSAObject the eDSAObject to set
	 */
	public final void seteDSAObject( EDSAObject[] eDSAObject ) {
		// A null argument is ignored, so any previously set array stays. Otherwise the array is
		// cloned, which copies only the references. Later changes to the caller's array do not
		// reach this object, but the EDSAObject elements are shared.
		if ( null != eDSAObject ) {
			this.eDSAObject = eDSAObject.clone();
		}
	}

}
