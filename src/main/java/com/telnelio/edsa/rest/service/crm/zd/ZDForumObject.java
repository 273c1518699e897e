/*
 * Maps to a JAXB root element named forum. The list constructor passes its DOM elements to the
 * parent's setXmlContent.
 */
package com.telnelio.edsa.rest.service.crm.zd;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

@XmlRootElement(name = "forum")
public final class ZDForumObject extends ZDRequestObject {

	public ZDForumObject() {
		super();
	}

	public ZDForumObject(List<Element> xmlContent) {
		super();
		super.setXmlContent(xmlContent);
	}

}
