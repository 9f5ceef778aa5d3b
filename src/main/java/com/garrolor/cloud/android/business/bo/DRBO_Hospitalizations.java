/*
 * Stores hospitalization records in the DRC_HOSPITALIZATION table of a SQLCipher database and maps
 * rows to and from DRDTO_Hospitalization objects. Besides plain column data, each row holds three
 * one-based list positions: MINE_ORDER_ID, ALL_ORDER_ID and NOT_SEEN_ORDER_ID, where -1 means the
 * row is not in that list. Inserts append at count plus one, removals set -1 and shift every later
 * position down by one, and reorderHospitalization moves a row inside the list chosen by the
 * current view setting. Server data enters through sync, which snapshots the stored ordering state
 * into the DTO's preSync before commitHospitalization inserts, updates or soft-deletes the row;
 * updateHospitalizationOrdering consumes that snapshot and clears it. Reads go through readObject,
 * and the round-derived physician name and unseen flag are either recomputed per row on load or
 * written into columns ahead of time by the keyHospitalizationLinkData methods.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationModuleType;
import com.garrolor.cloud.android.business.dto.PatientsDataViewTypeEnum;
import com.garrolor.cloud.android.business.referrers.ReferrerController;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Has only static methods and no fields, so all state lives in the database and in the DTOs passed
 * in.
 */
public class DRBO_Hospitalizations {

