/*
 * Models the type-of-outage step's reply: option input groups, messages and post data, on top of
 * the shared fields from BaseElectricServiceProblemResponse, with unknown JSON keys ignored by
 * Jackson.
 */
package com.veltatia.coned.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ElectricServiceProblemTypeOfOutageResponse extends BaseElectricServiceProblemResponse {

	private static final long serialVersionUID = 548282903623871807L;

	private List<InputGroup>  options;
	private List<Message>     messages;
	private String            postData;

	public List<InputGroup> getOptions() {
		return this.options;
	}

	public String getPostData() {
		return this.postData;
	}

	public void setOptions(final List<InputGroup> options) {
		this.options = options;
	}

	public void setPostData(final String postData) {
		this.postData = postData;
	}

	/**
	 * Lists only the three fields of this class; the inherited response fields are left out of the
	 * string.
	 */
	@Override
	public String toString() {
		return "ElectricServiceProblemTypeOfOutageResponse [options=" + this.options + ", messages=" + this.messages + ", postData=" + this.postData
		        + "]";
	}
}
