package com.veltatia.android.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * A container for XML documents that contains lists of "label"/"value".
 * This class has an XML parser inside, and can retrieve a list of
 * labels and values present in the file.
 * 
 * Important: The document should have a valid structure.
 *
 */
public class USNTLabelValueDocument extends USNTXDocument {
	
	public USNTLabelValueDocument(Document doc){
		super(doc);
	}
	
	public USNTLabelValueDocument(String doc) throws DocumentException{
		super(doc);
	}
	
	@SuppressWarnings("unchecked")
	public String[] getLabels() {
		// Every child of the root must have label and value children, or this throws
		// NullPointerException. An empty root gives an empty array.
		List<Element> elements = doc.getRootElement().elements();

		String labels[] = null;
		labels = new String[elements.size()];

		Iterator<Element> its = elements.iterator();
		int i = 0;
		while (its.hasNext()) {
			labels[i] = (its.next().element("label")).getStringValue();
			i++;
		}

		return labels;
	}
	
	@SuppressWarnings("unchecked")
	public String[] getValues() {
		// Same shape rule as getLabels; index i matches label i.
		List<Element> elements = doc.getRootElement().elements();

		String values[] = null;
		values = new String[elements.size()];

		Iterator<Element> its = elements.iterator();
		int i = 0;
		while (its.hasNext()) {
			values[i] = (its.next().element("value")).getStringValue();
			i++;
		}

		return values;
	}
	
	/**
	 * Returns the name of the first Element of the list,
	 * that corresponds also to the name of the List
	 * itself.
	 * @return The name of the first element of the list or an empty string.
	 */
	@SuppressWarnings("unchecked")
	public String getListName(){
		List<Element> els = doc.getRootElement().elements();
		if(els.size()>0){
			// Only the first child is looked at; later children may have other names.
			Element el = els.get(0);
			return el.getName();			
		}
		return "";
	}
	
	@SuppressWarnings("unchecked")
	public int countItems(){
		return doc.getRootElement().elements().size();
	}
	
	/** 
	 * Return the two labels and values arrays 
	 * as a single bidimensional String array
	 */
	@SuppressWarnings("unchecked")
	public String[][] toArrays() {
		// Result is {labels, values}. Both arrays have one entry per root child, and index i pairs
		// label i with value i. An empty root gives two empty arrays.
		List<Element> elements = doc.getRootElement().elements();

		String labels[] = null;
		String values[] = null;
		labels = new String[elements.size()];
		values = new String[elements.size()];
		
		Iterator<Element> its = elements.iterator();
		int i = 0;
		while (its.hasNext()) {
			Element el = its.next();
			labels[i] = (el.element("label")).getStringValue();
			values[i] = (el.element("value")).getStringValue();
			i++;
		}
		return new String[][]{labels, values};
	}	
}
