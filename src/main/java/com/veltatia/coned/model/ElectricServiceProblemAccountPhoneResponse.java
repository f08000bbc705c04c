package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer to a report or status check by account or phone: the account as header, the address
 * lines and, when the report can go on, the URL the Yes button calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ElectricServiceProblemAccountPhoneResponse extends BaseElectricServiceProblemResponse {

	private static final long serialVersionUID = 3162405788315870217L;

	private List<Message>     account;
	private Address           address;
	private String            yesWsUrl;

	public List<Message> getAccount() {
		return this.account;
	}

	public void setAccount(final List<Message> account) {
		this.account = account;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAddress(final Address address) {
		this.address = address;
	}

	public String getYesWsUrl() {
		return this.yesWsUrl;
	}

	public void setYesWsUrl(final String yesWsUrl) {
		this.yesWsUrl = yesWsUrl;
	}

	/**
	 * Static nested, so Jackson can create it without an enclosing response; the address
	 * confirmation response uses it too.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Address implements Serializable {

		private static final long serialVersionUID = -1205377462093918852L;

		private String            subTitle;
		private List<Message>     content;

		public String getSubTitle() {
			return this.subTitle;
		}

		public void setSubTitle(final String subTitle) {
			this.subTitle = subTitle;
		}

		public List<Message> getContent() {
			return this.content;
		}

		public void setContent(final List<Message> content) {
			this.content = content;
		}
	}
}
