/*
 * Captures the reply to a captcha reload: a new captcha image URL, a reloadCaptcha string and a
 * status. The captcha fields use the same names as in
 * ElectricServiceProblemInitializationResponse, so the same JSON keys populate both classes, and
 * unknown keys are ignored.
 */
package com.veltatia.coned.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReloadCaptchaResponse implements Serializable {

	private static final long serialVersionUID = -3753595976141633601L;

	private String            captchaImageUrl;
	private String            reloadCaptcha;
	private String            status;

	public String getCaptchaImageUrl() {
		return this.captchaImageUrl;
	}

	public void setCaptchaImageUrl(final String captchaImageUrl) {
		this.captchaImageUrl = captchaImageUrl;
	}

	public String getReloadCaptcha() {
		return this.reloadCaptcha;
	}

	public void setReloadCaptcha(final String reloadCaptcha) {
		this.reloadCaptcha = reloadCaptcha;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * Quotes each value, so a null field prints as 'null' inside quotes.
	 */
	@Override
	public String toString() {
		return "ReloadCaptchaResponse{" + "captchaImageUrl='" + this.captchaImageUrl + '\'' + ", reloadCaptcha='" + this.reloadCaptcha + '\''
		        + ", status='" + this.status + '\'' + '}';
	}
}
