package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One form input. name is the form field sent to the server; value and checked hold what the user
 * entered and are changed in place by the screens.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputElement implements Serializable {

	private static final long serialVersionUID = 7723015586149208641L;

	/**
	 * The JSON value is the constant's name, e.g. "EDIT_TEXT".
	 */
	public enum InputType {
		EDIT_TEXT, SPINNER, RADIO_BUTTON
	}

	private String       name;
	private String       label;
	private String       value;
	private boolean      checked;
	private List<Option> options;
	private InputType    inputType;

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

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

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}

	public List<Option> getOptions() {
		return this.options;
	}

	public void setOptions(final List<Option> options) {
		this.options = options;
	}

	public InputType getInputType() {
		return this.inputType;
	}

	public void setInputType(final InputType inputType) {
		this.inputType = inputType;
	}
}
