/*
 * Builds an Axis2 IVRServiceStub for the FBMC service, choosing its endpoint and optionally
 * attaching HTTP basic credentials. Any failure while building it surfaces as an EDSAException
 * with code 1000 that wraps the cause.
 */
package com.telnelio.edsa.rest.service.crm.custom.fbmc;

import com.telnelio.edsa.exception.EDSAException;
import com.fbmc.webservice.IVRServiceStub;

import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;

public final class FBMCSOAPClient {

    private final Logger logger = Logger.getLogger(FBMCSOAPClient.class.getName());
    
    /**
     * This method creates SOAP client with basic credentials.
     */
    public final synchronized IVRServiceStub createSoapBinding(final String username,
                                                               final String password,
                                                               final String endPointURL)  {
        
        if(logger.isDebugEnabled())
            logger.debug("---Inside createSoapBinding: started with username : " + username);
        
        IVRServiceStub stub = null;
        try {
            // Both a null and an empty URL fall back to the stub's no-argument constructor and its
            // built-in endpoint.
            if(endPointURL != null && !endPointURL.equals(""))
            {
                stub = new IVRServiceStub(endPointURL);
                logger.info("---Inside createSoapBinding: using endpoint url " + endPointURL);
            }
            else
            {
                stub = new IVRServiceStub();
                logger.info("---Inside createSoapBinding: using default endpoint URL");
            }
            // Engages the Axis2 addressing module on the stub's service client before any call is
            // made.
            stub._getServiceClient().engageModule("addressing");
            
            // Credentials are attached only when both values are non-null. Empty strings still
            // count as given, while a username without a password sends no authentication at all.
            if(username != null && password != null) 
            {
                logger.info("---Inside createSoapBinding: doing basic authentication");
                // for debugging only
                if(logger.isDebugEnabled())
                   logger.debug("---Inside createSoapBinding: doing basic authentication using " + username);
                HttpTransportProperties.Authenticator basicAuth = new HttpTransportProperties.Authenticator();
                basicAuth.setUsername(username);
                basicAuth.setPassword(password);
                Options clientOptions = stub._getServiceClient().getOptions();
                // Stored in the service client's options, so the credentials travel with every
                // call made through this stub.
                clientOptions.setProperty(HTTPConstants.AUTHENTICATE, basicAuth);
            }
            else
            {
               logger.info("---Inside createSoapBinding: no authentication crendential provided");              
            }
            logger.debug("---Inside createSoapBinding: Soap client stub is ready.");
        }
        catch(Exception e)
        {
            logger.error("=*=Inside createSoapBinding", e);
            // Checked and runtime failures alike, including from the stub constructors and
            // engageModule, are logged and rethrown as this single exception type, with the
            // original kept as the cause.
            throw new EDSAException("1000: EDSA internal issue : Service exception while creating FBMC stub", e);
        }
        return stub;
    }
}
