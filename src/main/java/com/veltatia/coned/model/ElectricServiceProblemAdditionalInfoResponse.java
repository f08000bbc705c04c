/*
 * Deserialized reply for an electric service problem step that adds a single message field to the
 * shared fields of BaseElectricServiceProblemResponse, with unknown JSON keys dropped rather than
 * failing Jackson deserialization.
 */
package com.veltatia.coned.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ElectricServiceProblemAdditionalInfoResponse extends BaseElectricServiceProblemResponse {

	private static final long serialVersionUID = -5231842287258124039L;

	private String message;

	public String getMessage() {
		return this.message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Mixes this class's message with the base-class accessors and the base toString, so the
	 * output changes whenever the base class changes.
	 */
	@Override
	public String toString() {
		return "ElectricServiceProblemAdditionalInfoResponse [message=" + this.message + ", getStatus()=" + this.getStatus()
		        + ", getErrorMessage()=" + this.getErrorMessage() + ", getAction()=" + this.getAction() + ", hasError()="
		        + this.hasError() + ", isActionRefresh()=" + this.isActionRefresh() + ", toString()=" + super.toString() + "]";
	}

}
