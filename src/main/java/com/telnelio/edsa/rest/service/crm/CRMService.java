package com.telnelio.edsa.rest.service.crm;

import com.telnelio.edsa.rest.service.basic.EDSAService;

/*
 * This class will provide CRM abstraction layer.
 */
public abstract class CRMService implements EDSAService {

	/**
	 * Gets the tenant id.
	 * 
	 * @param agentId the agent id
	 * @param splitString the split string
	 * @return	- tenantId is extracted and returned
	 */
	public final String getTenantId(String agentId, String splitString) {
		
		String tenantId = "";
		String[] agentIdArray = null;
		
		// splitString is a regex, so "." or "|" must be escaped; with no match the whole agentId
		// comes back.
		agentIdArray = agentId.split(splitString);
		tenantId = agentIdArray[0];
		
		return tenantId;
		
	}
	
}
