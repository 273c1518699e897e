/*
 * Exercises customer create and update calls through an EDSA REST client aimed at a local service,
 * with every request tagged with a tenant. Each test builds DOM elements for customer fields,
 * wraps them in an EDSAObject inside an EDSACommandObject and sends it through the shared client.
 * The create-update test depends on order: the create response is unmarshalled with JAXB, its
 * ACCOUNTNUM is read, and that id goes into the update. The other tests send an empty payload and
 * an unknown account number, and they expect BAD_REQUEST and SERVICE_UNAVAILABLE.
 */
package com.telnelio.edsa.external.junit;

import com.telnelio.edsa.external.junit.core.EDSAClientMgmt;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tests performed on WAPI Customer Management via REST interface
 */

public class WAPICustomerTest {

	private String edsaURL = "http://localhost:8080/edsa";
	private String tenantId = "wapiten";
	/**
	 * One client instance, built from the base URL and the customer object path, is shared by all
	 * three tests.
	 */
	EDSAClientMgmt wAPICustomerMgmt = new EDSAClientMgmt(edsaURL, "/object/customer");
	/**
	 * The context knows only EDSACommandObject, so every response body must unmarshal to that
	 * type.
	 */
	JAXBContext context = JAXBContext.newInstance(EDSACommandObject.class);
	Unmarshaller unmarshaller = context.createUnmarshaller();
	
	
	/**
	 * JAXBContext.newInstance and createUnmarshaller throw checked exceptions from the field
	 * initializers, and Java requires the constructor to declare them; this is why it throws
	 * Exception.
	 */
	public WAPICustomerTest() throws Exception {

	}
	
	
	@Test
	public void Create_Update_Customer_With_Tenant() throws ParserConfigurationException{
		Random rand = new Random();
		// The random value from 0 to 999 is appended to the names so repeated runs send differing
		// data. For example, 42 gives "Marlo42" and "Quinlan42".
		int value = rand.nextInt(1000);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		
		// A single Document owns every element built in this test, including those created later
		// for the update.
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		
		Element firstName = doc.createElement("FIRSTNAME");
		firstName.appendChild(doc.createTextNode("Marlo"+value));
		
		Element lastname = doc.createElement("LASTNAME");
		lastname.appendChild(doc.createTextNode("Quinlan"+value));
		
		Element autoPwd = doc.createElement("AUTOPASSWD");
		autoPwd.appendChild(doc.createTextNode("false"));
		
		Element pwd = doc.createElement("PASSWORD");
		pwd.appendChild(doc.createTextNode("password"));
		
		EDSAObject edsaObject = new EDSAObject();	
		List<Element> arr = new ArrayList<Element>();
		arr.add(firstName);
		arr.add(lastname);
		arr.add(autoPwd);
		arr.add(pwd);


		edsaObject.setXmlContent(arr);
		
		EDSACommandObject eDSACommandObject = new EDSACommandObject();
		eDSACommandObject.seteDSAObject(new EDSAObject[]{edsaObject});
		
		//Setting the tenant for making connection with WAPI
		eDSACommandObject.setTenant(tenantId);
		
		Response response = null;
		
		try {
			// The create response entity is read as an InputStream and unmarshalled; the result
			// replaces the command object, so the update below reuses what the server returned.
			response = wAPICustomerMgmt.createObject(eDSACommandObject);
			eDSACommandObject = (EDSACommandObject)unmarshaller.unmarshal((InputStream)response.getEntity());
			// An assertion failure throws AssertionError, an Error rather than an Exception, so it
			// passes through the catch below and fails the test directly.
			Assert.assertEquals("Customer is created successfully.",Response.Status.OK.getStatusCode(), response.getStatus());
		}
		catch(Exception e){
			// A WebApplicationException still carries a response, and its status is compared with
			// OK. Any other exception fails the test.
			if (e instanceof WebApplicationException ){
				WebApplicationException webApplicationException = (WebApplicationException) e;
				Assert.assertEquals("Customer creation is failed", webApplicationException.getResponse().getStatus(), Response.Status.OK.getStatusCode());
			}
			// Test has failed due to unexpected exception
			else {				Assert.fail("Exception while creating the customer: " + e.getMessage());
			}
		}


		// customerId stays empty if no ACCOUNTNUM is found. getElementsByTagName searches only
		// descendants of each returned element, not the element itself.
		String customerId="";
		List<Element> elementList = eDSACommandObject.geteDSAObject()[0].getXmlContent();
		for (Element element : elementList) {
			NodeList nodeList = element.getElementsByTagName("ACCOUNTNUM");
			if (nodeList.getLength()>0)
			{
				// This takes the text of the first ACCOUNTNUM match. It assumes that match has a
				// child node, or a NullPointerException follows.
				customerId = nodeList.item(0).getFirstChild().getNodeValue();
				break;
			}

		}
		//edit the customer
		Element updatedFirstName = doc.createElement("FIRSTNAME");
		updatedFirstName.appendChild(doc.createTextNode("Tobin"+value));
		
		Element updatedLastname = doc.createElement("LASTNAME");
		updatedLastname.appendChild(doc.createTextNode("Ashworth"+value));
		
		Element id = doc.createElement("ACCOUNTNUM");
		id.appendChild(doc.createTextNode(customerId));
		
		// The list is rebuilt with the new names, the same password elements and the account id,
		// so the update targets the customer just created.
		arr.clear();
		arr.add(updatedFirstName);
		arr.add(updatedLastname);
		arr.add(autoPwd);
		arr.add(pwd);
		arr.add(id);    //Set the id of the customer created above
		edsaObject.setXmlContent(arr);
		// The updated EDSAObject is placed on the command object that create returned, which
		// replaces whatever objects that response held.
		eDSACommandObject.seteDSAObject(new EDSAObject[]{edsaObject});

		
		try {
			
			response = wAPICustomerMgmt.updateObject(eDSACommandObject);
			eDSACommandObject = (EDSACommandObject)unmarshaller.unmarshal((InputStream)response.getEntity());
			Assert.assertEquals("Customer is updated successfully.",Response.Status.OK.getStatusCode(), response.getStatus());
		}
		catch(Exception e){
			if (e instanceof WebApplicationException ){
				WebApplicationException webApplicationException = (WebApplicationException) e;
				Assert.assertEquals("Customer updation is failed", webApplicationException.getResponse().getStatus(), Response.Status.OK.getStatusCode());
			}
			// Test has failed due to unexpected exception
			else {				Assert.fail("Exception while updating the customer: " + e.getMessage());
			}
		}
	}
	
	