    /**
     * Wraps a guid as an SQL string literal for the format-built queries below. String.valueOf
     * turns a null guid into the text null, so the query compares against that string rather than
     * SQL NULL and matches no row whose guid column is NULL.
     */
    private static String quoteGuid(String guid) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(guid));
    }

    /**
     * Reads the cached CURRENT_ACCOUNT_HAS_OPEN_ROUND flag of one row; only a stored value of
     * exactly 1 counts as true.
     */
    public static boolean hasActiveRound(int hospitalization_id) {
        String query = String.format("SELECT CURRENT_ACCOUNT_HAS_OPEN_ROUND FROM DRC_HOSPITALIZATION R WHERE R.HOSPITALIZATION_ID = %d", hospitalization_id);
        return DRBO_Base.readInteger(query, "CURRENT_ACCOUNT_HAS_OPEN_ROUND") == 1;
    }

    /**
     * Size of the mine list, used as the next MINE_ORDER_ID minus one. It counts rows joined to a
     * patient that are either open or have a round marked mine and active, and that are flagged
     * IS_MINE. With three such rows, the next row appended gets position 4.
     */
    public static int getCountOfMyHospitalizations() {
        String query = "SELECT COUNT(*) AS COUNTED FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))) AND H.IS_MINE = 1";
        return DRBO_Base.readInteger(query,
                "COUNTED");
    }

    /**
     * Counts every hospitalization joined to a patient, with none of the open, round or flag
     * filters that getCountOfAllHospitalizations applies.
     */
    public static int getCountOfAllHospitalizations2() {
        String query = "SELECT COUNT(*) AS COUNTED FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID";
        return DRBO_Base.readInteger(query,
                "COUNTED");
    }

    /**
     * Size of the all list, which addHospitalization appends to. It counts open rows plus closed
     * rows whose id matches a DRC_ROUND row marked mine and active.
     */
    public static int getCountOfAllHospitalizations() {
        String query = "SELECT COUNT(*) AS COUNTED FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))";
        return DRBO_Base.readInteger(query,
                "COUNTED");
    }

    /**
     * Size of the unseen list. It uses the same open-or-active-round filter as the other list
     * counts, limited to IS_NEW_FLAG rows; addHospitalization and updateHospitalizationOrdering
     * append at this count plus one.
     */
    public static int getCountOfUnseenHospitalizations() {
        String query = "SELECT COUNT(*) AS COUNTED FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))) AND H.IS_NEW_FLAG = 1";
        return DRBO_Base.readInteger(query,
                "COUNTED");
    }

    /**
     * Writes only the assignment columns and flags the row for upload. ASSIGNED_TO_ME comes from
     * the in-memory physician list while ASSIGNED_PHYSICIAN comes from the JSON string, so the
     * caller must keep both in step; the JSON is not parsed here.
     */
    public static void updateHospitalizationAssigned(DRDTO_Hospitalization hospitalization) {
        boolean assignedToMe = hospitalization.getAssignedPhysicians().contains(DRBO_Settings.getAccountGuid());

        final SQLiteDatabase writable = SqlController.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("NEEDS_SYNC", DRBO_Base.checkBOOL(true));
        cv.put("ASSIGNED_PHYSICIAN", DRBO_Base.checkString(hospitalization.getAssignedPhysiciansJSON()));
        cv.put("ASSIGNED_TO_ME", DRBO_Base.checkBOOL(assignedToMe));

        // Matches on the local HOSPITALIZATION_ID, so the DTO must already carry the stored id; an
        // id with no row updates nothing.
        writable.update(
                "DRC_HOSPITALIZATION",
                cv, "HOSPITALIZATION_ID=?", new String[]{
                        Integer.toString(hospitalization.getHospitalizationId())});
    }
    /**
     * Builds a DTO from the cursor's current row, so the cursor must be positioned on a row and
     * the select must supply these column names. CURRENT_PHYSICIAN and HAS_UNSEEN_ENCOUNTER come
     * from cached columns that keyHospitalizationLinkData fills; both getHospitalization paths
     * then overwrite them with freshly computed values.
     */
    public static DRDTO_Hospitalization readObject(Cursor cursor) {
        DRDTO_Hospitalization hospitalization = new DRDTO_Hospitalization();
        DRBO_Base.readCommonData(hospitalization, cursor);
        hospitalization.setHospitalizationId(DRBO_Base.readInt(cursor, "HOSPITALIZATION_ID"));
        hospitalization.setPatientId(DRBO_Base.readInt(cursor, "PATIENT_ID"));
        hospitalization.setHospitalizationDate(DRBO_Base.readDate(cursor, "HOSPITALIZATION_DATE"));
        hospitalization.setMrn(DRBO_Base.readString(cursor, "HOSPITALIZATION_MRN"));
        hospitalization.setRoomNumber(DRBO_Base.readString(cursor, "HOSPITALIZATION_ROOM_NUMBER"));
        hospitalization.setCreated(DRBO_Base.readDate(cursor, "HOSPITALIZATION_CREATED"));
        hospitalization.setClosed(DRBO_Base.readBOOL(cursor, "HOSPITALIZATION_CLOSED", true));
        hospitalization.setMine(DRBO_Base.readBOOL(cursor, "IS_MINE", true));
        hospitalization.setHasNewNotes(DRBO_Base.readBOOL(cursor, "HAS_NEW_NOTES", true));
        hospitalization.setBillingStatus(DRBO_Base.readInt(cursor, "HOSPITALIZATION_STATUS_ID"));
        hospitalization.setHospitalGuid(DRBO_Base.readString(cursor, "HOSPITAL_GUID"));
        hospitalization.setHospitalName(DRBO_Base.readString(cursor, "HOSPITAL_NAME"));
        hospitalization.setFlaggedNew(DRBO_Base.readBOOL(cursor, "IS_NEW_FLAG", false));
        hospitalization.setDoesCurrentUserHaveActiveRound(DRBO_Base.readBOOL(cursor, "CURRENT_ACCOUNT_HAS_OPEN_ROUND", false));
        hospitalization.setSeenExpires(DRBO_Base.readDate(cursor, "SEEN_EXPIRES"));
        hospitalization.setMyOrderId(DRBO_Base.readInt(cursor, "MINE_ORDER_ID"));
        hospitalization.setAllOrderId(DRBO_Base.readInt(cursor, "ALL_ORDER_ID"));
        hospitalization.setUnseenOrderId(DRBO_Base.readInt(cursor, "NOT_SEEN_ORDER_ID"));
        hospitalization.setShortNote(DRBO_Base.readString(cursor, "HOSPITALIZATION_SHORT_NOTE"));
        hospitalization.setAssignedPhysiciansJSON(DRBO_Base.readString(cursor, "ASSIGNED_PHYSICIAN"));
        hospitalization.setAssignedToMe(DRBO_Base.readBOOL(cursor, "ASSIGNED_TO_ME", false));
        hospitalization.setFullyDownloaded(DRBO_Base.readBOOL(cursor, "FULLY_DOWNLOADED", true));
        // Admission, insurance and module types are stored as integer ids and turned back into
        // enum values with find; addHospitalization and updateHospitalization write them with
        // id().
        hospitalization.setHospitalizationType(HospitalizationAdmissionTypeEnum.find(DRBO_Base.readInt(cursor, "HOSPITALIZATION_TYPE")));
        hospitalization.setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.find(DRBO_Base.readInt(cursor, "HOSPITALIZATION_INSURANCE_TYPE")));
        hospitalization.setCurrentRoundPhysicianName(DRBO_Base.readString(cursor, "CURRENT_PHYSICIAN"));
        hospitalization.setHasUnseenEncounter(DRBO_Base.readBOOL(cursor, "HAS_UNSEEN_ENCOUNTER", false));
        hospitalization.setReferrerId(DRBO_Base.readInt(cursor, "REFERRER_ID"));

        // REFERRER_GUID and REFERRER_NAME are aliases supplied by the referrer join in
        // getHospitalization. They are only read when REFERRER_ID is above zero.
        if (hospitalization.getReferrerId() > 0) {
            hospitalization.setReferrer(DRBO_Base.readString(cursor, "REFERRER_GUID"));
            hospitalization.setReferringDoctor(DRBO_Base.readString(cursor, "REFERRER_NAME"));
        }
        hospitalization.setModuleType(HospitalizationModuleType.find(DRBO_Base.readInt(cursor, "MODULE_TYPE")));
        hospitalization.setExternalDischargeDate(DRBO_Base.readDate(cursor, "HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE"));

        // A null or empty hospital guid is replaced with a fixed placeholder guid and the name "No
        // Hospital", so callers never receive an empty hospital guid from this method.
        if (hospitalization.getHospitalGuid() == null || hospitalization.getHospitalGuid().length() == 0) {
            hospitalization.setHospitalGuid("00000000-0000-0000-0000-000000000000");
            hospitalization.setHospitalName("No Hospital");
        }

        try {
            // A null JSON string leaves the physician list empty. An empty string is first
            // rewritten to "[]" because JSONArray rejects empty text. Each entry is read as a
            // string guid and appended to the DTO's list, which the add and update methods later
            // search for the account guid.
            if (hospitalization.getAssignedPhysiciansJSON() != null) {
                if (hospitalization.getAssignedPhysiciansJSON().equals("")) {
                    hospitalization.setAssignedPhysiciansJSON("[]");
                }
                JSONArray assignedPhysiciansArray  = new JSONArray(hospitalization.getAssignedPhysiciansJSON());
                for (int i = 0; i < assignedPhysiciansArray.length(); i++) {
                    String physiciansGuid = assignedPhysiciansArray.getString(i);
                    hospitalization.getAssignedPhysicians().add(physiciansGuid);
                }
            }
        } catch (JSONException e) {
            // A malformed array is only logged. The DTO is still returned, holding whatever guids
            // were appended before the failure.
            e.printStackTrace();
        }
        return hospitalization;
    }

    /**
     * Entry point for a hospitalization received from the server, keyed by its client guid. It
     * resolves local ids and marks the DTO as new when no stored row has that guid. For an
     * existing row, it captures the stored flags and the three list positions in preSync, so the
     * ordering step compares against the state before this write.
     */
    public static void sync(DRDTO_Hospitalization hospitalization) {
        String query = String.format("SELECT HOSPITALIZATION_ID , IS_NEW_FLAG , IS_MINE , CURRENT_ACCOUNT_HAS_OPEN_ROUND , HOSPITALIZATION_CLOSED , MINE_ORDER_ID , ALL_ORDER_ID , NOT_SEEN_ORDER_ID FROM DRC_HOSPITALIZATION WHERE ITEM_GUID = %s",
                quoteGuid(DRBO_Base.checkGuid(hospitalization.getClientGuid())));

        // Read the current ordering state of the stored row, if there is one
        final SQLiteDatabase db = SqlController.getDatabase();
        // Reads the same column set as updateHospitalizationOrdering; the values come back as
        // integers keyed by column name.
        Map<String, Integer> map = DRBO_Base.readSetOfIntegers(query, db, new String[]{
                "HOSPITALIZATION_ID",
                "HOSPITALIZATION_CLOSED",
                "CURRENT_ACCOUNT_HAS_OPEN_ROUND",
                "IS_MINE",
                "IS_NEW_FLAG",
                "MINE_ORDER_ID",
                "ALL_ORDER_ID",
                "NOT_SEEN_ORDER_ID"
        });

        // A missing key and a stored id of 0 both mean there is no local row. In that case -1
        // becomes the marker that commitHospitalization and isNew treat as not yet inserted.
        int hospitalizationId = map.containsKey("HOSPITALIZATION_ID") ? map.get("HOSPITALIZATION_ID") : 0;
        if (hospitalizationId == 0) {
            hospitalizationId = -1;
        }

        // The server sends the referrer as a guid, which is mapped here to the local REFERRER_ID.
        // With no guid, the DTO keeps whatever referrer id it already holds.
        if (hospitalization.getReferrer() != null && hospitalization.getReferrer().length() > 0) {
            hospitalization.setReferrerId(ReferrerController.getId(hospitalization.getReferrer()));
        }

        // Resolves the local PATIENT_ID from the patient's client guid; the list count queries
        // join on this column.
        int patientID = DRBO_Patients.getPatientIdFromClientGuid(hospitalization.getPatientClientGuid());

        {
            // Data just received from the server is stored with NEEDS_SYNC off, so
            // getAllHospitalizationsForSync does not send it back.
            hospitalization.setNeedsSync(false);
            hospitalization.setPatientId(patientID);
            hospitalization.setHospitalizationId(hospitalizationId);
            hospitalization.setNew(hospitalizationId < 0);

            // The map is only read for an existing row. A value of 1 becomes true and anything
            // else false. Example: IS_MINE 1 with MINE_ORDER_ID 3 gives a snapshot that is mine at
            // position 3.
            if (!hospitalization.isNew()) {
                hospitalization.setPreSync(new DRDTO_Hospitalization());
                hospitalization.getPreSync().setClosed(map.get("HOSPITALIZATION_CLOSED") == 1);
                hospitalization.getPreSync().setDoesCurrentUserHaveActiveRound(map.get("CURRENT_ACCOUNT_HAS_OPEN_ROUND") == 1);
                hospitalization.getPreSync().setMine(map.get("IS_MINE") == 1);
                hospitalization.getPreSync().setFlaggedNew(map.get("IS_NEW_FLAG") == 1);

                hospitalization.getPreSync().setMyOrderId(map.get("MINE_ORDER_ID"));
                hospitalization.getPreSync().setAllOrderId(map.get("ALL_ORDER_ID"));
                hospitalization.getPreSync().setUnseenOrderId(map.get("NOT_SEEN_ORDER_ID"));
            }
        }

        // For existing rows, the update path clears preSync itself. Clearing it again here also
        // covers the server-delete path, which would otherwise leave the snapshot on the DTO.
        DRBO_Hospitalizations.commitHospitalization(hospitalization);
        hospitalization.setPreSync(null);
    }

    /**
     * Chooses one of three writes. A server-deleted row is soft-deleted only when it has a local
     * id, so a deletion for a hospitalization never stored here (id -1) is dropped. Otherwise
     * isNew decides between insert and update.
     */
    static public void commitHospitalization(DRDTO_Hospitalization hospitalization) {
        if (hospitalization.isServerDeleted()) {
            if (hospitalization.getHospitalizationId() != -1) {
                DRBO_Hospitalizations.deleteHospitalization(hospitalization.getHospitalizationId());
            }
        } else if (hospitalization.isNew()) {
            DRBO_Hospitalizations.addHospitalization(hospitalization);
        } else {
            DRBO_Hospitalizations.updateHospitalization(hospitalization);
        }
    }

    /**
     * Marks the row as seen now, in both the DTO and the database, and clears the open-round flag.
     * Clearing that flag also takes the row out of the unseen list if it has a position there.
     */
    public static void markAllHospitalizationDetailsAsSeen(DRDTO_Hospitalization hospitalization) {
        hospitalization.setSeenExpires(TimeController.now());
        DRBO_Hospitalizations.setHospitalizationSeenExpires(hospitalization, hospitalization.getSeenExpires());
        hospitalization.setDoesCurrentUserHaveActiveRound(false);
        DRBO_Hospitalizations.setHospitalizationHasCurrentUserRound(hospitalization, false);
    }

    /**
     * Clears IS_NEW_FLAG and stores the current time, converted to the database time number, as
     * SEEN_EXPIRES. Locale.US makes %f write a period as the decimal separator, which SQL needs to
     * read the number; the order lists are not touched here.
     */
    public static void setHospitalizationSeenExpires(DRDTO_Hospitalization hospitalization, Date expires) {
        String statement = String.format(Locale.US, "UPDATE DRC_HOSPITALIZATION SET IS_NEW_FLAG = 0 , SEEN_EXPIRES = %f WHERE HOSPITALIZATION_ID = %d",
                TimeController.convertJavaDateToDatabaseTime(TimeController.now()), hospitalization.getHospitalizationId());
        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Writes the open-round flag. When the flag is cleared, the row also leaves the unseen list
     * and the rows after it close the gap. The DTO's unseen position must match the stored one,
     * because it decides which rows shift.
     */
    public static void setHospitalizationHasCurrentUserRound(DRDTO_Hospitalization hospitalization, boolean hasCurrentUserRound) {
        String updateStatement = String.format("UPDATE DRC_HOSPITALIZATION SET CURRENT_ACCOUNT_HAS_OPEN_ROUND = %d WHERE HOSPITALIZATION_ID = %d",
                hasCurrentUserRound ? 1 : 0, hospitalization.getHospitalizationId());
        DRBO_Base.executeUpdate(updateStatement);

        // A row already out of the unseen list (-1) has no gap to close.
        if (!hasCurrentUserRound && hospitalization.getUnseenOrderId() != -1) {
            String removeFromList = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = -1 WHERE HOSPITALIZATION_ID = %d",
                    hospitalization.getHospitalizationId());

            // Example: unseen positions run 1 to 4 with this row at 2. This row becomes -1 and the
            // rows at 3 and 4 move to 2 and 3, keeping the list dense. The <> -1 test keeps rows
            // outside the list from moving.
            String shiftDownNotSeenOrderNumber = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = NOT_SEEN_ORDER_ID - 1 WHERE NOT_SEEN_ORDER_ID <> -1 AND NOT_SEEN_ORDER_ID > %d",
                    hospitalization.getUnseenOrderId());

            DRBO_Base.executeUpdate(removeFromList);
            DRBO_Base.executeUpdate(shiftDownNotSeenOrderNumber);
            // Keeps the DTO in step with the database, so a repeated call finds -1 and does not
            // shift the list a second time.
            hospitalization.setUnseenOrderId(-1);
        }
    }

    /**
     * Puts a row that is not yet mine at the end of the mine list. The count is taken before
     * IS_MINE is set on this row, so it excludes the row: with 3 mine rows, this one gets position
     * 4. Rows that are already mine are left alone, which avoids giving them a second position.
     */
    public static void makeMine(DRDTO_Hospitalization hospitalization) {
        if (!hospitalization.isMine()) {
            hospitalization.setMine(true);
            String statement = String.format("UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = %d , IS_MINE = 1 WHERE HOSPITALIZATION_ID = %d",
                    getCountOfMyHospitalizations() + 1, hospitalization.getHospitalizationId());
            DRBO_Base.executeUpdate(statement);
        }
    }

    /**
     * Closes the row with billing status 20 and flags it for upload. The DTO's current positions
     * are copied into preSync, so updateHospitalizationOrdering uses them instead of reading the
     * row again. Only positions are set because the closed branch reads nothing else. Since the
     * DTO is now closed with no active round, that call removes the row from each list it holds a
     * position in, and from the mine list only if the row is mine.
     */
    static public void closeHospitalization(DRDTO_Hospitalization hospitalization) {
        String statement = String.format("UPDATE DRC_HOSPITALIZATION SET NEEDS_SYNC = 1 , HOSPITALIZATION_STATUS_ID = %d , HOSPITALIZATION_CLOSED = 1 WHERE HOSPITALIZATION_ID = %d",
                20, hospitalization.getHospitalizationId());
        DRBO_Base.executeUpdate(statement);
        hospitalization.setClosed(true);
        hospitalization.setDoesCurrentUserHaveActiveRound(false);

        hospitalization.setPreSync(new DRDTO_Hospitalization());
        hospitalization.getPreSync().setMyOrderId(hospitalization.getMyOrderId());
        hospitalization.getPreSync().setAllOrderId(hospitalization.getAllOrderId());
        hospitalization.getPreSync().setUnseenOrderId(hospitalization.getUnseenOrderId());

        updateHospitalizationOrdering(hospitalization);
        hospitalization.setPreSync(null);
    }

    /**
     * Reopens the row with billing status 10 and flags it for upload; the stored list positions
     * are left unchanged.
     */
    static public void postHospitalizationToBilling(DRDTO_Hospitalization hospitalization) {
        String statement = String.format("UPDATE DRC_HOSPITALIZATION SET NEEDS_SYNC = 1 , HOSPITALIZATION_STATUS_ID = %d , HOSPITALIZATION_CLOSED = 0 WHERE HOSPITALIZATION_ID = %d",
                10, hospitalization.getHospitalizationId());
        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Inserts a new row and appends it to each list it qualifies for. Positions are computed from
     * counts taken before the insert, so the new row is not counted: with 5 rows in the all list,
     * a new open row gets ALL_ORDER_ID 6. Positions for lists the row does not qualify for keep
     * whatever value the DTO already carries.
     */
    static public void addHospitalization(DRDTO_Hospitalization hospitalization) {
        boolean assignedToMe = hospitalization.getAssignedPhysicians().contains(DRBO_Settings.getAccountGuid());

        if (hospitalization.isMine()) {
            hospitalization.setMyOrderId(getCountOfMyHospitalizations() + 1);
        }

        if (hospitalization.isFlaggedNew()) {
            hospitalization.setUnseenOrderId(getCountOfUnseenHospitalizations() + 1);
        }

        // A closed hospitalization only gets a place in the "all" list while the current user has an active round on it
        {
            if (!hospitalization.isClosed() || (hospitalization.isClosed() && hospitalization.isDoesCurrentUserHaveActiveRound())) {
                hospitalization.setAllOrderId(getCountOfAllHospitalizations() + 1);
            }
        }

        // Prepare hospitalization data for saving
        hospitalization.prepare();

        final SQLiteDatabase writable = SqlController.getDatabase();
        ContentValues values = new ContentValues();
        values.put("ITEM_GUID", DRBO_Base.checkGuid(hospitalization.getClientGuid()));
        values.put("SERVER_GUID", DRBO_Base.checkGuid(hospitalization.getServerGuid()));
        values.put("LAST_UPDATED", DRBO_Base.checkDate(hospitalization.getClientLastUpdated()));
        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(hospitalization.getServerLastUpdated()));
        values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(hospitalization.isNeedsSync()));
        values.put("PATIENT_ID", DRBO_Base.checkInt(hospitalization.getPatientId()));
        values.put("HOSPITALIZATION_DATE", DRBO_Base.checkDate(hospitalization.getHospitalizationDate()));
        values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(false));
        values.put("HOSPITALIZATION_MRN", DRBO_Base.checkString(hospitalization.getMrn()));

        values.put("HOSPITALIZATION_ROOM_NUMBER", DRBO_Base.checkString(hospitalization.getRoomNumber()));
        values.put("HOSPITALIZATION_CREATED", DRBO_Base.checkDate(hospitalization.getCreated()));
        values.put("HOSPITALIZATION_CLOSED", DRBO_Base.checkBOOL(hospitalization.isClosed()));
        values.put("HOSPITALIZATION_STATUS_ID", DRBO_Base.checkInt(hospitalization.getBillingStatus()));
        values.put("HOSPITAL_GUID", DRBO_Base.checkGuid(hospitalization.getHospitalGuid()));
        values.put("HOSPITAL_NAME", DRBO_Base.checkString(hospitalization.getHospitalName()));
        // New rows always start with HAS_NEW_NOTES and LOCAL_DELETED off, whatever the DTO holds.
        values.put("HAS_NEW_NOTES", DRBO_Base.checkBOOL(false));

        // The positions computed above are stored as they are; a value of -1 keeps the row out of
        // that list.
        values.put("MINE_ORDER_ID", DRBO_Base.checkInt(hospitalization.getMyOrderId()));
        values.put("ALL_ORDER_ID", DRBO_Base.checkInt(hospitalization.getAllOrderId()));
        values.put("NOT_SEEN_ORDER_ID", DRBO_Base.checkInt(hospitalization.getUnseenOrderId()));
        // HAS_ROUND_PENDING_UNSEEN is written only on insert; updateHospitalization does not set
        // it.
        values.put("HAS_ROUND_PENDING_UNSEEN", DRBO_Base.checkBOOL(hospitalization.isHasUnseenEncounter()));

        values.put("IS_MINE", DRBO_Base.checkBOOL(hospitalization.isMine()));
        values.put("IS_NEW_FLAG", DRBO_Base.checkBOOL(hospitalization.isFlaggedNew()));
        values.put("SEEN_EXPIRES", DRBO_Base.checkDate(hospitalization.getSeenExpires()));
        values.put("CURRENT_ACCOUNT_HAS_OPEN_ROUND", DRBO_Base.checkBOOL(hospitalization.isDoesCurrentUserHaveActiveRound()));

        values.put("HOSPITALIZATION_SHORT_NOTE", DRBO_Base.checkString(hospitalization.getShortNote()));
        values.put("HOSPITALIZATION_REFERRING_PHYSICIAN", DRBO_Base.checkString(hospitalization.getReferringDoctor()));

        values.put("ASSIGNED_PHYSICIAN", DRBO_Base.checkString(hospitalization.getAssignedPhysiciansJSON()));
        // ASSIGNED_TO_ME comes from the parsed physician list, not from the JSON string written
        // just above it.
        values.put("ASSIGNED_TO_ME", DRBO_Base.checkBOOL(assignedToMe));
        values.put("FULLY_DOWNLOADED", DRBO_Base.checkBOOL(hospitalization.isFullyDownloaded()));
        values.put("HOSPITALIZATION_TYPE", DRBO_Base.checkInt(hospitalization.getHospitalizationType().id()));
        values.put("HOSPITALIZATION_INSURANCE_TYPE", DRBO_Base.checkInt(hospitalization.getHospitalizationInsuranceType().id()));
        values.put("REFERRER_ID", DRBO_Base.checkInt(hospitalization.getReferrerId()));

        // A null discharge date is stored as an explicit SQL NULL; readObject reads it back
        // through readDate.
        if (hospitalization.getExternalDischargeDate() != null) {
            values.put("HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE", DRBO_Base.checkDate(hospitalization.getExternalDischargeDate()));
        } else {
            values.putNull("HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE");
        }

        values.put("MODULE_TYPE",  DRBO_Base.checkInt(hospitalization.getModuleType().id()));

        // After the insert, the row's HOSPITALIZATION_ID is read back into the DTO, so later calls
        // such as closeHospitalization or updateHospitalizationAssigned can address the new row by
        // local id.
        long rowId = writable.insert("DRC_HOSPITALIZATION", null, values);
        int insertedRowId = (int) DRBO_Base.getInsertedIdFromRowId("DRC_HOSPITALIZATION", "HOSPITALIZATION_ID", rowId);
        hospitalization.setHospitalizationId(DRBO_Base.readInteger(String.format("SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION WHERE ROWID = %d", insertedRowId), "HOSPITALIZATION_ID"));
    }
    /**
     * Updates an existing row by local id. Ordering runs first, while the stored IS_MINE and
     * IS_NEW_FLAG still hold their old values. Without a preSync snapshot, the ordering step reads
     * those old flags to detect a change, and its count queries exclude this row, so a row that
     * just became mine gets count plus one. Writing first would make the stored and new flags
     * equal, and the change would be skipped.
     */
    static public void updateHospitalization(DRDTO_Hospitalization hospitalization) {
        updateHospitalizationOrdering(hospitalization);

        boolean assignedToMe = hospitalization.getAssignedPhysicians().contains(DRBO_Settings.getAccountGuid());

        final SQLiteDatabase writable = SqlController.getDatabase();
        // ITEM_GUID, PATIENT_ID, HOSPITALIZATION_CREATED, HAS_NEW_NOTES, HAS_ROUND_PENDING_UNSEEN,
        // MODULE_TYPE and the three order columns are not written here. The positions set by the
        // ordering step and those other columns therefore keep their stored values.
        ContentValues cv = new ContentValues();

        cv.put("SERVER_GUID", DRBO_Base.checkGuid(hospitalization.getServerGuid()));
        cv.put("LAST_UPDATED", DRBO_Base.checkDate(hospitalization.getClientLastUpdated()));
        cv.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(hospitalization.getServerLastUpdated()));
        cv.put("NEEDS_SYNC", DRBO_Base.checkBOOL(hospitalization.isNeedsSync()));

        cv.put("HOSPITALIZATION_DATE", DRBO_Base.checkDate(hospitalization.getHospitalizationDate()));
        cv.put("HOSPITALIZATION_MRN", DRBO_Base.checkString(hospitalization.getMrn()));

        cv.put("HOSPITALIZATION_ROOM_NUMBER", DRBO_Base.checkString(hospitalization.getRoomNumber()));
        cv.put("HOSPITAL_GUID", DRBO_Base.checkGuid(hospitalization.getHospitalGuid()));
        cv.put("HOSPITAL_NAME", DRBO_Base.checkString(hospitalization.getHospitalName()));

        cv.put("HOSPITALIZATION_CLOSED", DRBO_Base.checkBOOL(hospitalization.isClosed()));

        cv.put("HOSPITALIZATION_STATUS_ID", DRBO_Base.checkInt(hospitalization.getBillingStatus()));

        cv.put("IS_MINE", DRBO_Base.checkBOOL(hospitalization.isMine()));
        cv.put("IS_NEW_FLAG", DRBO_Base.checkBOOL(hospitalization.isFlaggedNew()));
        cv.put("SEEN_EXPIRES", DRBO_Base.checkDate(hospitalization.getSeenExpires()));
        cv.put("CURRENT_ACCOUNT_HAS_OPEN_ROUND", DRBO_Base.checkBOOL(hospitalization.isDoesCurrentUserHaveActiveRound()));

        cv.put("HOSPITALIZATION_SHORT_NOTE", DRBO_Base.checkString(hospitalization.getShortNote()));
        cv.put("HOSPITALIZATION_REFERRING_PHYSICIAN", DRBO_Base.checkString(hospitalization.getReferringDoctor()));

        // Unlike an insert, LOCAL_DELETED here follows the DTO.
        cv.put("LOCAL_DELETED", DRBO_Base.checkBOOL(hospitalization.isLocallyDeleted()));

        cv.put("FULLY_DOWNLOADED", DRBO_Base.checkBOOL(hospitalization.isFullyDownloaded()));

        cv.put("HOSPITALIZATION_TYPE", DRBO_Base.checkInt(hospitalization.getHospitalizationType().id()));

        cv.put("HOSPITALIZATION_INSURANCE_TYPE", DRBO_Base.checkInt(hospitalization.getHospitalizationInsuranceType().id()));

        cv.put("ASSIGNED_PHYSICIAN", DRBO_Base.checkString(hospitalization.getAssignedPhysiciansJSON()));
        cv.put("ASSIGNED_TO_ME", DRBO_Base.checkBOOL(assignedToMe));
        cv.put("REFERRER_ID", DRBO_Base.checkInt(hospitalization.getReferrerId()));

        if (hospitalization.getExternalDischargeDate() != null) {
            cv.put("HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE", DRBO_Base.checkDate(hospitalization.getExternalDischargeDate()));
        } else {
            cv.putNull("HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE");
        }

        writable.update(
                "DRC_HOSPITALIZATION",
                cv, "HOSPITALIZATION_ID=?", new String[]{
                        Integer.toString(hospitalization.getHospitalizationId())});
    }


    /**
     * Moves the row inside one list. The old and new order ids are zero-based indexes, shifted to
     * the one-based positions stored in the table. The row takes the new position, and every other
     * row between the two positions moves one step toward the vacated spot. Example moving down:
     * index 1 to 4 gives positions 2 and 5, range 2 to 5 and "- 1", so the rows at 3, 4 and 5
     * become 2, 3 and 4, and this row becomes 5.
     */
    static public void reorderHospitalization(DRDTO_Hospitalization hospitalization, int oldOrderId, int newOrderId) {
        int position = oldOrderId + 1;
        int moveToPosition = newOrderId + 1;
        // changeFrom and changeTo are the lower and higher positions, whichever way the row moves.
        // Example moving up: index 4 to 1 gives positions 5 and 2, range 2 to 5 and "+ 1", so the
        // rows at 2, 3 and 4 become 3, 4 and 5.
        int changeFrom = moveToPosition > position ? position : moveToPosition;
        int changeTo  = moveToPosition < position ? position : moveToPosition;
        String plusMinus = moveToPosition > position ? "- 1" : "+ 1";
        // The list to reorder comes from the current view setting, not from an argument. Any view
        // other than All and Mine reorders the unseen list.
        PatientsDataViewTypeEnum dataSet = DRBO_Settings.getPatientViewDataType();

        String statementReorder;
        String statementShift;
        if (dataSet == PatientsDataViewTypeEnum.PatientsDataViewAll) {
            statementReorder = "UPDATE DRC_HOSPITALIZATION SET ALL_ORDER_ID = %d WHERE HOSPITALIZATION_ID = %d";
            statementShift = "UPDATE DRC_HOSPITALIZATION SET ALL_ORDER_ID = ALL_ORDER_ID %s WHERE HOSPITALIZATION_ID <> %d AND ALL_ORDER_ID >= %d AND ALL_ORDER_ID <= %d";
        } else if (dataSet == PatientsDataViewTypeEnum.PatientsDataViewMine) {
            statementReorder = "UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = %d WHERE HOSPITALIZATION_ID = %d";
            statementShift = "UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = MINE_ORDER_ID %s WHERE HOSPITALIZATION_ID <> %d AND MINE_ORDER_ID >= %d AND MINE_ORDER_ID <= %d";
        } else {
            statementReorder = "UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = %d WHERE HOSPITALIZATION_ID = %d";
            statementShift = "UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = NOT_SEEN_ORDER_ID %s WHERE HOSPITALIZATION_ID <> %d AND NOT_SEEN_ORDER_ID >= %d AND NOT_SEEN_ORDER_ID <= %d";
        }

        // The moved row is excluded from the shift by its id, so it keeps its new position. The
        // DTO's own order fields are not updated here.
        DRBO_Base.executeUpdate(String.format(statementReorder, moveToPosition, hospitalization.getHospitalizationId()));
        DRBO_Base.executeUpdate(String.format(statementShift, plusMinus, hospitalization.getHospitalizationId(), changeFrom, changeTo));
    }

    /**
     * Keeps the three list positions consistent with changes to the DTO's closed, round, mine and
     * new flags, comparing them with a preSync snapshot of the earlier stored state. When no
     * snapshot is set, one is read from the stored row by client guid. Every later step reads
     * preSync, so the row must already exist or the caller must have set the snapshot. The
     * snapshot is cleared on exit.
     */
    public static void updateHospitalizationOrdering(DRDTO_Hospitalization hospitalization) {
        if (hospitalization.getPreSync() == null) {
            String query = String.format("SELECT HOSPITALIZATION_ID , IS_NEW_FLAG , IS_MINE , CURRENT_ACCOUNT_HAS_OPEN_ROUND , HOSPITALIZATION_CLOSED , MINE_ORDER_ID , ALL_ORDER_ID , NOT_SEEN_ORDER_ID FROM DRC_HOSPITALIZATION WHERE ITEM_GUID = %s",
                    quoteGuid(DRBO_Base.checkGuid(hospitalization.getClientGuid())));

            // Read the current ordering state of the stored row
            final SQLiteDatabase db = SqlController.getDatabase();
            Map<String, Integer> map = DRBO_Base.readSetOfIntegers(query, db, new String[]{
                    "HOSPITALIZATION_ID",
                    "HOSPITALIZATION_CLOSED",
                    "CURRENT_ACCOUNT_HAS_OPEN_ROUND",
                    "IS_MINE",
                    "IS_NEW_FLAG",
                    "MINE_ORDER_ID",
                    "ALL_ORDER_ID",
                    "NOT_SEEN_ORDER_ID"
            });

            // A stored id of 0 means no row was found for the guid, and no snapshot is created.
            if (map.get("HOSPITALIZATION_ID") != 0) {
                hospitalization.setPreSync(new DRDTO_Hospitalization());
                hospitalization.getPreSync().setClosed(map.get("HOSPITALIZATION_CLOSED") == 1);
                hospitalization.getPreSync().setDoesCurrentUserHaveActiveRound(map.get("CURRENT_ACCOUNT_HAS_OPEN_ROUND") == 1);
                hospitalization.getPreSync().setMine(map.get("IS_MINE") == 1);
                hospitalization.getPreSync().setFlaggedNew(map.get("IS_NEW_FLAG") == 1);

                hospitalization.getPreSync().setMyOrderId(map.get("MINE_ORDER_ID"));
                hospitalization.getPreSync().setAllOrderId(map.get("ALL_ORDER_ID"));
                hospitalization.getPreSync().setUnseenOrderId(map.get("NOT_SEEN_ORDER_ID"));
            }
        }

        // A closed row keeps all its positions while the DTO still shows an active round for the
        // current account.
        if (hospitalization.isClosed()) {
            // If we don't have an active round on the hospitalization, then it is removed from all lists
            if (!hospitalization.isDoesCurrentUserHaveActiveRound()) {
                // If it was previously in a list then remove it and shift the entries after it down
                final boolean removeFromMyList = hospitalization.getPreSync().getMyOrderId() != -1 && hospitalization.isMine();
                final boolean removeFromAllList = hospitalization.getPreSync().getAllOrderId() != -1;
                final boolean removeFromUnseenList = hospitalization.getPreSync().getUnseenOrderId() !=  -1;

                if (removeFromAllList) {
                    String removeFromList = String.format("UPDATE DRC_HOSPITALIZATION SET ALL_ORDER_ID = -1 WHERE HOSPITALIZATION_ID = %d",
                            hospitalization.getHospitalizationId());

                    // Example: all-list positions run 1 to 5 with the snapshot at 3. The row
                    // becomes -1 and the rows at 4 and 5 become 3 and 4. The two blocks below do
                    // the same for the mine and unseen columns.
                    String shiftDownAllOrderNumber = String.format("UPDATE DRC_HOSPITALIZATION SET ALL_ORDER_ID = ALL_ORDER_ID - 1 WHERE ALL_ORDER_ID <> -1 AND ALL_ORDER_ID > %d",
                            hospitalization.getPreSync().getAllOrderId());

                    DRBO_Base.executeUpdate(removeFromList);
                    DRBO_Base.executeUpdate(shiftDownAllOrderNumber);
                }
                if (removeFromMyList) {
                    String removeFromList = String.format("UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = -1 WHERE HOSPITALIZATION_ID = %d",
                            hospitalization.getHospitalizationId());

                    String shiftDownMineOrderNumber = String.format("UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = MINE_ORDER_ID - 1 WHERE MINE_ORDER_ID <> -1 AND MINE_ORDER_ID > %d",
                            hospitalization.getPreSync().getMyOrderId());

                    DRBO_Base.executeUpdate(removeFromList);
                    DRBO_Base.executeUpdate(shiftDownMineOrderNumber);
                }
                if (removeFromUnseenList) {
                    String removeFromList = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = -1 WHERE HOSPITALIZATION_ID = %d",
                            hospitalization.getHospitalizationId());

                    String shiftDownNotSeenOrderNumber = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = NOT_SEEN_ORDER_ID - 1 WHERE NOT_SEEN_ORDER_ID <> -1 AND NOT_SEEN_ORDER_ID > %d",
                            hospitalization.getPreSync().getUnseenOrderId());

                    DRBO_Base.executeUpdate(removeFromList);
                    DRBO_Base.executeUpdate(shiftDownNotSeenOrderNumber);
                }
            }
        } else {
            // The open branch never changes ALL_ORDER_ID; only the mine and unseen positions
            // follow flag changes. A row that becomes mine, with no mine position in the snapshot,
            // is appended. When called from updateHospitalization before its write, the count
            // still reads the old stored IS_MINE, so 3 mine rows give this row position 4.
            if (hospitalization.isMine() && !hospitalization.getPreSync().isMine() && hospitalization.getPreSync().getMyOrderId() == -1) {
                String statement = String.format("UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = %d WHERE HOSPITALIZATION_ID = %d",
                        getCountOfMyHospitalizations() + 1, hospitalization.getHospitalizationId());

                DRBO_Base.executeUpdate(statement);
            }
            else if (!hospitalization.isMine() && hospitalization.getPreSync().isMine() && hospitalization.getPreSync().getMyOrderId() != -1) {
                String removeFromList = String.format("UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = -1 WHERE HOSPITALIZATION_ID = %d",
                        hospitalization.getHospitalizationId());

                String shiftDownMineOrderNumber = String.format("UPDATE DRC_HOSPITALIZATION SET MINE_ORDER_ID = MINE_ORDER_ID - 1 WHERE MINE_ORDER_ID <> -1 AND MINE_ORDER_ID > %d",
                        hospitalization.getPreSync().getMyOrderId());

                DRBO_Base.executeUpdate(removeFromList);
                DRBO_Base.executeUpdate(shiftDownMineOrderNumber);
            }

            // Applies the same append rule to the unseen list when IS_NEW_FLAG turns on and the
            // snapshot had no unseen position.
            if (hospitalization.isFlaggedNew() && !hospitalization.getPreSync().isFlaggedNew() && hospitalization.getPreSync().getUnseenOrderId() == -1) {
                String statement = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = %d WHERE HOSPITALIZATION_ID = %d",
                        getCountOfUnseenHospitalizations() + 1, hospitalization.getHospitalizationId());

                DRBO_Base.executeUpdate(statement);
            }
            else if (!hospitalization.isFlaggedNew() && hospitalization.getPreSync().isFlaggedNew() && hospitalization.getPreSync().getUnseenOrderId() != -1) {
                // Turning IS_NEW_FLAG off removes the row from the unseen list and shifts the
                // later positions down by one.
                String removeFromList = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = -1 WHERE HOSPITALIZATION_ID = %d",
                        hospitalization.getHospitalizationId());

                String shiftDownNotSeenOrderNumber = String.format("UPDATE DRC_HOSPITALIZATION SET NOT_SEEN_ORDER_ID = NOT_SEEN_ORDER_ID - 1 WHERE NOT_SEEN_ORDER_ID <> -1 AND NOT_SEEN_ORDER_ID > %d",
                        hospitalization.getPreSync().getUnseenOrderId());

                DRBO_Base.executeUpdate(removeFromList);
                DRBO_Base.executeUpdate(shiftDownNotSeenOrderNumber);
            }
        }

        // Cleared so a later call on the same DTO reads fresh stored state instead of reusing an
        // old snapshot.
        hospitalization.setPreSync(null);
    }

    /**
     * Soft delete: the row is kept, but its PATIENT_ID becomes -1, so it no longer joins to its
     * patient in the count queries. NEEDS_SYNC is cleared so getAllHospitalizationsForSync skips
     * it. List positions are not changed.
     */
    static public void deleteHospitalization(int id) {
        String statement = String.format("UPDATE DRC_HOSPITALIZATION SET NEEDS_SYNC = 0 , PATIENT_ID = -1 WHERE HOSPITALIZATION_ID = %d ",
                DRBO_Base.checkInt(id));
        DRBO_Base.executeUpdate(statement);

    }


    /**
     * Maps a client guid to the local id, with the guid quoted through quoteGuid.
     */
    public static int getHospitalizationId(String hospitalizationGuid) {
        String query = String.format("SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION WHERE ITEM_GUID = %s", quoteGuid(hospitalizationGuid));
        return DRBO_Base.readInteger(query, "HOSPITALIZATION_ID");
    }

    /**
     * Performs the same seen update as setHospitalizationSeenExpires, but by id and without a DTO;
     * list positions are not touched.
     */
    public static void setHospitalizationSeen(int hospitalizationId) {
        String statement = String.format(Locale.US, "UPDATE DRC_HOSPITALIZATION SET IS_NEW_FLAG = 0 , SEEN_EXPIRES = %f WHERE HOSPITALIZATION_ID = %d",
                TimeController.convertJavaDateToDatabaseTime(TimeController.now()), hospitalizationId);
        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Sets HAS_NEW_NOTES to 1 or 0 for one row.
     */
    public static void setHospitalizationHasNewNotes(int hospitalizationId, boolean hasNewNotes) {
        String statement = hasNewNotes ?
                String.format("UPDATE DRC_HOSPITALIZATION SET HAS_NEW_NOTES = 1 WHERE HOSPITALIZATION_ID = %d",
                        hospitalizationId)
                :
                String.format("UPDATE DRC_HOSPITALIZATION SET HAS_NEW_NOTES = 0 WHERE HOSPITALIZATION_ID = %d",
                        hospitalizationId);
        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Reverse of getHospitalizationId: reads the client guid stored for a local id.
     */
    public static String getHospitalizationClientGuid(int hospitalizationId) {
        String statement = String.format("SELECT ITEM_GUID FROM DRC_HOSPITALIZATION WHERE HOSPITALIZATION_ID = %d", hospitalizationId);
        return DRBO_Base.selectString(statement, "ITEM_GUID");
    }

    /**
     * Loads the row together with its notes and media.
     */
    public static DRDTO_Hospitalization getHospitalization(int hospitalizationId) {
        return getHospitalization(hospitalizationId, true);
    }

    /**
     * Loads one row, with referrer data joined under the aliases readObject expects; the outer
     * join keeps rows that have no referrer. Returns null unless exactly one row matches. The
     * unseen-encounter flag and the current physician name are then recomputed from DRC_ROUND
     * instead of being taken from the cached columns.
     */
    public static DRDTO_Hospitalization getHospitalization(int hospitalizationId, boolean includeDetails) {
        String statement = String.format("SELECT H.* , REF.NAME AS REFERRER_NAME , REF.REF_ID AS REFERRER_GUID FROM DRC_HOSPITALIZATION H LEFT OUTER JOIN REFERRER REF ON REF.ITEM_ID = H.REFERRER_ID WHERE H.HOSPITALIZATION_ID = %d", hospitalizationId);
        DRBO_IDataReader<DRDTO_Hospitalization> reader = new DRBO_IDataReader<DRDTO_Hospitalization>() {

            @Override
            public DRDTO_Hospitalization readDTO(Cursor dataReader) {
                return DRBO_Hospitalizations.readObject(dataReader);
            }
        };
        ArrayList<DRDTO_Hospitalization> dtos = DRBO_Base.executeSelectStatement(statement, reader);
        if (dtos.size() == 1) {
            DRDTO_Hospitalization hospitalization = dtos.get(0);
            // Notes and media are appended to the lists the DTO already holds.
            if (includeDetails) {
                ArrayList<DRDTO_HospitalizationNote> notes = DRBO_HospitalizationNote.getAllForHospitalization(hospitalization.getHospitalizationId());
                hospitalization.getNotes().addAll(notes);

                ArrayList<DRDTO_Media> media = DRBO_Media.getAllForHospitalization(hospitalization.getHospitalizationId());
                hospitalization.getMedia().addAll(media);
            }

            String myGuid = DRBO_Settings.getAccountGuid();
            // True when any round for this hospitalization has ROUND_STATUS 0 and the current
            // account's physician guid. readInteger returns the first ROUND_ID, and any id above
            // zero counts.
            boolean hasUnseen = DRBO_Base.readInteger(String.format("SELECT ROUND_ID FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d AND ROUND_STATUS = 0 AND PHYSICIAN_GUID = %s LIMIT 1", hospitalizationId, quoteGuid(myGuid)), "ROUND_ID") > 0;
            hospitalization.setHasUnseenEncounter(hasUnseen);

            // Takes the physician name from the round with the latest ROUND_DATE for this
            // hospitalization.
            String physicianName = DRBO_Base.selectString(String.format("SELECT PHYSICIAN_NAME FROM DRC_PHYSICIAN WHERE PHYSICIAN_ID = (SELECT PHYSICIAN_ID FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d ORDER BY ROUND_DATE DESC LIMIT 1)", hospitalization.getHospitalizationId()), "PHYSICIAN_NAME");
            hospitalization.setCurrentRoundPhysicianName(physicianName);

            return hospitalization;
        }
        return null;
    }

    /**
     * Collects the rows flagged NEEDS_SYNC for upload, each loaded by id without notes or media.
     */
    public static ArrayList<DRDTO_Hospitalization> getAllHospitalizationsForSync() {
        final String statement = "SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION WHERE NEEDS_SYNC = 1";
        ArrayList<Integer> hospitalizationIds = DRBO_Base.readListOfIntegers(statement, "HOSPITALIZATION_ID");
        ArrayList<DRDTO_Hospitalization> all = new ArrayList<DRDTO_Hospitalization>();
        for (Integer id : hospitalizationIds) {
            DRDTO_Hospitalization hospitalization = DRBO_Hospitalizations.getHospitalization(id, false);
            all.add(hospitalization);
        }
        return all;
    }

    /**
     * Runs a select built by the caller. It must return the DRC_HOSPITALIZATION columns readObject
     * reads, and referrer guid and name appear only if the query aliases them. Each row then costs
     * two more queries for the round-derived fields.
     */
    public static ArrayList<DRDTO_Hospitalization> getHospitalizations(String query) {
        // Notes and media are not loaded here
        DRBO_IDataReader<DRDTO_Hospitalization> reader = new DRBO_IDataReader<DRDTO_Hospitalization>() {

            @Override
            public DRDTO_Hospitalization readDTO(Cursor dataReader) {
                return DRBO_Hospitalizations.readObject(dataReader);
            }
        };
        ArrayList<DRDTO_Hospitalization> all = DRBO_Base.executeSelectStatement(query, reader);
        // The account guid is read once and reused for every row's unseen-round lookup.
        String myGuid = DRBO_Settings.getAccountGuid();
        for (DRDTO_Hospitalization hospitalization : all) {
            boolean hasUnseen = DRBO_Base.readInteger(String.format("SELECT ROUND_ID FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d AND ROUND_STATUS = 0 AND PHYSICIAN_GUID = %s LIMIT 1", hospitalization.getHospitalizationId(), quoteGuid(myGuid)), "ROUND_ID") > 0;
            hospitalization.setHasUnseenEncounter(hasUnseen);

            String physicianName = DRBO_Base.selectString(String.format("SELECT PHYSICIAN_NAME FROM DRC_PHYSICIAN WHERE PHYSICIAN_ID = (SELECT PHYSICIAN_ID FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d ORDER BY ROUND_DATE DESC LIMIT 1)", hospitalization.getHospitalizationId()), "PHYSICIAN_NAME");
            hospitalization.setCurrentRoundPhysicianName(physicianName);
        }
        return  all;
    }

    /**
     * Refreshes the cached physician and unseen-encounter columns for every stored
     * hospitalization. The ids are read through SqlController's database, while the round lookups
     * use the database passed in.
     */
    public static void keyAllHospitalizationLinkData(final SQLiteDatabase db) {
        String statement = "SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION";
        ArrayList<Integer> hospitalizationIds = DRBO_Base.readListOfIntegers(statement, "HOSPITALIZATION_ID", SqlController.getDatabase());
        keyHospitalizationLinkData(db, hospitalizationIds);
    }

    /**
     * Resolves each guid to a local id and then refreshes the cached round columns of those rows.
     */
    public static void keyHospitalizationLinkDataWithGuids(ArrayList<String> hospitalizationGuids) {
        ArrayList<Integer> hospitalizationIds = new ArrayList<Integer>();
        for (String guid : hospitalizationGuids) {
            int id = DRBO_Hospitalizations.getHospitalizationId(guid);
            hospitalizationIds.add(id);
        }
        keyHospitalizationLinkData(SqlController.getDatabase(), hospitalizationIds);
    }

    /**
     * Uses SqlController's database for both the lookups and the writes.
     */
    public static void keyHospitalizationLinkData(ArrayList<Integer> integers) {
        keyHospitalizationLinkData(SqlController.getDatabase(), integers);
    }

    /**
     * Writes CURRENT_PHYSICIAN and HAS_UNSEEN_ENCOUNTER for each id, using the same rules as
     * getHospitalization, so readObject can fill those fields without per-row queries. Reads go
     * through db and the update through SqlController's database; an id with no row updates
     * nothing.
     */
    public static void keyHospitalizationLinkData(final SQLiteDatabase db, ArrayList<Integer> integers) {
        String myGuid = DRBO_Settings.getAccountGuid();
        for (int id : integers) {
            boolean hasUnseen = DRBO_Base.readInteger(String.format("SELECT ROUND_ID FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d AND ROUND_STATUS = 0 AND PHYSICIAN_GUID = %s LIMIT 1", id, quoteGuid(myGuid)), "ROUND_ID", db, null) > 0;
            String physicianName = DRBO_Base.selectString(String.format("SELECT PHYSICIAN_NAME FROM DRC_PHYSICIAN WHERE PHYSICIAN_ID = (SELECT PHYSICIAN_ID FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d ORDER BY ROUND_DATE DESC LIMIT 1)", id), "PHYSICIAN_NAME", db);

            final SQLiteDatabase writable = SqlController.getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CURRENT_PHYSICIAN", DRBO_Base.checkString(physicianName));
            cv.put("HAS_UNSEEN_ENCOUNTER", DRBO_Base.checkBOOL(hasUnseen));
            writable.update(
                    "DRC_HOSPITALIZATION",
                    cv, "HOSPITALIZATION_ID=?", new String[]{
                            Integer.toString(id)});
        }
    }

    public static void updateOrder(int hospitalizationId) {

    }
}
