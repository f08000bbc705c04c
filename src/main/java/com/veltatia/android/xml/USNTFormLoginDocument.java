package com.veltatia.android.xml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 
 * A container for Formlogin document resources,
 * it also contains an XML parser inside that retrieve
 * all the resources described inside the file.
 * 
 * <br>
 * The document should be a valid document.
 * 
 */
public class USNTFormLoginDocument extends USNTXDocument {
	private String actionUrl;
	private Map<String, NameValuePair> params;

	/**
	 * Root must hold form_login with form_fields and form_action_url. A missing form_login or
	 * form_fields throws NullPointerException; a missing form_action_url leaves actionUrl null.
	 */
	public USNTFormLoginDocument(Document doc) {
		super(doc);
		Element formLogin = doc.getRootElement().element("form_login");
		Element formFields = formLogin.element("form_fields");
		actionUrl = formLogin.elementText("form_action_url");
		
		//Fields come as name/value element pairs; params are kept sorted by name
		params = new TreeMap<String, NameValuePair>();
		// Children are read two at a time, name then value. An odd count makes the second next()
		// throw NoSuchElementException. A repeated name keeps only its last value.
		Iterator<Element> it = formFields.elements().iterator();
		while (it.hasNext()) {
			Element nameElement = it.next();
			Element valueElement = it.next();
			params.put(nameElement.getStringValue(), new BasicNameValuePair(
							nameElement.getStringValue(), valueElement.getStringValue()));
		}
	}

	public USNTFormLoginDocument(String doc) throws DocumentException {
		this(XHelper.toDocument(doc));
	}
	
	public String getActionUrl(){
		return actionUrl;
	}
	
	public void putParam(String name, String value){
		params.put(name, new BasicNameValuePair(name, value));
	}
	
	public NameValuePair getParam(String name){
		return params.get(name);
	}
	
	public List<NameValuePair> getParamsAsList(){
		// A new list in name order, so changing it does not change params.
		return new LinkedList<NameValuePair>(params.values());
	}
	
	/** (re)generate the un_form_post_list field */
	public void generatePostList(){
		// Needs at least one param, or next() throws NoSuchElementException. Keys come sorted,
		// e.g. b and a give ":a :b". The list never names itself, so a second call gives the same.
		params.remove("un_form_post_list");
		Iterator<String> fields = params.keySet().iterator();
		String postlist = ":";
		postlist +=  fields.next();
		//every field name is prefixed with ':' and separated by a space
		while(fields.hasNext()){
			postlist += " :" + fields.next();
		}
		params.put("un_form_post_list", new BasicNameValuePair("un_form_post_list", postlist));
	}
}
