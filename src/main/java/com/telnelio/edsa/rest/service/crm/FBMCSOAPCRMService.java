/*
 * Adapts the CRM service interface to a SOAP IVR service, and only the query form of getObjects
 * does real work. It accepts two object types, ValidateUser and ChangePin, parses the query into
 * key/value pairs, converts the numeric fields, and calls the matching stub operation. The stub
 * comes from the injected session manager, which is given the request's tenant, username, password
 * and endpoint URL. A failed call other than an HTTP 401 invalidates that tenant's session and is
 * retried once with a newly fetched stub. Results go to FBMCMessageFormatUtils.processResponse to
 * build the returned command object, and every other operation throws an EDSAException with code
 * 1003 or 1004.
 */
package com.telnelio.edsa.rest.service.crm;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.custom.fbmc.FBMCMessageFormatUtils;
import com.telnelio.edsa.rest.service.crm.custom.fbmc.session.FBMCCRMSessionManager;
import com.fbmc.webservice.IVRServiceStub;

import org.apache.log4j.Logger;

/**
 * The Class FBMCSOAPCRMService.
 */
public final class FBMCSOAPCRMService extends CRMService {
	
	/** The logger. */
	private final Logger logger = Logger.getLogger(FBMCSOAPCRMService.class.getName());
	
