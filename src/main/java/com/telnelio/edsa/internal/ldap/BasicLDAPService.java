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

import org.apache.log4j.Logger;

/**
 * This <code>BasicLDAPService</code> class is an implementation of the
 * <code>LDAPService</code> interface. It uses basic JNDI mechanism to query
 * LDAP. It also supports retry mechanism if the connection to LDAP fails first
 * time.
 */
public final class BasicLDAPService implements LDAPService {

  /**
   * The Logger instance
   */
  private final Logger logger = Logger.getLogger(BasicLDAPService.class.getName()); //NOPMD
  
  /**
   * Single instance of DirContext. This provides a connection to LDAP server
   */
  private static DirContext context;

  /**
   * LDAP connection parameters
   */
  private String initialContextFactory;
  private String providerURL;
  private String securityPrincipal;
  private String securityCredential;
  private String securityAuthentication;

  /**
   * These below attributes are to support retry mechanism if connection is
   * lost/failed
   */
  private int maxRetryAttempt;
  private long retryAttemptInterval;
  private int retryCounter;

  /**
   * Stores the connection parameters and connects to LDAP.
   */
  public BasicLDAPService(final String initialContextFactory, final String providerURL,
    final String securityPrincipal, final String securityCredential, final String securityAuthentication,
    final int maxRetryAttempt, final long retryAttemptInterval) throws Exception {
    super();
    // These hold JNDI names, not the values themselves: both connect methods look each name up and
    // cast the bound object to String.
    this.initialContextFactory = initialContextFactory;
    this.providerURL = providerURL;
    this.securityPrincipal = securityPrincipal;
    this.securityCredential = securityCredential;
    this.securityAuthentication = securityAuthentication;
    this.maxRetryAttempt = maxRetryAttempt;
    this.retryAttemptInterval = retryAttemptInterval;
    // A failed connection does not make the constructor throw; it is only logged, so the shared
    // context may still be null afterwards, and getDirContext then reconnects lazily.
    createDirectoryContextOnStartup();
  }

  /**
   * This creates LDAP connection while the EDSA is starting up by reading
   * provided parameter. In case of any LDAP connectivity issues, EDSA will
   * retry with the provided max retry and interval values. If all the retry
   * attempts are over and EDSA is not able to connect, the failure is logged.
   * 
   * @return InitialDirContext
   */
  private final DirContext createDirectoryContextOnStartup() throws Exception {
    final Hashtable<String, String> env = new Hashtable<String, String>();
    try {
      logger.info("---Inside createDirectoryContextOnStartup retryCounter: " + this.retryCounter);

      // The counter is incremented before each try. With maxRetryAttempt 3 it runs from 1 to 4:
      // one first attempt plus three retries, each retry preceded by a sleep of
      // retryAttemptInterval milliseconds.
      this.retryCounter = this.retryCounter + 1;
      final Context ctx = new InitialContext();
      env.put(Context.INITIAL_CONTEXT_FACTORY, (String) ctx.lookup(this.initialContextFactory));
      env.put(Context.PROVIDER_URL, (String) ctx.lookup(this.providerURL));
      env.put(Context.SECURITY_PRINCIPAL, (String) ctx.lookup(this.securityPrincipal));
      env.put(Context.SECURITY_CREDENTIALS, (String) ctx.lookup(this.securityCredential));
      env.put(Context.SECURITY_AUTHENTICATION, (String) ctx.lookup(this.securityAuthentication));
      // This asks the JDK LDAP provider to pool the underlying connection; the contexts built
      // while running do not set this key.
      env.put("com.sun.jndi.ldap.connect.pool", "true");
      context = new InitialDirContext(env);
    } catch (final CommunicationException e) {
      logger.info("---Inside createDirectoryContextOnStartup not able to connect to LDAP");
      if (this.retryCounter <= this.maxRetryAttempt) {
        logger.debug("---Inside createDirectoryContextOnStartup waiting for: " + this.retryAttemptInterval
          + " msec(s) before retry");
        // This sleeps on the calling thread; an interrupt leaves as InterruptedException and ends
        // the retries.
        Thread.sleep(this.retryAttemptInterval);
        logger.info("---Inside createDirectoryContextOnStartup retrying for connection after: " + this.retryCounter
          + " attempts");
        // The retry is a recursive call, so stack depth grows with maxRetryAttempt. The nested
        // call assigns the static context itself, which is why its return value is not used.
        createDirectoryContextOnStartup();
      } else {
        logger.debug("---Inside createDirectoryContextOnStartup max attempt limit is reached : " + this.retryCounter);
        // Giving up is only logged; the method still returns the shared context, which may be
        // null.
        logger.fatal("=*=Exception at createDirectoryContextOnStartup: ", e);
      }
    } catch (final NamingException namingException) {
      // Other naming failures, such as a missing JNDI binding, are neither retried nor rethrown.
      logger.fatal("=*=Exception at createDirectoryContextOnStartup: ", namingException);
    }
    return context;
  }

