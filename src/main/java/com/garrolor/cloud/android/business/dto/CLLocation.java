/*
 * Holds an immutable latitude and longitude pair in degrees. The constructor sets both values
 * once, and the getters only read them.
 */
package com.garrolor.cloud.android.business.dto;

/**
 * A position in degrees.
 */
public class CLLocation {

	private final double latitude;
	private final double longitude;

	public CLLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
