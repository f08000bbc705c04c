package com.veltatia.android.xml;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * This is a class representing an XML document resource.
 * This kind of resource has methods that allows to access
 * the document inside it, but usually <b>has a parser inside</b>.
 * 
 * It also contain an instance of a {@link Document} element
 * from the dom4j library.
 * 
 */
public abstract class USNTXDocument {
	/**
	 * Shared parsed document that subclasses read directly.
	 */
	protected Document doc;
	
	public USNTXDocument(Document doc) {
		this.doc = doc;
	}

	/**
	 * Parses with XHelper and throws DocumentException on malformed XML.
	 */
	public USNTXDocument(String doc) throws DocumentException {
		this(XHelper.toDocument(doc));
	}
}
