/*
 * Holds one hospitalization record on the Android client and lets it cross component boundaries as
 * a Parcel. writeToParcel writes the base-class fields first, then every field of this class in a
 * fixed order, and the private Parcel constructor reads them back in exactly that order, so the
 * two must always be edited together. Nested rounds, notes and media are written as a count
 * followed by each parcelable, and the enum fields as their id(), restored through each enum's
 * find. Apart from plain accessors, hasChangesToSave looks for pending edits on the record and its
 * current round, and hasSeenFlagExpired compares seenExpires with today's GMT midnight.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DRDTO_Hospitalization extends DRDTO_Base implements Parcelable {
	/**
	 * The round currently being worked on, which hasChangesToSave inspects; it is not written to
	 * the parcel, so a copy rebuilt from a Parcel has it null.
	 */
	protected DRDTO_Round round;

	/**
	 * @return the externalDischargeDate
	 */
	public Date getExternalDischargeDate() {
		return externalDischargeDate;
	}

	/**
	 * @param externalDischargeDate the externalDischargeDate to set
	 */
	public void setExternalDischargeDate(Date externalDischargeDate) {
		this.externalDischargeDate = externalDischargeDate;
	}
	
	/**
	 * Defaults to -1, and the no-arg constructor sets -1 again; it travels as the last int of the
	 * parcel.
	 */
	protected int referrerId=-1;
	protected String referrer=null;
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Base fields go first because the Parcel constructor calls super(in) before reading
		// anything of its own.
		super.writeToParcel(out, flags);
		out.writeInt(hospitalizationId);
		out.writeInt(patientId);
		// Each boolean is written as a one-element array, so the reader must pass a one-element
		// array to readBooleanArray or Android rejects the length mismatch.
		out.writeBooleanArray(new boolean[] { isClosed } );
		out.writeBooleanArray(new boolean[] { isFlaggedNew } );
		// Dates go through GeneralUtilities.writeParcelableDate and must be read back with
		// GeneralUtilities.parcelableDate at the same position.
		GeneralUtilities.writeParcelableDate(out, seenExpires);
		GeneralUtilities.writeParcelableDate(out, hospitalizationDate);
		GeneralUtilities.writeParcelableDate(out, created);
		out.writeString(mrn);
		out.writeString(hospitalGuid);
		out.writeString(hospitalName);
		out.writeString(roomNumber);
		out.writeString(patientClientGuid);
		out.writeString(currentRoundPhysicianName);
		// Lists are written as their size followed by each element; rounds, notes, media and
		// assignedPhysicians must be non-null here, since size() is called on each of them.
		out.writeInt(rounds.size());
		for (DRDTO_Round i:rounds) {
			out.writeParcelable(i, flags);
		}
		out.writeInt(notes.size());
		for (DRDTO_HospitalizationNote i:notes) {
			out.writeParcelable(i, flags);
		}
		out.writeInt(media.size());
		for (DRDTO_Media i:media) {
			out.writeParcelable(i, flags);
		}
		out.writeString(shortNote);
		out.writeInt(billingStatus);
		out.writeBooleanArray(new boolean[] { hasNewNotes } );
		out.writeBooleanArray(new boolean[] { isMine } );
		out.writeInt(myOrderId);
		out.writeInt(unseenOrderId);
		out.writeInt(allOrderId);
		out.writeBooleanArray(new boolean[] { hasUnseenEncounter } );
		out.writeBooleanArray(new boolean[] { doesCurrentUserHaveActiveRound } );
		out.writeString(referringDoctor);
		// id() is called on each enum field, so none of them may be null when parcelling; the
		// reader turns the int back into a constant with find.
		out.writeInt(hospitalizationInsuranceType.id());
		out.writeInt(hospitalizationType.id());
		out.writeBooleanArray(new boolean[] { isFullyDownloaded } );
		out.writeInt(assignedPhysicians.size());
		for (String l:assignedPhysicians) {
			out.writeString(l);
		}
		out.writeBooleanArray(new boolean[] { assignedToMe } );
		out.writeString(assignedPhysiciansJSON);
		// The last fields written, and so the last read; new fields should be appended after
		// referrerId in both methods.
		GeneralUtilities.writeParcelableDate(out, externalDischargeDate);
		out.writeInt(moduleType.id());
		out.writeString(referrer);
		out.writeInt(referrerId);
	}

	/**
	 * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<DRDTO_Hospitalization> CREATOR = new Parcelable.Creator<DRDTO_Hospitalization>() {
		public DRDTO_Hospitalization createFromParcel(Parcel in) {
			return new DRDTO_Hospitalization(in);
		}

		public DRDTO_Hospitalization[] newArray(int size) {
			return new DRDTO_Hospitalization[size];
		}
	};

	/**
	 * Mirrors writeToParcel step for step: base fields, ids, flags, dates, strings, then the
	 * counted lists, and so on to referrerId.
	 */
	private DRDTO_Hospitalization(Parcel in) {
		super(in);
		hospitalizationId=in.readInt();
		patientId=in.readInt();
		// A fresh one-element array matches each single-boolean array that was written.
		boolean b[]=new boolean[1];
		in.readBooleanArray(b);
		isClosed=b[0];
		b=new boolean[1];
		in.readBooleanArray(b);
		isFlaggedNew=b[0];
		seenExpires=GeneralUtilities.parcelableDate(in);
		hospitalizationDate=GeneralUtilities.parcelableDate(in);
		created=GeneralUtilities.parcelableDate(in);
		mrn=in.readString();
		hospitalGuid=in.readString();
		hospitalName=in.readString();
		roomNumber=in.readString();
		patientClientGuid=in.readString();
		currentRoundPhysicianName=in.readString();
		// The count written before each list decides how many items are read; each item is loaded
		// with its own class's class loader.
		int count=in.readInt();
		for (int i=0; i<count; i++) {
			rounds.add(in.readParcelable(DRDTO_Round.class.getClassLoader()));
		}
		count=in.readInt();
		for (int i=0; i<count; i++) {
			notes.add(in.readParcelable(DRDTO_HospitalizationNote.class.getClassLoader()));
		}
		count=in.readInt();
		for (int i=0; i<count; i++) {
			media.add(in.readParcelable(DRDTO_Media.class.getClassLoader()));
		}
		shortNote=in.readString();
		billingStatus=in.readInt();
		b=new boolean[1];
		in.readBooleanArray(b);
		hasNewNotes=b[0];
		b=new boolean[1];
		in.readBooleanArray(b);
		isMine=b[0];
		myOrderId=in.readInt();
		unseenOrderId=in.readInt();
		allOrderId=in.readInt();
		b=new boolean[1];
		in.readBooleanArray(b);
		hasUnseenEncounter=b[0];
		b=new boolean[1];
		in.readBooleanArray(b);
		doesCurrentUserHaveActiveRound=b[0];
		referringDoctor=in.readString();
		// The ints written from id() are mapped back to enum constants here, in the same order as
		// they were written.
		hospitalizationInsuranceType=HospitalizationInsuranceTypeEnum.find(in.readInt());
		hospitalizationType=HospitalizationAdmissionTypeEnum.find(in.readInt());
		b=new boolean[1];
		in.readBooleanArray(b);
		isFullyDownloaded=b[0];
		count=in.readInt();
		for (int i=0; i<count; i++) {
			assignedPhysicians.add(in.readString());
		}
		b=new boolean[1];
		in.readBooleanArray(b);
		assignedToMe=b[0];
		assignedPhysiciansJSON=in.readString();
		externalDischargeDate=GeneralUtilities.parcelableDate(in);
		moduleType=HospitalizationModuleType.find(in.readInt());
		referrer=in.readString();
		referrerId=in.readInt();
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Starts as NOT_SET until a setter or the parcel supplies a value.
	 */
	protected HospitalizationInsuranceTypeEnum hospitalizationInsuranceType = HospitalizationInsuranceTypeEnum.NOT_SET;

	protected List<String> assignedPhysicians=new ArrayList<String>();

	protected boolean assignedToMe=false;

    /**
     * Defaults to an empty JSON array; nothing in this class keeps it in step with the
     * assignedPhysicians list, and each setter changes only its own field.
     */
    protected String assignedPhysiciansJSON = "[]";

	/**
	 * @return the hospitalizationInsuranceType
	 */
	public HospitalizationInsuranceTypeEnum getHospitalizationInsuranceType() {
		return this.hospitalizationInsuranceType;
	}

	/**
	 * @param hospitalizationInsuranceType
	 *            the hospitalizationInsuranceType to set
	 */
	public void setHospitalizationInsuranceType(
			HospitalizationInsuranceTypeEnum hospitalizationInsuranceType) {
		this.hospitalizationInsuranceType = hospitalizationInsuranceType;
	}

	/**
	 * @return the assignedPhysicians
	 */
	public List<String> getAssignedPhysicians() {
		// Returns the live list, so callers that add to it change what writeToParcel writes.
		return this.assignedPhysicians;
	}

	/**
	 * @param assignedPhysicians
	 *            the assignedPhysicians to set
	 */
	public void setAssignedPhysicians(List<String> assignedPhysicians) {
		// The list is stored as passed; a null list would make writeToParcel fail on size().
		this.assignedPhysicians = assignedPhysicians;
	}

	/**
	 * @return the assignedToMe
	 */
	public boolean isAssignedToMe() {
		return this.assignedToMe;
	}

	/**
	 * @param assignedToMe
	 *            the assignedToMe to set
	 */
	public void setAssignedToMe(boolean assignedToMe) {
		this.assignedToMe = assignedToMe;
	}

	/**
	 * @return the assignedPhysiciansJSON
	 */
	public String getAssignedPhysiciansJSON() {
		return this.assignedPhysiciansJSON;
	}

	/**
	 * @param assignedPhysiciansJSON
	 *            the assignedPhysiciansJSON to set
	 */
	public void setAssignedPhysiciansJSON(String assignedPhysiciansJSON) {
		this.assignedPhysiciansJSON = assignedPhysiciansJSON;
	}

	protected HospitalizationAdmissionTypeEnum hospitalizationType = HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING;

	/**
	 * @return the hospitalizationType
	 */
	public HospitalizationAdmissionTypeEnum getHospitalizationType() {
		return this.hospitalizationType;
	}

	/**
	 * @param hospitalizationType
	 *            the hospitalizationType to set
	 */
	public void setHospitalizationType(
			HospitalizationAdmissionTypeEnum hospitalizationType) {
		this.hospitalizationType = hospitalizationType;
	}

	/**
	 * Defaults to true; the parcel restores whatever value was written.
	 */
	protected boolean isFullyDownloaded = true;

	/**
	 * @return the isFullyDownloaded
	 */
	public boolean isFullyDownloaded() {
		return this.isFullyDownloaded;
	}

	/**
	 * @param isFullyDownloaded
	 *            the isFullyDownloaded to set
	 */
	public void setFullyDownloaded(boolean isFullyDownloaded) {
		this.isFullyDownloaded = isFullyDownloaded;
	}

	/**
	 * @return the doesCurrentUserHaveActiveRound
	 */
	public boolean isDoesCurrentUserHaveActiveRound() {
		return this.doesCurrentUserHaveActiveRound;
	}

	/**
	 * @param doesCurrentUserHaveActiveRound
	 *            the doesCurrentUserHaveActiveRound to set
	 */
	public void setDoesCurrentUserHaveActiveRound(
			boolean doesCurrentUserHaveActiveRound) {
		this.doesCurrentUserHaveActiveRound = doesCurrentUserHaveActiveRound;
	}

	/**
	 * Returns true at the first pending change found, checking in order: this record's hasUpdates
	 * flag, the current round's own update flag, then any procedure entry and, only if none
	 * matched, any diagnosis entry that has updates, is new or has a change. With no current round
	 * and hasUpdates false, the result is false. Example: hasUpdates false, round clean, every
	 * procedure clean, one diagnosis with isNew set gives true.
	 */
	public boolean hasChangesToSave() {
		boolean retval = false;
		if (this.hasUpdates) {
			retval = true;
		}
		else {
			if (this.round != null) {
				if (this.round.isHasUpdates()) {
					retval = true;
				}
				else {
					if (this.round.getProcedure() != null) {
						for (DRDTO_RefData i : this.round.getProcedure()) {
							if ((i.hasUpdates) || (i.isNew) || (i.hasChange)) {
								retval = true;
								break;
							}
						}
					}
					// Diagnoses are scanned only when no procedure entry matched.
					if (retval) {
						;
					}
					else {
						if (this.round.getDiagnosis() != null) {
							for (DRDTO_RefData i : this.round.getDiagnosis()) {
								if ((i.hasUpdates) || (i.isNew) || (i.hasChange)) {
									retval = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Returns whether the seen flag has expired, i.e. today (GMT midnight)
	 * is at least one day after the day of seenExpires.
	 * 
	 * @return true if the seen flag has expired, false if it is not set or still valid
	 */
	public boolean hasSeenFlagExpired() {
		// Example: seenExpires at 10:00 GMT on day D becomes D 00:00, then D+1 00:00; the method
		// turns true from midnight GMT starting day D+1, even if that is less than 24 hours after
		// seenExpires.
		boolean retval = false;
		if (this.seenExpires == null) {
			retval = false;
		}
		else {
			Date today = TimeController.getGMTMidnightDate();
			Date seenDate = TimeController.getGMTMidnightDateTime(this.seenExpires);
			Date tomorrow = TimeController.addDay(seenDate, 1);
			if (today.getTime() >= tomorrow.getTime()) {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Always returns false, whatever the object's state.
	 */
	public boolean hasBeenSeenBySomeoneElseToday() {
		return false;
	}

	protected int hospitalizationId;

	public int getHospitalizationId() {
		return this.hospitalizationId;
	}

	public void setHospitalizationId(int hospitalizationId) {
		this.hospitalizationId = hospitalizationId;
	}

	protected int patientId;

	public int getPatientId() {
		return this.patientId;
	}

	public void setPatientId(int patientId) {
		this.patientId = patientId;
	}

	protected boolean isClosed = false;

	public boolean isClosed() {
		return this.isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	protected boolean isFlaggedNew = false;

	public boolean isFlaggedNew() {
		return this.isFlaggedNew;
	}

	public void setFlaggedNew(boolean isFlaggedNew) {
		this.isFlaggedNew = isFlaggedNew;
	}

	/**
	 * Null means no seen flag; hasSeenFlagExpired then returns false.
	 */
	protected Date seenExpires = null;
	public Date getSeenExpires() {
		return this.seenExpires;
	}

	public void setSeenExpires(Date seenExpires) {
		this.seenExpires = seenExpires;
	}

	protected Date hospitalizationDate;

	public Date getHospitalizationDate() {
		return this.hospitalizationDate;
	}

	public void setHospitalizationDate(Date hospitalizationDate) {
		this.hospitalizationDate = hospitalizationDate;
	}

	/**
	 * Set to the current time when the object is built; the Parcel constructor then overwrites it
	 * with the parcelled value.
	 */
	protected Date created = TimeController.now();

	public Date getCreated() {
		return this.created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	protected String mrn;

	public String getMrn() {
		return this.mrn;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	protected String hospitalGuid;

	public String getHospitalGuid() {
		return this.hospitalGuid;
	}

	public void setHospitalGuid(String hospitalGuid) {
		this.hospitalGuid = hospitalGuid;
	}

	protected String hospitalName;

	public String getHospitalName() {
		return this.hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	protected String roomNumber;

	public String getRoomNumber() {
		return this.roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	protected String patientClientGuid;

	public String getPatientClientGuid() {
		return this.patientClientGuid;
	}

	public void setPatientClientGuid(String patientClientGuid) {
		this.patientClientGuid = patientClientGuid;
	}

	protected String currentRoundPhysicianName;

	public String getCurrentRoundPhysicianName() {
		return this.currentRoundPhysicianName;
	}

	public void setCurrentRoundPhysicianName(String currentRoundPhysicianName) {
		this.currentRoundPhysicianName = currentRoundPhysicianName;
	}

	public DRDTO_Round getRound() {
		return this.round;
	}

	public void setRound(DRDTO_Round round) {
		this.round = round;
	}

	/**
	 * Holds every round of the hospitalization, separate from the single round field;
	 * setRounds(null) would break writeToParcel.
	 */
	protected ArrayList<DRDTO_Round> rounds = new ArrayList<DRDTO_Round>();

	public ArrayList<DRDTO_Round> getRounds() {
		return this.rounds;
	}

	public void setRounds(ArrayList<DRDTO_Round> rounds) {
		this.rounds = rounds;
	}

	protected ArrayList<DRDTO_HospitalizationNote> notes = new ArrayList<DRDTO_HospitalizationNote>();

	public ArrayList<DRDTO_HospitalizationNote> getNotes() {
		return this.notes;
	}

	public void setNotes(ArrayList<DRDTO_HospitalizationNote> notes) {
		this.notes = notes;
	}

	protected ArrayList<DRDTO_Media> media = new ArrayList<DRDTO_Media>();

	public ArrayList<DRDTO_Media> getMedia() {
		return this.media;
	}

	public void setMedia(ArrayList<DRDTO_Media> media) {
		this.media = media;
	}

	/**
	 * Not written to the parcel, so it is null on any copy rebuilt from a Parcel.
	 */
	protected DRDTO_Hospitalization preSync = null;

	public DRDTO_Hospitalization getPreSync() {
		return this.preSync;
	}

	public void setPreSync(DRDTO_Hospitalization preSync) {
		this.preSync = preSync;
	}

	protected String shortNote;

	public String getShortNote() {
		return this.shortNote;
	}

	public void setShortNote(String shortNote) {
		this.shortNote = shortNote;
	}

	protected int billingStatus;

	public int getBillingStatus() {
		return this.billingStatus;
	}

	public void setBillingStatus(int billingStatus) {
		this.billingStatus = billingStatus;
	}

	protected boolean hasNewNotes = false;

	public boolean isHasNewNotes() {
		return this.hasNewNotes;
	}

	public void setHasNewNotes(boolean hasNewNotes) {
		this.hasNewNotes = hasNewNotes;
	}
	
	protected boolean isMine=false;
	
	public boolean isMine() {
		return this.isMine;
	}
	
	public void setMine(boolean isMine) {
		this.isMine=isMine;
	}

	/**
	 * The three order ids all default to -1 and are parcelled as plain ints.
	 */
	protected int myOrderId = -1;

	public int getMyOrderId() {
		return this.myOrderId;
	}

	public void setMyOrderId(int myOrderId) {
		this.myOrderId = myOrderId;
	}

	protected int unseenOrderId = -1;

	public int getUnseenOrderId() {
		return this.unseenOrderId;
	}

	public void setUnseenOrderId(int unseenOrderId) {
		this.unseenOrderId = unseenOrderId;
	}

	protected int allOrderId = -1;

	public int getAllOrderId() {
		return this.allOrderId;
	}

	public void setAllOrderId(int allOrderId) {
		this.allOrderId = allOrderId;
	}

	protected boolean hasUnseenEncounter = false;

	public boolean isHasUnseenEncounter() {
		return this.hasUnseenEncounter;
	}

	public void setHasUnseenEncounter(boolean hasUnseenEncounter) {
		this.hasUnseenEncounter = hasUnseenEncounter;
	}

	protected boolean doesCurrentUserHaveActiveRound = false;

	protected String referringDoctor;
	public String getReferringDoctor() {
		return referringDoctor;
	}

	public void setReferringDoctor(String referringDoctor) {
		this.referringDoctor = referringDoctor;
	}	
	protected Date externalDischargeDate;
	
	/**
	 * Sets the same values the field initializers already give; every other field keeps its
	 * declared default.
	 */
	public DRDTO_Hospitalization() {
		this.externalDischargeDate = null;
		this.referrer=null;
		this.referrerId=-1;
	}

    /**
     * Defaults to Default and is parcelled through id(), so it must not be set to null before
     * parcelling.
     */
    protected HospitalizationModuleType moduleType = HospitalizationModuleType.Default;

	
    public HospitalizationModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(HospitalizationModuleType moduleType) {
        this.moduleType = moduleType;
    }

	
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	public int getReferrerId() {
		return referrerId;
	}
	public void setReferrerId(int referrerId) {
		this.referrerId = referrerId;
	}

}
