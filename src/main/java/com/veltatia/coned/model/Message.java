/*
 * Holds one message as plain properties that Jackson fills through the setters and that Java
 * serialization can also carry; JSON fields with no matching property are skipped.
 */
package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A labelled text shown by MessageItem; a non-null value is shown in place of content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {

	private static final long serialVersionUID = -4394289139160384286L;

	/**
	 * Named values for valueFont; setValueFont stores any string, null included, without checking
	 * it against these.
	 */
	public static final String VALUE_FONT_BOLD = "bold";
	public static final String VALUE_FONT_NORMAL = "normal";

	private String       label;
	private String       value;
	private String       content;
	private String       valueFont;
	private List<String> phones;

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public String getValueFont() {
		return this.valueFont;
	}

	public void setValueFont(final String valueFont) {
		this.valueFont = valueFont;
	}

	public List<String> getPhones() {
		return this.phones;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getPhones.
	 */
	public void setPhones(final List<String> phones) {
		this.phones = phones;
	}
}
