/*
 * Represents the JSON reply to a login request: a status string, a URL, labelled links,
 * informational messages, an error text, a message with a button label and URL to open, and a list
 * of Account entries. Jackson fills it through the setters and drops unknown keys. Callers can
 * compare the status with STATUS_RESET_PASSWORD to detect the password-reset case. The nested Urls
 * type describes each link entry.
 */
package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Login implements Serializable {

	private static final long        serialVersionUID        = 6340569373984986500L;

	/**
	 * Status value for a reply that asks for a password reset; compare it with equals, since a
	 * status parsed from JSON is a separate String instance and == would fail.
	 */
	public static final String       STATUS_RESET_PASSWORD   = "resetPassword";

	private String                   status;
	private String                   mwUrl;
	/**
	 * Declared as ArrayList rather than List, so Jackson builds an ArrayList and any direct caller
	 * of the setter must pass one.
	 */
	private ArrayList<Urls>          urls;
	private List<Message>            informationNew;
	private String                   error;

	private String                   message;
	private String                   buttonValue;
	private String                   urlToOpen;
	private List<Account>            accounts;

	public String getError() {
		return this.error;
	}

	public void setError(final String error) {
		this.error = error;
	}

	public String getStatus() {
		return this.status;
	}

	public String getMwUrl() {
		return this.mwUrl;
	}

	public ArrayList<Urls> getUrls() {
		return this.urls;
	}

	public List<Message> getInformationNew() {
		return this.informationNew;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setMwUrl(final String mwUrl) {
		this.mwUrl = mwUrl;
	}

	public void setUrls(final ArrayList<Urls> urls) {
		this.urls = urls;
	}

	public void setInformationNew(final List<Message> informationNew) {
		this.informationNew = informationNew;
	}

	public List<Account> getAccounts() {
		return this.accounts;
	}

	public void setAccounts(final List<Account> accounts) {
		this.accounts = accounts;
	}

	public String getMessage() {
		return this.message;
	}

	public String getButtonValue() {
		return this.buttonValue;
	}

	public String getUrlToOpen() {
		return this.urlToOpen;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setButtonValue(final String buttonValue) {
		this.buttonValue = buttonValue;
	}

	public void setUrlToOpen(final String urlToOpen) {
		this.urlToOpen = urlToOpen;
	}

	/**
	 * Labels informationNew as "details" in the output and leaves out error, message, buttonValue,
	 * urlToOpen and accounts.
	 */
	@Override
	public String toString() {
		return "Login [status=" + this.status + ", mwUrl=" + this.mwUrl + ", urls=" + this.urls + ", details=" + this.informationNew + "]";
	}

	/**
	 * One link entry of the login reply, holding a label, a target url and an icon url, all kept
	 * as raw strings.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Urls implements Serializable {

		private static final long serialVersionUID = 4991817693965347472L;

		private String            label;
		private String            url;
		private String            iconUrl;

		public String getIconUrl() {
			return this.iconUrl;
		}

		public void setIconUrl(final String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public String getLabel() {
			return this.label;
		}

		public void setLabel(final String label) {
			this.label = label;
		}

		public String getUrl() {
			return this.url;
		}

		public void setUrl(final String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			return "Urls{" + "label='" + this.label + '\'' + ", url='" + this.url + '\'' + ", iconUrl='" + this.iconUrl + '\'' + '}';
		}
	}
}
