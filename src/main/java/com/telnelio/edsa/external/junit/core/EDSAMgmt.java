package com.telnelio.edsa.external.junit.core;

import com.telnelio.edsa.rest.resource.EDSACommandObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.cxf.jaxrs.client.WebClient;

/**
 * EDSAMgmt class can be re-used for testing different REST Management calls
 * all thats required is the URL to hit using constructor input
 *
 */
public class EDSAMgmt {

    private String edsaURL = null;
    private String objectUrl = "";

    JAXBContext context;
    Unmarshaller unmarshaller;

    public EDSAMgmt(String edsaURL, String objectUrl) throws Exception {
        this.edsaURL = edsaURL;
        this.objectUrl = objectUrl;

        // Building the JAXB context can fail, which is why the constructor declares Exception.
        context = JAXBContext.newInstance(EDSACommandObject.class);
        unmarshaller = context.createUnmarshaller();
    }

    // Soap UI equal test case service : getAccountById
    public EDSACommandObject getAccountById(String accountId) throws Exception {
        // create a client for remote access
        // to JAX-RS service
        WebClient client = WebClient.create(edsaURL);
        // A new WebClient per call keeps the path at edsaURL plus objectUrl, since path() appends
        // to the client's current address.
        EDSACommandObject eDSACommandObject = null;

        // Process the responses
        try {
            // Call the EDSA service to get the Automation Account entity
            // returned
            eDSACommandObject = client.path(objectUrl)
                    .query("Id", accountId).get(EDSACommandObject.class);
        } catch (Exception e) {
            // A web exception with a non-OK status ends in null; any other failure, such as an
            // unreachable service or an unreadable reply, reaches the caller.
            if (e instanceof WebApplicationException) {
                // A non-OK status means there is no object to return
                WebApplicationException badRequest = (WebApplicationException) e;
                // Only a web exception with a non-OK status takes this early return.
                if (badRequest.getResponse().getStatus() != Response.Status.OK
                        .getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }

        return eDSACommandObject;
    }

    // Soap UI equal test case service : getEDSCommandObjectByIndustry
    public EDSACommandObject getEDSACommandObjectByIndustry(String industry)
            throws Exception {

        // create a client for remote access
        // to JAX-RS service
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject accounts = null;

        // Process the responses
        try {
            // Call the EDSA service to get the
            // EDSACommandObjects returned
            accounts = client.path(objectUrl)
                    .query("Industry", industry).get(EDSACommandObject.class);

        } catch (Exception e) {
            if (e instanceof WebApplicationException) {
                // A non-OK status means there is no object to return
                WebApplicationException badRequest = (WebApplicationException) e;
                // As in getAccountById, only a non-OK status leads to null here.
                if (badRequest.getResponse().getStatus() != Response.Status.OK
                        .getStatusCode()) {
                    return null;
                }
            }
            throw e;
        }

        return accounts;
    }

    // Soap UI equal test case service : getEDSACommandObject
    public EDSACommandObject getEDSACommandObject() throws Exception {

        // create a client for remote access
        // to JAX-RS service
        WebClient client = WebClient.create(edsaURL);
        EDSACommandObject eDSACommandObject = null;

        // Unlike the lookups above, nothing is caught here, so any failure from the call reaches
        // the caller.
        eDSACommandObject = client.path(objectUrl).get(
                EDSACommandObject.class);
        return eDSACommandObject;
    }

    // Soap UI equal test case service : createObject
    public Response createObject(EDSACommandObject eDSACommandObject)
            throws Exception {

        // create a client for remote access
        // to JAX-RS service
        WebClient client = WebClient.create(edsaURL);
        Response response = null;

        // Find a way to keep JSON and Form rest calls in same test case
        response = client.path(objectUrl).encoding("UTF-8")
                .post(eDSACommandObject);

        return response;
    }

    // Soap UI equal test case service : updateObject
    public Response updateObject(EDSACommandObject eDSACommandObject)
            throws Exception {

        // create a client for remote access
        // to JAX-RS service
        WebClient client = WebClient.create(edsaURL);
        Response response = null;
        // As with create, the status is left for the caller to check.
        response = client.path(objectUrl).encoding("UTF-8")
                .put((eDSACommandObject));

        return response;
    }

    // Soap UI equal test case service : deleteObject
    public Response deleteObject(String accountId, String agentOrtenant,
                                 String agentOrTenantName) throws Exception {

        // create a client for remote access
        // to JAX-RS service
        WebClient client = WebClient.create(edsaURL);
        Response response = null;

        // Call the EDSA Remote service to delete
        response = client.path(objectUrl + "/" + accountId)
                .query(agentOrtenant, agentOrTenantName)
                .encoding("UTF-8").delete();

        return response;
    }

}
