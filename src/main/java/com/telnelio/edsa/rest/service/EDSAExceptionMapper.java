/*
 * A JAX-RS provider that turns any exception from a resource into a response. A
 * WebApplicationException keeps its own response. Any other exception is logged, and its message
 * becomes an escaped <EDSA><Error> XML body. The status comes from the message's leading
 * four-digit code, and an unknown or missing code gives 500.
 */
package com.telnelio.edsa.rest.service;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

/**
 * Answers a failed request with an XML error body, its status taken from the code that leads the
 * exception's message ("NNNN: category : detail").
 */
@Provider
public final class EDSAExceptionMapper implements ExceptionMapper<Exception> {

	private final Logger logger = Logger.getLogger(EDSAExceptionMapper.class.getName());

	@Override
	public final Response toResponse( Exception exception ) {
		if ( exception instanceof WebApplicationException ) {
			// Returned without logging, since such exceptions already carry their response.
			return ( (WebApplicationException) exception ).getResponse();
		}
		logger.error( "=*=Exception at request: ", exception );
		// toString() stands in when there is no message, so the text used below is never null.
		final String message = null != exception.getMessage() ? exception.getMessage() : exception.toString();
		return Response.status( getStatus( message ) ).type( MediaType.APPLICATION_XML )
				.entity( "<EDSA><Error>" + escape( message ) + "</Error></EDSA>" ).build();
	}

	private final int getStatus( String message ) {
		// A code is read only when the fifth character is a colon: "1008: Input..." gives "1008"
		// and 400, while "java.lang.NullPointerException" gives "" and 500.
		final String code = message.length() >= 5 && message.charAt( 4 ) == ':' ? message.substring( 0, 4 ) : "";
		switch ( code ) {
			case "1003":
			case "1008":
				return Response.Status.BAD_REQUEST.getStatusCode();
			case "1012":
				return Response.Status.UNAUTHORIZED.getStatusCode();
			case "1004":
			case "1009":
				return Response.Status.NOT_FOUND.getStatusCode();
			case "1001":
			case "1007":
			case "1010":
			case "1023":
			case "1024":
			case "1025":
				return Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
			default:
				return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}
	}

	private final String escape( String text ) {
		// '&' is replaced first, so the '&' introduced by "&lt;" and "&gt;" is not escaped a
		// second time.
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
}
