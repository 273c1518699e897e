package com.telnelio.edsa.internal.db;

import java.sql.Connection;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Source of JDBC connections; callers must close each returned Connection to hand it back.
 */
public interface DBService {
	
	/**
	 * This method getConnection from the connection pool
	 * 
	 * @return Connection
	 * @throws Exception
	 */
	public abstract Connection getConnection() throws Exception;
	

	/**
	 * This method getOracleDataSource from the connection pool
	 * 
	 * @return OracleDataSource
	 * @throws Exception
	 */
	public abstract OracleDataSource getOracleDataSource() throws Exception;
	
}
