/*
 * One record: @XmlAnyElement gathers whatever child elements the record has as DOM Elements, so
 * field names are not fixed by a schema. objectContent is @XmlTransient and never marshalled; it
 * carries in-memory items such as FileAttachment objects, which EDSAObjectService collects into a
 * zip.
 */
package com.telnelio.edsa.rest.resource;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

/**
 * One object (record) of a request or response: one XML element per field.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EDSAObject {

	/**
	 * On unmarshalling, every child element lands here in document order, and each is written back
	 * as is.
	 */
	@XmlAnyElement
	private List<Element> xmlContent;

	/**
	 * Non-XML content, such as the file attachments of a record.
	 */
	@XmlTransient
	private List<Object> objectContent;

	public final List<Element> getXmlContent() {
		return xmlContent;
	}

	public final void setXmlContent( List<Element> xmlContent ) {
		this.xmlContent = xmlContent;
	}

	public final List<Object> getObjectContent() {
		return objectContent;
	}

	public final void setObjectContent( List<Object> objectContent ) {
		this.objectContent = objectContent;
	}

}
