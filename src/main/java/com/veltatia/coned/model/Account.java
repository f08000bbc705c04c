/*
 * Jackson-bound model of one account a user can choose among. JSON keys match the property names,
 * and keys it does not know are ignored. It is Serializable so it can be stored or passed as a
 * whole.
 */
package com.veltatia.coned.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One account of a user with several; nextStepWsUrl signs into it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account implements Serializable {

	/**
	 * The fixed value keeps earlier serialized accounts readable after members change.
	 */
	private static final long serialVersionUID = -4665020596436104119L;

	private String number;
	private String name;
	private String address;
	/**
	 * Taken as sent in the JSON; nothing here checks it.
	 */
	private String nextStepWsUrl;

	public String getNumber() {
		return this.number;
	}

	public void setNumber(final String number) {
		this.number = number;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public String getNextStepWsUrl() {
		return this.nextStepWsUrl;
	}

	public void setNextStepWsUrl(final String nextStepWsUrl) {
		this.nextStepWsUrl = nextStepWsUrl;
	}
}
