/*
 * Maps hospital rounds and their diagnosis and procedure child rows between the DRC_ROUND,
 * DRC_ROUND_DIAGNOSIS and DRC_ROUND_PROCEDURE tables and DRDTO_Round / DRDTO_RefData objects.
 * Reads pass cursor rows through readObject or readRefDataObject via
 * DRBO_Base.executeSelectStatement, and loadRoundChildData then fills a round's diagnosis and
 * procedure lists. Writes run sync → commitRound → addRound, updateRound or deleteRound. Both
 * addRound and updateRound finish with commitChildData, which stamps each child with the round id
 * before commitChildDataItem inserts or updates it, so the round row must be written first.
 * NEEDS_SYNC flags mark the rows that getAllRoundsForSync and getAllRoundChildDataForSync collect.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Has only static methods and no fields, so no state is kept between calls; all data is read from
 * and written to the database reached through SqlController and DRBO_Base.
 */
public class DRBO_Rounds {

    /**
     * Builds a round from the cursor's current row; the caller must position the cursor first.
     * Child lists start empty rather than null, so loadRoundChildData can clear and append to
     * them. The round is marked not new, so passing it to commitRound leads to an update, not an
     * insert.
     */
    public static DRDTO_Round readObject(Cursor cur){

        DRDTO_Round object = new DRDTO_Round();

        DRBO_Base.readCommonData(object,cur);

        object.setRoundId(DRBO_Base.readInt(cur, "ROUND_ID"));

        object.setHospitalizationId(DRBO_Base.readInt(cur,"HOSPITALIZATION_ID"));

        object.setPhysicianId(DRBO_Base.readInt(cur,"PHYSICIAN_ID"));

        object.setRoundDate(DRBO_Base.readDate(cur,"ROUND_DATE"));

        object.setTimeSeen(DRBO_Base.readDate(cur,"ROUND_TIME_SEEN"));

        object.setPhysicianGuid(DRBO_Base.readString(cur,"PHYSICIAN_GUID"));

        object.setPhysicianName(DRBO_Base.readString(cur,"PHYSICIAN_FULL_NAME"));

        object.setMine(DRBO_Base.readBOOL(cur,"ROUND_IS_MINE",false));

        object.setActive(DRBO_Base.readBOOL(cur,"ROUND_IS_ACTIVE",false));

        object.setStatusId(DRBO_Base.readInt(cur,"ROUND_STATUS"));

        // Treatments are never loaded by this class, so this list stays empty on rounds read here.
        object.setProcedure(new ArrayList<DRDTO_RefData>());

        object.setTreatments(new ArrayList<DRDTO_RefData>());

        object.setDiagnosis(new ArrayList<DRDTO_RefData>());

        object.setNew(false);

        object.setWasManuallySet(DRBO_Base.readBOOL(cur,"ROUND_MANUALLY_SET",false));

        object.setHasRollupJson(DRBO_Base.readBOOL(cur,"HAS_ROLLUP_JSON",false));

        object.setRollupJson(DRBO_Base.readString(cur,"ROLLUP_JSON"));

        object.setSignoffRequired(DRBO_Base.readBOOL(cur,"REQUIRES_SIGNOFF",false));

        object.setSignoffStatus(DRBO_Base.readInt(cur,"SIGNOFF_STATUS"));

        object.setSignoffDone(DRBO_Base.readBOOL(cur,"SIGNOFF_DONE",false));

        object.setSignoffPhysicianGuid(DRBO_Base.readString(cur,"SIGNOFF_PHYSICIAN"));

        return object;
    }

    /**
     * Applies a round received from the server. The local row is found by client GUID, and an id
     * of -1 is taken as no match; only then is the hospitalization id resolved from the
     * hospitalization's client GUID. An existing row keeps its stored HOSPITALIZATION_ID, because
     * updateRound never writes that column.
     */
    public static void sync(DRDTO_Round round){
        int id = DRBO_Base.readInteger(String.format("SELECT ROUND_ID FROM DRC_ROUND WHERE ITEM_GUID = '%s'",DRBO_Base.checkGuid(round.getClientGuid())), "ROUND_ID");

        if (id == -1){
            int hospitalizationId = DRBO_Hospitalizations.getHospitalizationId(round.getHospitalizationClientGuid());
            round.setHospitalizationId(hospitalizationId);
        }

        // The local id replaces whatever id the incoming round carried, so updateRound targets the
        // matched row. For a new round, the -1 stays here until addRound replaces it with the
        // inserted key.
        round.setRoundId(id);
        // The data came from the server, so it is stored as needing no upload.
        round.setNeedsSync(false);
        round.setNew(id < 0);

        commitRound(round);
    }

