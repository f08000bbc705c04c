/*
 * Carries the first reply when an electric service problem report starts: an alert text, input
 * groups for options and contact details, post data, a status string, captcha image data and a
 * reset button value. Unlike the other problem responses here, it implements Serializable directly
 * instead of extending BaseElectricServiceProblemResponse. It therefore has its own status field
 * and none of the inherited base fields. Jackson fills it through the setters and skips unknown
 * JSON keys.
 */
package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ElectricServiceProblemInitializationResponse implements Serializable {

	private static final long serialVersionUID = -3868468802022646109L;

	private String            alertMsg;
	private List<InputGroup>  options;
	private String            postData;
	private String            status;
	/**
	 * captchaImageUrl and reloadCaptcha have the same names as in ReloadCaptchaResponse, so both
	 * classes read the same JSON keys for the captcha data.
	 */
	private String            captchaImageUrl;
	private String            reloadCaptcha;
	private List<InputGroup>  contactInfo;
	private String            resetBtn;

	public String getResetBtn() {
		return this.resetBtn;
	}

	public void setResetBtn(final String resetBtn) {
		this.resetBtn = resetBtn;
	}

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

	public String getAlertMsg() {
		return this.alertMsg;
	}

	public void setAlertMsg(final String alertMsg) {
		this.alertMsg = alertMsg;
	}

	public List<InputGroup> getOptions() {
		return this.options;
	}

	public void setOptions(final List<InputGroup> options) {
		this.options = options;
	}

	public String getPostData() {
		return this.postData;
	}

	public void setPostData(final String postData) {
		this.postData = postData;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public List<InputGroup> getContactInfo() {
		return this.contactInfo;
	}

	public void setContactInfo(final List<InputGroup> contactInfo) {
		this.contactInfo = contactInfo;
	}

	@Override
	public String toString() {
		return "ElectricServiceProblemInitializationResponse{" + "alertMsg='" + this.alertMsg + '\'' + ", options=" + this.options + ", postData='"
		        + this.postData + '\'' + ", status='" + this.status + '\'' + ", captchaImageUrl='" + this.captchaImageUrl + '\'' + ", reloadCaptcha='"
		        + this.reloadCaptcha + '\'' + ", contactInfo=" + this.contactInfo + '}';
	}
}
