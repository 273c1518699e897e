/*
 * Carries the field elements of a ZD request body for JAXB. Field access binds xmlContent directly
 * without a getter, and @XmlAnyElement marshals each DOM element in the list as it stands.
 */
package com.telnelio.edsa.rest.service.crm.zd;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

import org.w3c.dom.Element;

/**
 * Base of the ZD request bodies: the subclass gives the root element, this class its fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ZDRequestObject {

	@XmlAnyElement
	private List<Element> xmlContent;

	public void setXmlContent(List<Element> xmlContent) {
		this.xmlContent = xmlContent;
	}
}