    /**
     * Derives the local flags, then chooses delete, insert or update. The physician id is looked
     * up from the physician's server GUID only while it is still -1. A round is mine when its
     * physician GUID equals the signed-in account GUID, and active only when it is mine and its
     * status is below ENCOUNTER_STATUS_SEEN. For example, a status one below SEEN on my round
     * gives active, while the same status on another physician's round gives inactive.
     */
    public static void commitRound(DRDTO_Round round){

        if (round.getPhysicianId() == -1){
            Integer accountId = DRBO_Credentials.getAccountIdFromServerGuid(round.getPhysicianGuid());
            round.setPhysicianId(accountId);
        }

        // Check to see if round is mine
        round.setMine(round.getPhysicianGuid().equals(DRBO_Settings.getAccountGuid()));
        round.setActive(round.isMine() && round.getStatusId() < DRDTO_Round.ENCOUNTER_STATUS_SEEN);

        // A server-deleted round is removed only when a local row exists; an id of -1 means there
        // is nothing to delete. This branch does not touch child rows.
        if (round.isServerDeleted()){
            int roundId = round.getRoundId();
            if (roundId != -1){
                deleteRound(round.getRoundId());
            }
        } else if (round.isNew()){
            addRound(round);
        } else {
            updateRound(round);
        }
    }

    /**
     * Inserts a round with every column, including ITEM_GUID and HOSPITALIZATION_ID, which
     * updateRound never writes. prepare() runs before the GUID and timestamp values are read into
     * the insert.
     */
    public static void addRound(DRDTO_Round round){
        SQLiteDatabase database = SqlController.getDatabase();

        ContentValues values = new ContentValues();

        round.prepare();

        values.put("ITEM_GUID", DRBO_Base.checkGuid(round.getClientGuid()));

        values.put("SERVER_GUID", DRBO_Base.checkGuid(round.getServerGuid()));

        values.put("LAST_UPDATED", DRBO_Base.checkDate(round.getClientLastUpdated()));

        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(round.getServerLastUpdated()));