	@Test
	public void Create_Invalid_Customer_With_Tenant(){
		// An EDSAObject with an empty element list is sent so the service rejects the create with
		// BAD_REQUEST, whether as a returned status or a thrown WebApplicationException.
		EDSAObject edsaObject = new EDSAObject();
		
		List<Element> arr = new ArrayList<Element>();
		// Not set any Element in the list
		
		edsaObject.setXmlContent(arr);
		
		EDSACommandObject eDSACommandObject = new EDSACommandObject();
		eDSACommandObject.seteDSAObject(new EDSAObject[]{edsaObject});
		
		//Setting the tenant for making connection with WAPI
		eDSACommandObject.setTenant(tenantId);
		Response response = null;
		
		try {
			response = wAPICustomerMgmt.createObject(eDSACommandObject);
			Assert.assertEquals("Customer could not be created.",Response.Status.BAD_REQUEST.getStatusCode(), response.getStatus());
		}
		catch(Exception e){
			if (e instanceof WebApplicationException ){
				WebApplicationException webApplicationException = (WebApplicationException) e;
				Assert.assertEquals("Customer could not be created.", webApplicationException.getResponse().getStatus(), Response.Status.BAD_REQUEST.getStatusCode());
			}
			// Test has failed due to unexpected exception
			else {				
				// Any exception other than WebApplicationException counts as a failure here.
				Assert.fail("Failed due to exception");
			}
		}	
	}

	@Test
	public void Update_Non_Existing_Customer_With_Tenant() throws ParserConfigurationException{
		Random rand = new Random();
		int value = rand.nextInt(1000);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		
		//edit the customer
		Element firstName = doc.createElement("FIRSTNAME");
		firstName.appendChild(doc.createTextNode("JUNITFirst"+value));
		
		Element lastname = doc.createElement("LASTNAME");
		lastname.appendChild(doc.createTextNode("JUNITLast"+value));
		
		Element autoPwd = doc.createElement("AUTOPASSWD");
		autoPwd.appendChild(doc.createTextNode("false"));
		
		Element pwd = doc.createElement("PASSWORD");
		pwd.appendChild(doc.createTextNode("password"));
		
		Element id = doc.createElement("ACCOUNTNUM");
		// A fixed account number that is expected to match no customer on the server.
		id.appendChild(doc.createTextNode("invalidACCOUNTNUM"));     //invalid acount number
		
		EDSAObject edsaObject = new EDSAObject();
		
		List<Element> arr = new ArrayList<Element>();
		arr.add(firstName);
		arr.add(lastname);
		arr.add(autoPwd);
		arr.add(pwd);
		arr.add(id);
		
		edsaObject.setXmlContent(arr);
		EDSACommandObject eDSACommandObject = new EDSACommandObject();
		eDSACommandObject.seteDSAObject(new EDSAObject[]{edsaObject});
		
		//Setting the tenant for making connection with WAPI
		eDSACommandObject.setTenant(tenantId);
		Response response = null;

		try {
			response = wAPICustomerMgmt.updateObject(eDSACommandObject);
			// The test expects SERVICE_UNAVAILABLE, not NOT_FOUND, when the update targets an
			// unknown account.
			Assert.assertEquals("Customer doesnot exist",Response.Status.SERVICE_UNAVAILABLE.getStatusCode(), response.getStatus());
		}
		catch(Exception e){
			if (e instanceof WebApplicationException ){
				WebApplicationException webApplicationException = (WebApplicationException) e;
				Assert.assertEquals("Customer doesnot exist", webApplicationException.getResponse().getStatus(),  Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
			}
			// Test has failed due to unexpected exception
			else {				Assert.fail("Failed due to exception");
			}
		}
	}

}
