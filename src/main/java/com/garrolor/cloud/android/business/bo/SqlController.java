/*
 * Keeps one SQLCipher database open for the app and brings its schema up to date before anyone
 * uses it. Callers set the encryption key first. The first getDatabase call then unpacks the
 * database files if needed, opens the local database with that key, and runs ordered upgrade steps
 * chosen by the version stored in DRC_VERSION. The open handle lives on a singleton that is
 * created on first use and reused until disposeDatabase or close drops it. After that, the next
 * getDatabase call repeats the unpack, open and upgrade path. Every method shares the same static
 * state: the key, the singleton and its handle.
 */
package com.garrolor.cloud.android.business.bo;

import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;

import net.sqlcipher.database.SQLiteDatabase;

public class SqlController {

    /**
     * Key passed to both unpacking and opening. It is read only when no handle is cached, so
     * changing it while a database is open has no effect until that handle is dropped. close
     * resets it to null.
     */
    private static String encryptionKey;

    /**
     * Created on first use by getInstance and discarded by close. isDatabaseOpen reads it directly
     * so it can answer without creating one.
     */
    private static SqlController _Instance;

    /**
     * Cached open handle. Null means getDatabase must unpack, open and upgrade before it returns.
     */
    private SQLiteDatabase _databaseInstance = null;

    /**
     * Rekeys the currently open database, opening one first through getDatabase if none is cached.
     * The stored encryptionKey is not changed, so a later reopen uses whatever setEncryptionKey
     * last stored. The new password is also not passed through DatabaseUtil.fixKey the way
     * setEncryptionKey's value is.
     */
    public static void changeKey(String newPassword) {

        //Escape quotes so the key stays inside the SQL literal
        String escapedPassword = newPassword == null ? null : newPassword.replace("'", "''");

        String rekeySQL = String.format("PRAGMA rekey = '%s'", escapedPassword);

        getDatabase().execSQL(rekeySQL);
    }

    /**
     * Stores the key for the next open. Null clears it directly, so fixKey only ever receives
     * non-null input. The new key has no effect on a handle that is already open.
     */
    public static void setEncryptionKey(String newKey) {
        if (newKey == null) {
            encryptionKey = null;
        }
        else {
            encryptionKey = DatabaseUtil.fixKey(newKey);
        }
    }

    public static String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Goes through getDatabase, so calling this with nothing open first unpacks, opens and
     * upgrades a database, then closes it. Unlike close, it keeps the singleton and the encryption
     * key, so the next getDatabase reopens with the same key.
     */
    public static void disposeDatabase() {
        getDatabase().close();
        _Instance._databaseInstance = null;
    }

    /**
     * Returns the cached handle, or builds it in a fixed order. Unpacking comes first so the file
     * exists, then the open with the current key, then the upgrade so callers never get an older
     * schema. If the upgrade throws after the open succeeded, the handle is already stored, so
     * later calls return it without retrying the upgrade.
     */
    public static SQLiteDatabase getDatabase(){
        if (getInstance()._databaseInstance == null) {
            DatabaseUtil.checkAndUnpackDatabasesIfNecessary(encryptionKey);

            getInstance()._databaseInstance = DatabaseUtil.getLocalDatabase(encryptionKey);

            //Check for upgrades
            checkDatabaseUpgrades(getInstance()._databaseInstance);

        }
        return getInstance()._databaseInstance;
    }

    /**
     * Has no WHERE clause, so every row of DRC_VERSION gets the new value. Its exceptions are not
     * caught, unlike the upgrade statements, so a failure here stops the upgrade chain and
     * propagates out of getDatabase.
     */
    private static void setCurrentDatabaseVersion(int versionValue, SQLiteDatabase db) {
        String upgradeSQL = String.format("UPDATE DRC_VERSION SET [VERSION_VALUE] = %d", versionValue);
        db.execSQL(upgradeSQL);
    }

