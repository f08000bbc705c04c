/*
 * Holds the address-confirmation step's reply for an electric service problem report: option and
 * contact input groups, messages, the address being confirmed, post data and a reset button value,
 * on top of the base response fields. Jackson fills it from JSON and ignores unknown keys. Two
 * @JsonProperty annotations bind JSON keys to fields with different Java names.
 */
package com.veltatia.coned.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ElectricServiceProblemAddressConfiramationResponse extends BaseElectricServiceProblemResponse {

	private static final long      serialVersionUID = -5912897013261779237L;

	private List<InputGroup>       options;
	/**
	 * Bound to the JSON key "messages", so the bean property is messagesList while the wire name
	 * stays messages for both reading and writing.
	 */
	@JsonProperty("messages")
	private List<Message>          messagesList;
	/**
	 * Bound to the JSON key "clickToReport"; the annotation keeps that key even though the field
	 * and its accessors use the clickToReportUrl name.
	 */
	@JsonProperty("clickToReport")
	private String                 clickToReportUrl;
	private String                 postData;
	@JsonProperty("noRecordForLocation")
	private String                 noRecordForLocation;
	/**
	 * Reuses the Address type nested in ElectricServiceProblemAccountPhoneResponse, so changes to
	 * that class change the address shape accepted here.
	 */
	@JsonProperty("address")
	private ElectricServiceProblemAccountPhoneResponse.Address address;
	private List<InputGroup>       contactInfo;
	private String                 resetBtn;

	public String getResetBtn() {
		return this.resetBtn;
	}

	public void setResetBtn(final String resetBtn) {
		this.resetBtn = resetBtn;
	}

	public List<InputGroup> getContactInfo() {
		return this.contactInfo;
	}

	public void setContactInfo(final List<InputGroup> contactInfo) {
		this.contactInfo = contactInfo;
	}

	public List<InputGroup> getOptions() {
		return this.options;
	}

	public String getPostData() {
		return this.postData;
	}

	public void setOptions(final List<InputGroup> options) {
		this.options = options;
	}

	public List<Message> getMessagesList() {
		return this.messagesList;
	}

	public void setMessagesList(final List<Message> messagesList) {
		this.messagesList = messagesList;
	}

	public void setPostData(final String postData) {
		this.postData = postData;
	}

	public String getClickToReportUrl() {
		return this.clickToReportUrl;
	}

	public void setClickToReportUrl(final String clickToReportUrl) {
		this.clickToReportUrl = clickToReportUrl;
	}

	public String getNoRecordForLocation() {
		return this.noRecordForLocation;
	}

	public void setNoRecordForLocation(final String noRecordForLocation) {
		this.noRecordForLocation = noRecordForLocation;
	}

	public ElectricServiceProblemAccountPhoneResponse.Address getAddress() {
		return this.address;
	}

	public void setAddress(final ElectricServiceProblemAccountPhoneResponse.Address address) {
		this.address = address;
	}

	/**
	 * Prints only this class's fields; the inherited base response fields are not part of the
	 * string.
	 */
	@Override
	public String toString() {
		return "ElectricServiceProblemAddressConfiramationResponse{" + "options=" + this.options + ", messagesList=" + this.messagesList
		        + ", clickToReportUrl='" + this.clickToReportUrl + '\'' + ", postData='" + this.postData + '\'' + ", noRecordForLocation='"
		        + this.noRecordForLocation + '\'' + ", address=" + this.address + ", contactInfo=" + this.contactInfo + '}';
	}
}
