package com.telnelio.edsa.internal.db;

import com.telnelio.edsa.exception.EDSAException;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * All pool state is static, so every instance shares one pool per kind; the last constructor or
 * setter to run decides what getConnection hands out.
 */
public final class OLTPDBService implements DBService{
	private final Logger logger = Logger.getLogger(OLTPDBService.class.getName());

	private static BasicDataSource basicDataSource = null;
	private static OracleDataSource oracleDataSource = null;
	private static boolean basicDataSourceConsStatus = false;
	private static boolean oracleDataSourceConsStatus = false;
	/**
	 * The DBCP constructor sets this and the JNDI constructor clears it, so getConnection uses the
	 * pool of the last instance built.
	 */
	private static boolean useDBCPooling = false;
	
	/**
	 * OLTPDBService Constructor to create Database connection pool
	 * with the given OLTP DB parameters
	 * 
	 * @throws Exception
	 */
	public OLTPDBService(final String userName, final String password, final String defaultMaxIdle, 
			final String defaultMaxActive, final String defaultMaxWait, final String defaultInitialLimit, 
			final String url) throws Exception {
		logger.info("---Inside OLTPDBService constructor creating DB source with DBCP refrence");
		createApacheDataSource(userName, password,defaultMaxIdle,defaultMaxActive,defaultMaxWait,defaultInitialLimit,url);
		// Set only after the pool is built, so a parse failure leaves the connection mode as it
		// was.
		useDBCPooling=true;
	}
	
	/**
	 * OLTPDBService Constructor to create Database connection pool using an OracleDataSource provided by JNDI.
	 * 
	 * @param jndiResourceName Path to where the data source is defined on the server.
	 * @throws Exception
	 */
	public OLTPDBService(final String jndiResourceName) throws Exception {
		logger.info("---Inside OLTPDBService constructor creating DB source with JNDI refrence: " + jndiResourceName);
		createOracleDataSourceWithJNDI(jndiResourceName);
		useDBCPooling = false;
	}
	
	 /**
     * This method creates the DBCP
     * 
     * @param userName
     * @param password
     * @param defaultMaxIdle
     * @param defaultMaxActive
     * @param defaultMaxWait
     * @param defaultInitialLimit
     * @param url
     */
	public final void createApacheDataSource(final String userName, final String password, final String defaultMaxIdle, 
			final String defaultMaxActive, final String defaultMaxWait, final String defaultInitialLimit, 
			final String url) throws Exception {
    	// The password is left out of this log line.
    	logger.info("---Inside createApacheDataSource: " +
    			"userName: "+userName+
    			" & defaultMaxIdle: "+defaultMaxIdle+
    			" & defaultMaxActive: "+defaultMaxActive+
    			" & defaultMaxWait: "+defaultMaxWait+
    			" & defaultInitialLimit: "+defaultInitialLimit+ 
    			" & url: "+url);

    	int maxIdle = 0;
    	int maxActive = 0;
    	int maxWait = 0;
    	int initialLimit = 0;
    	
    	// All four values are parsed before the shared pool is replaced, so a null, blank or
    	// non-numeric value, such as "10 ", throws without touching the existing pool.
    	try{
    		maxIdle = Integer.parseInt(defaultMaxIdle);
    		maxActive = Integer.parseInt(defaultMaxActive);
    		maxWait = Integer.parseInt(defaultMaxWait);
    		initialLimit = Integer.parseInt(defaultInitialLimit);
    	}catch(NumberFormatException numberFormatException){
    		throw new EDSAException("1002: EDSA internal property not found : "
    				+ " DB properties: 'Default_Max_Idle/Default_Max_Active/Default_Max_Wait/Default_Initial_Limit'", 
    				numberFormatException);
    	}

    	// The pool this replaces is closed, so its idle connections are released.
    	if (basicDataSource != null) {
    		basicDataSource.close();
    	}
    	basicDataSource = new BasicDataSource();
    	basicDataSource.setDriverClassName("oracle.jdbc.OracleDriver");
    	basicDataSource.setUsername(userName);
    	basicDataSource.setPassword(password);
    	basicDataSource.setUrl(url);
    	basicDataSource.setMaxActive(maxActive);
    	basicDataSource.setMaxIdle(maxIdle);
    	// Milliseconds to wait for a free connection once maxActive are in use.
    	basicDataSource.setMaxWait(maxWait);
    	basicDataSource.setInitialSize(initialLimit);
    	basicDataSource.setDefaultAutoCommit(true);
    	basicDataSource.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    	// Set only after every property is applied; until then getConnection refuses this pool.
    	basicDataSourceConsStatus = true;
    }
    
    
    
    /**
     * This method creates the DBCP using JNDI.
     * 
     * @param jndiResourceName Path to where the data source is defined on the server.
     */
    public final void createOracleDataSourceWithJNDI(final String jndiResourceName) throws Exception{
    	logger.info("---Inside createOracleDataSourceWithJNDI");
    	try {
    		Context initCtx = new InitialContext();
    		// Only NamingException is wrapped; a bound object that is not an OracleDataSource
    		// throws ClassCastException directly.
    		oracleDataSource = (OracleDataSource) initCtx.lookup(jndiResourceName);
    		
    		oracleDataSourceConsStatus=true;
		} catch (NamingException namingException) {
    		throw new EDSAException("1002: EDSA internal property not found : " +
    				"Problem in reading JNDI property for DB configuration:" +
    				jndiResourceName,namingException);
		}    	
    }
    
    
    
    /**
	 * This method get database connection from the connection pool
	 * 
	 * @return Connection
	 * @throws Exception
	 */
    public final synchronized Connection getConnection() throws Exception {
		Connection connection =null;
		// The mode flag, not which source is non-null, picks the pool; the ready flag turns a pool
		// that was never built into error 1010 instead of a NullPointerException.
		if(useDBCPooling){
			if(basicDataSourceConsStatus){
				connection = basicDataSource.getConnection();
			}else{
				throw new EDSAException("1010: DB issue : basicDataSource connection pool is not initialized");
			}
		}
		else{
			if(oracleDataSourceConsStatus){
				connection = oracleDataSource.getConnection();
			}else{
				throw new EDSAException("1010: DB issue : oracleDataSource connection pool is not initialized");
			}
		}
		return connection;
	}
    
    
    
    /**
	 * @return BasicDataSource
	 */
	public final BasicDataSource getBasicDataSource() {
		return basicDataSource;
	}
	
	
	/**
	 * This method sets basicDataSource in the connection pool
	 * 
	 * @param basicDataSource
	 */
	public final void setBasicDataSource(final BasicDataSource basicDataSource) {
		// Assigns the class-wide field for all instances and leaves the ready flags as they are,
		// so this alone does not let getConnection use the pool.
		this.basicDataSource = basicDataSource;
	}
	
	
	/**
	 * This method getOracleDataSource from the connection pool
	 * 
	 * @return OracleDataSource
	 */
	public final OracleDataSource getOracleDataSource() {
		return oracleDataSource;
	}
	
	
	/**
	 * This method sets oracleDataSource in the connection pool
	 * 
	 * @param oracleDataSource
	 */
	public final void setOracleDataSource(final OracleDataSource oracleDataSource) {
		// Class-wide like the field above; the ready flag stays false unless the JNDI constructor
		// succeeded.
		this.oracleDataSource = oracleDataSource;
	}
}
