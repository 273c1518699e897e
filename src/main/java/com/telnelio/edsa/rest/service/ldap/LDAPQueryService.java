package com.telnelio.edsa.rest.service.ldap;

import com.telnelio.edsa.rest.service.basic.EDSAService;

/**
 * It is base interface for ldap query services 
 * 
 */
public interface LDAPQueryService extends EDSAService{

}
