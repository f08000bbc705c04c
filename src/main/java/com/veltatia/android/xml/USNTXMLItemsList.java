package com.veltatia.android.xml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * An XML document that contains a list of options
 * starting from the document's root element.
 * 
 */
public class USNTXMLItemsList extends USNTXDocument {
	
	public USNTXMLItemsList(String doc) throws DocumentException {
		this(XHelper.toDocument(doc));
	}
	
	public USNTXMLItemsList(Document doc) {
		super(doc);
		// super already stored doc; this repeats it.
		this.doc = doc;
	}

	@SuppressWarnings("unchecked")
	public List<String> getItemNames(){
		List<Element> its = doc.getRootElement().elements();
		Iterator<Element> it = its.iterator();
		List<String> itemNames = new LinkedList<String>(); 
		while (it.hasNext()) {
			// Names in document order, duplicates included.
			itemNames.add(it.next().getName());
		}
		return itemNames;
	}
	
	/**
	 * Convenience method use for retrieving an XML
	 * item more quickly.
	 * 
	 * @param itemName The name of the item whose content we want to retrieve.
	 * @return The content of the item named itemName
	 */
	public String getValue(String itemName){
		// Takes the first child with this name and throws NullPointerException if there is none,
		// so check with elementExists first.
		return doc.getRootElement().element(itemName).getStringValue();
	}
	
	public boolean elementExists(String elementName){
		return doc.getRootElement().element(elementName) != null;
	}	
}
