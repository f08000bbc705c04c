package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Status and error fields shared by the report-outage answers; the subclasses add their own data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseElectricServiceProblemResponse implements Serializable {

	private static final long serialVersionUID = -8752380287587554198L;

	/**
	 * Status of an answer that failed; compared ignoring case, as HomeActivity does.
	 */
	public static final String STATUS_ERROR = "error";
	/**
	 * Action of an answer that asks the app to start the report over from the home screen.
	 */
	public static final String ACTION_REFRESH = "refresh";

	private String       status;
	private String       errorMessage;
	private String       action;
	private List<String> messages;

	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public List<String> getMessages() {
		return this.messages;
	}

	public void setMessages(final List<String> messages) {
		this.messages = messages;
	}

	public boolean hasError() {
		return STATUS_ERROR.equalsIgnoreCase(this.status);
	}

	public boolean isActionRefresh() {
		return ACTION_REFRESH.equalsIgnoreCase(this.action);
	}
}
