/*
 * Builds the Spring context from edsa-context.xml once per JVM, over an H2 in-memory database, an
 * LDAP directory and a WAPI HTTP server started in-process, and lets tests call the REST services
 * directly. context() starts the servers and publishes their addresses as system properties and
 * JNDI entries before loading the beans. Every helper goes through it, so all test classes in a
 * run share one database and one session cache. Requests are replayed with a UriInfo built from
 * name=value strings, and any exception becomes the exception mapper's response, as on the server.
 */
package com.telnelio.edsa;

import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.CRMSessionService;
import com.telnelio.edsa.rest.service.EDSAExceptionMapper;
import com.telnelio.edsa.rest.service.EDSAObjectService;
import com.telnelio.edsa.stubs.OracleClientDriver;
import com.telnelio.edsa.stubs.StandIns;
import com.telnelio.edsa.stubs.WAPIServer;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBContext;

import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The EDSA beans as edsa-context.xml joins them, over in-process stand-ins (H2 through the Oracle
 * driver stand-in, LDAP directory, WAPI server), and calls of the REST resources as the server
 * makes them: a failed call is answered by the exception mapper.
 */
public final class EDSATestContext implements InitialContextFactory {

	/**
	 * Answered by the JNDI context from getInitialContext; filled before the Spring context is
	 * created so that lookups made while it is built find these entries.
	 */
	private static final Map<String, Object> jndiBindings = new HashMap<String, Object>();
	private static ApplicationContext context;