        values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(round.isNeedsSync()));

        values.put("HOSPITALIZATION_ID", DRBO_Base.checkInt(round.getHospitalizationId()));

        values.put("PHYSICIAN_ID", DRBO_Base.checkInt(round.getPhysicianId()));

        values.put("ROUND_DATE",  DRBO_Base.checkDate(round.getRoundDate()));

        values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(round.isLocallyDeleted()));

        values.put("PHYSICIAN_GUID", DRBO_Base.checkGuid(round.getPhysicianGuid()));

        values.put("PHYSICIAN_FULL_NAME", DRBO_Base.checkString(round.getPhysicianName()));

        values.put("ROUND_IS_MINE", DRBO_Base.checkBOOL(round.isMine()));

        values.put("ROUND_IS_ACTIVE", DRBO_Base.checkBOOL(round.isActive()));

        values.put("ROUND_STATUS", DRBO_Base.checkInt(round.getStatusId()));

        values.put("ROUND_TIME_SEEN", DRBO_Base.checkDate(round.getTimeSeen()));

        values.put("ROUND_MANUALLY_SET", DRBO_Base.checkBOOL(round.isWasManuallySet()));

        values.put("HAS_ROLLUP_JSON", DRBO_Base.checkBOOL(round.hasRollupJson()));

        values.put("ROLLUP_JSON", DRBO_Base.checkString(round.getRollupJson()));

        values.put("REQUIRES_SIGNOFF", DRBO_Base.checkBOOL(round.isSignoffRequired()));

        values.put("SIGNOFF_STATUS", DRBO_Base.checkInt(round.getSignoffStatus()));

        values.put("SIGNOFF_DONE", DRBO_Base.checkBOOL(round.isSignoffDone()));

        values.put("SIGNOFF_PHYSICIAN", DRBO_Base.checkString(round.getSignoffPhysicianGuid()));

        long rowId = database.insert("DRC_ROUND", null, values);

        // insert returns SQLite's rowid, which the helper maps to the ROUND_ID key. The id must be
        // on the round before commitChildData runs, because that method copies it onto every child
        // item.
        int roundId = (int) DRBO_Base.getInsertedIdFromRowId("DRC_ROUND", "ROUND_ID", rowId);

        round.setRoundId(roundId);

        commitChildData(round);
    }

    /**
     * Reports whether any other physician has a round for this hospitalization in the window
     * starting at seenTime. The window ends 24*60*60 = 86400 database-time units later, and
     * fuzzyHandler shifts each ROUND_DATE before the comparison. For example, a seen time that
     * converts to 1000 with fuzzyHandler 0 matches ROUND_DATE values from 1000 to 87400 inclusive.
     * Rounds whose PHYSICIAN_GUID is the signed-in account are excluded.
     */
    public static boolean doesRoundExistWhichHasBeenSeen(int forHospitalization, Date seenTime, double fuzzyHandler){
        double seenDatabaseTime = TimeController.convertJavaDateToDatabaseTime(seenTime);

        // Locale.US keeps a '.' decimal separator in each %f, so SQLite parses the numbers
        // whatever the device locale is.
        int roundCount = DRBO_Base.readInteger(String.format(Locale.US, "SELECT COUNT(*) COUNTED FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d AND (ROUND_DATE + %f) >= %f AND (ROUND_DATE + %f) <= %f AND PHYSICIAN_GUID <> '%s'",
                forHospitalization,
                fuzzyHandler, seenDatabaseTime,
                fuzzyHandler, (seenDatabaseTime + (24 * 60 * 60)),
                DRBO_Settings.getAccountGuid()), "COUNTED");

        return roundCount > 0;
    }

    /**
     * Writes only the status and active flag, and sets NEEDS_SYNC = 1 so getAllRoundsForSync picks
     * the change up. The other columns and the child rows keep their stored values.
     */
    public static void setRoundStatus(DRDTO_Round round) {
        String statement = String.format("UPDATE DRC_ROUND SET NEEDS_SYNC = 1 , ROUND_STATUS = %d , ROUND_IS_ACTIVE = %d WHERE ROUND_ID = %d",
                round.getStatusId(),
                round.isActive() ? 1 : 0,
                round.getRoundId());
        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Like setRoundStatus, but it also stores the seen time, converted to database time. Locale.US
     * keeps that %f value parseable.
     */
    public static void setRoundStatusAndTime(DRDTO_Round round) {
        String statement = String.format(Locale.US, "UPDATE DRC_ROUND SET NEEDS_SYNC = 1 , ROUND_STATUS = %d , ROUND_IS_ACTIVE = %d , ROUND_TIME_SEEN = %f WHERE ROUND_ID = %d",
                round.getStatusId(),
                round.isActive() ? 1 : 0,
                TimeController.convertJavaDateToDatabaseTime(round.getTimeSeen()),
                round.getRoundId());
        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Rewrites the row matched by ROUND_ID with the same columns as addRound, except ITEM_GUID,
     * HOSPITALIZATION_ID and ROUND_IS_MINE, which keep their stored values. Unlike addRound, it
     * does not call prepare(). Child items are committed afterwards.
     */
    public static void updateRound(DRDTO_Round round){
        SQLiteDatabase database = SqlController.getDatabase();

        ContentValues values = new ContentValues();

        values.put("SERVER_GUID", DRBO_Base.checkGuid(round.getServerGuid()));

        values.put("LAST_UPDATED", DRBO_Base.checkDate(round.getClientLastUpdated()));

        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(round.getServerLastUpdated()));

        values.put("PHYSICIAN_ID", DRBO_Base.checkInt(round.getPhysicianId()));

        values.put("ROUND_DATE",  DRBO_Base.checkDate(round.getRoundDate()));

        values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(round.isLocallyDeleted()));

        values.put("PHYSICIAN_GUID", DRBO_Base.checkGuid(round.getPhysicianGuid()));

        values.put("PHYSICIAN_FULL_NAME", DRBO_Base.checkString(round.getPhysicianName()));

        values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(round.isNeedsSync()));

        values.put("ROUND_IS_ACTIVE", DRBO_Base.checkBOOL(round.isActive()));

        values.put("ROUND_STATUS", DRBO_Base.checkInt(round.getStatusId()));

        values.put("ROUND_TIME_SEEN", DRBO_Base.checkDate(round.getTimeSeen()));

        values.put("ROUND_MANUALLY_SET", DRBO_Base.checkBOOL(round.isWasManuallySet()));

        values.put("HAS_ROLLUP_JSON", DRBO_Base.checkBOOL(round.hasRollupJson()));

        values.put("ROLLUP_JSON", DRBO_Base.checkString(round.getRollupJson()));

        values.put("REQUIRES_SIGNOFF", DRBO_Base.checkBOOL(round.isSignoffRequired()));

        values.put("SIGNOFF_STATUS", DRBO_Base.checkInt(round.getSignoffStatus()));

        values.put("SIGNOFF_DONE", DRBO_Base.checkBOOL(round.isSignoffDone()));

        values.put("SIGNOFF_PHYSICIAN", DRBO_Base.checkString(round.getSignoffPhysicianGuid()));

        database.update("DRC_ROUND",
                values,
                "ROUND_ID=?",
                new String[]{Integer.toString(round.getRoundId())});

        commitChildData(round);
    }

    /**
     * Deletes only the DRC_ROUND row; child rows carrying this ROUND_ID are left in their tables.
     */
    public static void deleteRound(int id){
        id  = DRBO_Base.checkInt(id);

        String statement = String.format("DELETE FROM DRC_ROUND WHERE ROUND_ID = %d ", id);

        DRBO_Base.executeUpdate(statement);
    }

    /**
     * Uses the same client-GUID lookup as sync and returns its result as is, including the value
     * it gives when no row matches.
     */
    public static int getRoundIdFromClientGuid(String clientGuid){
        String statement = String.format("SELECT ROUND_ID FROM DRC_ROUND WHERE ITEM_GUID = '%s'", DRBO_Base.checkGuid(clientGuid));
        int roundId = DRBO_Base.readInteger(statement, "ROUND_ID");
        return roundId;
    }

    /**
     * Inverse of getRoundIdFromClientGuid: it maps a local id back to the round's client GUID.
     */
    public static String getRoundClientGuid(int roundId){
        String statement = String.format("SELECT ITEM_GUID FROM DRC_ROUND WHERE ROUND_ID = %d", roundId);
        return DRBO_Base.selectString(statement, "ITEM_GUID");
    }

    /**
     * Loads each round flagged NEEDS_SYNC with one query per id. Child data is skipped, so these
     * rounds carry empty child lists; pending children are gathered separately by
     * getAllRoundChildDataForSync.
     */
    public static ArrayList<DRDTO_Round> getAllRoundsForSync(){
        String statement = "SELECT ROUND_ID FROM DRC_ROUND WHERE NEEDS_SYNC = 1";

        ArrayList<Integer> ids = DRBO_Base.readListOfIntegers(statement, "ROUND_ID");

        ArrayList<DRDTO_Round> rounds = new ArrayList<>();

        for (Integer id : ids){
            DRDTO_Round round = getRound(id,false);
            rounds.add(round);
        }

        return rounds;
    }

    public static ArrayList<DRDTO_Round> getAllRoundsForHospitalization(int hospitalizationId){
        // Sorts newest first by seen time, falling back to the round date for rounds not yet seen.
        // The subquery names that value ORDRE_CLAUSE so the outer ORDER BY can refer to it.
        String statement = String.format("SELECT * FROM " +
                "(SELECT * , COALESCE(ROUND_TIME_SEEN, ROUND_DATE) AS ORDRE_CLAUSE FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d)" +
                " ORDER BY ORDRE_CLAUSE DESC", hospitalizationId);

        ArrayList<DRDTO_Round> rounds = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_Round>() {
            @Override
            public DRDTO_Round readDTO(Cursor cur) {
                return readObject(cur);
            }
        });

        // Each round costs two more queries here, one for diagnoses and one for procedures.
        for (DRDTO_Round round: rounds){
            loadRoundChildData(round);
        }

        return rounds;
    }

    /**
     * Return the active round of the current account for the hospitalization
     * @param hospitalizationId ID for the hospitalization
     * @return round for the hospitalization, or null unless exactly one matches
     */
    public static DRDTO_Round getActiveRoundForHospitalization(int hospitalizationId){
        // Relies on the ROUND_IS_ACTIVE and ROUND_IS_MINE values stored by commitRound and the
        // status setters; they are not recomputed here.
        String statement = String.format("SELECT * FROM DRC_ROUND WHERE HOSPITALIZATION_ID = %d AND ROUND_IS_ACTIVE = 1 AND ROUND_IS_MINE = 1", hospitalizationId);

        ArrayList<DRDTO_Round> rounds = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_Round>() {
            @Override
            public DRDTO_Round readDTO(Cursor cur) {
                return readObject(cur);
            }
        });

        if (rounds.size() == 1){
            DRDTO_Round round = rounds.get(0);
            loadRoundChildData(round);
            return round;
        } else {
            return null;
        }
    }

    public static DRDTO_Round getRound(int roundId){
        return getRound(roundId,true);
    }

    /**
     * Returns null when no row has the id. Child lists are filled only when shouldLoadChildData is
     * true; otherwise they stay empty as readObject left them.
     */
    public static DRDTO_Round getRound(int roundId, boolean shouldLoadChildData){
        String statement = String.format("SELECT * FROM DRC_ROUND WHERE ROUND_ID = %d", roundId);

        ArrayList<DRDTO_Round> rounds = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_Round>() {
            @Override
            public DRDTO_Round readDTO(Cursor cur) {
                return readObject(cur);
            }
        });

        if (rounds.size() == 1){
            DRDTO_Round round = rounds.get(0);

            if (shouldLoadChildData){
                loadRoundChildData(round);
            }

            return round;
        } else {
            return null;
        }
    }

    /*****
     *
     *
     * Child Data
     *
     *****/

    public static void cleanupChildRefData(){
        // Removes locally deleted procedure and diagnosis rows that have no server GUID. Treatment
        // rows are not covered here.
        String statement = "DELETE FROM DRC_ROUND_PROCEDURE WHERE SERVER_GUID IS NULL AND LOCAL_DELETED = 1";
        DRBO_Base.executeUpdate(statement);

        statement = "DELETE FROM DRC_ROUND_DIAGNOSIS WHERE SERVER_GUID IS NULL AND LOCAL_DELETED = 1";
        DRBO_Base.executeUpdate(statement);
    }

    public static void postSyncCleanup(){
        // Runs across all three child tables and removes locally deleted rows whose NEEDS_SYNC is
        // 0, meaning no deletion is still waiting to be sent.
        DRBO_Base.executeUpdate("DELETE FROM DRC_ROUND_TREATMENT WHERE NEEDS_SYNC = 0 AND LOCAL_DELETED = 1");
        DRBO_Base.executeUpdate("DELETE FROM DRC_ROUND_PROCEDURE WHERE NEEDS_SYNC = 0 AND LOCAL_DELETED = 1");
        DRBO_Base.executeUpdate("DELETE FROM DRC_ROUND_DIAGNOSIS WHERE NEEDS_SYNC = 0 AND LOCAL_DELETED = 1");
    }

    /**
     * Applies a child item received from the server. Its local round id is found through the
     * round's client GUID, and hasChange is forced true so commitChildDataItem does not skip it.
     * The item's precise type must already be set, because that type chooses the table.
     */
    public static void syncRefData(DRDTO_RefData data){
        int roundId = getRoundIdFromClientGuid(data.getRoundItemGuid());
        data.setRoundId(roundId);
        data.setHasChange(true);
        commitChildDataItem(data);
    }

    /**
     * One reader serves every child query. Each query aliases its own id and reference GUID
     * columns to ITEM_ID and REF_GUID, and supplies ROUND_ITEM_GUID. The caller sets the precise
     * type afterwards.
     */
    public static DRDTO_RefData readRefDataObject(Cursor cur){
        DRDTO_RefData object = new DRDTO_RefData();

        object.setDataId(DRBO_Base.readInt(cur,"ITEM_ID"));

        // Read Common Data
        DRBO_Base.readCommonData(object, cur);

        object.setMediumName(DRBO_Base.readString(cur, "MEDIUM_NAME"));

        object.setShortName(DRBO_Base.readString(cur, "SHORT_NAME"));

        object.setCode(DRBO_Base.readString(cur, "CODE_VALUE"));

        object.setGuid(DRBO_Base.readString(cur,"REF_GUID"));

        object.setOrderId(DRBO_Base.readInt(cur, "ITEM_ORDER"));

        object.setCreated(DRBO_Base.readDate(cur, "CREATED"));

        object.setRoundItemGuid(DRBO_Base.readString(cur,"ROUND_ITEM_GUID"));

        object.setModifierJSON(DRBO_Base.readString(cur, "MODIFIER_JSON"));

        object.setCustomName(DRBO_Base.readString(cur, "CUSTOM_NAME"));



        // Ref Data Items

        object.setLongName(object.getShortName());

        // Rows read back are marked not new and not from the reference database. needsSync starts
        // false in memory whatever the stored NEEDS_SYNC value is.
        object.setNew(false);

        object.setNeedsSync(false);

        object.setFromReferenceDatabase(false);

        return object;
    }

    /**
     * Gathers every child row flagged NEEDS_SYNC from the treatment, diagnosis and procedure
     * tables. The inner join to DRC_ROUND puts the parent's ITEM_GUID into ROUND_ITEM_GUID, so
     * each item names its round by GUID rather than by local id. Rows whose ROUND_ID matches no
     * round are left out by the join.
     */
    public static ArrayList<DRDTO_RefData> getAllRoundChildDataForSync() {
        ArrayList<DRDTO_RefData> childData = new ArrayList<>();

        // Get Treatments

        String statement = "SELECT RV.CPT_GUID AS REF_GUID , RV.ROUND_TREATMENT_ID AS ITEM_ID , RV.* , R.ITEM_GUID AS ROUND_ITEM_GUID FROM DRC_ROUND_TREATMENT RV" +
                " INNER JOIN DRC_ROUND R ON R.ROUND_ID = RV.ROUND_ID WHERE RV.NEEDS_SYNC = 1";

        ArrayList<DRDTO_RefData> treatments = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_RefData>() {
            @Override
            public DRDTO_RefData readDTO(Cursor cur) {
                DRDTO_RefData item = readRefDataObject(cur);
                item.setPreciseDataType(RefDataTypePreciseEnum.UNKNOWN);
                return item;
            }
        });

        // Get Diagnosis

        statement = "SELECT RV.ICD_GUID AS REF_GUID , RV.ROUND_DIAGNOSIS_ID AS ITEM_ID , RV.* , R.ITEM_GUID AS ROUND_ITEM_GUID FROM DRC_ROUND_DIAGNOSIS RV" +
                " INNER JOIN DRC_ROUND R ON R.ROUND_ID = RV.ROUND_ID WHERE RV.NEEDS_SYNC = 1";

        ArrayList<DRDTO_RefData> diagnosis = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_RefData>() {
            @Override
            public DRDTO_RefData readDTO(Cursor cur) {
                DRDTO_RefData item = readRefDataObject(cur);
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
                return item;
            }
        });

        // Get Procedures

        statement = "SELECT RV.CPT_GUID AS REF_GUID , RV.ROUND_PROCEDURE_ID AS ITEM_ID , RV.* , R.ITEM_GUID AS ROUND_ITEM_GUID FROM DRC_ROUND_PROCEDURE RV" +
                " INNER JOIN DRC_ROUND R ON R.ROUND_ID = RV.ROUND_ID WHERE RV.NEEDS_SYNC = 1";

        ArrayList<DRDTO_RefData> procedures = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_RefData>() {
            @Override
            public DRDTO_RefData readDTO(Cursor cur) {
                DRDTO_RefData item = readRefDataObject(cur);
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeProcedure);
                return item;
            }
        });

        // The result lists treatments first, then diagnoses, then procedures.
        childData.addAll(treatments);
        childData.addAll(diagnosis);
        childData.addAll(procedures);

        return childData;
    }

    /**
     * Load the Diag and Proc data into the object
     * @param round Round to load into
     */
    public static void loadRoundChildData(DRDTO_Round round) {

        // Clearing first makes repeated loads replace the lists instead of appending to them. The
        // treatment list is not touched.
        round.getProcedure().clear();
        round.getDiagnosis().clear();

        // The left join to the ICD favorites table supplies CUSTOM_NAME, and COALESCE turns a
        // missing match into an empty string. ROUND_ITEM_GUID is blank because the round is
        // already known. Locally deleted rows are excluded, and rows come back in ITEM_ORDER.
        String statement = String.format("SELECT COALESCE(C.CUSTOM_NAME,'') AS CUSTOM_NAME," +
                "RV.ICD_GUID AS REF_GUID , RV.ROUND_DIAGNOSIS_ID AS ITEM_ID , RV.* , '' AS ROUND_ITEM_GUID FROM DRC_ROUND_DIAGNOSIS RV " +
                "LEFT OUTER JOIN DRC_FAVORITE_V2_ICD C ON C.code_value = rv.code_value WHERE ROUND_ID = %d AND RV.LOCAL_DELETED = 0 ORDER BY RV.ITEM_ORDER",
                round.getRoundId());

        ArrayList<DRDTO_RefData> diagnosis = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_RefData>() {
            @Override
            public DRDTO_RefData readDTO(Cursor cur) {
                DRDTO_RefData item = readRefDataObject(cur);
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
                return item;
            }
        });

        round.getDiagnosis().addAll(diagnosis);

        // Same shape as the diagnosis query, but it reads procedure rows and joins the CPT
        // favorites table for the custom name.
        statement = String.format("SELECT COALESCE(C.CUSTOM_NAME,'') AS CUSTOM_NAME, RV.CPT_GUID AS REF_GUID , RV.ROUND_PROCEDURE_ID AS ITEM_ID , RV.* , '' AS ROUND_ITEM_GUID FROM DRC_ROUND_PROCEDURE RV " +
                "LEFT OUTER JOIN DRC_FAVORITE_V2_CPT C ON C.code_value = rv.code_value WHERE ROUND_ID = %d AND RV.LOCAL_DELETED = 0 ORDER BY RV.ITEM_ORDER", round.getRoundId());

        ArrayList<DRDTO_RefData> procedure = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_RefData>() {
            @Override
            public DRDTO_RefData readDTO(Cursor cur) {
                DRDTO_RefData item = readRefDataObject(cur);
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeProcedure);
                return item;
            }
        });

        round.getProcedure().addAll(procedure);
    }

    /**
     * Writes one changed diagnosis or procedure item and skips unchanged ones. The precise type
     * chooses both the table and its id column. For example, a procedure uses DRC_ROUND_PROCEDURE,
     * ROUND_PROCEDURE_ID and CPT_GUID, while a diagnosis uses DRC_ROUND_DIAGNOSIS,
     * ROUND_DIAGNOSIS_ID and ICD_GUID.
     */
    public static void commitChildDataItem(DRDTO_RefData item){
        if (!item.isHasChange()){
            return;
        }

        String tableTypeSuffix = "";
        String guidSuffix = "";

        if (item.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeDiagnosis){
            tableTypeSuffix = "DIAGNOSIS";
            guidSuffix = "ICD";
        } else if (item.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeProcedure){
            tableTypeSuffix = "PROCEDURE";
            guidSuffix = "CPT";
        }

        // Check the table for having an item already
        String statement = String.format("SELECT ROUND_%s_ID FROM DRC_ROUND_%s WHERE ITEM_GUID = '%s'", tableTypeSuffix, tableTypeSuffix,
                String.valueOf(item.getClientGuid()).replace("'", "''"));

        // Looks for an existing row by the item's client GUID, with any quotes doubled so the SQL
        // literal stays intact. The result, found or not, overwrites the item's data id.
        int id = DRBO_Base.readInteger(statement, String.format("ROUND_%s_ID", tableTypeSuffix));

        item.setDataId(id);

        // rowExists is true when a matching row was found (id > 0). In that case the row is
        // updated, otherwise a new row is inserted.
        boolean rowExists = item.getDataId() > 0;

        SQLiteDatabase database = SqlController.getDatabase();

        ContentValues values = new ContentValues();

        if (!rowExists) {
            // prepare() runs only on the insert path, before the GUIDs and timestamps are read
            // into the row.
            item.prepare();

            values.put("ITEM_GUID", DRBO_Base.checkGuid(item.getClientGuid()));

            values.put("SERVER_GUID", DRBO_Base.checkGuid(item.getServerGuid()));

            values.put("LAST_UPDATED", DRBO_Base.checkDate(item.getClientLastUpdated()));

            values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(item.getServerLastUpdated()));

            values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(item.isNeedsSync()));

            values.put("ROUND_ID", DRBO_Base.checkInt(item.getRoundId()));

            values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(item.isLocallyDeleted()));

            values.put("CREATED", DRBO_Base.checkDate(item.getCreated()));

            // The reference GUID goes into ICD_GUID or CPT_GUID, as chosen from the type above.
            values.put(String.format("%s_GUID", guidSuffix), DRBO_Base.checkGuid(item.getGuid()));

            values.put("ITEM_ORDER", DRBO_Base.checkInt(item.getOrderId()));

            values.put("SHORT_NAME", DRBO_Base.checkString(item.getShortName()));

            values.put("MEDIUM_NAME", DRBO_Base.checkString(item.getMediumName()));

            values.put("CODE_VALUE", DRBO_Base.checkString(item.getCode()));

            values.put("MODIFIER_JSON", DRBO_Base.checkString(item.getModifierJSON()));

            // The new row's id is not read back, so the item's data id stays at the value from the
            // lookup.
            database.insert(String.format("DRC_ROUND_%s", tableTypeSuffix), null, values);

        } else {

            // An update writes only the sync, deletion, order and modifier columns. ROUND_ID, the
            // reference GUID, the names, the code and CREATED keep the values they were inserted
            // with.
            values.put("SERVER_GUID", DRBO_Base.checkGuid(item.getServerGuid()));

            values.put("LAST_UPDATED", DRBO_Base.checkDate(item.getClientLastUpdated()));

            values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(item.getServerLastUpdated()));

            values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(item.isNeedsSync()));

            values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(item.isLocallyDeleted()));

            values.put("ITEM_ORDER", DRBO_Base.checkInt(item.getOrderId()));

            values.put("MODIFIER_JSON", DRBO_Base.checkString(item.getModifierJSON()));

            database.update(String.format("DRC_ROUND_%s", tableTypeSuffix),
                    values,
                    String.format("ROUND_%s_ID=?",tableTypeSuffix),
                    new String[]{Integer.toString(item.getDataId())});

        }
    }

    /**
     * Commit all of the ref data data
     * @param round Round which contains the data
     */
    public static void commitChildData(DRDTO_Round round){

        // Diagnosis
        if (round.getDiagnosis() != null){
            // Each item is restamped with the round id, which for a new round is known only after
            // addRound has inserted it. Each also gets its list's type, because
            // commitChildDataItem picks the table from that type.
            for (DRDTO_RefData item: round.getDiagnosis()){
                item.setRoundId(round.getRoundId());
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
                commitChildDataItem(item);
            }
        }

        if (round.getRemovedDiagnosis() != null){
            // Removed items go through the same insert-or-update as current ones, so whatever
            // deletion flag they carry is stored; no row is deleted here.
            for (DRDTO_RefData item: round.getRemovedDiagnosis()){
                item.setRoundId(round.getRoundId());
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
                commitChildDataItem(item);
            }
        }

        // Procedures
        if (round.getProcedure() != null){
            // Procedures follow the same steps as diagnoses. Treatments are not committed by this
            // method.
            for (DRDTO_RefData item: round.getProcedure()){
                item.setRoundId(round.getRoundId());
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeProcedure);
                commitChildDataItem(item);
            }
        }

        if (round.getRemovedProcedure() != null){
            // Removed procedures, like removed diagnoses, keep their row and have their flags
            // written.
            for (DRDTO_RefData item: round.getRemovedProcedure()){
                item.setRoundId(round.getRoundId());
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeProcedure);
                commitChildDataItem(item);
            }
        }

    }
}