	/** The c rm session manager. */
	private FBMCCRMSessionManager cRMSessionManager;
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#getObjectsCount(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject) throws Exception {
		// Counting is not offered by this backend, so the call fails with code 1003 whatever the
		// command object holds.
		throw new EDSAException("1003: Not supported : " + "Following operation is not supported by the FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#getObjectsCount(com.telnelio.edsa.rest.resource.EDSACommandObject, java.lang.String)
	 */
	@Override
	public final EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject, String query)
			throws Exception {
		// The query argument is ignored; the result is the same 1003 failure as the one-argument
		// form.
		throw new EDSAException("1003: Not supported : " + "Following operation is not supported by the FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#getObjects(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject) throws Exception {
		logger.debug("---Inside getObjects");
		// This overload reports code 1004 rather than the 1003 used by the other unsupported
		// operations.
		throw new EDSAException("1004: Not able to find : " + "Requested data not found at FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#getObjects(com.telnelio.edsa.rest.resource.EDSACommandObject, java.lang.String)
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query) throws Exception {
		// Dispatch compares the command's object type case-insensitively against the enum constant
		// names, and query must be non-null because both branches split it directly.
		logger.debug("---Inside getObjects with query [" + query+"]");
		
		// method: getObjects : Validate User
		if (eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.FBMCObjectType.ValidateUser.toString())) {
			// memberId and pin stay null unless a matching pair is found, and both are checked as
			// mandatory after parsing.
			String memberId = null;
			String pin = null;
			int pinInt = 0 ;
			// Splits on the literal, case-sensitive text "and" wherever it occurs, so
			// "memberid=123 and pin=4567" gives "memberid=123 " and " pin=4567", which are trimmed
			// below.
			String[] tokenizedQuery = query.split("and");
			
			if(tokenizedQuery != null){
				logger.debug("---Inside getObjects : tokenized to " + tokenizedQuery.length);
				for (String querystr : tokenizedQuery) {
					querystr=querystr.trim();
					// get the individual pairs set
					String[] criterion = querystr.split("=");
					// Only pairs with exactly one '=' are used: "pin=12=3" yields three parts and
					// "pin=" yields one, so both are skipped. Keys match case-insensitively,
					// unknown keys are ignored, and a repeated key keeps its last value.
					if(criterion!=null && criterion.length==2){
						if(criterion[0].trim().equalsIgnoreCase("memberid")){
							memberId = criterion[1].trim();
							logger.debug("---Vaildate User criterion is memberId : " + memberId);
						} else if(criterion[0].trim().equalsIgnoreCase("pin")){
							pin = criterion[1].trim();
							logger.debug("---Vaildate User criterion is pin : ****");
						} 
					}
				}
				
				//check for mandate data
				if(memberId!=null && pin!=null){
					// make sure pin is integer
					try{
						// parseInt accepts an optional sign and leading zeros, so "0042" becomes
						// 42. It rejects letters and values outside the int range such as
						// "9999999999", and each rejection ends as code 1008.
						pinInt = Integer.parseInt(pin); 
					}catch(Exception e){
						logger.error("---Inside getObjects: pin provided is not integer");
						throw new EDSAException("1008: Input value is not valid : "+
								" Input value not valid for object type :" + eDSACommandObject.getObjectType() + ", " + pin + ", " + memberId);
					}
					
					// The request carries memberId as text and the pin as the parsed int.
					IVRServiceStub.ValidateUser user = new IVRServiceStub.ValidateUser();
					user.setMemberId(memberId);
					user.setPin(pinInt);
					
					IVRServiceStub.ValidateUserResponse response = null;
					
					try{
						// The lookup sits inside the try, so a failure to obtain the stub takes
						// the same retry path as a failed call.
						IVRServiceStub stub = cRMSessionManager.getSoapBindingStubForTenant(eDSACommandObject.getTenant(),
								eDSACommandObject.getExternalUsername(),
								eDSACommandObject.getExternalPassword(),
								eDSACommandObject.getExternalEndpointURL());
				
						logger.info("---Inside getObjects: validating user using member id " + memberId + " and pin ****");
						response = stub.validateUser(user);
				
					}catch(Exception e){
						// A 401 in the message means the credentials were rejected, so no retry is
						// made with the same username and password and the caller gets code 1008.
						// The null check covers exceptions that have no message.
						if(e.getMessage() != null && e.getMessage().contains("Transport error: 401")){
							//authentication fail don't try again with wrong username and password
							logger.error("---Inside getObjects: failed to validate user : "+ e.getMessage());
							throw new EDSAException("1008: Input value is not valid : "+
									" Input value for basic authentication");
						}else{
							logger.error("---Inside getObjects: failed to validateuser : " + e.getMessage() +", reconnecting..." );
							// Any other failure drops the tenant's session before a stub is
							// requested again, which gives exactly one retry. If either the lookup
							// or the call fails a second time, the result is code 1024 with that
							// exception's message.
							cRMSessionManager.invalidateSession(eDSACommandObject.getTenant());
							//try again
							try{
								//reconnect
								IVRServiceStub stub = cRMSessionManager.getSoapBindingStubForTenant(eDSACommandObject.getTenant(),
										eDSACommandObject.getExternalUsername(),
										eDSACommandObject.getExternalPassword(),
										eDSACommandObject.getExternalEndpointURL());
				
								logger.info("---Inside getObjects: validate user for memberId " + memberId);
								response = stub.validateUser(user);
								
							}catch(Exception anotherException){
								logger.error("---Inside getObjects: failed to validate user at retry");
								throw new EDSAException("1024: FBMC service : Service error : " + anotherException.getMessage());
							}
						}
					}
					// response is still null here only if the stub returned null without throwing.
					if(response == null){
						logger.error("---Inside getObjects: null response from validate user");
						throw new EDSAException("1024: FBMC service : Service error : ");
					}else{
						logger.debug("---Inside getObjects: processing data");
						// Both the result wrapper and its SvcResult must be present. Their code
						// and message are only logged, not tested, so a non-success code still
						// flows into processResponse.
						if(response.getValidateUserResult()!=null && response.getValidateUserResult().getSvcResult()!=null){
							IVRServiceStub.SvcResult result = response.getValidateUserResult().getSvcResult();
							logger.info("Inside getObjects: validate user result code for memberId: " + memberId + ": " + result.getCode()+ ", message: " + result.getMessage());
						} else {
							logger.error("Inside getObjects: missing response result");
							throw new EDSAException("1024: FBMC service : Service error : ", "Missing validate user response result.");
						}
						
						// The whole ValidateUserResult is passed on, whereas ChangePin passes only
						// a code and a message.
						return FBMCMessageFormatUtils.processResponse(eDSACommandObject, response.getValidateUserResult()); 
					}

				}else{
					// Reached when either key is absent, for example a query of just
					// "memberid=123".
					logger.error("---Inside getObjects: employeeNumber and/or pin not provided.");
					throw new EDSAException("1008: Input value is not valid : Input value not valid for object type :" + eDSACommandObject.getObjectType());					
				}		

			}else{
				logger.error("---Inside getObjects: employeeNumber and pin not provided.");
				throw new EDSAException("1008: Input value is not valid : Input value not valid for object type :" + eDSACommandObject.getObjectType());
			}			

		} else if (eDSACommandObject.getObjectType().equalsIgnoreCase(CRMConstants.FBMCObjectType.ChangePin.toString())) {
			// Uses the same parsing scheme as ValidateUser, but the keys are employeeNumber and
			// pin, and both values must parse as int.
			String employeeNumber = null;
			String pin = null;
			int pinInt = 0 ;
			int employeeNumberInt = 0 ;
			String[] tokenizedQuery = query.split("and");
			
			if(tokenizedQuery != null){
				logger.debug("---Inside getObjects: tokenized to " + tokenizedQuery.length);
				for (String querystr : tokenizedQuery) {
					querystr=querystr.trim();
					// get the individual pairs set
					String[] criterion = querystr.split("=");
					if(criterion!=null && criterion.length==2){
						if(criterion[0].trim().equalsIgnoreCase("employeeNumber")){
							employeeNumber = criterion[1].trim();
							logger.debug("---Inside getObjects, employee Number " + employeeNumber);
						} else if(criterion[0].trim().equalsIgnoreCase("pin")){
							pin = criterion[1].trim();
							logger.debug("---Inside getObjects, pin ****");
						} 
					}
				}
				
				//check for mandate data
				if(employeeNumber!=null && pin!=null){
					// make sure pin and employee number are integer
					try{		
						// employeeNumber is parsed first, so a bad employee number fails before
						// the pin is checked, and either failure gives code 1008.
						employeeNumberInt = Integer.parseInt(employeeNumber);
						pinInt = Integer.parseInt(pin); 
					}catch(Exception e){
						logger.error("---Inside getObjects: employeeNumber or pin provided is not integer");
						throw new EDSAException("1008: Input value is not valid : "+
								"Input value not valid for object type :" + eDSACommandObject.getObjectType()+ ", " + pin + ", " + employeeNumber);
					}
					
					IVRServiceStub.ChangePin cpin = new IVRServiceStub.ChangePin();
					cpin.setEmployeeNumber(employeeNumberInt);
					cpin.setPin(pinInt); 
					
					IVRServiceStub.ChangePinResponse cResponse = null;
					
					try{
						// Stub lookup, 401 handling and the single retry follow the same rules as
						// the ValidateUser branch.
						IVRServiceStub stub = cRMSessionManager.getSoapBindingStubForTenant(eDSACommandObject.getTenant(),
								eDSACommandObject.getExternalUsername(),
								eDSACommandObject.getExternalPassword(),
								eDSACommandObject.getExternalEndpointURL());
				
						logger.info("---Inside getObjects: changepin for employee number " + employeeNumberInt);
						cResponse = stub.changePin(cpin);

					}catch(Exception e){
						if(e.getMessage() != null && e.getMessage().contains("Transport error: 401")){
							//authentication fail don't try again with wrong username and password
							logger.error("---Inside getObjects: failed to change pin : "+ e.getMessage());
							throw new EDSAException("1008: Input value is not valid : "+
									"Input value for basic authentication");
						}else{
							logger.error("---Inside getObjects: failed to change pin : " + e.getMessage() +", reconnecting..." );
							cRMSessionManager.invalidateSession(eDSACommandObject.getTenant());
							//try again
							try{
								//reconnect
								IVRServiceStub stub = cRMSessionManager.getSoapBindingStubForTenant(eDSACommandObject.getTenant(),
										eDSACommandObject.getExternalUsername(),
										eDSACommandObject.getExternalPassword(),
										eDSACommandObject.getExternalEndpointURL());

								logger.info("Inside getObjects: changepin for employee number : " + employeeNumberInt);
								cResponse = stub.changePin(cpin);
								
							}catch(Exception anotherException){
								logger.error("---Inside getObjects: failed to change pin at retry");
								throw new EDSAException("1024: FBMC service : Service error : " + anotherException.getMessage());
							}
						}
					}
					// A null here means the stub returned nothing without throwing, which is
					// reported as a generic 1024.
					if(cResponse== null){
						logger.error("---Inside getObjects: null response from change pin");
						throw new EDSAException("1024: FBMC service : Service error : ");
					}else{
						logger.debug("---Inside getObjects: change Pin response:");
						// The ChangePin response holds the SvcResult directly, with no wrapper
						// level to check.
						IVRServiceStub.SvcResult r = cResponse.getChangePinResult();
						if(r == null){
							throw new EDSAException("1024: FBMC service : Service error : ", "Missing change pin response result.");
						}
						logger.info("Inside getObjects: change Pin response Code: "+ r.getCode()+", Message: " + r.getMessage());
						// Only the code and message reach processResponse, through its
						// three-argument form.
						return FBMCMessageFormatUtils.processResponse(eDSACommandObject, r.getCode(), r.getMessage()); 
					}	
				}else{
					// Reached when employeeNumber or pin is absent, for example
					// "employeeNumber=42" alone.
					logger.error("---Inside getObjects: memberId and/or pin not provided for change pin.");
					throw new EDSAException("1008: Input value is not valid : Input value not valid for object type :" + eDSACommandObject.getObjectType());					
				}		

			}else{
				logger.error("---Inside getObjects: memberId and/or pin not provided for change pin.");
				throw new EDSAException("1008: Input value is not valid : Input value not valid for object type :" + eDSACommandObject.getObjectType());
			}			

		} else {
			//other SOAP based API
			throw new EDSAException("1003: Not supported : "  + " Following CRM object:" + eDSACommandObject.getObjectType() + ", is not supported by the EDSA");			
		}

	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#getObjects(com.telnelio.edsa.rest.resource.EDSACommandObject, java.lang.String, java.lang.String)
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query,String select)
			throws Exception {
		// Selecting fields is not offered, so this fails with 1003 regardless of query or select.
		throw new EDSAException("1003: Not supported : "+ "Following operation is not supported by the FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#getObjects(com.telnelio.edsa.rest.resource.EDSACommandObject, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select,
			String order) throws Exception {
		// Ordering is not offered either, and the request is rejected before any argument is read.
		throw new EDSAException("1003: Not supported : " + "Following operation is not supported by the FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#createObject(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject) throws Exception {
		// Creating records is not offered by this backend and always fails with code 1003.
		throw new EDSAException("1003: Not supported : " + "Following operation is not supported by the FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#updateObject(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommandObject) throws Exception {
		// Updates are rejected with 1003 in the same way as creates.
		throw new EDSAException("1003: Not supported : " + "Following operation is not supported by the FBMC CRM");
	}
	
	/* (non-Javadoc)
	 * @see com.telnelio.edsa.rest.service.crm.CRMService#deleteObject(com.telnelio.edsa.rest.resource.EDSACommandObject, java.lang.String)
	 */
	@Override
	public final boolean deleteObject(EDSACommandObject eDSACommandObject, String idToBeDeleted) throws Exception {
		// This method never returns false; it always throws 1003 instead.
		throw new EDSAException("1003: Not supported : " + "Following operation is not supported by the FBMC CRM");
	}

	/**
	 * Gets the c rm session manager.
	 *
	 * @return the cRMSessionManager
	 */
	public final FBMCCRMSessionManager getcRMSessionManager() {
		// Returns the manager exactly as it was set, which is null if the setter was never called.
		return cRMSessionManager;
	}

	/**
	 * Sets the c rm session manager.
	 *
	 * @param cRMSessionManager the cRMSessionManager to set
	 */
	public final void setcRMSessionManager(FBMCCRMSessionManager cRMSessionManager) {
		// Must be called before getObjects handles ValidateUser or ChangePin, because those
		// branches use the manager without a null check.
		this.cRMSessionManager = cRMSessionManager;
	}

}
