/*
 * Maps to a JAXB root element named user. The list constructor passes its DOM elements to the
 * parent's setXmlContent.
 */
package com.telnelio.edsa.rest.service.crm.zd;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

@XmlRootElement(name = "user")
public final class ZDUserObject extends ZDRequestObject {

	public ZDUserObject() {
		super();
	}

	public ZDUserObject(List<Element> xmlContent) {
		super();
		super.setXmlContent(xmlContent);
	}

}
