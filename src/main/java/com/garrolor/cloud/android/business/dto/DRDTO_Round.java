/*
 * Holds one round record as a Parcelable: lists of reference-data entries for procedures,
 * diagnoses, treatments and removed procedures and diagnoses, attached media, ids, physician
 * details, two dates, a status and sign-off data. writeToParcel and the private Parcel constructor
 * must stay in lockstep, each list going over as a count followed by its items and each flag as a
 * one-element boolean array, all after the base class data. The display helpers turn the procedure
 * and diagnosis lists, or precomputed expanded strings, into comma-separated text, with
 * DRBO_Settings choosing long or short forms. A stored rollup JSON document with "cpts" and "icds"
 * arrays can either fill those expanded strings or, through DRBO_RefData lookups, refill empty
 * lists.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DRDTO_Round extends DRDTO_Base implements Parcelable {

    public static final int ENCOUNTER_STATUS_UNSEEN = 0;
    public static final int ENCOUNTER_STATUS_SEEN = 20;
    public static final int ENCOUNTER_STATUS_CANCELED = 25;

    //Fields
    protected ArrayList<DRDTO_RefData> removedProcedure;
    /**
     * The removed lists are parcelled and flagged by setCodesNeedUpdate like the live lists, but
     * no display or rollup method reads them.
     */
    protected ArrayList<DRDTO_RefData> removedDiagnosis;
    protected ArrayList<DRDTO_RefData> procedure;
    protected ArrayList<DRDTO_RefData> diagnosis;
    /**
     * Treatments are shown through getTreatmentsDisplayable but are neither renumbered by
     * orderCodes nor flagged by setCodesNeedUpdate.
     */
    protected ArrayList<DRDTO_RefData> treatments;
    protected ArrayList<DRDTO_Media> media;

    protected int roundId;
    protected int hospitalizationId;
    protected int physicianId;
    protected String physicianGuid;
    protected String physicianName;
    protected Date roundDate;
    protected Date timeSeen;
    protected String hospitalizationServerGuid;
    protected String hospitalizationClientGuid;
    protected int statusId;
    /**
     * The sign-off fields are private with non-null defaults; the Parcel constructor overwrites
     * all four with stream values.
     */
    private String signoffPhysicianGuid = "";
    private boolean signoffDone = false;
    private boolean signoffRequired = false;
    private int signoffStatus = 0;

    protected boolean isMine;
    protected boolean isActive;
    protected boolean wasManuallySet;

    /**
     * Only stored and parcelled here; both expand methods test rollupJson itself rather than this
     * flag.
     */
    protected boolean hasRollupJson;
    protected String rollupJson;
    /**
     * Filled by expandFromRollupReadonly with comma-joined codes; getPxDxForHistory prefers these
     * strings over the lists.
     */
    protected String diagnosisExpanded;
    protected String procedureExpanded;

    /**
     * Every list starts empty, so the display and counting methods can iterate at once; roundId
     * and physicianId start at -1, while hospitalizationId and statusId keep 0.
     */
    public DRDTO_Round() {
        super();

        isMine = false;
        isActive = false;
        media = new ArrayList<>();
        wasManuallySet = false;
        roundId = -1;
        physicianId = -1;
        procedure = new ArrayList<>();
        diagnosis = new ArrayList<>();
        treatments = new ArrayList<>();
        removedProcedure = new ArrayList<>();
        removedDiagnosis = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with the base class
     * through super(in); changing one side without the other shifts every later read. Each list is
     * rebuilt from its leading count, so a list written with 3 items is read back by looping 3
     * times.
     */
    private DRDTO_Round(Parcel in) {
        super(in);

        this.procedure = new ArrayList<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // The DRDTO_RefData class loader lets readParcelable resolve the item class it finds
            // in the stream.
            this.procedure.add(in.readParcelable(DRDTO_RefData.class.getClassLoader()));
        }
        this.diagnosis = new ArrayList<>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.diagnosis.add(in.readParcelable(DRDTO_RefData.class.getClassLoader()));
        }
        this.treatments = new ArrayList<>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.treatments.add(in.readParcelable(DRDTO_RefData.class.getClassLoader()));
        }
        this.media = new ArrayList<>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.media.add(in.readParcelable(DRDTO_Media.class.getClassLoader()));
        }
        this.roundId = in.readInt();
        this.physicianId = in.readInt();
        this.hospitalizationId = in.readInt();
        this.physicianGuid = in.readString();
        this.physicianName = in.readString();
        // Dates go through the GeneralUtilities helper that pairs with writeParcelableDate on the
        // write side.
        this.roundDate = GeneralUtilities.parcelableDate(in);
        this.timeSeen = GeneralUtilities.parcelableDate(in);
        this.hospitalizationServerGuid = in.readString();
        this.hospitalizationClientGuid = in.readString();
        this.statusId = in.readInt();
        // Each flag arrives as a one-element boolean array, so a fresh array of length one is
        // passed in to match what was written.
        boolean tempArray[] = new boolean[1];
        in.readBooleanArray(tempArray);
        this.isMine = tempArray[0];
        tempArray = new boolean[1];
        in.readBooleanArray(tempArray);
        this.isActive = tempArray[0];
        tempArray = new boolean[1];
        in.readBooleanArray(tempArray);
        this.wasManuallySet = tempArray[0];

        // The removed lists come after the three flags rather than with the other lists, mirroring
        // the write order.
        this.removedProcedure = new ArrayList<>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.removedProcedure.add(in.readParcelable(DRDTO_RefData.class.getClassLoader()));
        }
        this.removedDiagnosis = new ArrayList<>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.removedDiagnosis.add(in.readParcelable(DRDTO_RefData.class.getClassLoader()));
        }

        tempArray = new boolean[1];
        in.readBooleanArray(tempArray);
        this.hasRollupJson = tempArray[0];
        this.rollupJson = in.readString();
        this.diagnosisExpanded = in.readString();
        this.procedureExpanded = in.readString();

        // Sign-off data is read last because writeToParcel writes it last.
        this.signoffPhysicianGuid = in.readString();
        tempArray = new boolean[1];
        in.readBooleanArray(tempArray);
        this.signoffRequired = tempArray[0];
        tempArray = new boolean[1];
        in.readBooleanArray(tempArray);
        this.signoffDone = tempArray[0];
        this.signoffStatus = in.readInt();
    }

    public static final Creator<DRDTO_Round> CREATOR = new Creator<DRDTO_Round>() {
        @Override
        public DRDTO_Round createFromParcel(Parcel in) {
            return new DRDTO_Round(in);
        }

        @Override
        public DRDTO_Round[] newArray(int size) {
            return new DRDTO_Round[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base class data goes first so that super(in) in the Parcel constructor reads it back
        // before this class's fields.
        super.writeToParcel(dest, flags);

        // The count lets the reader know how many readParcelable calls to make; an empty list
        // writes just 0.
        dest.writeInt(this.procedure.size());
        for (DRDTO_RefData ref : this.procedure) {
            dest.writeParcelable(ref, flags);
        }

        dest.writeInt(this.diagnosis.size());
        for (DRDTO_RefData ref : this.diagnosis) {
            dest.writeParcelable(ref, flags);
        }

        dest.writeInt(this.treatments.size());
        for (DRDTO_RefData ref : this.treatments) {
            dest.writeParcelable(ref, flags);
        }

        dest.writeInt(this.media.size());
        for (DRDTO_Media ref : this.media) {
            dest.writeParcelable(ref, flags);
        }

        dest.writeInt(this.roundId);

        dest.writeInt(this.physicianId);

        dest.writeInt(this.hospitalizationId);

        dest.writeString(this.physicianGuid);

        dest.writeString(this.physicianName);

        GeneralUtilities.writeParcelableDate(dest, this.roundDate);

        GeneralUtilities.writeParcelableDate(dest, this.timeSeen);

        dest.writeString(this.hospitalizationServerGuid);

        dest.writeString(this.hospitalizationClientGuid);

        dest.writeInt(this.statusId);

        // One array serves every flag because writeBooleanArray writes its contents at call time,
        // so changing element 0 afterwards does not alter what was already written.
        boolean tempArray[] = new boolean[1];
        tempArray[0] = this.isMine;
        dest.writeBooleanArray(tempArray);
        tempArray[0] = this.isActive;
        dest.writeBooleanArray(tempArray);
        tempArray[0] = this.wasManuallySet;
        dest.writeBooleanArray(tempArray);

        dest.writeInt(this.removedProcedure.size());
        for (DRDTO_RefData ref : this.removedProcedure) {
            dest.writeParcelable(ref, flags);
        }

        dest.writeInt(this.removedDiagnosis.size());
        for (DRDTO_RefData ref : this.removedDiagnosis) {
            dest.writeParcelable(ref, flags);
        }

        tempArray[0] = this.hasRollupJson;
        dest.writeBooleanArray(tempArray);
        dest.writeString(this.rollupJson);
        dest.writeString(this.diagnosisExpanded);
        dest.writeString(this.procedureExpanded);

        dest.writeString(this.signoffPhysicianGuid);
        tempArray[0] = this.signoffRequired;
        dest.writeBooleanArray(tempArray);
        tempArray[0] = this.signoffDone;
        dest.writeBooleanArray(tempArray);
        dest.writeInt(this.signoffStatus);
    }

    public ArrayList<DRDTO_RefData> getRemovedProcedure() {
        return removedProcedure;
    }

    public void setRemovedProcedure(ArrayList<DRDTO_RefData> removedProcedure) {
        this.removedProcedure = removedProcedure;
    }

    public ArrayList<DRDTO_RefData> getRemovedDiagnosis() {
        return removedDiagnosis;
    }

    public void setRemovedDiagnosis(ArrayList<DRDTO_RefData> removedDiagnosis) {
        this.removedDiagnosis = removedDiagnosis;
    }

    /**
     * Sets each procedure and diagnosis entry's orderId to its current list position, counting
     * from 0 in each list, so the third diagnosis gets 2; order ids match list order only as of
     * the last call, and treatments are not renumbered.
     */
    public void orderCodes() {
        if (procedure != null) {
            for (int i = 0; i < procedure.size(); i++) {
                DRDTO_RefData data = procedure.get(i);
                data.setOrderId(i);
            }
        }
        if (diagnosis != null) {
            for (int i = 0; i < diagnosis.size(); i++) {
                DRDTO_RefData data = diagnosis.get(i);
                data.setOrderId(i);
            }
        }
    }

    /**
     * Marks every entry of the live and removed procedure and diagnosis lists as needing sync and
     * changed; a null list is skipped, and treatments and media are not touched.
     */
    public void setCodesNeedUpdate() {
        if (procedure != null) {
            for (DRDTO_RefData data : procedure) {
                data.setNeedsSync(true);
                data.setHasChange(true);
            }
        }

        if (diagnosis != null) {
            for (DRDTO_RefData data : diagnosis) {
                data.setNeedsSync(true);
                data.setHasChange(true);
            }
        }

        if (removedProcedure != null) {
            for (DRDTO_RefData data : removedProcedure) {
                data.setNeedsSync(true);
                data.setHasChange(true);
            }
        }

        if (removedDiagnosis != null) {
            for (DRDTO_RefData data : removedDiagnosis) {
                data.setNeedsSync(true);
                data.setHasChange(true);
            }
        }
    }

    /**
     * Entries flagged locallyDeleted stay in the list but are not counted; an empty list returns 0
     * at once.
     */
    public int countOfActiveProcedures() {
        int result = 0;

        if (procedure.size() == 0) {
            return 0;
        }

        for (DRDTO_RefData code : procedure) {
            if (!code.locallyDeleted) {
                ++result;
            }
        }

        return result;
    }

    /**
     * Joins the entries not flagged locallyDeleted as code plus hyphenated modifiers, each piece
     * prefixed with ", ". Codes 99213 and 99214 with modifier text m1 and m2 build ", 99213m1,
     * 99214m2", returned as "99213m1, 99214m2"; an entry whose code is empty adds nothing.
     */
    public String getDisplayableListDataShort(ArrayList<DRDTO_RefData> pxdx) {
        String result = "";

        for (DRDTO_RefData code : pxdx) {

            if (code.locallyDeleted) {
                continue;
            }

            String s = code.code;
            if (s == null) {
                s = ", ";
            }
            if (s.length() > 0) {
                s = String.format(", %s%s", s, code.getModifiersHyphened());
            }
            result += s;
        }

        // Every non-empty piece starts with the two-character separator, so cutting the first two
        // characters removes only the leading one.
        if (result.length() > 0) {
            result = result.substring(2);
        }

        return result;
    }

    /**
     * Joins like the short form, but each piece also gets " - " and a name: the custom name when
     * it is set and non-empty, otherwise the medium name. Code 99213 with modifier text m1 and
     * custom name Visit gives "99213m1 - Visit".
     */
    public String getDisplayableListData(ArrayList<DRDTO_RefData> pxdx) {
        String result = "";

        for (DRDTO_RefData code : pxdx) {

            if (code.locallyDeleted) {
                continue;
            }

            String s = code.code;
            if (s == null) {
                s = ", ";
            }
            if (s.length() > 0) {
                if (code.getCustomName() != null && code.getCustomName().length() > 0) {
                    s = String.format(", %s%s - %s", s, code.getModifiersHyphened(), code.getCustomName());
                } else {
                    s = String.format(", %s%s - %s", s, code.getModifiersHyphened(), code.getMediumName());
                }
            }
            result += s;
        }

        if (result.length() > 0) {
            result = result.substring(2);
        }

        return result;
    }

    /***
     * Get procecures and diagnosis for use in encounter history.  Detailed logic to handle when the
     * current procedure list is available but the current diagnosis list is not, and the current diagnosis list is but the current procedure list not, and when both have data, none have data
     */
    public String getPxDxForHistory() {
        // The expanded strings win; a list is joined in short form only when its matching string
        // is null or empty and the list has entries.
        String pxString = procedureExpanded != null ? procedureExpanded : "";
        String dxString = diagnosisExpanded != null ? diagnosisExpanded : "";

        if ((pxString.length() <= 0 && procedure.size() > 0)) {
            pxString = getDisplayableListDataShort(this.procedure);
        }
        if (dxString.length() <= 0 && this.diagnosis != null && this.diagnosis.size() > 0) {
            dxString = getDisplayableListDataShort(this.diagnosis);
        }
        // With both parts the result reads like "cpt: 99213, icd: A01"; with one part only that
        // label appears, and with neither the result is empty.
        if (pxString.length() > 0 && dxString.length() > 0) {
            return String.format("cpt: %s, icd: %s", pxString, dxString);
        } else if (pxString.length() > 0) {
            return String.format("cpt: %s", pxString);
        } else if (dxString.length() > 0) {
            return String.format("icd: %s", dxString);
        }
        return "";
    }

    /***
     * for uses where data is only going to be used for display (i.e. encounter history)
     */
    public void expandFromRollupReadonly() {

        // Both expanded strings are cleared first, so every early return and any parse failure
        // leaves them null.
        procedureExpanded = null;
        diagnosisExpanded = null;

        if (rollupJson == null) {
            return;
        }

        if (rollupJson.length() == 0) {
            return;
        }

        // When either list already holds entries the JSON is not read and the expanded strings
        // stay null, so getPxDxForHistory falls back to the lists.
        if (procedure.size() > 0 || diagnosis.size() > 0) {
            getPxDxForHistory();
            return;
        }

        try {
            // Both "cpts" and "icds" arrays must be present and each element must be an object
            // with a "code" string; otherwise an exception is thrown and the empty catch ignores
            // it.
            JSONObject jDoc = new JSONObject(rollupJson);

            //get array of each section
            JSONArray cptArr = jDoc.getJSONArray("cpts");
            JSONArray icdArr = jDoc.getJSONArray("icds");

            String pxString = "";
            String dxString = "";
            // Codes are joined with a trailing ", " that is cut below: 99213 and 99214 give
            // "99213, 99214, " and then "99213, 99214"; an empty array leaves its expanded string
            // null.
            for (int i = 0; i < cptArr.length(); i++) {
                pxString = pxString + cptArr.getJSONObject(i).getString("code") + ", ";
            }
            for (int i = 0; i < icdArr.length(); i++) {
                dxString = dxString + icdArr.getJSONObject(i).getString("code") + ", ";
            }

            // remove trailing comma
            if (pxString.length() > 0) {
                procedureExpanded = pxString.substring(0, pxString.length() - 2);
            }
            if (dxString.length() > 0) {
                diagnosisExpanded = dxString.substring(0, dxString.length() - 2);
            }
        } catch (Exception e) {
        }
    }

    public String getTreatmentsDisplayable() {
        return getDisplayableListData(treatments);
    }

    /**
     * The setting chooses between the long form with names and the short code-only form;
     * getProcedureDisplayable makes the same choice through its own setting.
     */
    public String getDiagnosisDisplayable() {
        if (DRBO_Settings.showFullICDDescriptions()) {
            return getDisplayableListData(diagnosis);
        } else {
            return getDisplayableListDataShort(diagnosis);
        }
    }

    public String getProcedureDisplayable() {
        if (DRBO_Settings.showFullCPTDescriptions()) {
            return getDisplayableListData(procedure);
        } else {
            return getDisplayableListDataShort(procedure);
        }
    }

    public ArrayList<DRDTO_RefData> getProcedure() {
        return procedure;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setProcedure(ArrayList<DRDTO_RefData> procedure) {
        this.procedure = procedure;
    }

    public ArrayList<DRDTO_RefData> getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(ArrayList<DRDTO_RefData> diagnosis) {
        this.diagnosis = diagnosis;
    }

    public ArrayList<DRDTO_RefData> getTreatments() {
        return treatments;
    }

    public void setTreatments(ArrayList<DRDTO_RefData> treatments) {
        this.treatments = treatments;
    }

    public ArrayList<DRDTO_Media> getMedia() {
        return media;
    }

    public void setMedia(ArrayList<DRDTO_Media> media) {
        this.media = media;
    }

    public int getRoundId() {
        return roundId;
    }

    public void setRoundId(int roundId) {
        this.roundId = roundId;
    }

    public int getPhysicianId() {
        return physicianId;
    }

    public void setPhysicianId(int physicianId) {
        this.physicianId = physicianId;
    }

    public int getHospitalizationId() {
        return hospitalizationId;
    }

    public void setHospitalizationId(int hospitalizationId) {
        this.hospitalizationId = hospitalizationId;
    }

    public String getPhysicianGuid() {
        return physicianGuid;
    }

    public void setPhysicianGuid(String physicianGuid) {
        this.physicianGuid = physicianGuid;
    }

    public String getPhysicianName() {
        return physicianName;
    }

    public void setPhysicianName(String physicianName) {
        this.physicianName = physicianName;
    }

    public Date getRoundDate() {
        return roundDate;
    }

    public void setRoundDate(Date roundDate) {
        this.roundDate = roundDate;
    }

    public Date getTimeSeen() {
        return timeSeen;
    }

    public void setTimeSeen(Date timeSeen) {
        this.timeSeen = timeSeen;
    }

    public String getHospitalizationServerGuid() {
        return hospitalizationServerGuid;
    }

    public void setHospitalizationServerGuid(String hospitalizationServerGuid) {
        this.hospitalizationServerGuid = hospitalizationServerGuid;
    }

    public String getHospitalizationClientGuid() {
        return hospitalizationClientGuid;
    }

    public void setHospitalizationClientGuid(String hospitalizationClientGuid) {
        this.hospitalizationClientGuid = hospitalizationClientGuid;
    }

    public String getSignoffPhysicianGuid() {
        return signoffPhysicianGuid;
    }

    public void setSignoffPhysicianGuid(String signoffPhysicianGuid) {
        this.signoffPhysicianGuid = signoffPhysicianGuid;
    }

    public boolean isSignoffDone() {
        return signoffDone;
    }

    public void setSignoffDone(boolean signoffDone) {
        this.signoffDone = signoffDone;
    }

    public boolean isSignoffRequired() {
        return signoffRequired;
    }

    public void setSignoffRequired(boolean signoffRequired) {
        this.signoffRequired = signoffRequired;
    }

    public int getSignoffStatus() {
        return signoffStatus;
    }

    public void setSignoffStatus(int signoffStatus) {
        this.signoffStatus = signoffStatus;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isWasManuallySet() {
        return wasManuallySet;
    }

    public void setWasManuallySet(boolean wasManuallySet) {
        this.wasManuallySet = wasManuallySet;
    }

    /**
     * Compares icd with each diagnosis entry's code using equals and returns true on the first
     * match; a null diagnosis list gives false.
     */
    public boolean hasICDCode(String icd) {
        if (diagnosis != null) {
            for (int i = 0; i < diagnosis.size(); i++) {
                if ( diagnosis.get(i).getCode().equals(icd)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasRollupJson() {
        return hasRollupJson;
    }

    public void setHasRollupJson(boolean hasRollupJson) {
        this.hasRollupJson = hasRollupJson;
    }

    public String getRollupJson() {
        return rollupJson;
    }

    public void setRollupJson(String rollupJson) {
        this.rollupJson = rollupJson;
    }

    /**
     * Refills the lists from rollupJson only when the JSON is non-empty and neither list has
     * entries, so rollup entries are never mixed with existing ones.
     */
    public void expandFromRollup() {
        if (rollupJson == null) {
            return;
        }

        if (rollupJson.length() == 0) {
            return;
        }

        if (procedure != null && procedure.size() > 0) {
            return;
        }

        if (diagnosis != null && diagnosis.size() > 0) {
            return;
        }

        try {
            // Entries are added as they are parsed, so a failure partway leaves the earlier ones
            // in the lists, since the catch below ignores the exception.
            JSONObject jDoc = new JSONObject(rollupJson);

            //get array of each section
            JSONArray cptArr = jDoc.getJSONArray("cpts");
            JSONArray icdArr = jDoc.getJSONArray("icds");

            for (int i = 0; i < cptArr.length(); i++) {
                String cpt = cptArr.getJSONObject(i).getString("code");
                JSONObject modifiers = null;
                // A missing or null "modifiers" value leaves modifiers null, and the looked-up
                // entry's modifierJSON is then not changed.
                if ( cptArr.getJSONObject(i).isNull("modifiers") == false ) {
                    modifiers = cptArr.getJSONObject(i).getJSONObject("modifiers");
                }
                // A code that DRBO_RefData does not resolve comes back null and is skipped, so a
                // list can end up shorter than its JSON array.
                DRDTO_RefData cptRef = DRBO_RefData.getCPTCode(cpt);
                if (cptRef != null) {
                    if ( modifiers != null ) {
                        cptRef.modifierJSON = modifiers.toString();
                    }
                    procedure.add(cptRef);
                }
            }
            for (int i = 0; i < icdArr.length(); i++) {
                String icd = icdArr.getJSONObject(i).getString("code");
                DRDTO_RefData icdRef = DRBO_RefData.getICDCode(icd);
                if (icdRef != null) {
                    diagnosis.add(icdRef);
                }
            }

        } catch (Exception e) {
        }
    }
}
