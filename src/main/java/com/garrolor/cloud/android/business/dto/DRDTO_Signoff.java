/*
 * Carries one sign-off record (patient identifiers, dates, room, hospital, admission type and a
 * JSON payload) between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and both dates go through the paired
 * GeneralUtilities helpers. The admission type is kept as a raw int and only turned into a
 * HospitalizationAdmissionTypeEnum when getType is called.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.Date;

public class DRDTO_Signoff implements Parcelable {
	/**
	 * The framework calls createFromParcel to rebuild an instance from what writeToParcel
	 * produced.
	 */
	public static final Parcelable.Creator<DRDTO_Signoff> CREATOR = new Creator<DRDTO_Signoff>() {
		public DRDTO_Signoff createFromParcel(Parcel source) {
			return new DRDTO_Signoff(source);
		}

		public DRDTO_Signoff[] newArray(int size) {
			return new DRDTO_Signoff[size];
		}
	};

	String		mrn = null;
	Date		doa = null;
	String		room = null;
	/**
	 * The default 0 matches no HospitalizationAdmissionTypeEnum id, so getType returns UNKNOWN
	 * until setType is called.
	 */
	int			type = 0;
	String		hosptial = null;

	Date		dob = null;
	String		name = null;
	String		ssn = null;
	String		referrer = null;
	String		guid = null;
	String		json = null;

	public DRDTO_Signoff() {
	}

	/**
	 * Reads must follow the write order in writeToParcel field for field; a new field has to go at
	 * the same position in both methods, or every later field is read from the wrong slot.
	 */
	private DRDTO_Signoff(Parcel in) {
		mrn = in.readString();
		doa = GeneralUtilities.parcelableDate(in);
		room = in.readString();
		type = in.readInt();
		hosptial = in.readString();

		dob = GeneralUtilities.parcelableDate(in);
		name = in.readString();
		ssn = in.readString();
		referrer = in.readString();
		guid = in.readString();
		json = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mrn);
		GeneralUtilities.writeParcelableDate(dest, doa);
		dest.writeString(room);
		dest.writeInt(type);
		dest.writeString(hosptial);

		GeneralUtilities.writeParcelableDate(dest, dob);
		dest.writeString(name);
		dest.writeString(ssn);
		dest.writeString(referrer);
		dest.writeString(guid);
		dest.writeString(json);
	}

	public String getMrn() {
		return mrn;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	public Date getDoa() {
		return doa;
	}

	public void setDoa(Date doa) {
		this.doa = doa;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	/**
	 * The int is mapped on each call, e.g. 3 gives HOSPITALIZATION_TYPE_IN_PATIENT and 7 gives
	 * UNKNOWN.
	 */
	public HospitalizationAdmissionTypeEnum getType() {
	    return HospitalizationAdmissionTypeEnum.find(type);
	}

	/**
	 * Any int is accepted here; an unknown value only shows up later as UNKNOWN from getType.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getHosptial() {
		return hosptial;
	}

	public void setHosptial(String hosptial) {
		this.hosptial = hosptial;
	}

	public Date getDob() {
		return dob;
	}

	public void setDob(Date dob) {
		this.dob = dob;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSsn() {
		return ssn;
	}

	public void setSsn(String ssn) {
		this.ssn = ssn;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

}
