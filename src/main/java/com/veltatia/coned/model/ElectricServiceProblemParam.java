/*
 * Maps each electric service problem input to the form field name used for it on the wire.
 */
package com.veltatia.coned.model;

public enum ElectricServiceProblemParam {

	CONTACTNAME("ctl00$Main$txtYourName"),
	ACCTNUM("ctl00$Main$txtAccountNumber"),
	PHONE1("ctl00$Main$txtPhoneNo1"),
	CAPTCHA("ctl00$Main$txtCaptchaCode"),
	PHONE2("ctl00$Main$txtPhoneNo2"),
	PHONE3("ctl00$Main$txtPhoneNo3"),
	LIGHTCHK("LIGHTCHK"),
	ZIPCODE("ZipCode"),
	HOUSE_NUMBER("ctl00$Main$txtHouseNumber"),
	STREET_NAME("ctl00$Main$txtStreetName");

	private String name;

	/**
	 * Returns the wire name, not the constant name: ACCTNUM.getName() gives
	 * ctl00$Main$txtAccountNumber, while ACCTNUM.name() gives ACCTNUM.
	 */
	public String getName() {
		return this.name;
	}

	private ElectricServiceProblemParam(final String name) {
		this.name = name;
	}

}
