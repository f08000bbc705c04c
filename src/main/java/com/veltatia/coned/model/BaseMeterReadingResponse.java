package com.veltatia.coned.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Status fields shared by the meter reading answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseMeterReadingResponse implements Serializable {

	private static final long serialVersionUID = -5686999761925215857L;

	public static final String STATUS_ERROR = "error";
	/**
	 * Action of an answer sent when the backend has no session for the user any more.
	 */
	public static final String ACTION_LOGIN = "login";

	private String status;
	private String message;
	private String action;

	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public boolean hasError() {
		return STATUS_ERROR.equalsIgnoreCase(this.status);
	}

	public boolean isActionLogin() {
		return ACTION_LOGIN.equalsIgnoreCase(this.action);
	}
}
