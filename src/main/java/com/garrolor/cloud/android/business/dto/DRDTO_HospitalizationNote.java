/*
 * Holds one note attached to a hospitalization and carries it through a Parcel, for example inside
 * the notes list that DRDTO_Hospitalization parcels. writeToParcel writes the base fields and then
 * this class's fields in a fixed order, and the private Parcel constructor reads them back in
 * exactly that order, so both must change together.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.Date;

public class DRDTO_HospitalizationNote extends DRDTO_Base implements Parcelable {
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(noteId);
		out.writeInt(hospitalizationId);
		out.writeString(text);
		GeneralUtilities.writeParcelableDate( out, created);
		out.writeString(physicianGuid);
		out.writeString(physicianFullName);
		out.writeString(hospitalizationGuid);
		// The flag is written as a one-element array to match the one-element array the
		// constructor reads into.
		out.writeBooleanArray(new boolean[] { isForBiller } );
	}

	public static final Parcelable.Creator<DRDTO_HospitalizationNote> CREATOR = new Parcelable.Creator<DRDTO_HospitalizationNote>() {
		public DRDTO_HospitalizationNote createFromParcel(Parcel in) {
			return new DRDTO_HospitalizationNote(in);
		}

		public DRDTO_HospitalizationNote[] newArray(int size) {
			return new DRDTO_HospitalizationNote[size];
		}
	};

	/**
	 * super(in) must run first because the base fields were written first.
	 */
	private DRDTO_HospitalizationNote(Parcel in) {
		super(in);
		noteId=in.readInt();
		hospitalizationId=in.readInt();
		text=in.readString();
		created=GeneralUtilities.parcelableDate(in);
		physicianGuid=in.readString();
		physicianFullName=in.readString();
		hospitalizationGuid=in.readString();
		boolean b[]=new boolean[1];
		in.readBooleanArray(b);
		isForBiller=b[0];
	}

	/**
	 * A new note is not for the biller unless set otherwise.
	 */
	public DRDTO_HospitalizationNote() {
		this.isForBiller=false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected int noteId;

	public int getNoteId() {
		return this.noteId;
	}

	public void setNoteId(int noteId) {
		this.noteId = noteId;
	}

	protected int hospitalizationId;

	public int getHospitalizationId() {
		return this.hospitalizationId;
	}

	public void setHospitalizationId(int hospitalizationId) {
		this.hospitalizationId = hospitalizationId;
	}

	protected String text;

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * No default value, so a note built with the no-arg constructor has a null date; the Parcel
	 * constructor restores whatever date was written.
	 */
	protected Date created;

	public Date getCreated() {
		return this.created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	protected String physicianGuid;

	public String getPhysicianGuid() {
		return this.physicianGuid;
	}

	public void setPhysicianGuid(String physicianGuid) {
		this.physicianGuid = physicianGuid;
	}

	protected String physicianFullName;

	public String getPhysicianFullName() {
		return this.physicianFullName;
	}

	public void setPhysicianFullName(String physicianFullName) {
		this.physicianFullName = physicianFullName;
	}

	protected String hospitalizationGuid;

	public String getHospitalizationGuid() {
		return this.hospitalizationGuid;
	}

	public void setHospitalizationGuid(String hospitalizationGuid) {
		this.hospitalizationGuid = hospitalizationGuid;
	}
	
	protected boolean isForBiller=false;

	public boolean isForBiller() {
		return this.isForBiller;
	}

	public void setForBiller(boolean isForBiller) {
		this.isForBiller = isForBiller;
	}
	
}
