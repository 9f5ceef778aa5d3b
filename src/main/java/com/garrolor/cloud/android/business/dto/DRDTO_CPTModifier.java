/*
 * Carries one modifier entry on top of the sync fields of DRDTO_Base: an id, a code, a
 * description, its group's id, name and identifier, and a favorite flag. Both parcel methods
 * handle the base fields first and then the modifier fields, in the same fixed order.
 * getCombinedModifier builds a single display string from the code and description.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class DRDTO_CPTModifier extends DRDTO_Base implements Parcelable {

	protected int modifierId;
	protected String description;
	protected String code;
	protected int groupId;
	protected String groupName;
	protected String groupGuid;
	protected boolean isFavorite;

	/**
	 * Private, so instances come from a parcel only through CREATOR. The order here (int, two
	 * strings, int, two strings, then the flag) must match writeToParcel exactly.
	 */
	private DRDTO_CPTModifier(Parcel in) {
		super(in);

		this.modifierId = in.readInt();

		this.description = in.readString();
		this.code = in.readString();
		this.groupId = in.readInt();
		this.groupName = in.readString();
		this.groupGuid = in.readString();

		boolean[] isFavorite = new boolean[1];
		in.readBooleanArray(isFavorite);
		this.isFavorite = isFavorite[0];

	}

	public void writeToParcel(Parcel dest, int flags) {
		// The base fields must be written first because the parcel constructor reads them first
		// through super(in).
		super.writeToParcel(dest, flags);

		dest.writeInt(this.modifierId);
		dest.writeString(this.description);
		dest.writeString(this.code);
		dest.writeInt(this.groupId);
		dest.writeString(this.groupName);
		dest.writeString(this.groupGuid);
		dest.writeBooleanArray(new boolean[] { this.isFavorite });
	}

	public int describeContents() {
		return 0;
	}

	public static final Creator<DRDTO_CPTModifier> CREATOR = new Creator<DRDTO_CPTModifier>() {

		public DRDTO_CPTModifier createFromParcel(Parcel in) {
			return new DRDTO_CPTModifier(in);
		}

		public DRDTO_CPTModifier[] newArray(int size) {
			return new DRDTO_CPTModifier[size];
		}

	};

	public DRDTO_CPTModifier() {

	}

	public int getModifierId() {
		return modifierId;
	}

	public void setModifierId(int modifierId) {
		this.modifierId = modifierId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public void setGroupGuid(String groupGuid) {
		this.groupGuid = groupGuid;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	/**
	 * Joins code and description with " - ": code "A1" and description "Left" give "A1 - Left".
	 * String.format renders a null part as the text "null".
	 */
	public String getCombinedModifier() {
		return String.format("%s - %s", this.code, this.description);
	}

}
