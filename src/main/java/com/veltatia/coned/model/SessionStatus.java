/*
 * Wraps a session check reply whose only field, loginStatus, is compared against the LOGED_IN
 * text.
 */
package com.veltatia.coned.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionStatus implements Serializable {

	public static final String LOGED_IN         = "logged in";

	private static final long  serialVersionUID = -6765370592216873566L;

	private String             loginStatus;

	public String getLoginStatus() {
		return this.loginStatus;
	}

	public void setLoginStatus(final String loginStatus) {
		this.loginStatus = loginStatus;
	}

	/**
	 * Exact, case-sensitive match that calls equals on the constant, so null gives false and
	 * "Logged in" also gives false; Jackson also writes this out as a loggedIn property when
	 * serializing.
	 */
	public boolean isLoggedIn() {
		return LOGED_IN.equals(this.loginStatus);
	}

	@Override
	public String toString() {
		return "Status [loginStatus=" + this.loginStatus + "]";
	}
}