  /**
   * This creates LDAP connection while the EDSA is running by reading the
   * provided parameter. In case of LDAP connectivity issues and if reattempting
   * is allowed, it retries once; otherwise it throws an Exception.
   * 
   * @return InitialDirContext
   */
  private final synchronized DirContext createDirectoryContextWhileRunning(final boolean isReattmemptToConnect)
    throws Exception {
    // The method is synchronized on this instance, so reconnects through it build one context at a
    // time. The result replaces the static context seen by every instance.
    final Hashtable<String, String> env = new Hashtable<String, String>();
    try {
      logger.info("---Inside createDirectoryContextWhileRunning: isReattmemptToConnect: " + isReattmemptToConnect);
      final Context ctx = new InitialContext();
      env.put(Context.INITIAL_CONTEXT_FACTORY, (String) ctx.lookup(this.initialContextFactory));
      env.put(Context.PROVIDER_URL, (String) ctx.lookup(this.providerURL));
      env.put(Context.SECURITY_PRINCIPAL, (String) ctx.lookup(this.securityPrincipal));
      env.put(Context.SECURITY_CREDENTIALS, (String) ctx.lookup(this.securityCredential));
      env.put(Context.SECURITY_AUTHENTICATION, (String) ctx.lookup(this.securityAuthentication));
      final DirContext droppedContext = context;
      context = new InitialDirContext(env);
      // The context this replaces is closed, so its connection is released.
      if (droppedContext != null) {
        droppedContext.close();
      }
    } catch (final CommunicationException e) {
      logger.info("---Inside createDirectoryContextWhileRunning not able to connect to LDAP");
      // When reattempting is allowed, one nested call runs with false, so a failure there throws
      // instead of recursing again. That gives at most two connection attempts, with no delay
      // between them.
      if (isReattmemptToConnect == false) {
        logger.fatal("=*=Exception at createDirectoryContextWhileRunning: ", e);
        throw new EDSAException("1007: LDAP connectivity issue : Not able to connect to LDAP");
      }
      logger.info("---Inside createDirectoryContextWhileRunning retrying to reconnect with LDAP");
      createDirectoryContextWhileRunning(false);
    } catch (final NamingException namingException) {
      logger.fatal("=*=Exception at createDirectoryContextWhileRunning: ", namingException);
      throw new EDSAException("1007: LDAP connectivity issue : Not able to connect to LDAP", namingException);
    }
    return context;
  }

  /**
   * This provides the LDAP connection.
   * 
   * @return DirContext
   * @throws Exception
   */
  public final DirContext getDirContext() throws Exception {
    logger.debug("---Inside getDirContext");
    // This reconnects only when no context exists, for example after startup gave up; a dropped
    // but non-null context is left for search to detect.
    if (context == null) {
      refreshLDAPConnection();
    }
    return context;
  }

  /**
   * This is to reconnect to LDAP in case the connection is dropped or failed.
   */
  public final void refreshLDAPConnection() throws Exception {
    logger.debug("---Inside refreshLDAPConnection");
    createDirectoryContextWhileRunning(true);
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
    logger.debug("---Inside search name: " + name + " & filter: " + filter + " & isReattmemptToConnect: "
      + isReattmemptToConnect);
    NamingEnumeration<?> answer = null;

    try {
      // Other NamingExceptions from the search, and an EDSAException from a failed reconnect
      // inside getDirContext, pass straight to the caller.
      answer = getDirContext().search(name, filter, searchControls);
    } catch (final CommunicationException e) {
      if (isReattmemptToConnect == false) {
        logger.error("=*=Exception at search: ", e);
        throw new EDSAException("1007: LDAP connectivity issue : Not able to connect to LDAP");
      }
      logger.debug("---Inside search found CommunicationException; Going to retry");
      // refreshLDAPConnection may itself make two connection attempts. The search is then repeated
      // once with reattempting off, so a second CommunicationException ends in EDSAException.
      refreshLDAPConnection();
      answer = search(name, filter, searchControls, false);
    }
    return answer;
  }

  /**
   * @return DirContext
   */
  public final static DirContext getContext() {
    return context;
  }

  /**
   * @param context
   */
  public final static void setContext(final DirContext context) {
    // The field is static, so this replaces the connection shared by all instances.
    BasicLDAPService.context = context;
  }

  /**
   * @return String
   */
  public final String getInitialContextFactory() {
    return this.initialContextFactory;
  }

  /**
   * @param initialContextFactory
   */
  public final void setInitialContextFactory(final String initialContextFactory) {
    // Setters only affect later reconnects; a context already built keeps the parameters it was
    // created with.
    this.initialContextFactory = initialContextFactory;
  }

  /**
   * @return String
   */
  public final String getProviderURL() {
    return this.providerURL;
  }

  /**
   * @param providerURL
   */
  public final void setProviderURL(final String providerURL) {
    this.providerURL = providerURL;
  }

  /**
   * @return String
   */
  public final String getSecurityPrincipal() {
    return this.securityPrincipal;
  }

  /**
   * @param securityPrincipal
   */
  public final void setSecurityPrincipal(final String securityPrincipal) {
    this.securityPrincipal = securityPrincipal;
  }

  /**
   * @return String
   */
  public final String getSecurityCredential() {
    return this.securityCredential;
  }

  /**
   * @param securityCredential
   */
  public final void setSecurityCredential(final String securityCredential) {
    this.securityCredential = securityCredential;
  }

  /**
   * @return String
   */
  public final String getSecurityAuthentication() {
    return this.securityAuthentication;
  }

  /**
   * @param securityAuthentication
   */
  public final void setSecurityAuthentication(final String securityAuthentication) {
    this.securityAuthentication = securityAuthentication;
  }

  /**
   * @return int
   */
  public final int getMaxRetryAttempt() {
    return this.maxRetryAttempt;
  }

  /**
   * @param maxRetryAttempt
   */
  public final void setMaxRetryAttempt(final int maxRetryAttempt) {
    this.maxRetryAttempt = maxRetryAttempt;
  }

  /**
   * @return long
   */
  public final long getRetryAttemptInterval() {
    return this.retryAttemptInterval;
  }

  /**
   * @param retryAttemptInterval
   */
  public final void setRetryAttemptInterval(final long retryAttemptInterval) {
    this.retryAttemptInterval = retryAttemptInterval;
  }
}
