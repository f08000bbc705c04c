package com.veltatia.coned.model;

import java.io.Serializable;

/**
 * A payment location shown as a pin on the map; latitude and longitude are in degrees.
 */
public class PaymentLocation implements Serializable {

	private static final long serialVersionUID = -6029874150382126467L;

	private String            name;
	private String            address;
	private double            latitude;
	private double            longitude;

	public PaymentLocation(final String name, final String address, final double latitude, final double longitude) {
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return this.name;
	}

	public String getAddress() {
		return this.address;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}
}
