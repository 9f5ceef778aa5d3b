/*
 * Holds a patient's identity, hospital and room details, the current hospitalization and a list of
 * hospitalizations, and can be passed between Android components as a Parcelable. writeToParcel
 * writes the base fields and then this class's fields in a fixed order, writing the
 * hospitalization list as a count followed by each element. The private Parcel constructor,
 * reached through CREATOR, reads back in that same order. isValid decides whether the record has
 * the minimum data needed to save it. hasChangesToSave looks through the current hospitalization's
 * round, procedures and diagnoses for pending edits. Equality depends only on patientClientGuid.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.ArrayList;
import java.util.Date;

/**
 * General information about a patient.
 * 
 */
public class DRDTO_Patient extends DRDTO_Base implements Parcelable{

	protected int patientId;
	protected String patientClientGuid;
	protected String firstName;
	protected String lastName;
	protected String lastFourOfSSN;
	protected String mrn;
	protected String shortNote;
	protected String roomNumber;
	protected String hospitalName;	
	protected String hospitalGuid;
	protected String referringDoctor;
	protected Date birthDate;
	protected boolean doesRoundExistWhichHasBeenSeen;
	protected Date hospitalizationDate;
	protected ArrayList<DRDTO_Hospitalization> hospitalizationCollection;
	protected DRDTO_Hospitalization hospitalization;
	protected int hospitalizationId;
	
	
	/**
	 * Returns false whatever the object's state.
	 */
	public boolean hasBeenSeen(){
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof DRDTO_Patient){
			return ((DRDTO_Patient)o).getPatientClientGuid().equals(this.getPatientClientGuid());
		}
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
		
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(patientId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(lastFourOfSSN);
		GeneralUtilities.writeParcelableDate(dest, birthDate);	
		GeneralUtilities.writeParcelableDate(dest, hospitalizationDate);
		// A null list is written as count 0, so it reads back as an empty list, not null.
		if(hospitalizationCollection == null){
			dest.writeInt(0);
		}else{
			dest.writeInt(hospitalizationCollection.size());
			for(DRDTO_Hospitalization hos: hospitalizationCollection){
				// writeParcelable also records each element's class name, which is why the reader
				// passes DRDTO_Hospitalization's class loader to readParcelable.
				dest.writeParcelable(hos, flags);
			}	
		}
		
		dest.writeString(patientClientGuid);
		dest.writeString(mrn);
		dest.writeString(shortNote);
		dest.writeString(hospitalGuid);
		dest.writeString(hospitalName);
		dest.writeString(roomNumber);
		dest.writeBooleanArray(new boolean[]{doesRoundExistWhichHasBeenSeen});
		dest.writeString(referringDoctor);
		// The current hospitalization may be null; writeParcelable writes a null marker and
		// readParcelable then returns null.
		dest.writeParcelable(hospitalization, flags);
		dest.writeInt(hospitalizationId);
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them, after super(in) has consumed the
	 * base class fields.
	 */
	private DRDTO_Patient(Parcel in){
		super(in);
		patientId = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		lastFourOfSSN = in.readString();
		birthDate = GeneralUtilities.parcelableDate(in);
		hospitalizationDate = GeneralUtilities.parcelableDate(in);
		int hospitalizationCollectionSize = in.readInt();
		// A fresh list is created here so the loop can add to it; after unparcelling the list is
		// non-null even when the count was 0.
		if(hospitalizationCollection == null){
			hospitalizationCollection = new ArrayList<DRDTO_Hospitalization>();
		}
		for(int i = 0; i < hospitalizationCollectionSize; i++){
			hospitalizationCollection.add(in.readParcelable(DRDTO_Hospitalization.class.getClassLoader()));
		}
		
		patientClientGuid= in.readString();
		mrn= in.readString();
		shortNote = in.readString();
		hospitalGuid= in.readString();
		hospitalName= in.readString();
		roomNumber= in.readString();
		// The boolean was written as a one-element array, so the array read here must also have
		// length 1.
		boolean[] seenArray = new boolean[1];
		in.readBooleanArray(seenArray);
		doesRoundExistWhichHasBeenSeen = seenArray[0];
		referringDoctor = in.readString();
		hospitalization = in.readParcelable(DRDTO_Hospitalization.class.getClassLoader());
		hospitalizationId = in.readInt();
	}
		
	public static final Parcelable.Creator<DRDTO_Patient> CREATOR = new Parcelable.Creator<DRDTO_Patient>(){
		@Override
		public DRDTO_Patient createFromParcel(Parcel source) {
			return new DRDTO_Patient(source);
		}

		@Override
		public DRDTO_Patient[] newArray(int size) {
			return new DRDTO_Patient[size];
		}
	};

	/**
	 * Constructor
	 */
	public DRDTO_Patient(){
		super();
		// Default is false; the other fields keep Java defaults such as 0 and null.
		this.doesRoundExistWhichHasBeenSeen = false;
	}
	
	/**
	 * Check if the required fields are set
	 * @return true if the minimum fields are set in order to be saved and sent to the server
	 */
	public boolean isValid(){
		// Requires a non-empty lastName and a non-null birthDate; for example, lastName "" with a
		// birthDate gives false, and lastName "A" with no birthDate also gives false.
		boolean result = false;
		if(this.lastName != null 
				&& this.birthDate != null){
			if(this.lastName.length() != 0){
				result = true;
			}
		}
		return result;
		
	}
	public boolean hasChangesToSave(){
		// Checks in order: the patient's own flag, the round's flag, then each procedure and each
		// diagnosis, and returns true at the first pending change it finds.
		if(this.hasUpdates){
			return true;
		}
		// With no hospitalization or no round there is nothing nested to inspect, so only this
		// patient's own flag counts.
		if( hospitalization == null){
			return false;
		}
		if(hospitalization.round == null){
			return false;
		}
		if( this.hospitalization.round.hasUpdates){
			return true;
		}	
		// The procedure and diagnosis lists are iterated without a null check, so they must be
		// non-null whenever a round exists; an item counts as changed if it is new or has either
		// change flag set.
		for(DRDTO_RefData proc : getHospitalization().getRound().procedure){
			if(proc.hasUpdates || proc.isNew || proc.hasChange){
				return true;
			}
		}
		for(DRDTO_RefData diag : hospitalization.round.diagnosis){
			if( diag.hasUpdates || diag.isNew || diag.hasChange){
				return true;		
			}
		}
		return false;
	}
	/*===========================================================================*
	 *	GETTERS AND SETTERS 
	 *===========================================================================*/
	
	public int getPatientId() {
		return patientId;
	}

	public void setPatientId(int patientId) {
		this.patientId = patientId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastFourOfSSN() {
		return lastFourOfSSN;
	}

	public void setLastFourOfSSN(String lastFourOfSSN) {
		this.lastFourOfSSN = lastFourOfSSN;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getHospitalizationDate() {
		return hospitalizationDate;
	}

	public void setHospitalizationDate(Date hospitalizationDate) {
		this.hospitalizationDate = hospitalizationDate;
	}

	public DRDTO_Hospitalization getHospitalization() {
		return hospitalization;
	}

	public void setHospitalization(DRDTO_Hospitalization hospitalization) {
		this.hospitalization = hospitalization;
	}

	public ArrayList<DRDTO_Hospitalization> getHospitalizationCollection() {
		return hospitalizationCollection;
	}

	public void setHospitalizationCollection(
			ArrayList<DRDTO_Hospitalization> hospitalizationCollection) {
		this.hospitalizationCollection = hospitalizationCollection;
	}

	public String getPatientClientGuid() {
		return patientClientGuid;
	}

	public void setPatientClientGuid(String patientClientGuid) {
		this.patientClientGuid = patientClientGuid;
	}

	public String getMrn() {
		return mrn;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	public String getShortNote() {
		return shortNote;
	}

	public void setShortNote(String shortNote) {
		this.shortNote = shortNote;
	}

	public String getHospitalGuid() {
		return hospitalGuid;
	}

	public void setHospitalGuid(String hospitalGuid) {
		this.hospitalGuid = hospitalGuid;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public boolean isDoesRoundExistWhichHasBeenSeen() {
		return doesRoundExistWhichHasBeenSeen;
	}

	public void setDoesRoundExistWhichHasBeenSeen(
			boolean doesRoundExistWhichHasBeenSeen) {
		this.doesRoundExistWhichHasBeenSeen = doesRoundExistWhichHasBeenSeen;
	}

	public String getReferringDoctor() {
		return referringDoctor;
	}

	public void setReferringDoctor(String referringDoctor) {
		this.referringDoctor = referringDoctor;
	}

	public int getHospitalizationId() {
		return hospitalizationId;
	}

	public void setHospitalizationId(int hospitalizationId) {
		this.hospitalizationId = hospitalizationId;
	}	
	
	
}
