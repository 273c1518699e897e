package com.telnelio.edsa.rest.service;

import com.telnelio.edsa.internal.service.dto.Agent;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.resource.EDSASessionObject;
import com.telnelio.edsa.rest.service.crm.CRMMessageFormatUtils;
import com.telnelio.edsa.rest.service.crm.session.CRMSessionFactory;
import com.telnelio.edsa.rest.service.validator.EDSARequestValidator;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * 
 * Main class responsible to cater CRM specific session request.
 * 
 */
@Path( "/session/" )
@Produces(MediaType.APPLICATION_XML)
public final class CRMSessionService {

	private final Logger logger = Logger.getLogger(CRMSessionService.class.getName());

	/**
	 * Factory class to provide interface to provide session information.
	 */
	private CRMSessionFactory cRMSessionFactory;

	/**
	 * Cater validation of given request against our supported rest uris.
	 */
	private EDSARequestValidator eDSARequestValidator;

	/**
	 * Get CRM Session Information.
	 * 
	 * @param userId UserId for which we need session information
	 * @throws Exception
	 */
	@Path( "/login/{id}" )
	@GET
	@Produces(MediaType.APPLICATION_XML)
	public final Response getSessionInfo( @PathParam( value = "id" ) String userId ) throws Exception {

		logger.debug("---Inside getSessionInfo: id: " + userId);
		// Throws exception in case if requested uri is invalid.
		eDSARequestValidator.validateSessionRequest(userId);
		// Validation has already run, so only accepted ids reach the factory. The session manager
		// is looked up again on every call.
		final BasicObject basicObject = cRMSessionFactory.getCRMSessionManager(userId).getSessionInfo(
				userId);
		// A missing session is reported as 401, not 404, with a hand-written XML error body.
		if ( null != basicObject ) {
			return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_XML )
					.entity( getSessionInformation( basicObject ) ).build();
		} else {
			return Response
					.status( Response.Status.UNAUTHORIZED )
					.type( MediaType.APPLICATION_XML )
					.entity( "<EDSA><Error>"
							+ "Getting session is failed. Please check the respective CRM login information"
							+ "</Error></EDSA>" ).build();
		}

	}

	/**
	 * Login the agent/tenant into CRM.
	 * 
	 */
	@Path( "/login/{id}" )
	@POST
	@Produces(MediaType.APPLICATION_XML)
	public final Response login( @PathParam( value = "id" ) String userId ) throws Exception {
		logger.debug("---Inside login: id: " + userId);
		// Throws exception in case if requested uri is invalid.
		eDSARequestValidator.validateSessionRequest(userId);
		// A false login result maps to 401.
		if ( cRMSessionFactory.getCRMSessionManager( userId ).login( userId ) ) {
			return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_XML )
					.entity( "<EDSA>Login is successfull</EDSA>" ).build();
		} else {
			return Response
					.status( Response.Status.UNAUTHORIZED )
					.type( MediaType.APPLICATION_XML )
					.entity( "<EDSA><Error>Login is failed</Error></EDSA>" ).build();
		}
	}

	/**
	 * Reset the session information from our cache.
	 * 
	 */
	@Path( "/reset/{id}" )
	@PUT
	@Produces(MediaType.APPLICATION_XML)
	public final Response reset( @PathParam( value = "id" ) String userId ) throws Exception {
		logger.debug("---Inside reset: id: " + userId);
		// Throws exception in case if requested uri is invalid.
		eDSARequestValidator.validateSessionRequest(userId);
		// Unlike the GET endpoint, a failed reset maps to 404 rather than 401.
		if ( cRMSessionFactory.getCRMSessionManager( userId ).reset( userId ) ) {
			return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_XML )
					.entity( "<EDSA>CRM Session is updated</EDSA>" ).build();
		} else {
			return Response.status( Response.Status.NOT_FOUND ).type( MediaType.APPLICATION_XML )
					.entity( "<EDSA><Error>CRM Session is not found</Error></EDSA>" ).build();
		}
	}

	/**
	 * Get Formatted session information response.
	 * 
	 * @param basicObject cache object which holds session information.
	 * @return Formatted response into EDSASessionObject.
	 */
	private final EDSASessionObject getSessionInformation( BasicObject basicObject ) throws Exception {
		logger.debug("---Inside getSessionInformation session info for user: " + basicObject);
		EDSASessionObject eDSASessionObject = new EDSASessionObject();
		// Tenant is tested before Agent. Any other BasicObject type returns an object with every
		// field left null.
		if ( basicObject instanceof Tenant ) {
			Tenant tenant = (Tenant) basicObject;
			eDSASessionObject.setTenant( tenant.getName() );
			if ( null != tenant.getCrmServiceProtocol() && !"".equals( tenant.getCrmServiceProtocol() ) ) {
				eDSASessionObject.setCrmServiceURL( tenant.getCrmServiceProtocol() + "://"
						+ tenant.getCrmServiceURL() );
			} else {
				eDSASessionObject.setCrmServiceURL( tenant.getCrmServiceURL() );
			}
			eDSASessionObject.setCrmType( tenant.getCrmName() );
			// There is always exactly one Session-Info entry, built from the additional info.
			eDSASessionObject.seteDSAObject( new EDSAObject[] { CRMMessageFormatUtils
					.createEDSAObject( tenant.getAdditionalInfo() ) } );
		} else if ( basicObject instanceof Agent ) {
			Agent agent = (Agent) basicObject;
			eDSASessionObject.setAgent( agent.getName() );
			eDSASessionObject.setTenant( agent.getTenantName() );
			// This follows the same protocol rule as for tenants.
			if ( null != agent.getCrmServiceProtocol() && !"".equals( agent.getCrmServiceProtocol() ) ) {
				eDSASessionObject.setCrmServiceURL( agent.getCrmServiceProtocol() + "://"
						+ agent.getCrmServiceURL() );
			} else {
				eDSASessionObject.setCrmServiceURL( agent.getCrmServiceURL() );
			}
			eDSASessionObject.setCrmType( agent.getCrmName() );
			eDSASessionObject.seteDSAObject( new EDSAObject[] { CRMMessageFormatUtils
					.createEDSAObject( agent.getAdditionalInfo() ) } );
		}
		// JAXB marshals this entity under the EDSA root element.
		return eDSASessionObject;
	}

	/**
	 * @return the cRMSessionFactory
	 */
	public final CRMSessionFactory getcRMSessionFactory() {
		return cRMSessionFactory;
	}

	/**
	 * @param cRMSessionFactory the cRMSessionFactory to set
	 */
	public final void setcRMSessionFactory( CRMSessionFactory cRMSessionFactory ) {
		// Every endpoint uses the factory and the validator without a null check, so both setters
		// must be called before requests are served.
		this.cRMSessionFactory = cRMSessionFactory;
	}

	/**
	 * @return the eDSARequestValidator
	 */
	public final EDSARequestValidator geteDSARequestValidator() {
		return eDSARequestValidator;
	}

	/**
	 * @param eDSARequestValidator the eDSARequestValidator to set
	 */
	public final void seteDSARequestValidator( EDSARequestValidator eDSARequestValidator ) {
		this.eDSARequestValidator = eDSARequestValidator;
	}

}
