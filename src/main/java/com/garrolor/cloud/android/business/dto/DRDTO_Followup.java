/*
 * Plain holder for a follow-up entry: notes, a follow-up date kept as a string, the entry's own id
 * and identifier, and links to a hospitalization by both client identifier and numeric id. It
 * offers only getters and setters, with no parceling or validation. Its int fields are 0 and its
 * strings null until set.
 */
package com.garrolor.cloud.android.business.dto;

public class DRDTO_Followup {

	private String itemGuid;
	private String notes;
	private String followupDate;
	private String hospitalizationClientGuid;
	private int hospitalizationId;

	private int itemId;

	public String getItemGuid() {
		return itemGuid;
	}

	public void setItemGuid(String itemGuid) {
		this.itemGuid = itemGuid;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getFollowupDate() {
		return followupDate;
	}

	public void setFollowupDate(String followupDate) {
		this.followupDate = followupDate;
	}

	public String getHospitalizationClientGuid() {
		return hospitalizationClientGuid;
	}

	public void setHospitalizationClientGuid(String hospitalizationClientGuid) {
		this.hospitalizationClientGuid = hospitalizationClientGuid;
	}

	public int getHospitalizationId() {
		return hospitalizationId;
	}

	public void setHospitalizationId(int hospitalizationId) {
		this.hospitalizationId = hospitalizationId;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

}
