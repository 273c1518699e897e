/*
 * Turns FBMC web-service results into the EDSA response shape by building a list of named XML
 * elements and storing it as the single EDSAObject of the given EDSACommandObject. One overload
 * maps every field of an IVRServiceStub.UserData record. The other reports just a client code and
 * a message. Each element is built by CTLCRMMessageFormatUtils.createMessageElement, and both
 * overloads mutate and return the command object they receive.
 */
package com.telnelio.edsa.rest.service.crm.custom.fbmc;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.resource.EDSAObject;
import com.telnelio.edsa.rest.service.crm.CRMMessageFormatUtils;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMMessageFormatUtils;
import com.fbmc.webservice.IVRServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public final class FBMCMessageFormatUtils extends CRMMessageFormatUtils {
	private static final Logger logger = Logger.getLogger(FBMCMessageFormatUtils.class.getName());

	/**
	 * Private so the class is used only through its static methods.
	 */
	private FBMCMessageFormatUtils() {
	}

	/**
	 * Rejects a null record with EDSAException 1004. Otherwise it emits twelve elements in a fixed
	 * order, from ResultCode through Zip, with each string value trimmed when non-null. Any
	 * earlier EDSAObject array on the command object is replaced.
	 */
	public static final EDSACommandObject processResponse(EDSACommandObject eDSACommandObject,
			IVRServiceStub.UserData userData) throws Exception {
		logger.debug("---Inside processResponse");
		if (userData == null)
			throw new EDSAException("1004: Not able to find : No records found from FBMC");

		List<Element> xmlList = new ArrayList<Element>();
		String key = null;
		String value = null;

		// String.valueOf never yields null, so for ResultCode and EmployeeNumber the null check
		// always passes and the trim always runs.
		key = String.valueOf(userData.getSvcResult().getCode());
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("ResultCode", value));

		key = userData.getSvcResult().getMessage();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("ResultMessage", value));

		key = String.valueOf(userData.getEmployeeNumber());
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("EmployeeNumber", value));

		// Fields read as strings may be null. They skip the trim and are handed to
		// createMessageElement unchanged.
		key = userData.getClientCode();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("ClientCode", value));

		key = userData.getFirstName();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("FirstName", value));

		key = userData.getLastName();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("LastName", value));

		key = userData.getMiddleInitial();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("MiddleInitial", value));

		key = userData.getAddress1();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("Address1", value));

		key = userData.getAddress2();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("Address2", value));

		key = userData.getCity();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("City", value));

		key = userData.getState();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("State", value));

		key = userData.getZip();
		value = key;
		if (value != null) {
			value = value.trim();
		}
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("Zip", value));

		// The whole record becomes one EDSAObject, so the array set below always has length one.
		EDSAObject eDSAObject = new EDSAObject();
		eDSAObject.setXmlContent(xmlList);
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
		eDSAObjectList.add(eDSAObject);

		// Copies the one-item list into an array, because the command object takes an array, not a
		// list.
		eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));

		logger.debug("---Inside processResponse : xml list size : " + xmlList.size());

		return eDSACommandObject;
	}

	/**
	 * Builds a two-element response, ClientCode as a boxed Integer followed by Message as given.
	 * Unlike the record overload, the message is neither trimmed nor checked for null.
	 */
	public static final EDSACommandObject processResponse(EDSACommandObject eDSACommandObject, int clientCode,
			String message) throws Exception {
		logger.debug("---Inside processResponse for code : " + clientCode);
		List<Element> xmlList = new ArrayList<Element>();
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("ClientCode", Integer.valueOf(clientCode)));
		xmlList.add(CTLCRMMessageFormatUtils.createMessageElement("Message", message));
		EDSAObject eDSAObject = new EDSAObject();
		eDSAObject.setXmlContent(xmlList);
		List<EDSAObject> eDSAObjectList = new ArrayList<EDSAObject>();
		eDSAObjectList.add(eDSAObject);

		eDSACommandObject.seteDSAObject(eDSAObjectList.toArray(new EDSAObject[eDSAObjectList.size()]));

		logger.debug("---Inside processResponse : xml list size : " + xmlList.size());

		return eDSACommandObject;
	}
}
