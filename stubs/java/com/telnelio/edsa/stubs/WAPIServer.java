/*
 * STAND-IN for the WAPI CRM server. Keeps objects in memory, per object type, under
 * /wapi/<type>: POST creates an object and gives it an ACCOUNTNUM (and ISDELETED false), PUT
 * updates the object of the ACCOUNTNUM it holds (404 for an unknown one), GET lists the objects
 * whose fields match every query parameter. Requests must carry the CRM user and password as
 * basic credentials (401 otherwise). Objects travel as XML: one element per object, holding one
 * element per field.
 */
package com.telnelio.edsa.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WAPIServer {

	private final String credentials;
	private final Map<String, Map<String, Map<String, String>>> objectsByType = new HashMap<>();
	private int nextAccountNumber = 1000;
	private final HttpServer server;

	/**
	 * Starts the server on the port of localhost (0: any free port).
	 */
	public WAPIServer(int port, String user, String password) throws IOException {
		credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		server.createContext("/wapi/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, null);
				return;
			}
			String type = exchange.getRequestURI().getPath().substring("/wapi/".length());
			Map<String, Map<String, String>> objects = objectsByType.computeIfAbsent(type, t -> new LinkedHashMap<>());
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			switch (exchange.getRequestMethod()) {
				case "POST": {
					Map<String, String> object = new LinkedHashMap<>();
					object.put("ACCOUNTNUM", String.valueOf(nextAccountNumber++));
					object.put("ISDELETED", "false");
					object.putAll(readFields(exchange));
					objects.put(object.get("ACCOUNTNUM"), object);
					document.appendChild(toElement(document, type, object));
					break;
				}
				case "PUT": {
					Map<String, String> fields = readFields(exchange);
					Map<String, String> object = objects.get(fields.get("ACCOUNTNUM"));
					if (object == null) {
						send(exchange, 404, null);
						return;
					}
					object.putAll(fields);
					document.appendChild(toElement(document, type, object));
					break;
				}
				case "GET": {
					Map<String, String> criteria = new HashMap<>();
					String query = exchange.getRequestURI().getRawQuery();
					if (query != null) {
						for (String pair : query.split("&")) {
							String[] nameValue = pair.split("=", 2);
							criteria.put(URLDecoder.decode(nameValue[0], "UTF-8").toUpperCase(),
									nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
						}
					}
					Element list = document.createElement("list");
					for (Map<String, String> object : objects.values()) {
						boolean matches = true;
						for (Map.Entry<String, String> criterion : criteria.entrySet()) {
							matches &= criterion.getValue().equalsIgnoreCase(object.get(criterion.getKey()));
						}
						if (matches) {
							list.appendChild(toElement(document, type, object));
						}
					}
					document.appendChild(list);
					break;
				}
				default:
					send(exchange, 405, null);
					return;
			}
			send(exchange, 200, document);
		} catch (Exception e) {
			send(exchange, 400, null);
		}
	}

	/**
	 * @return the fields of the object element of the request body, by upper-cased name
	 */
	private Map<String, String> readFields(HttpExchange exchange) throws Exception {
		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
		Map<String, String> fields = new LinkedHashMap<>();
		for (Node node = request.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				fields.put(node.getNodeName().toUpperCase(), node.getTextContent());
			}
		}
		return fields;
	}

	private Element toElement(Document document, String type, Map<String, String> object) {
		Element element = document.createElement(type);
		for (Map.Entry<String, String> field : object.entrySet()) {
			element.appendChild(document.createElement(field.getKey())).setTextContent(field.getValue());
		}
		return element;
	}

	private void send(HttpExchange exchange, int status, Document document) throws IOException {
		if (document == null) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, 0);
		try (OutputStream outputStream = exchange.getResponseBody()) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(outputStream));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