	/**
	 * If any step throws, context stays null and the next call repeats the whole setup, loading
	 * the database again.
	 */
	public static synchronized ApplicationContext context() {
		if (context == null) {
			try {
				// MODE=Oracle asks H2 for Oracle-compatible syntax, DB_CLOSE_DELAY=-1 keeps the
				// in-memory database alive for the JVM's lifetime, and NON_KEYWORDS=VALUE lets
				// VALUE serve as an identifier.
				String url = "jdbc:h2:mem:edsatest;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
				StandIns.loadDatabase(url);
				// OLTP and OLAP get the same URL, so both pools read the same data.
				System.setProperty("edsa.oltp.url", OracleClientDriver.URL_PREFIX + url);
				System.setProperty("edsa.olap.url", OracleClientDriver.URL_PREFIX + url);
				// The listening port is read back from the started directory, so the LDAP URL
				// below matches whatever port it got.
				int ldapPort = StandIns.startDirectory(0).getListenPort();
				jndiBindings.put("java:comp/env/edsa/ldap/initialContextFactory", "com.sun.jndi.ldap.LdapCtxFactory");
				jndiBindings.put("java:comp/env/edsa/ldap/providerURL", "ldap://localhost:" + ldapPort);
				jndiBindings.put("java:comp/env/edsa/ldap/securityPrincipal", StandIns.LDAP_MANAGER);
				jndiBindings.put("java:comp/env/edsa/ldap/securityCredential", StandIns.LDAP_PASSWORD);
				jndiBindings.put("java:comp/env/edsa/ldap/securityAuthentication", "simple");
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, EDSATestContext.class.getName());
				WAPIServer wAPIServer = new WAPIServer(0, StandIns.WAPI_USER, StandIns.WAPI_PASSWORD);
				System.setProperty("edsa.wapi.baseURL", "http://localhost:" + wAPIServer.getPort() + "/wapi");
				// Created last, after every property and binding it may read is in place.
				context = new ClassPathXmlApplicationContext("edsa-context.xml");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	public static <T> T bean(String name, Class<T> type) {
		return context().getBean(name, type);
	}

	/** Serves the env-entries of web.xml to the LDAP service. */
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		// lookup keys on the argument's string form, so an unknown name gives null; every other
		// Context method returns null, and the environment is ignored.
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, arguments) -> "lookup".equals(method.getName()) ? jndiBindings.get(String.valueOf(arguments[0])) : null);
	}

	/** GET /object/{objectType}[/count]?name=value... */
	public static Response get(String path, String... parameters) {
		// A two-segment path such as contact/count calls getObjectsCount whatever the second
		// segment is; any other path lists objects.
		String[] segments = path.split("/");
		UriInfo uriInfo = uriInfo(parameters);
		// Looked up outside call, so a failure to build the context surfaces as
		// IllegalStateException rather than a mapped response.
		EDSAObjectService service = bean("eDSAObjectService", EDSAObjectService.class);
		return call(() -> segments.length == 2 ? service.getObjectsCount(segments[0], uriInfo)
				: service.getObjects(segments[0], uriInfo));
	}

	/** POST /object/{objectType}?name=value... with the XML body */
	public static Response post(String objectType, String body, String... parameters) {
		// The body is parsed inside the lambda, so malformed XML is answered by the exception
		// mapper like a service error.
		return call(() -> bean("eDSAObjectService", EDSAObjectService.class).createObject(objectType,
				uriInfo(parameters), parse(body)));
	}

	/** PUT /object/{objectType}?name=value... with the XML body */
	public static Response put(String objectType, String body, String... parameters) {
		return call(() -> bean("eDSAObjectService", EDSAObjectService.class).updateObject(objectType,
				uriInfo(parameters), parse(body)));
	}

	/** DELETE /object/{objectType}/{id}?name=value... */
	public static Response delete(String objectType, String id, String... parameters) {
		return call(() -> bean("eDSAObjectService", EDSAObjectService.class).deleteObject(objectType, id,
				uriInfo(parameters)));
	}

	/** GET|POST /session/login/{id}, PUT /session/reset/{id} */
	public static Response session(String method, String id) {
		CRMSessionService service = bean("cRMSessionService", CRMSessionService.class);
		// Any method other than GET or POST resets.
		return call(() -> "GET".equals(method) ? service.getSessionInfo(id)
				: "POST".equals(method) ? service.login(id) : service.reset(id));
	}

	/** @return the body of the response as XML text */
	public static String body(Response response) throws Exception {
		// String entities come back as they are; anything else is marshalled with a JAXB context
		// made for its own class.
		if (response.getEntity() instanceof String) {
			return (String) response.getEntity();
		}
		StringWriter writer = new StringWriter();
		JAXBContext.newInstance(response.getEntity().getClass()).createMarshaller().marshal(response.getEntity(), writer);
		return writer.toString();
	}

	/** @return how often the text occurs in the body */
	public static int count(Response response, String text) throws Exception {
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts matches even at the
		// end: "<a>x<a>" split on "<a>" gives three pieces, count 2. Pattern.quote makes the text
		// literal.
		return body(response).split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	private static Response call(Callable<Response> request) {
		try {
			return request.call();
		} catch (Exception e) {
			return bean("eDSAExceptionMapper", EDSAExceptionMapper.class).toResponse(e);
		}
	}

	private static EDSACommandObject parse(String body) throws Exception {
		return (EDSACommandObject) JAXBContext.newInstance(EDSACommandObject.class).createUnmarshaller()
				.unmarshal(new StringReader(body));
	}

	/**
	 * Each parameter must contain '='; it is split at the first one only, so "q=pin=1" gives name
	 * q and value "pin=1". Repeated names add values to one key.
	 */
	private static UriInfo uriInfo(String... parameters) {
		MultivaluedMap<String, String> map = new MetadataMap<String, String>();
		for (String parameter : parameters) {
			String[] nameValue = parameter.split("=", 2);
			map.add(nameValue[0], nameValue[1]);
		}
		return (UriInfo) Proxy.newProxyInstance(EDSATestContext.class.getClassLoader(), new Class<?>[] { UriInfo.class },
				(proxy, method, arguments) -> "getQueryParameters".equals(method.getName()) ? map : null);
	}
}
