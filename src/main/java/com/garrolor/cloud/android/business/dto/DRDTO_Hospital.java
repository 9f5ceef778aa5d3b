/*
 * Holds one hospital record as plain getters and setters on top of DRDTO_Base: ids, names, place,
 * coordinates, and the favorite and custom flags. The coordinates start at EMPTY_POSITION rather
 * than 0, so a hospital whose position was never set can be told apart from one at 0,0.
 */
package com.garrolor.cloud.android.business.dto;

/**
 * A hospital of the reference database, or one the user added (custom). Its guid is the
 * server guid.
 */
public class DRDTO_Hospital extends DRDTO_Base {

	/** Latitude or longitude of a hospital whose position is unknown. */
	public static final double EMPTY_POSITION = -1E9;

	private int hospitalId;
	private String hospitalName;
	private String hospitalShortName;
	private String city;
	private String state;
	/**
	 * Both coordinates start far outside the ±90/±180 degree range until a setter stores a real
	 * value. The setters do no range check, so any double is accepted.
	 */
	private double latitude = EMPTY_POSITION;
	private double longitude = EMPTY_POSITION;
	/**
	 * A new instance has both flags false until a setter changes them.
	 */
	private boolean favorite;
	private boolean custom;

	public int getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(int hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getHospitalShortName() {
		return hospitalShortName;
	}

	public void setHospitalShortName(String hospitalShortName) {
		this.hospitalShortName = hospitalShortName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}
}
