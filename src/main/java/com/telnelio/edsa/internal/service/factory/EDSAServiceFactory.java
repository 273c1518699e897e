package com.telnelio.edsa.internal.service.factory;

import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.basic.EDSAService;

/**
 * 
 * Each factory implementation is responsible to create either tenant or agent specific service
 * implementation.
 * 
 */
public interface EDSAServiceFactory {

	/**
	 * Get EDSA Service based on given parameters.
	 * <p>
	 * 
	 * @param commandObject The command object which is received from one of the EDSA rest
	 *        service.
	 * @param userType The current user type who is requesting service operation.
	 * @return EDSAService Service instance based on the type
	 * @throws Exception In case if service can't be created.
	 */
	EDSAService getService(EDSACommandObject commandObject, CRMConstants.UserType userType) throws Exception;

}
