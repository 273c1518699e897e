/*
 * JAX-RS resource under /object/ that turns GET, POST, PUT and DELETE into EDSAService calls. Each
 * handler first builds a command object from the body and the query parameters, then has
 * getService pick a service from one of three injected factories by object type and user type.
 * reply then stamps the request's identity on the result. A CtlAttachments GET instead streams the
 * FileAttachments found in the result as one zip. Failures are thrown as EDSAException, whose
 * leading code the exception mapper turns into a status.
 */
package com.telnelio.edsa.rest.service;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.service.factory.EDSAServiceFactory;
import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.service.basic.EDSAService;
import com.telnelio.edsa.rest.service.msg.type.FileAttachment;
import com.telnelio.edsa.rest.service.msg.type.FileAttachments;
import com.telnelio.edsa.rest.service.writer.ZipAttachmentFileHandler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * 
 * Main class responsible to cater object requests: CRM objects, direct DB queries and LDAP
 * queries. The object type comes from the path; tenant or agent, batch, timeZone, extTransId and
 * the external credentials from query parameters (or the body of a POST/PUT); q is the query,
 * select and order pick fields and their order. Any other query parameter joins the query as
 * name=value.
 * 
 */
@Path( "/object/" )
@Produces(MediaType.APPLICATION_XML)
public final class EDSAObjectService {

	private final Logger logger = Logger.getLogger(EDSAObjectService.class.getName());

	/**
	 * Names kept out of the generic query built by getQuery. A new command parameter must be added
	 * here, or it would also be passed to the service as name=value.
	 */
	private static final List<String> commandParameters = Arrays.asList( "tenant", "agent", "batch", "timeZone",
			"extTransId", "externalUsername", "externalPassword", "externalEndpointURL", "q", "select", "order" );

	/**
	 * Injected through the setters at the bottom; all four must be set before the first request.
	 */
	private EDSAServiceFactory cRMServiceFactory;
	private EDSAServiceFactory directDBServiceFactory;
	private EDSAServiceFactory lDAPQueryServiceFactory;
	private ZipAttachmentFileHandler zipAttachmentFileHandler;

	@Path( "/{objectType}" )
	@GET
	public final Response getObjects( @PathParam( value = "objectType" ) String objectType,
			@Context UriInfo uriInfo ) throws Exception {
		logger.debug("---Inside getObjects: objectType: " + objectType);
		final MultivaluedMap<String, String> parameters = uriInfo.getQueryParameters();
		// A GET has no body, so every command value comes from the query parameters.
		final EDSACommandObject eDSACommandObject = createCommandObject( objectType, parameters, null );
		final EDSAService eDSAService = getService( eDSACommandObject );
		final String query = getQuery( parameters );
		final String select = parameters.getFirst( "select" );
		final String order = parameters.getFirst( "order" );
		EDSACommandObject result;
		// The most specific overload wins, and absent values are passed as null, e.g.
		// ?tenant=t1&order=name calls getObjects(cmd, null, null, "name").
		if ( null != order ) {
			result = eDSAService.getObjects( eDSACommandObject, query, select, order );
		} else if ( null != select ) {
			result = eDSAService.getObjects( eDSACommandObject, query, select );
		} else if ( null != query ) {
			result = eDSAService.getObjects( eDSACommandObject, query );
		} else {
			result = eDSAService.getObjects( eDSACommandObject );
		}
		// The zip name joins select and the query with "_", e.g. select=a and q=x give "a_x". An
		// absent value is written as "null", as in "null_null".
		if ( objectType.equalsIgnoreCase( CRMConstants.CTLCRMObjectType.CtlAttachments.toString() ) ) {
			return getAttachments( result, select + "_" + query );
		}
		return reply( result, eDSACommandObject );
	}

	@Path( "/{objectType}/count" )
	@GET
	public final Response getObjectsCount( @PathParam( value = "objectType" ) String objectType,
			@Context UriInfo uriInfo ) throws Exception {
		logger.debug("---Inside getObjectsCount: objectType: " + objectType);
		final MultivaluedMap<String, String> parameters = uriInfo.getQueryParameters();
		final EDSACommandObject eDSACommandObject = createCommandObject( objectType, parameters, null );
		final EDSAService eDSAService = getService( eDSACommandObject );
		// The count endpoint passes only the query; select and order are not used here.
		final String query = getQuery( parameters );
		if ( null != query ) {
			return reply( eDSAService.getObjectsCount( eDSACommandObject, query ), eDSACommandObject );
		}
		return reply( eDSAService.getObjectsCount( eDSACommandObject ), eDSACommandObject );
	}

