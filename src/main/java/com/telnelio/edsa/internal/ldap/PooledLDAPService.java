package com.telnelio.edsa.internal.ldap;

import com.telnelio.edsa.exception.EDSAException;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * This <code>PooledLDAPService</code> class is an implementation of the
 * <code>LDAPService</code> interface. It uses basic JNDI mechanism to query
 * LDAP. It also supports connection pooling for LDAP calls.
 */
public final class PooledLDAPService implements LDAPService {

  /**
   * The Logger instance
   */
  private static final Logger logger = Logger.getLogger(PooledLDAPService.class.getName()); // NOPMD

  /**
   * LDAP connection parameters
   */
  private String initialContextFactory;
  private String providerURL;
  private String securityPrincipal;
  private String securityCredential;
  private String securityAuthentication;

  /**
   * LDAP Pooling parameters
   */
  private String useConnectionPooling;
  private String connectionPoolInitSize;
  private String connectionPoolMaxSize;
  private String connectionTimeout;

  /**
   * LDAP pooling constants
   */
  private static final String CONNECTION_POOL_CONST = "com.sun.jndi.ldap.connect.pool";
  private static final String CONNECTION_POOL_INIT_SIZE = "com.sun.jndi.ldap.connect.pool.initsize";
  private static final String CONNECTION_POOL_MAX_SIZE = "com.sun.jndi.ldap.connect.pool.maxsize";
  private static final String CONNECTION_POOL_TIMEOUT = "com.sun.jndi.ldap.connect.pool.timeout";
  private static final String CONNECTION_POOL_DEBUG = "com.sun.jndi.ldap.connect.pool.debug";

  /**
   * Context to use for JNDI lookups
   */
  private Context context;

  /**
   * 
   * @param initialContextFactoryParam
   * @param providerURLParam
   * @param securityPrincipalParam
   * @param securityCredentialParam
   * @param securityAuthenticationParam
   * @param useConnectionPoolingParam
   * @param connectionPoolInitSizeParam
   * @param connectionPoolMaxSizeParam
   * @param connectionTimeoutParam
   * @throws Exception
   */
  public PooledLDAPService(final String initialContextFactoryParam, final String providerURLParam,
    final String securityPrincipalParam, final String securityCredentialParam,
    final String securityAuthenticationParam, final String useConnectionPoolingParam,
    final String connectionPoolInitSizeParam, final String connectionPoolMaxSizeParam,
    final String connectionTimeoutParam) throws Exception {
    super();
    initialContextFactory = initialContextFactoryParam;
    providerURL = providerURLParam;
    securityPrincipal = securityPrincipalParam;
    securityCredential = securityCredentialParam;
    securityAuthentication = securityAuthenticationParam;
    useConnectionPooling = useConnectionPoolingParam;
    connectionPoolInitSize = connectionPoolInitSizeParam;
    connectionPoolMaxSize = connectionPoolMaxSizeParam;
    connectionTimeout = connectionTimeoutParam;
    context = new InitialContext();
  }

