/*
 * Represents a named template whose content is kept as a raw JSON string, plus an id, an
 * identifier, a description and a server-deleted flag. Unlike the other DTOs, it does not extend
 * DRDTO_Base and carries no sync fields. It moves across a Parcel field by field, and
 * getJsonDictionary turns the stored string into a JSONObject on demand.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class DRDTO_CodeTemplate implements Parcelable {



	private int templateId;
	private String guid;
	private String name;
	private String description;
	private String json;
	private boolean serverDeleted;

	/**
	 * A new template starts with id -1, a fresh identifier from GeneralUtilities.newUUID and empty
	 * strings. Until setJson supplies valid JSON, getJsonDictionary therefore returns an empty
	 * object.
	 */
	public DRDTO_CodeTemplate() {
		templateId = -1;
		guid = GeneralUtilities.newUUID();
		name = "";
		description = "";
		json = "";
		serverDeleted = false;
	}

	/**
	 * Reads one int, four strings and then the one-element boolean array, in the same order
	 * writeToParcel uses.
	 */
	private DRDTO_CodeTemplate(Parcel parcel) {
		templateId = parcel.readInt();
		guid = parcel.readString();
		name = parcel.readString();
		description = parcel.readString();
		json = parcel.readString();
		boolean[] serverDeleted = new boolean[1];
		parcel.readBooleanArray(serverDeleted);
		this.serverDeleted = serverDeleted[0];
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(templateId);
		out.writeString(guid);
		out.writeString(name);
		out.writeString(description);
		out.writeString(json);
		out.writeBooleanArray(new boolean[]{ serverDeleted });
	}

	/**
	 * The string is parsed anew on every call, so edits to the returned object are not kept in
	 * json unless they are stored back with setJson.
	 */
	public JSONObject getJsonDictionary() {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DRDTO_CodeTemplate> CREATOR = new Parcelable.Creator<DRDTO_CodeTemplate>() {

		public DRDTO_CodeTemplate createFromParcel(Parcel in) {
			return new DRDTO_CodeTemplate(in);
		}

		public DRDTO_CodeTemplate[] newArray(int size) {
			return new DRDTO_CodeTemplate[size];
		}

	};

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public boolean isServerDeleted() {
		return serverDeleted;
	}

	public void setServerDeleted(boolean serverDeleted) {
		this.serverDeleted = serverDeleted;
	}
}
