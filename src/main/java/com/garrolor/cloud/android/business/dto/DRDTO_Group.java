/*
 * Carries a practice group's name, city and administrator name, and passes between Android
 * components as a Parcelable. writeToParcel writes the base fields first and then the three
 * strings. The private Parcel constructor, reached through CREATOR, reads them back in exactly
 * that order, so the two methods must change together or every later field shifts.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A practice group: its name and city, and the name of its administrator. Its guid is the
 * server guid.
 */
public class DRDTO_Group extends DRDTO_Base implements Parcelable {

	private String groupName;
	private String groupCity;
	private String adminName;

	public DRDTO_Group() {
	}

	private DRDTO_Group(Parcel in) {
		super(in);
		groupName = in.readString();
		groupCity = in.readString();
		adminName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(groupName);
		out.writeString(groupCity);
		out.writeString(adminName);
	}

	public static final Parcelable.Creator<DRDTO_Group> CREATOR = new Parcelable.Creator<DRDTO_Group>() {
		public DRDTO_Group createFromParcel(Parcel in) {
			return new DRDTO_Group(in);
		}

		public DRDTO_Group[] newArray(int size) {
			return new DRDTO_Group[size];
		}
	};

	/** A group needs a name and a city. */
	public boolean isValid() {
		// Values that are only whitespace fail, because for example a name of "  " trims to length
		// 0; adminName is not checked at all.
		return groupName != null && groupName.trim().length() > 0 && groupCity != null && groupCity.trim().length() > 0;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupCity() {
		return groupCity;
	}

	public void setGroupCity(String groupCity) {
		this.groupCity = groupCity;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}
}
