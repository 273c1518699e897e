/*
 * STAND-IN starter. Starts, in one JVM, what EDSA talks to and that is not to be had here:
 * - the Oracle database: an H2 database in Oracle mode, served over TCP, loaded with the schema
 *   of src/main/resources and the sample rows of stubs/resources/edsa-sample-data.sql;
 * - the LDAP directory: an UnboundID in-memory directory without schema checking, loaded from
 *   stubs/resources/edsa.ldif;
 * - the WAPI CRM server: WAPIServer.
 * Ports: -Dedsa.stubs.dbPort (9092), -Dedsa.stubs.ldapPort (10389), -Dedsa.stubs.wapiPort (8091).
 */
package com.telnelio.edsa.stubs;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.tools.Server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public final class StandIns {

	public static final String LDAP_MANAGER = "cn=Directory Manager";
	public static final String LDAP_PASSWORD = "edsa";
	public static final String WAPI_USER = "wapiuser";
	public static final String WAPI_PASSWORD = "wapipass";

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		Server.createTcpServer("-tcpPort", String.valueOf(Integer.getInteger("edsa.stubs.dbPort", 9092))).start();
		// kept open, so the in-memory database lives as long as this JVM
		loadDatabase("jdbc:h2:mem:edsa;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
		startDirectory(Integer.getInteger("edsa.stubs.ldapPort", 10389));
		new WAPIServer(Integer.getInteger("edsa.stubs.wapiPort", 8091), WAPI_USER, WAPI_PASSWORD);
		System.out.println("EDSA stand-ins are running");
	}

	/**
	 * Creates the database of the URL with the EDSA schema and the sample rows.
	 *
	 * @return a connection, to be kept open while the database is used
	 */
	public static Connection loadDatabase(String url) throws Exception {
		Connection connection = DriverManager.getConnection(url, "edsa", "edsa");
		Statement statement = connection.createStatement();
		statement.execute("RUNSCRIPT FROM 'classpath:/edsa-schema.sql'");
		statement.execute("RUNSCRIPT FROM 'classpath:/edsa-sample-data.sql'");
		statement.close();
		return connection;
	}

	/**
	 * Starts the directory on the port of localhost (0: any free port).
	 */
	public static InMemoryDirectoryServer startDirectory(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=whitepj.net", "o=directory.example");
		config.addAdditionalBindCredentials(LDAP_MANAGER, LDAP_PASSWORD);
		config.setSchema(null);
		config.setGenerateOperationalAttributes(false);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getByName("localhost"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(StandIns.class.getResourceAsStream("/edsa.ldif")));
		server.startListening();
		return server;
	}
}
