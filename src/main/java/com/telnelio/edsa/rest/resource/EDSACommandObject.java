/*
 * JAXB binding of the root <EDSA> element, mapped field by field. One instance carries a request's
 * identity, batch, time zone, external credentials and records. Another instance, returned by an
 * EDSAService, carries the reply, and EDSAObjectService copies the request's tenant, agent, object
 * type and transaction ids onto it before marshalling.
 */
package com.telnelio.edsa.rest.resource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Resource class carrying an object request and its response.
 *
 */
@XmlRootElement(name = "EDSA")
@XmlAccessorType(XmlAccessType.FIELD)
public class EDSACommandObject {

	/**
	 * Tenant and Agent choose the user type: when both are present, Tenant wins.
	 */
	@XmlElement(name = "Tenant")
	private String tenant;

	@XmlElement(name = "Agent")
	private String agent;

	/**
	 * Always overwritten with the path's object type, so a value sent in the body has no effect.
	 */
	@XmlElement(name = "ObjectType")
	private String objectType;

	/**
	 * "total_start_end" of the next batch; null when there is no (further) batch.
	 */
	@XmlElement(name = "Batch")
	private String batch;

	/**
	 * Like the other request fields, a value in the body takes precedence over the query parameter
	 * of the same name.
	 */
	@XmlElement(name = "TimeZone")
	private String timeZone;

	/**
	 * EDSAObjectService replaces this with a fresh UUID on every request, discarding any value
	 * from the client.
	 */
	@XmlElement(name = "EDSATransId")
	private String eDSATransId;

	/**
	 * The caller's own transaction id, echoed back unchanged in the reply.
	 */
	@XmlElement(name = "ExtTransId")
	private String extTransId;

	@XmlElement(name = "ExternalUsername")
	private String externalUsername;

	@XmlElement(name = "ExternalPassword")
	private String externalPassword;

	@XmlElement(name = "ExternalEndpointURL")
	private String externalEndpointURL;

	/**
	 * Each repeated <EDSAObject> child becomes one array entry, one record each. The field stays
	 * null when no such child is present.
	 */
	@XmlElement(name = "EDSAObject")
	private EDSAObject[] eDSAObject;

	public final String getTenant() {
		return tenant;
	}

	public final void setTenant( String tenant ) {
		this.tenant = tenant;
	}

	public final String getAgent() {
		return agent;
	}

	public final void setAgent( String agent ) {
		this.agent = agent;
	}

	public final String getObjectType() {
		return objectType;
	}

	public final void setObjectType( String objectType ) {
		this.objectType = objectType;
	}

	public final String getBatch() {
		return batch;
	}

	public final void setBatch( String batch ) {
		this.batch = batch;
	}

	public final String getTimeZone() {
		return timeZone;
	}

	public final void setTimeZone( String timeZone ) {
		this.timeZone = timeZone;
	}

	public final String geteDSATransId() {
		return eDSATransId;
	}

	public final void seteDSATransId( String eDSATransId ) {
		this.eDSATransId = eDSATransId;
	}

	public final String getExtTransId() {
		return extTransId;
	}

	public final void setExtTransId( String extTransId ) {
		this.extTransId = extTransId;
	}

	public final String getExternalUsername() {
		return externalUsername;
	}

	public final void setExternalUsername( String externalUsername ) {
		this.externalUsername = externalUsername;
	}

	public final String getExternalPassword() {
		return externalPassword;
	}

	public final void setExternalPassword( String externalPassword ) {
		this.externalPassword = externalPassword;
	}

	public final String getExternalEndpointURL() {
		return externalEndpointURL;
	}

	public final void setExternalEndpointURL( String externalEndpointURL ) {
		this.externalEndpointURL = externalEndpointURL;
	}

	/**
	 * @return the backing array itself, so a caller may replace an entry in place
	 */
	public final EDSAObject[] geteDSAObject() {
		return eDSAObject;
	}

	/**
	 * Stores the given array as is; later changes to that array are seen here.
	 */
	public final void seteDSAObject( EDSAObject[] eDSAObject ) {
		this.eDSAObject = eDSAObject;
	}

}