    /**
     * Prints and then swallows any exception from the statement. One failing statement, such as
     * adding a column that already exists, therefore does not stop the rest of its step, and the
     * version number still advances.
     */
    private static void performSingleUpgrade(String sql, SQLiteDatabase db) {
        try {
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each block runs when the stored version is at most its own number and ends by raising
     * currentVersion, so the blocks cascade. For example, a database at version 12 runs the 12
     * block and every later block in order and ends at 24. A database at 24 or above skips
     * everything.
     */
    private static void checkDatabaseUpgrades(SQLiteDatabase db) {
        String getLocalVersion = "SELECT [VERSION_VALUE] FROM DRC_VERSION";
        int currentVersion = DRBO_Base.readInteger(getLocalVersion,"VERSION_VALUE",db,null);

        // This one block brings every stored version up to 7 to version 8. The new columns are
        // then filled with explicit values because ALTER TABLE ADD COLUMN without a default leaves
        // existing rows null.
        if (currentVersion <= 7) {
            //New blocks table
            String createBlocksTable = "CREATE TABLE [DRC_BLOCK] ([BLOCK_ID] INTEGER PRIMARY KEY AUTOINCREMENT, [HOSPITALIZATION_ID] INTEGER, [CLIENT_GUID] TEXT, [NEEDS_SYNC] INTEGER, [IS_FOREVER] INTEGER, [IS_ACTIVE] INTEGER, [IS_LOCAL] INTEGER, [EXPIRES] NUMERIC, [IS_DELETED] INTEGER)";
            performSingleUpgrade(createBlocksTable, db);

            String createBlocksTableIndex = "CREATE INDEX IDX_DRC_BLOCK ON DRC_BLOCK ( BLOCK_ID COLLATE NOCASE ASC )";
            performSingleUpgrade(createBlocksTableIndex, db);

            //Hospitalization for assignments
            String addHospitalizationAssignedPhysician = "ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN ASSIGNED_PHYSICIAN TEXT";
            performSingleUpgrade(addHospitalizationAssignedPhysician, db);

            String addHospitalizationAssignedToMe = "ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN ASSIGNED_TO_ME INTEGER";
            performSingleUpgrade(addHospitalizationAssignedToMe, db);

            String setHospitalizationAssignedToMe = "UPDATE DRC_HOSPITALIZATION SET ASSIGNED_TO_ME = 0";
            performSingleUpgrade(setHospitalizationAssignedToMe, db);

            String setHospitalizationAssignedPhysician = "UPDATE DRC_HOSPITALIZATION SET ASSIGNED_PHYSICIAN = null";
            performSingleUpgrade(setHospitalizationAssignedPhysician, db);

            //Add IsPhysician value to physicians as well
            String addPhysicianIsPhysician = "ALTER TABLE DRC_PHYSICIAN ADD COLUMN IS_PHYSICIAN INTEGER";
            performSingleUpgrade(addPhysicianIsPhysician, db);

            String setPhysicianIsPhysician = "UPDATE DRC_PHYSICIAN SET IS_PHYSICIAN = 0";
            performSingleUpgrade(setPhysicianIsPhysician, db);

            // The new version is written to the table and mirrored in currentVersion so that the
            // next block's check sees the advanced value.
            setCurrentDatabaseVersion(8, db);

            currentVersion = 8;
        }

        if (currentVersion <= 8) {
            //Add hospitalization type
            String addHospitalizationType = "ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HOSPITALIZATION_TYPE INTEGER";
            performSingleUpgrade(addHospitalizationType, db);

            //Update into values
            String setHospitalizationType = String.format("UPDATE DRC_HOSPITALIZATION SET HOSPITALIZATION_TYPE = %d", HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING.id());
            // Existing hospitalizations get the id of the enum's missing-type value rather than
            // null.
            performSingleUpgrade(setHospitalizationType, db);

            setCurrentDatabaseVersion(9, db);

            currentVersion = 9;
        }

        if (currentVersion <= 9) {
            //Add flag for fully downloaded hospitalizations
            String addHospitalizationFullDownloadData = "ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN FULLY_DOWNLOADED INTEGER";
            performSingleUpgrade(addHospitalizationFullDownloadData, db);

            //Update into values
            String setFullyDownloaded = "UPDATE DRC_HOSPITALIZATION SET FULLY_DOWNLOADED = 1";
            // Rows already stored locally are all marked as fully downloaded.
            performSingleUpgrade(setFullyDownloaded, db);

            setCurrentDatabaseVersion(10, db);

            currentVersion = 10;
        }

        if (currentVersion <= 10) {
            //Add code templates
            String createTemplatesTable = "CREATE TABLE [DRC_CODE_TEMPLATE] ([CODE_TEMPLATE_ID] INTEGER PRIMARY KEY AUTOINCREMENT, [CLIENT_GUID] TEXT, CODE_TEMPLATE_JSON TEXT, [CODE_TEMPLATE_DELETED] INTEGER, CODE_TEMPLATE_NAME TEXT , CODE_TEMPLATE_DESCRIPTION TEXT)";
            performSingleUpgrade(createTemplatesTable, db);

            //Add hospitalization insurance type
            String addInsuranceType = "ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HOSPITALIZATION_INSURANCE_TYPE INTEGER";
            performSingleUpgrade(addInsuranceType, db);

            //Update into values
            String setInsuranceType = String.format("UPDATE DRC_HOSPITALIZATION SET HOSPITALIZATION_INSURANCE_TYPE = %d", HospitalizationInsuranceTypeEnum.NOT_SET.id());
            // Existing hospitalizations get the NOT_SET insurance id so none are left null.
            performSingleUpgrade(setInsuranceType, db);

            setCurrentDatabaseVersion(11, db);

            currentVersion = 11;
        }

        if (currentVersion <= 11) {
            //Add hospitalization external discharge date
            String addExternalDischargeDate = "ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE NUMBER";
            performSingleUpgrade(addExternalDischargeDate, db);

            //Update into values
            String setExternalDischargeDate = "UPDATE DRC_HOSPITALIZATION SET HOSPITALIZATION_EXTERNAL_DISCHARGE_DATE = NULL";
            performSingleUpgrade(setExternalDischargeDate, db);

            setCurrentDatabaseVersion(12, db);

            currentVersion = 12;
        }

        // Adds NOCASE indexes on the GUID columns of the round diagnosis and procedure tables,
        // then creates the followup table.
        if (currentVersion <= 12) {
            //Add indexes for various tables
            performSingleUpgrade("CREATE INDEX IDX_DRC_ROUND_DIAGNOSIS_ITEM_GUID ON DRC_ROUND_DIAGNOSIS ( ITEM_GUID COLLATE NOCASE ASC )", db);
            performSingleUpgrade("CREATE INDEX IDX_DRC_ROUND_DIAGNOSIS_SERVER_GUID ON DRC_ROUND_DIAGNOSIS ( SERVER_GUID COLLATE NOCASE ASC )", db);
            performSingleUpgrade("CREATE INDEX IDX_DRC_ROUND_PROCEDURE_ITEM_GUID ON DRC_ROUND_PROCEDURE ( ITEM_GUID COLLATE NOCASE ASC )", db);
            performSingleUpgrade("CREATE INDEX IDX_DRC_ROUND_PROCEDURE_SERVER_GUID ON DRC_ROUND_PROCEDURE ( SERVER_GUID COLLATE NOCASE ASC )", db);

            //followups
            performSingleUpgrade("CREATE TABLE DRC_FOLLOWUP (ITEM_ID INTEGER PRIMARY KEY AUTOINCREMENT, ITEM_GUID TEXT, NOTES TEXT, NEEDS_SYNC INTEGER, FOLLOWUP_DATE TEXT , HOSPITALIZATION_ID INTEGER)",db);

            setCurrentDatabaseVersion(13, db);

            currentVersion = 13;
        }

        if (currentVersion <= 13) {
            //Add rollups
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN ROLLUP_JSON TEXT",db);
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN HAS_ROLLUP_JSON INTEGER",db);

            String setInitRoundRollups = "UPDATE DRC_ROUND SET HAS_ROLLUP_JSON = 0";
            // Existing rounds are flagged as having no rollup JSON yet.
            performSingleUpgrade(setInitRoundRollups,db);

            setCurrentDatabaseVersion(14, db);

            currentVersion = 14;
        }

        if (currentVersion <= 14) {
            //Add current physician, unseen encounter flag and round indexes
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN CURRENT_PHYSICIAN INTEGER",db);
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HAS_UNSEEN_ENCOUNTER INTEGER",db);

            performSingleUpgrade("CREATE INDEX [IDX_ROUND_ROUND_STATUS] ON [DRC_ROUND] ( [ROUND_STATUS] ASC )",db);
            performSingleUpgrade("CREATE INDEX [IDX_ROUND_PHYSICIAN_GUID] ON [DRC_ROUND] ( [PHYSICIAN_GUID] ASC )",db);
            performSingleUpgrade("CREATE INDEX [IDX_ROUND_PHYSICIAN_ID] ON [DRC_ROUND] ( [PHYSICIAN_ID] ASC )",db);
            performSingleUpgrade("CREATE INDEX [IDX_ROUND_ROUND_DATE] ON [DRC_ROUND] ( [ROUND_DATE] DESC )",db);

            // Runs after the two new hospitalization columns exist. It is not wrapped in
            // performSingleUpgrade, so an exception here skips the version bump and leaves the
            // stored version at 14.
            DRBO_Hospitalizations.keyAllHospitalizationLinkData(db);

            setCurrentDatabaseVersion(15, db);

            currentVersion = 15;
        }

        if (currentVersion <= 15) {
            //Add pqrs answer column
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN PQRS_RESULTS INTEGER",db);

            setCurrentDatabaseVersion(16, db);

            currentVersion = 16;
        }

        if (currentVersion <= 16) {
            //Add module type and module json
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN MODULE_TYPE INTEGER",db);
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN MODULE_JSON TEXT",db);

            performSingleUpgrade("UPDATE DRC_HOSPITALIZATION SET MODULE_TYPE = 1",db);

            // Repeats the call from the version 14 step, this time after MODULE_TYPE has been set
            // to 1 for every hospitalization.
            DRBO_Hospitalizations.keyAllHospitalizationLinkData(db);

            setCurrentDatabaseVersion(17, db);

            currentVersion = 17;
        }

        if (currentVersion <= 17) {
            //Add HD encounter table
            performSingleUpgrade("CREATE TABLE [DRC_ENCOUNTER_HD] ([ENCOUNTER_HD_ID] INTEGER PRIMARY KEY AUTOINCREMENT, [ITEM_GUID] TEXT , HOSPITALIZATION_ID INTEGER , PATIENT_ID INTEGER , START_DATE NUMERIC , END_DATE NUMERIC , NEEDS_SYNC INTEGER , ENCOUNTER_1_STATE INTEGER , ENCOUNTER_1_DATE NUMERIC , ENCOUNTER_1_ACCOUNT_ID INTEGER , ENCOUNTER_2_STATE INTEGER , ENCOUNTER_2_DATE NUMERIC , ENCOUNTER_2_ACCOUNT_ID INTEGER , ENCOUNTER_3_STATE INTEGER , ENCOUNTER_3_DATE NUMERIC , ENCOUNTER_3_ACCOUNT_ID INTEGER , ENCOUNTER_4_STATE INTEGER , ENCOUNTER_4_DATE NUMERIC , ENCOUNTER_4_ACCOUNT_ID INTEGER , PER_DIEM_STATE INTEGER , PER_DIEM_DATE NUMERIC , PER_DIEM_ACCOUNT_ID INTEGER )",db);
            // Indexes the new HD encounter table by hospitalization id.
            performSingleUpgrade("CREATE INDEX [IDX_DRC_ENCOUNTER_HD_HOSPITALIZATION_ID] ON [DRC_ENCOUNTER_HD] ( [HOSPITALIZATION_ID] ASC )",db);

            setCurrentDatabaseVersion(18, db);

            currentVersion = 18;
        }

        if (currentVersion <= 18) {
            //Add HD columns
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HD_DATES INTEGER",db);
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HD_SHIFT INTEGER",db);
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN HD_TYPE INTEGER",db);

            setCurrentDatabaseVersion(19, db);

            currentVersion = 19;
        }

        if (currentVersion <= 19) {
            //Add favorites cpt and icd tables
            performSingleUpgrade("CREATE TABLE DRC_FAVORITE_V2_CPT ( CPT_ID        INTEGER PRIMARY KEY, ITEM_GUID     TEXT, SERVER_GUID   TEXT, LAST_UPDATED  NUMERIC, NEEDS_SYNC    INTEGER, LOCAL_DELETED INTEGER, FAVORITE_GUID TEXT , SELECTION_TYPE INTEGER , CUSTOM_NAME TEXT , ORDER_ID INTEGER , VERSION INTEGER , COUNT_USE INTEGER , CODE_VALUE TEXT )",db);
            performSingleUpgrade("CREATE TABLE DRC_FAVORITE_V2_ICD ( ICD_ID        INTEGER PRIMARY KEY, ITEM_GUID     TEXT, SERVER_GUID   TEXT, LAST_UPDATED  NUMERIC, NEEDS_SYNC    INTEGER, LOCAL_DELETED INTEGER, FAVORITE_GUID TEXT , SELECTION_TYPE INTEGER , CUSTOM_NAME TEXT , ORDER_ID INTEGER , VERSION INTEGER , COUNT_USE INTEGER , CODE_VALUE TEXT )",db);

            setCurrentDatabaseVersion(20, db);

            // currentVersion is 20 here, which the next block's bound of 21 still covers.
            currentVersion = 20;
        }

        // Runs right after the step above and also for a database stored at 20 or 21. All of these
        // end at 22.
        if (currentVersion <= 21) {
            //Add referrer table and column
            performSingleUpgrade("CREATE TABLE REFERRER ( ITEM_ID INTEGER PRIMARY KEY, REF_ID TEXT , NAME TEXT , NEEDS_SYNC INTEGER )",db);
            performSingleUpgrade("ALTER TABLE DRC_HOSPITALIZATION ADD COLUMN REFERRER_ID INTEGER",db);

            setCurrentDatabaseVersion(22, db);

            currentVersion = 22;
        }

        if (currentVersion <= 22) {
            // These columns carry DEFAULT 0, so existing rows read 0 without a separate UPDATE as
            // earlier steps needed.
            performSingleUpgrade("ALTER TABLE DRC_PHYSICIAN ADD COLUMN SIGNOFF_TYPE INTEGER DEFAULT 0",db);
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN REQUIRES_SIGNOFF INTEGER DEFAULT 0",db);
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN SIGNOFF_STATUS INTEGER DEFAULT 0",db);
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN SIGNOFF_DONE INTEGER DEFAULT 0",db);
            performSingleUpgrade("ALTER TABLE DRC_ROUND ADD COLUMN SIGNOFF_PHYSICIAN TEXT",db);

            setCurrentDatabaseVersion(23, db);

            currentVersion = 23;
        }

        if (currentVersion <= 23) {
            performSingleUpgrade("CREATE TABLE [DRC_SIGNOFF] ([ITEM_ID] INTEGER PRIMARY KEY AUTOINCREMENT, [SIGNOFF_MRN] TEXT, [SIGNOFF_DOA] NUMERIC, [SIGNOFF_ROOM] TEXT, [SIGNOFF_TYPE] INTEGER, [SIGNOFF_HOSPITAL] TEXT, [SIGNOFF_DOB] NUMERIC, [SIGNOFF_NAME] TEXT, [SIGNOFF_SSN] TEXT, [SIGNOFF_REFERRER] TEXT, [SIGNOFF_GUID] TEXT, [SIGNOFF_JSON] TEXT)",db);

            // Final step. currentVersion is not advanced because no later block reads it.
            setCurrentDatabaseVersion(24, db);
        }
    }


    /**
     * Creates the singleton on first use, including after close has cleared it, so every static
     * method can rely on a non-null instance.
     */
    public static SqlController getInstance() {
        if (_Instance == null) {
            setupInstance();
        }
        return _Instance;
    }

    private static void setupInstance() {
        _Instance = new SqlController();
    }

    /**
     * Only reports whether a handle is cached. It never creates the singleton or opens a database.
     */
    public static boolean isDatabaseOpen() {
        if (_Instance == null) {
            return false;
        }
        else {
            return _Instance._databaseInstance != null;
        }
    }

    /**
     * Full reset. The key is cleared first, so even when no singleton exists the next open needs
     * setEncryptionKey again. Any cached handle is then closed and the singleton dropped.
     */
    public static void close() {
        encryptionKey = null;

        if (_Instance == null) {
            return;
        }

        if (_Instance._databaseInstance != null) {
            _Instance._databaseInstance.close();

            _Instance._databaseInstance = null;
        }

        _Instance = null;
    }

    /**
     * Private, so instances come only from setupInstance.
     */
    private SqlController() {

    }
}
