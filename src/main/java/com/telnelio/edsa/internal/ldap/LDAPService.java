package com.telnelio.edsa.internal.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;

/**
 * An interface defining LDAP operations
 */
public interface LDAPService {

  /**
   * Search LDAP
   * 
   * @param name
   * @param filter
   * @param searchControls
   * @param isReattmemptToConnect
   * @return NamingEnumeration
   */
  NamingEnumeration<?> search(String name, String filter, SearchControls searchControls,
    boolean isReattmemptToConnect) throws Exception;
}
