/*
 * Sends EDSA objects to the WAPI CRM over HTTP and turns its XML replies back into a command
 * object. Create and update run sendObjects, which posts or puts each object separately and
 * collects one reply element per object. Reads run getObjects, which builds an encoded query
 * string and wraps every child element of the reply root. All traffic goes through call, which
 * opens a fresh connection each time and turns every non-2xx status, I/O failure or XML failure
 * into error 1025.
 */
package com.telnelio.edsa.rest.service.crm.wapi;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the WAPI CRM: objects are sent to and read from WAPI base URL + "/" + object type as
 * XML, one element per object holding one element per field, with the tenant's CRM user id and
 * password as HTTP basic credentials. Each object of a reply becomes one EDSAObject holding that
 * object's element.
 */
public final class WAPIClient {

	private final Logger logger = Logger.getLogger(WAPIClient.class.getName());

	private String wAPIBaseURL;

	/**
	 * @return the created objects, each with the fields WAPI gave it (such as ACCOUNTNUM)
	 */
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject, String crmUserId,
			String crmPassword) throws Exception {
		return sendObjects("POST", eDSACommandObject, crmUserId, crmPassword);
	}

	/**
	 * @return the updated objects
	 */
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommandObject, String crmUserId,
			String crmPassword) throws Exception {
		return sendObjects("PUT", eDSACommandObject, crmUserId, crmPassword);
	}

	/**
	 * @return every object of the type
	 */
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String crmUserId,
			String crmPassword) throws Exception {
		// A null query sends the request with no query string.
		return getObjects(eDSACommandObject, crmUserId, crmPassword, null);
	}

	/**
	 * @param query "field=value" pairs joined by &amp;, passed on to WAPI as its query string
	 * @return the objects matching the query
	 */
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String crmUserId,
			String crmPassword, String query) throws Exception {
		logger.debug("---Inside getObjects: query: " + query);
		StringBuilder queryString = new StringBuilder();
		if (query != null) {
			// Empty criteria are skipped, and a criterion without "=" is sent with an empty value.
			// Example: "name=Ann Lee&&city" gives "?name=Ann+Lee&city=". Only the first "="
			// splits, so "a=b=c" sends a with the value b=c, encoded as b%3Dc.
			for (String criterion : query.split("&")) {
				String[] pair = criterion.split("=", 2);
				if (!"".equals(pair[0].trim())) {
					queryString.append(queryString.length() == 0 ? "?" : "&")
							.append(URLEncoder.encode(pair[0].trim(), "UTF-8")).append("=")
							.append(URLEncoder.encode(pair.length == 2 ? pair[1].trim() : "", "UTF-8"));
				}
			}
		}
		Document reply = call("GET", getObjectURL(eDSACommandObject) + queryString, null, crmUserId, crmPassword);
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
		NodeList objects = reply.getDocumentElement().getChildNodes();
		for (int i = 0; i < objects.getLength(); i++) {
			// Only element children become objects, so whitespace text between them in the reply
			// is ignored.
			if (objects.item(i) instanceof Element) {
				eDSAObjectList.add(createEDSAObject((Element) objects.item(i)));
			}
		}
		// A reply with no objects is error 1004 rather than an empty result.
		if (eDSAObjectList.isEmpty()) {
			throw new EDSAException("1004: Not able to find : No object is found for this query");
		}
		return createReply(eDSAObjectList);
	}

	private final EDSACommandObject sendObjects(String method, EDSACommandObject eDSACommandObject,
			String crmUserId, String crmPassword) throws Exception {
		logger.debug("---Inside sendObjects: " + method);
		EDSAObject[] eDSAObjects = eDSACommandObject.geteDSAObject();
		if (eDSAObjects == null || eDSAObjects.length == 0) {
			throw new EDSAException("1008: Input value is not valid : Object is not found in request");
		}
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
		for (EDSAObject eDSAObject : eDSAObjects) {
			// Each object is checked just before it is sent, so a bad object later in the array
			// fails the call after the objects before it have already gone to WAPI.
			if (eDSAObject == null || eDSAObject.getXmlContent() == null || eDSAObject.getXmlContent().isEmpty()) {
				throw new EDSAException("1008: Input value is not valid : Object has no field");
			}
			// A new document per object, with the lower-cased object type as root and deep copies
			// of the request's field elements. A DOM node must be imported before it can join
			// another document.
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element object = request.createElement(getObjectType(eDSACommandObject));
			for (Element field : eDSAObject.getXmlContent()) {
				object.appendChild(request.importNode(field, true));
			}
			request.appendChild(object);
			// One HTTP call per object, so n objects mean n requests and n reply objects, in the
			// same order.
			Document reply = call(method, getObjectURL(eDSACommandObject), request, crmUserId, crmPassword);
			eDSAObjectList.add(createEDSAObject(reply.getDocumentElement()));
		}
		return createReply(eDSAObjectList);
	}

	/**
	 * Sends one request to WAPI. A refusal or a failure to reach WAPI is a WAPI service error.
	 */
	private final Document call(String method, String url, Document body, String crmUserId, String crmPassword)
			throws Exception {
		logger.debug("---Inside call: " + method + " " + url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// The basic credentials are the base64 of "userId:password" encoded in UTF-8.
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(crmUserId + ":" + crmPassword).getBytes(StandardCharsets.UTF_8)));
			connection.setRequestProperty("Accept", "application/xml");
			// Only create and update send a body; the GET of getObjects passes null and writes
			// nothing.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream outputStream = connection.getOutputStream();
				try {
					TransformerFactory.newInstance().newTransformer()
							.transform(new DOMSource(body), new StreamResult(outputStream));
				} finally {
					outputStream.close();
				}
			}
			int status = connection.getResponseCode();
			// Integer division keeps only the status class: 201 gives 2 and passes, while 404
			// gives 4 and fails before the body is read.
			if (status / 100 != 2) {
				throw new EDSAException("1025: WAPI service : Service error : " + status + " "
						+ connection.getResponseMessage());
			}
			InputStream inputStream = connection.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (EDSAException e) {
			throw e;
		} catch (Exception e) {
			logger.error("=*=Exception at call: ", e);
			throw new EDSAException("1025: WAPI service : Service error : " + e.getMessage(), e);
		} finally {
			// The connection is released on every path, including after a parse failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The reply element itself, with its children, is the single entry of the object's content,
	 * not a list of its fields.
	 */
	private final EDSAObject createEDSAObject(Element object) {
		List<Element> elementList = new ArrayList<Element>();
		elementList.add(object);
		EDSAObject eDSAObject = new EDSAObject();
		eDSAObject.setXmlContent(elementList);
		return eDSAObject;
	}

	private final EDSACommandObject createReply(List<EDSAObject> eDSAObjectList) {
		EDSACommandObject reply = new EDSACommandObject();
		reply.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));
		return reply;
	}

	private final String getObjectType(EDSACommandObject eDSACommandObject) {
		// Lower-cased so the same type names both the URL path segment and the root element of a
		// request.
		return eDSACommandObject.getObjectType().toLowerCase();
	}

	private final String getObjectURL(EDSACommandObject eDSACommandObject) throws Exception {
		return wAPIBaseURL + "/" + URLEncoder.encode(getObjectType(eDSACommandObject), "UTF-8");
	}

	public final void setwAPIBaseURL(String wAPIBaseURL) {
		this.wAPIBaseURL = wAPIBaseURL;
	}
}