	@Path( "/{objectType}" )
	@POST
	public final Response createObject( @PathParam( value = "objectType" ) String objectType,
			@Context UriInfo uriInfo, EDSACommandObject body ) throws Exception {
		logger.debug("---Inside createObject: objectType: " + objectType);
		// The POST body object itself becomes the command object, and its non-null fields win over
		// the query parameters.
		final EDSACommandObject eDSACommandObject = createCommandObject( objectType, uriInfo.getQueryParameters(), body );
		return reply( getService( eDSACommandObject ).createObject( eDSACommandObject ), eDSACommandObject );
	}

	@Path( "/{objectType}" )
	@PUT
	public final Response updateObject( @PathParam( value = "objectType" ) String objectType,
			@Context UriInfo uriInfo, EDSACommandObject body ) throws Exception {
		logger.debug("---Inside updateObject: objectType: " + objectType);
		final EDSACommandObject eDSACommandObject = createCommandObject( objectType, uriInfo.getQueryParameters(), body );
		return reply( getService( eDSACommandObject ).updateObject( eDSACommandObject ), eDSACommandObject );
	}

	@Path( "/{objectType}/{id}" )
	@DELETE
	public final Response deleteObject( @PathParam( value = "objectType" ) String objectType,
			@PathParam( value = "id" ) String id, @Context UriInfo uriInfo ) throws Exception {
		logger.debug("---Inside deleteObject: objectType: " + objectType + " id: " + id);
		final EDSACommandObject eDSACommandObject = createCommandObject( objectType, uriInfo.getQueryParameters(), null );
		// The service's boolean chooses 200 or 404; this 404 is built here, not by the exception
		// mapper.
		if ( getService( eDSACommandObject ).deleteObject( eDSACommandObject, id ) ) {
			return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_XML )
					.entity( "<EDSA>Object is deleted</EDSA>" ).build();
		}
		return Response.status( Response.Status.NOT_FOUND ).type( MediaType.APPLICATION_XML )
				.entity( "<EDSA><Error>Object is not found</Error></EDSA>" ).build();
	}

	/**
	 * The body's values win over the query parameters; the object type always comes from the path
	 * and the EDSA transaction id is set here.
	 */
	private final EDSACommandObject createCommandObject( String objectType, MultivaluedMap<String, String> parameters,
			EDSACommandObject body ) {
		// The body is reused and modified in place rather than copied.
		final EDSACommandObject eDSACommandObject = null != body ? body : new EDSACommandObject();
		eDSACommandObject.setObjectType( objectType );
		// A new id per request, so any transaction id in the body is replaced.
		eDSACommandObject.seteDSATransId( UUID.randomUUID().toString() );
		eDSACommandObject.setTenant( fill( eDSACommandObject.getTenant(), parameters, "tenant" ) );
		eDSACommandObject.setAgent( fill( eDSACommandObject.getAgent(), parameters, "agent" ) );
		eDSACommandObject.setBatch( fill( eDSACommandObject.getBatch(), parameters, "batch" ) );
		eDSACommandObject.setTimeZone( fill( eDSACommandObject.getTimeZone(), parameters, "timeZone" ) );
		eDSACommandObject.setExtTransId( fill( eDSACommandObject.getExtTransId(), parameters, "extTransId" ) );
		eDSACommandObject.setExternalUsername( fill( eDSACommandObject.getExternalUsername(), parameters,
				"externalUsername" ) );
		eDSACommandObject.setExternalPassword( fill( eDSACommandObject.getExternalPassword(), parameters,
				"externalPassword" ) );
		eDSACommandObject.setExternalEndpointURL( fill( eDSACommandObject.getExternalEndpointURL(), parameters,
				"externalEndpointURL" ) );
		return eDSACommandObject;
	}

	/**
	 * @return the value, else the query parameter of that name
	 */
	private static String fill( String value, MultivaluedMap<String, String> parameters, String name ) {
		// Only null counts as absent: a value from the body, even an empty string, hides the query
		// parameter.
		return null != value ? value : parameters.getFirst( name );
	}

	/**
	 * Direct DB types go to the direct DB factory, LDAP types to the LDAP factory, any other type
	 * to the CRM factory of the tenant.
	 */
	private final EDSAService getService( EDSACommandObject eDSACommandObject ) throws Exception {
		final CRMConstants.UserType userType;
		// When both tenant and agent are given, the request is treated as a tenant request.
		if ( null != eDSACommandObject.getTenant() ) {
			userType = CRMConstants.UserType.Tenant;
		} else if ( null != eDSACommandObject.getAgent() ) {
			userType = CRMConstants.UserType.Agent;
		} else {
			throw new EDSAException( "1003: Not supported : Tenant/Agent is not found in request" );
		}
		final String objectType = eDSACommandObject.getObjectType();
		// This check must come first: CtlAttachments belongs to CTLCRMObjectType but is served
		// from the direct DB, e.g. "oltp" or "CTLATTACHMENTS" land here.
		for ( CRMConstants.CTLCRMObjectType directDBType : Arrays.asList( CRMConstants.CTLCRMObjectType.OLTP,
				CRMConstants.CTLCRMObjectType.OLAP, CRMConstants.CTLCRMObjectType.OLTPRCDG,
				CRMConstants.CTLCRMObjectType.CtlAttachments ) ) {
			if ( objectType.equalsIgnoreCase( directDBType.toString() ) ) {
				return directDBServiceFactory.getService( eDSACommandObject, userType );
			}
		}
		for ( CRMConstants.CTLLDAPObjectType lDAPType : CRMConstants.CTLLDAPObjectType.values() ) {
			if ( objectType.equalsIgnoreCase( lDAPType.toString() ) ) {
				return lDAPQueryServiceFactory.getService( eDSACommandObject, userType );
			}
		}
		// Every remaining type, including Contact, Case and any unknown name, goes to the CRM
		// factory, which decides what it supports.
		return cRMServiceFactory.getService( eDSACommandObject, userType );
	}

	/**
	 * @return q, else the other query parameters as "name=value&amp;name=value", else null
	 */
	private final String getQuery( MultivaluedMap<String, String> parameters ) {
		// When q is present, the other non-command parameters are ignored.
		if ( null != parameters.getFirst( "q" ) ) {
			return parameters.getFirst( "q" );
		}
		final StringBuilder query = new StringBuilder();
		for ( Map.Entry<String, List<String>> parameter : parameters.entrySet() ) {
			if ( !commandParameters.contains( parameter.getKey() ) ) {
				for ( String value : parameter.getValue() ) {
					// Each value of a repeated parameter is added separately, e.g.
					// ?tenant=t1&status=open&status=new gives "status=open&status=new". Pairs
					// appear in the map's iteration order, with the values already decoded.
					query.append( query.length() == 0 ? "" : "&" ).append( parameter.getKey() ).append( "=" )
							.append( value );
				}
			}
		}
		// null rather than "", so getObjects picks an overload without a query.
		return query.length() == 0 ? null : query.toString();
	}

	/**
	 * The reply keeps the request's tenant, agent, object type and transaction ids.
	 */
	private final Response reply( EDSACommandObject result, EDSACommandObject request ) {
		// Overwrites whatever the service put in these fields. Batch, time zone and records stay
		// as the service returned them.
		result.setTenant( request.getTenant() );
		result.setAgent( request.getAgent() );
		result.setObjectType( request.getObjectType() );
		result.seteDSATransId( request.geteDSATransId() );
		result.setExtTransId( request.getExtTransId() );
		return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_XML ).entity( result ).build();
	}

	/**
	 * @return the file attachments of the result as one zip
	 */
	private final Response getAttachments( EDSACommandObject result, final String zipName ) {
		final List<FileAttachment> fileAttachmentList = new ArrayList<FileAttachment>();
		// Only FileAttachment entries of objectContent are collected; records without
		// objectContent and other content types are skipped.
		for ( EDSAObject eDSAObject : result.geteDSAObject() ) {
			if ( null != eDSAObject.getObjectContent() ) {
				for ( Object content : eDSAObject.getObjectContent() ) {
					if ( content instanceof FileAttachment ) {
						fileAttachmentList.add( (FileAttachment) content );
					}
				}
			}
		}
		final FileAttachments fileAttachments = new FileAttachments( fileAttachmentList );
		// write runs when the container sends the entity, after this method has returned, so
		// handler failures happen while the response is being written.
		final StreamingOutput zip = new StreamingOutput() {
			@Override
			public void write( OutputStream outputStream ) {
				try {
					zipAttachmentFileHandler.handle( outputStream, fileAttachments, zipName );
				} catch ( EDSAException e ) {
					throw e;
				} catch ( Exception e ) {
					throw new EDSAException( "1000: EDSA internal issue : Problem while file attachment service", e );
				}
			}
		};
		return Response.status( Response.Status.OK ).type( "application/zip" )
				.header( "Content-Disposition", "attachment; filename=\"" + zipName + ".zip\"" ).entity( zip ).build();
	}

	public final void setcRMServiceFactory( EDSAServiceFactory cRMServiceFactory ) {
		this.cRMServiceFactory = cRMServiceFactory;
	}

	public final void setDirectDBServiceFactory( EDSAServiceFactory directDBServiceFactory ) {
		this.directDBServiceFactory = directDBServiceFactory;
	}

	public final void setlDAPQueryServiceFactory( EDSAServiceFactory lDAPQueryServiceFactory ) {
		this.lDAPQueryServiceFactory = lDAPQueryServiceFactory;
	}

	public final void setZipAttachmentFileHandler( ZipAttachmentFileHandler zipAttachmentFileHandler ) {
		this.zipAttachmentFileHandler = zipAttachmentFileHandler;
	}
}
