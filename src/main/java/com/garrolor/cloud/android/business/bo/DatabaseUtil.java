/*
 * Manages the app's two databases: a local one encrypted with SQLCipher and a reference one opened
 * with the stock Android SQLite. Any key passes through fixKey before use. openDatabases stores
 * the key in SqlController, unpacks whichever files are missing, then opens both through
 * SqlController.getDatabase and DRSQL_RefDatabase.getDatabase. The local database is unpacked from
 * assets into a plain temporary file and copied table by table into a new encrypted file.
 * Reference file names come from the version identifiers kept by DRSQL_RefDatabase, and the static
 * hasLoadedLibraries flag makes sure the SQLCipher native libraries are loaded before any
 * unpacking.
 */
package com.garrolor.cloud.android.business.bo;

import android.database.Cursor;
import android.util.Log;

import com.garrolor.cloud.android.business.util.AssetUtil;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.Util;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DatabaseUtil {

    /**
     * Key passed to openDatabases by checkForPrePINSetDatabases when no PIN has been set.
     */
    public static final String DEFAULT_KEY = "62388aab-02bc-4751-b891-584eeada0659";
    /**
     * Set by checkLoadLibs after the first load, so loadLibs runs only once while this class stays
     * loaded.
     */
    private static boolean hasLoadedLibraries = false;
    /**
     * Name of the local database both as an asset and as a file in the app's files directory.
     */
    private static final String LOCAL_DATABASE_NAME = "drc.db";

    public static SQLiteDatabaseHook getHook() {
        return new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {

            }
            @Override
            public void postKey(SQLiteDatabase database) {
                String license = "YOUR_SQLCIPHER_LICENSE_KEY";
                String s = "PRAGMA cipher_license = '" + license + "';";
                database.rawExecSQL(s);
            }
        };
    }

    /**
     * Tests a key by opening the local database with it; any exception, such as one from a wrong
     * key, gives false. Because openOrCreateDatabase creates a missing file, an absent file also
     * gives true.
     */
    public static boolean isKey(String key) {
        String fixedKey = DatabaseUtil.fixKey(key);
        boolean returnValue = false;
        File databaseFile = Util.getApplicationInterface().getContext().getFileStreamPath(LOCAL_DATABASE_NAME);
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile, fixedKey, null, DatabaseUtil.getHook());
            db.close();
            returnValue = true;
        } catch (Exception e) {
        }
        return returnValue;
    }

    public static void checkForPrePINSetDatabases() {

        // If a PIN has previously been set and there are data that were not encrypted, the user must enter a PIN to encrypt the data
        boolean hasEnteredPIN = DRBO_Settings.hasPINBeenSet();

        // If the user has previously entered a PIN, do not attempt to open the databases
        if (hasEnteredPIN) {
            // Once a PIN exists, the databases must be opened with the user's key, not the default
            // one.
            return;
        }

        // Check now if the databases are open
        boolean isDatabaseOpen = DatabaseUtil.isDatabaseOpen();

        // If the databases are open, do not re-open them
        if (isDatabaseOpen) {
            return;
        }

        // If data were not unpacked and encrypted, open up databases now using the default PIN
        DatabaseUtil.openDatabases(DEFAULT_KEY);
    }

    public static boolean isDatabaseOpen() {
        return SqlController.isDatabaseOpen();
    }

    /**
     * Null becomes an empty string. Otherwise the key is trimmed and stripped of all whitespace
     * and apostrophes, and of NUL characters when shouldFixPIN is on; for example " 12 3'4 "
     * becomes "1234".
     */
    public static String fixKey(String key) {
        if (key == null) {
            return "";
        }
        // Remove all prior tick characters
        if (DRBO_Settings.shouldFixPIN()) {
            return key.trim().replaceAll("\\s", "").replaceAll("'", "").replaceAll("\0", "");
        }
        else {
            return key.trim().replaceAll("\\s", "").replaceAll("'", "");
        }
    }

    /**
     * The open database is re-keyed first, and only then is the new key stored for later opens.
     */
    public static void rekey(String key) {
        String fixedKey = DatabaseUtil.fixKey(key);
        SqlController.changeKey(fixedKey);
        SqlController.setEncryptionKey(fixedKey);
    }

    // Closes the local and the reference databases
    public static void closeDatabases(){
        Log.v("Dr. Rounds", "Closing the databases");
        SqlController.close();
        DRSQL_RefDatabase.close();
    }

    /**
     * The key is stored and the files are unpacked before either database is opened, so both opens
     * find their files.
     */
    public static void openDatabases(String key) {
        String fixedKey = DatabaseUtil.fixKey(key);
        SqlController.setEncryptionKey(fixedKey);
        DatabaseUtil.checkAndUnpackDatabasesIfNecessary(fixedKey);
        SqlController.getDatabase();
        DRSQL_RefDatabase.getDatabase();
    }

    public static SQLiteDatabase getLocalDatabase(String key) {
        String fixedKey = DatabaseUtil.fixKey(key);
        File databaseFile = Util.getApplicationInterface().getContext().getFileStreamPath(LOCAL_DATABASE_NAME);
        return SQLiteDatabase.openOrCreateDatabase(databaseFile, fixedKey, null, DatabaseUtil.getHook());
    }

    /**
     * A null name falls back to the current reference database name.
     */
    public static boolean isReferenceDatabaseUnpacked(String referenceDatabase) {
        String databaseName = referenceDatabase;
        if (databaseName == null) {
            databaseName = DRSQL_RefDatabase.currentDatabaseName();
        }
        return AssetUtil.isAssetUnpacked(databaseName);
    }

    public static boolean isLocalDatabaseUnpacked() {
        return AssetUtil.isAssetUnpacked(DatabaseUtil.LOCAL_DATABASE_NAME);
    }

    // This method will delete all databases and not re-unpack them. A reference database will not be unpacked. A notes database will be blank
    public static void deleteDatabases() {

        // Only delete databases that have been unpacked.
        if (DatabaseUtil.isReferenceDatabaseUnpacked(DRSQL_RefDatabase.currentDatabaseName())) {
            AssetUtil.deleteUnpackedAsset(DRSQL_RefDatabase.currentDatabaseName());
        }
        if (DatabaseUtil.isLocalDatabaseUnpacked()) {
            AssetUtil.deleteUnpackedAsset(DatabaseUtil.LOCAL_DATABASE_NAME);
        }
    }

    /**
     * Native libraries load before any SQLCipher use; the reference database is checked first,
     * then the local one, and any exception is rethrown as a RuntimeException.
     */
    public static void checkAndUnpackDatabasesIfNecessary(String key) {
        checkLoadLibs();

        try {
            DatabaseUtil.checkAndUnpackReferenceDatabasesIfNecessary();
            if (!DatabaseUtil.isLocalDatabaseUnpacked()) {
                DatabaseUtil.unpackDatabaseForEncryption(LOCAL_DATABASE_NAME, key);
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    public static void checkLoadLibs() {
        if (!hasLoadedLibraries) {
            net.sqlcipher.database.SQLiteDatabase.loadLibs(Util.getApplicationInterface().getContext());
            hasLoadedLibraries = true;
        }
    }

    /**
     * Unzips only when the target file is absent, so an existing file with the same name is never
     * replaced.
     */
    private static void checkAndUnpackReferenceDatabasesIfNecessaryWithVersion(String zipName, String refName) {
        boolean isBundleUnpacked = DatabaseUtil.isReferenceDatabaseUnpacked(refName);
        if (!isBundleUnpacked) {
            AssetUtil.unpackZippedFile(zipName, refName);
        }
    }

    /**
     * After the unzip the current version is set to the available one, so currentDatabaseName
     * switches over. For example, an available identifier "X" (not the default) unzips "X.zip"
     * into "X.db", then current becomes "X" and currentDatabaseName returns "X.db".
     */
    public static void checkAndUnpackUpdatedReferenceDatabasesIfNecessary() {
        DatabaseUtil.checkAndUnpackReferenceDatabasesIfNecessaryWithVersion(DRSQL_RefDatabase.getUpdatePathToDecompress(), DRSQL_RefDatabase.updateDatabaseName());

        // Save that there are now only one valid reference database version package installed
        DRSQL_RefDatabase.setCurrentVersionIdentifier(DRSQL_RefDatabase.getAvailableVersionIdentifier());
    }

    public static void checkAndUnpackReferenceDatabasesIfNecessary() {
        DatabaseUtil.checkAndUnpackReferenceDatabasesIfNecessaryWithVersion(DRSQL_RefDatabase.getBundlePathToDecompress(), DRSQL_RefDatabase.currentDatabaseName());
    }

    /**
     * Unpacks the asset into a plain temporary file, creates a new encrypted file with the given
     * key, recreates the schema there, then copies every table's rows in.
     */
    public static boolean unpackDatabaseForEncryption(String encryptedDatabaseName, String key) {
        String tempName = encryptedDatabaseName + ".temp";
        // Removes any temporary file left from an earlier run before unpacking.
        AssetUtil.deleteUnpackedAsset(tempName);
        String tempURL = Util.getApplicationInterface().getContext().getFileStreamPath(tempName).getAbsolutePath();
        boolean unpackSuccess = AssetUtil.unpackFile(encryptedDatabaseName, tempName, false);
        if (unpackSuccess) {

            File databaseFile = Util.getApplicationInterface().getContext().getFileStreamPath(encryptedDatabaseName);
            // mkdirs also makes a directory at the file's own path, and delete removes that empty
            // directory or any old database file, leaving the parent folders and no entry at the
            // target.
            databaseFile.mkdirs();
            databaseFile.delete();

            SQLiteDatabase toDb = SQLiteDatabase.openOrCreateDatabase(databaseFile, key, null, DatabaseUtil.getHook());
            android.database.sqlite.SQLiteDatabase fromDb = android.database.sqlite.SQLiteDatabase.openDatabase(tempURL, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
            ArrayList<String> tableNames = new ArrayList<String>();

            // Rows whose sql is null, such as automatic indexes, are left out.
            Cursor c = fromDb.rawQuery("select sql , tbl_name , type from sqlite_master where sql IS NOT NULL", null);

            while (c.moveToNext()) {
                String createSql = c.getString(0);
                String tblName = c.getString(1);
                // Internal tables are skipped; SQLite and Android create their own.
                if (createSql.contains("sqlite_sequence") || createSql.contains("android_metadata")) {
                    continue;
                }
                try {
                    toDb.execSQL(createSql);
                    // Indexes and triggers carry their table's name too; only tables are copied.
                    if ("table".equals(c.getString(2))) {
                        tableNames.add(tblName);
                    }
                }
                catch (Exception e) {
                    // Statements that cannot be created are skipped
                }
            }
            c.close();

            fromDb.close();
            // fromDb is closed first, then the plain temporary file is attached with an empty key
            // so SQLCipher reads it without decryption.
            toDb.execSQL(String.format("ATTACH DATABASE \"%s\" AS olddb KEY '';", tempURL));

            for (String tblName : tableNames) {
                // Each created table gets its rows with SELECT *, which lines up because it was
                // built from the same CREATE statement.
                toDb.execSQL(String.format("INSERT INTO %s SELECT * FROM olddb.%s;", tblName, tblName));
            }

            toDb.close();
        }
        // The temporary file is removed whether or not the unpack succeeded.
        AssetUtil.deleteUnpackedAsset(tempName);
        return true;
    }

    /**
     * Opens the current reference file read-write with the stock Android SQLite, not SQLCipher, so
     * this file is read without a key.
     */
    public static android.database.sqlite.SQLiteDatabase getReferenceDatabase() {
        File databaseFile = Util.getApplicationInterface().getContext().getFileStreamPath(DRSQL_RefDatabase.currentDatabaseName());
        String path = databaseFile.getAbsolutePath();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        DRLog.i("Dr. Rounds", "File path of reference database " + path);

        return db;
    }

    // Clears the encryption key
    public static void clearPIN() {
       // With the key null, later opens through SqlController have no stored key.
       SqlController.setEncryptionKey(null);
    }
    
    // Intentionally does nothing
    public static void deleteAndUnpackReferenceDatabaseIfNecessary() {
        
    }

}
