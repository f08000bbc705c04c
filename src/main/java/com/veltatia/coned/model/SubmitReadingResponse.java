package com.veltatia.coned.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer to a submitted reading; its messages are shown one per line.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitReadingResponse extends BaseMeterReadingResponse {

	private static final long serialVersionUID = -2537481811025219469L;

	private List<String> messages;

	public List<String> getMessages() {
		return this.messages;
	}

	public void setMessages(final List<String> messages) {
		this.messages = messages;
	}
}
