/*
 * Maps to a JAXB root element named ticket. The list constructor passes its DOM elements to the
 * parent's setXmlContent.
 */
package com.telnelio.edsa.rest.service.crm.zd;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

@XmlRootElement(name = "ticket")
public class ZDTicketObject extends ZDRequestObject {

	public ZDTicketObject() {
		super();
	}

	public ZDTicketObject(List<Element> xmlContent) {
		super();
		super.setXmlContent(xmlContent);
	}

}
