/*
 * Jackson-bound model of one titled group of form inputs. The group shares its InputElement
 * objects with the screens, which edit them in place. Unknown JSON keys are ignored.
 */
package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One group of form inputs. onclick, when set, is the URL that fetches the updated form after a
 * choice in this group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputGroup implements Serializable {

	private static final long serialVersionUID = 220808613019509633L;

	private String             label;
	private String             title;
	private String             onclick;
	/**
	 * Null when the JSON has no inputSet key.
	 */
	private List<InputElement> inputSet;
	/**
	 * A primitive field, so a missing key leaves it false.
	 */
	private boolean            isVisible;

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getOnclick() {
		return this.onclick;
	}

	public void setOnclick(final String onclick) {
		this.onclick = onclick;
	}

	public List<InputElement> getInputSet() {
		return this.inputSet;
	}

	public void setInputSet(final List<InputElement> inputSet) {
		this.inputSet = inputSet;
	}

	public boolean isVisible() {
		return this.isVisible;
	}

	/**
	 * Jackson names this setter's property "isVisible" but the getter's property "visible". So the
	 * JSON key "isVisible" fills this field, while writing the object out would use "visible".
	 */
	public void setIsVisible(final boolean isVisible) {
		this.isVisible = isVisible;
	}
}
