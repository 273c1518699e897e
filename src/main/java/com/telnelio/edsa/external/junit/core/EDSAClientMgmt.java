/*
 * Wraps REST calls to one resource collection. Each method builds a fresh CXF WebClient from the
 * base URL, appends the resource path, adds any query parameters and issues one GET, POST, PUT or
 * DELETE. The filtered GET methods share one pattern: they return the decoded EDSACommandObject,
 * return null when the server answers with an error status, and rethrow any other failure. The
 * unfiltered GET lets every exception through, while create, update and delete hand back the raw
 * Response for the caller to inspect. No client state is kept between calls; only the two URLs set
 * at construction are shared.
 */
package com.telnelio.edsa.external.junit.core;

import com.telnelio.edsa.rest.resource.EDSACommandObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;

public final class EDSAClientMgmt {
    /**
     * Base address passed to WebClient.create on every call; objectUrl is appended to it as the
     * path.
     */
    private String  edsaURL;
    private String objectUrl = "";

    /**
     * Only stores the two URLs and contacts nothing, so a bad address first shows up when a
     * request method runs.
     */
    public EDSAClientMgmt(String edsaURL, String objectUrl) throws Exception {
        this.edsaURL = edsaURL;
        this.objectUrl = objectUrl;
    }

    /**
     * Sends the caller-chosen name and value as one query pair and decodes the body. For example,
     * fieldName Name and fieldValue Acme give GET objectUrl?Name=Acme.
     */
    public final EDSACommandObject getEDSACommandObjectByCRMObjectField(String fieldName, String fieldValue) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject  accounts = null;
        try {
            accounts  = client.path(objectUrl)
                    .query(fieldName,fieldValue)
                    .get(EDSACommandObject.class);
       } catch( Exception e) {
            // An error status arrives as WebApplicationException and yields null; any other
            // failure, such as an unreachable server, reaches the caller.
            if( e instanceof WebApplicationException ) {
                WebApplicationException webApplicationException = (WebApplicationException)e;
                // Prints the status to standard error before deciding, so a 404 appears in the
                // output even though the method then returns null.
                System.err.println(webApplicationException.getResponse().getStatus());
                if(webApplicationException.getResponse().getStatus() != Response.Status.OK.getStatusCode()) {
                    return null;
                }
            }
            // Reached for non-web failures and for a WebApplicationException whose status is 200;
            // both propagate unchanged.
            throw e;
        }
        return accounts;
    }

    /**
     * Uses the same null-on-error-status handling as the field lookup, with the parameter name
     * fixed to Industry and no status printing.
     */
    public final EDSACommandObject getEDSACommandObjectByIndustry(String industry) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject  accounts = null;
        try {
            accounts  = client.path(objectUrl)
                    .query("Industry",industry)
                    .get(EDSACommandObject.class);
        } catch( Exception e) {
            if( e instanceof WebApplicationException ) {
                WebApplicationException webApplicationException = (WebApplicationException)e;
                if(webApplicationException.getResponse().getStatus() != Response.Status.OK.getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }
        return accounts;
    }

    /**
     * Adds two query pairs, and the boolean is sent as text. For example, isDeleted true with
     * agent a1 gives IsDeleted=true&agent=a1.
     */
    public final EDSACommandObject getEDSACommandObjectByIsDeleted(boolean isDeleted, String agent) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject  accounts = null;
        try {
            accounts  = client.path(objectUrl)
                    .query("IsDeleted",isDeleted)
                    .query("agent",agent)
                    .get(EDSACommandObject.class);
         } catch( Exception e) {
            if( e instanceof WebApplicationException ) {
                WebApplicationException webApplicationException = (WebApplicationException)e;
                if(webApplicationException.getResponse().getStatus() != Response.Status.OK.getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }
        return accounts;
    }

    public final EDSACommandObject getEDSACommandObjectForAgent(String agent) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject  accounts = null;
        try {
            accounts  = client.path(objectUrl)
                    .query("agent",agent)
                    .get(EDSACommandObject.class);
        } catch( Exception e) {
            if( e instanceof WebApplicationException ) {
                WebApplicationException webApplicationException = (WebApplicationException)e;
                if(webApplicationException.getResponse().getStatus() != Response.Status.OK.getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }
        return accounts;
    }

    /**
     * Tenant counterpart of the agent lookup; an error status yields null rather than an
     * exception.
     */
    public final EDSACommandObject getEDSACommandObjectForTenant(String tenant) throws Exception {
           WebClient client = WebClient.create(edsaURL);
           EDSACommandObject  accounts = null;
           try {
               accounts  = client.path(objectUrl)
                       .query("tenant", tenant)
                       .get(EDSACommandObject.class);
           } catch( Exception e) {
               if( e instanceof WebApplicationException ) {
                   WebApplicationException webApplicationException = (WebApplicationException)e;
                   if(webApplicationException.getResponse().getStatus() !=  Response.Status.OK.getStatusCode()) {
                       return null;
                   }
               }
               throw e;
           }
           return accounts;
    }

    /**
     * Always adds isdeleted=false after the tenant pair. Query names are sent exactly as written,
     * and this lower-case name differs from the IsDeleted parameter used above.
     */
    public final EDSACommandObject getEDSACommandObjectForTenantWithDynamicQuery(String tenant) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject  accounts = null;
        try {
            accounts  = client.path(objectUrl)
                    .query("tenant", tenant)
                    .query("isdeleted","false")
                    .get(EDSACommandObject.class);
        } catch( Exception e) {
            if( e instanceof WebApplicationException ) {
                WebApplicationException webApplicationException = (WebApplicationException)e;
                if(webApplicationException.getResponse().getStatus() !=  Response.Status.OK.getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }
        return accounts;
    }

    /**
     * Agent version of the dynamic query, which likewise pins isdeleted to false.
     */
    public final EDSACommandObject getEDSACommandObjectForAgentWithDynamicQuery(String agent) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject  accounts = null;
        try {
            accounts  = client.path(objectUrl)
                    .query("agent", agent)
                    .query("isdeleted","false")
                    .get(EDSACommandObject.class);
        } catch( Exception e) {
            if( e instanceof WebApplicationException ) {
                WebApplicationException webApplicationException = (WebApplicationException)e;
                if(webApplicationException.getResponse().getStatus() !=  Response.Status.OK.getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }
        return accounts;
    }

    // get a List of all CRM Entity Objects
    public final EDSACommandObject getEDSACommandObject() throws Exception {
        // Unlike the filtered lookups, this has no catch, so an error status reaches the caller as
        // an exception instead of null.
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject eDSACommandObject = client.path(objectUrl)
                               .get(EDSACommandObject.class);
        return eDSACommandObject;
    }

    /**
     * A post with an entity returns the Response whatever its status, so the caller must check it.
     * The body is serialized from the given object, with encoding set to UTF-8.
     */
    public final Response createObject(EDSACommandObject eDSACommandObject) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        Response response=client.path(objectUrl)
                .encoding("UTF-8")
                .post(eDSACommandObject)
                ;
        return response;
    }

    /**
     * Same as createObject but issues PUT to the collection path. The URL carries no id, so which
     * record changes depends on the object sent.
     */
    public final Response updateObject(EDSACommandObject eDSACommandObject) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        Response response=client.path(objectUrl)
                .encoding("UTF-8")
                .put(eDSACommandObject)
                ;
        return response;
    }

    public final Response deleteObject(String accountId, String agentOrtenant, String agentOrTenantName) throws Exception {
        WebClient client = WebClient.create(edsaURL);
        // Builds the item URL with a slash; objectUrl accounts and accountId 42 give accounts/42.
        // The query name is itself an argument, so passing tenant and t1 appends ?tenant=t1.
        Response response=client.path(objectUrl+"/"+accountId)
                .query(agentOrtenant,agentOrTenantName)
                .encoding("UTF-8")
                .delete()
                ;
        return response;
    }
}