  /**
   * This provides the LDAP connection.
   * 
   * @return DirContext
   * @throws Exception
   */
  public final DirContext getDirContext() throws Exception {
    final Hashtable<String, String> env = new Hashtable<String, String>();
    if (logger.isDebugEnabled()) {
      logger.debug("---Inside getDirContext, providerURL : " + context.lookup(providerURL) + ", securityPrincipal : "
        + context.lookup(securityPrincipal) + ", securityCredential : " + securityCredential
        + ", securityAuthentication : " + context.lookup(securityAuthentication));
    }
    // The connection settings are JNDI names looked up on every call, while the pooling sizes and
    // timeout below are given as they are to the JDK LDAP provider, which reads them only as system
    // properties.
    env.put(Context.INITIAL_CONTEXT_FACTORY, (String) context.lookup(initialContextFactory));
    env.put(Context.PROVIDER_URL, (String) context.lookup(providerURL));
    env.put(Context.SECURITY_PRINCIPAL, (String) context.lookup(securityPrincipal));
    env.put(Context.SECURITY_CREDENTIALS, (String) context.lookup(securityCredential));
    env.put(Context.SECURITY_AUTHENTICATION, (String) context.lookup(securityAuthentication));
    // useConnectionPooling must not be null. Any casing of "true" adds the pooling keys; anything
    // else opens an unpooled connection.
    if (useConnectionPooling.equalsIgnoreCase("true")) {
      env.put(CONNECTION_POOL_CONST, useConnectionPooling);
      System.setProperty(CONNECTION_POOL_INIT_SIZE, connectionPoolInitSize);
      System.setProperty(CONNECTION_POOL_MAX_SIZE, connectionPoolMaxSize);
      System.setProperty(CONNECTION_POOL_TIMEOUT, connectionTimeout);
      if (logger.isDebugEnabled()) {
        // Pool tracing from the JDK LDAP provider is switched on only while this logger is at
        // debug level.
        env.put(CONNECTION_POOL_DEBUG, "fine");
      }
      if (logger.isDebugEnabled()) {
        logger.debug("---Inside getDirContext, connection pooling is enabled");
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug("---Inside getDirContext, connection pooling is =*NOT*= enabled; Creating a new connection");
    }
    return new InitialDirContext(env);
  }

  /**
   * This provides the LDAP connection.
   * 
   * @return LdapContext
   * @throws Exception
   */
  public final LdapContext getLDAPContext() throws Exception {
    final Hashtable<String, String> env = new Hashtable<String, String>();
    if (logger.isDebugEnabled()) {
      logger.debug("---Inside getLDAPContext, providerURL : " + context.lookup(providerURL) + ", securityPrincipal : "
        + context.lookup(securityPrincipal) + ", securityCredential : " + securityCredential
        + ", securityAuthentication : " + context.lookup(securityAuthentication));
    }
    env.put(Context.INITIAL_CONTEXT_FACTORY, (String) context.lookup(initialContextFactory));
    env.put(Context.PROVIDER_URL, (String) context.lookup(providerURL));
    env.put(Context.SECURITY_PRINCIPAL, (String) context.lookup(securityPrincipal));
    env.put(Context.SECURITY_CREDENTIALS, (String) context.lookup(securityCredential));
    env.put(Context.SECURITY_AUTHENTICATION, (String) context.lookup(securityAuthentication));
    if (useConnectionPooling.equalsIgnoreCase("true")) {
      env.put(CONNECTION_POOL_CONST, useConnectionPooling);
      System.setProperty(CONNECTION_POOL_INIT_SIZE, connectionPoolInitSize);
      System.setProperty(CONNECTION_POOL_MAX_SIZE, connectionPoolMaxSize);
      System.setProperty(CONNECTION_POOL_TIMEOUT, connectionTimeout);
      if (logger.isDebugEnabled()) {
        env.put(CONNECTION_POOL_DEBUG, "fine");
      }
      if (logger.isDebugEnabled()) {
        logger.debug("---Inside getLDAPContext, connection pooling is enabled");
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug("---Inside getLDAPContext, connection pooling is =*NOT*= enabled; Creating a new connection");
    }
    // No connection request controls are passed.
    return new InitialLdapContext(env, null);
  }

  /**
   * Used to search the LDAP. In case if the connection is dropped/failed, then
   * this tries to reconnect LDAP and search again.
   * 
   * @return NamingEnumeration
   * @throws Exception
   */
  @Override
  public final NamingEnumeration<?> search(final String name, final String filter,
    final SearchControls searchControls, final boolean isReattmemptToConnect) throws Exception {
    if (logger.isDebugEnabled()) {
      logger.debug("---Inside search name: " + name + " & filter: " + filter + " & isReattmemptToConnect: "
        + isReattmemptToConnect);
    }

    // This local shadows the lookup context field, so the close calls below act on the connection
    // from getDirContext. Because it sits outside the try, a CommunicationException while
    // connecting is not retried here.
    final DirContext context = getDirContext();
    NamingEnumeration< ? > answer = null;

    try {
      answer = context.search(name, filter, searchControls);
      // To close the LDAP connection.
      context.close();
    } catch (final CommunicationException e) {
      if (isReattmemptToConnect) {
        logger.debug("---Inside search found CommunicationException; Going to retry");
        // The retry calls search again, which opens its own context through getDirContext and
        // closes it itself; this call's context is still closed in finally.
        answer = search(name, filter, searchControls, false);
      } else {
        logger.error("=*=Exception at search: ", e);
        throw new EDSAException("1007: LDAP connectivity issue : Not able to connect to LDAP");
      }
    } finally {
      // This runs on every path, including after the explicit close above. An EDSAException thrown
      // here replaces any exception already leaving the try or catch block.
      try {
        if (context != null) {
          context.close();
        }
      } catch (final NamingException e) {
        throw new EDSAException("1007: LDAP connectivity issue : Not able to close LDAP connection");
      }
    }
    return answer;
  }

  /**
   * @return String
   */
  @Override
  public final String toString() {
    return "PooledLDAPService [connectionPoolInitSize=" + connectionPoolInitSize + ", connectionPoolMaxSize="
      + connectionPoolMaxSize + ", connectionTimeout=" + connectionTimeout + ", initialContextFactory="
      + initialContextFactory + ", providerURL=" + providerURL + ", securityAuthentication=" + securityAuthentication
      + ", securityCredential=" + securityCredential + ", securityPrincipal=" + securityPrincipal
      + ", useConnectionPooling=" + useConnectionPooling + "]";
  }
}
