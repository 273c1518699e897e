/*
 * STAND-IN for the client side of Oracle's JDBC driver, over the H2 stand-in database. Serves
 * URLs "jdbc:edsa-oracle:" followed by an H2 URL and hands on H2's connections with only two
 * differences, where Oracle's driver gives what H2's does not:
 * - the value of a BLOB column (ResultSet getObject and getBlob, of a Statement or a
 *   PreparedStatement) is an oracle.sql.BLOB holding the bytes;
 * - getTypeMap gives a modifiable map, never null (setTypeMap keeps the map given).
 * Registered through META-INF/services/java.sql.Driver, so DBCP finds it by the URL.
 */
package com.telnelio.edsa.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import oracle.sql.BLOB;

public final class OracleClientDriver implements Driver {

	public static final String URL_PREFIX = "jdbc:edsa-oracle:";

	static {
		try {
			DriverManager.registerDriver(new OracleClientDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = new org.h2.Driver().connect(url.substring(URL_PREFIX.length()), info);
		return (Connection) wrap(Connection.class, connection, new AtomicReference<Map<String, Class<?>>>(new HashMap<>()));
	}

	/**
	 * Hands the calls on to the target; a Statement or ResultSet it answers is wrapped in turn,
	 * a Blob that a ResultSet answers becomes a BLOB.
	 */
	private static Object wrap(Class<?> type, Object target, AtomicReference<Map<String, Class<?>>> typeMap) {
		return Proxy.newProxyInstance(OracleClientDriver.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, arguments) -> {
					if (type == Connection.class && "getTypeMap".equals(method.getName())) {
						return typeMap.get();
					}
					if (type == Connection.class && "setTypeMap".equals(method.getName())) {
						typeMap.set(arguments[0] == null ? new HashMap<>() : castTypeMap(arguments[0]));
						return null;
					}
					Object result;
					try {
						result = method.invoke(target, arguments);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					Class<?> returnType = method.getReturnType();
					if (result != null && (returnType == ResultSet.class || Statement.class.isAssignableFrom(returnType))) {
						return wrap(returnType, result, typeMap);
					}
					if (result instanceof Blob && type == ResultSet.class) {
						Blob blob = (Blob) result;
						return new Bytes(blob.getBytes(1, (int) blob.length()));
					}
					return result;
				});
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Class<?>> castTypeMap(Object map) {
		return (Map<String, Class<?>>) map;
	}

	/** The value of a BLOB column, holding its bytes. */
	private static final class Bytes extends BLOB {

		private final byte[] bytes;

		Bytes(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public long length() {
			return bytes.length;
		}

		@Override
		public byte[] getBytes(long position, int length) {
			int from = (int) position - 1;
			return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + length));
		}

		@Override
		public byte[] getBytes() {
			return bytes.clone();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
