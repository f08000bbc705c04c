/*
 * Holds one choice as Jackson-filled properties that Java serialization can also carry; selected
 * reads false when the JSON lacks it, and unknown fields are skipped.
 */
package com.veltatia.coned.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One spinner entry: content is shown, value is sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Option implements Serializable {

	private static final long serialVersionUID = 1437281591914802511L;

	private String  content;
	private String  value;
	/**
	 * A primitive, so it is false until setSelected is called and can never hold null.
	 */
	private boolean selected;

	public String getContent() {
		return this.content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}
}
