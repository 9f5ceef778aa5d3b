package com.garrolor.cloud.android.business.bo;

import android.database.sqlite.SQLiteDatabase;

import com.garrolor.cloud.android.business.util.AssetUtil;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Date;

// This class manages reference data. It is a singleton.
public class DRSQL_RefDatabase {

    // The identifier that is used as the current version when none has been chosen. This must have the same name as the database file without extension.
    private static final String DATABASE_DEFAULT_IDENTIFIER = "2018-10-21";

    private static DRSQL_RefDatabase _Instance;
    private SQLiteDatabase _databaseInstance = null;

    // Convenience method that reads the current version of the reference database.
    public static String getRefDataInternalVersion() {
        String sqlVersionCheck = "SELECT COUNT(*) AS COUNTED FROM sqlite_master WHERE type='table' AND name='DRC_DOWNLOAD_DATE'";
        int downloadDateTables = DRBO_Base.readInteger(sqlVersionCheck, "COUNTED", null, DRSQL_RefDatabase.getDatabase());
        // Without a DRC_DOWNLOAD_DATE table, a fixed version string is returned instead of a
        // stored one.
        if (downloadDateTables == 0) {
            return "2018-12-10";
        }
        else {
            String sqlValue = "SELECT VALUE FROM DRC_DOWNLOAD_DATE";
            return DRBO_Base.readString(sqlValue, "VALUE", null, DRSQL_RefDatabase.getDatabase());
        }
    }

    // Returns the current version of the package. If none is stored, the default identifier is stored and returned.
    public static String getCurrentVersionIdentifier() {
        String version = DRBO_Settings.getSetting("app-ref-db-key");
        if (version == null || version.length()==0) {
            setCurrentVersionIdentifier(DATABASE_DEFAULT_IDENTIFIER);
            return DATABASE_DEFAULT_IDENTIFIER;
        }
        else {
            return version;
        }
    }

    public static void setCurrentVersionIdentifier(String identifier) {
        if (identifier == null || identifier.length() == 0) {
            // An empty identifier is stored as "", which getCurrentVersionIdentifier treats as
            // missing and replaces with the default.
            identifier = "";
        }
        DRBO_Settings.saveSetting(identifier, "app-ref-db-key");
    }

    public static boolean isCurrentVersionInAssets() {
        String databaseName = "refdata-2015-a" + ".db";
        return currentDatabaseName().equals(databaseName);
    }

    // Check the settings defined version number. If there is not a settings defined value, use the DATABASE_DEFAULT_IDENTIFIER.
    public static String getAvailableVersionIdentifier() {
        String version = DRBO_Settings.getSetting("new-app-ref-db-key");
        if (version == null || version.length()==0) {
            // Clear out the try again date to ensure this update will happen.
            DRBO_Settings.saveSetting(Double.toString(TimeController.convertJavaDateToDatabaseTime(TimeController.addDay(new Date(), -1))), "update-again-date");
            DRBO_Settings.saveSetting(DATABASE_DEFAULT_IDENTIFIER, "new-app-ref-db-key");
            return DATABASE_DEFAULT_IDENTIFIER;
        }
        else {
            return version;
        }
    }

    public static void setAvailableVersionIdentifier(String identifier) {
        String currentVersion = getCurrentVersionIdentifier();
        if (identifier == null || identifier.length() == 0) {
            identifier = DATABASE_DEFAULT_IDENTIFIER;
        }
        
        // Do not set the identifier if the identifier is the same as the current one
        if (identifier.equals(currentVersion)) {
            return;
        }
        
        // Do not update the identifier if it is the same as the existing
        if (identifier.equals(getAvailableVersionIdentifier())) {
            return;
        }
        
        // Ensure it will be re-downloaded
        DRBO_Settings.saveSetting(Double.toString(TimeController.convertJavaDateToDatabaseTime(TimeController.addDay(new Date(), -1))), "update-again-date");
        
        // Save the identifier
        DRBO_Settings.saveSetting(identifier, "new-app-ref-db-key");
    }

    public static void moveUpdateAppDatabaseAgainDate() {
        // Pushes the retry two days ahead, so doesNeedToUpdateDatabase returns false until then.
        DRBO_Settings.saveSetting(Double.toString(TimeController.convertJavaDateToDatabaseTime(TimeController.addDay(new Date(), 2))), "update-again-date");
    }

    /**
     * Returns false while now is before the stored try-again date, even when the versions differ.
     * A missing setting counts as now, so the wait passes at once.
     */
    public static boolean doesNeedToUpdateDatabase() {
        String availableVersion = getAvailableVersionIdentifier();
        String currentVersion = getCurrentVersionIdentifier();
        String tryAgainIntervalString = DRBO_Settings.getSetting("update-again-date");
        if (tryAgainIntervalString == null || tryAgainIntervalString.length()==0) {
            tryAgainIntervalString = Double.toString(TimeController.convertJavaDateToDatabaseTime(new Date()));
        }
        // A stored value that is not a number throws NumberFormatException here.
        double tryAgainInterval = Double.parseDouble(tryAgainIntervalString);
        Date tryAgainDate = TimeController.convertDatabaseTimeToJavaDate(tryAgainInterval);
        Date now = new Date();
        if (now.getTime() < tryAgainDate.getTime()) {
            return false;
        }
        return !availableVersion.equals(currentVersion);
    }

    public static boolean doesHaveFavoritesForYear() {
        String year = TimeController.getCurrentYearAsString();
        String existingStoredYear = DRBO_Settings.getSetting("current-favorites-year");
        // No stored year means favorites were never synced.
        if (existingStoredYear == null || existingStoredYear.length()==0) {
            return false;
        }
        return (year.equals(existingStoredYear));
    }

    public static void storeCurrentYearAsFavoritesSynced() {
        DRBO_Settings.saveSetting(TimeController.getCurrentYearAsString(), "current-favorites-year");
    }

    // Convenience method to return the name of the database that should be used to update to
    public static String updateDatabaseName() {
        String version = getAvailableVersionIdentifier();
        String databaseName = version + ".db";
        return databaseName;
    }

    // Convenience method to return the name of the zip file to extract for an update
    public static String getUpdatePathToDecompress() {
        String version = getAvailableVersionIdentifier();
        String databaseName = version + ".zip";
        return databaseName;
    }

    // This method will return the name of the database that should be opened based on the currently installed version. This may be a version downloaded or installed within the app package
    public static String currentDatabaseName() {
        // Called only for its side effect: with no available version stored, it saves the default
        // and moves the try-again date back one day. The result is discarded.
        getAvailableVersionIdentifier();
        String identifier = getCurrentVersionIdentifier();

        // Check whether the current version is the default one
        if (identifier.equals(DATABASE_DEFAULT_IDENTIFIER)) {
            String databaseName = DATABASE_DEFAULT_IDENTIFIER +".db";
            boolean isDefaultUnpacked = AssetUtil.isAssetUnpacked(databaseName);
            if (!isDefaultUnpacked) {
                return "refdata-2015-a" + ".db";
            }
            return databaseName;
        }

        // If the identifier is different than the default, return the string with .db.
        String databaseName = identifier + ".db";
        return databaseName;
    }

    // A method that returns what the update database should be with .zip appended
    public static String getBundlePathToDecompress() {
        String availableVersion = getAvailableVersionIdentifier();
        String currentVersion = getCurrentVersionIdentifier();

        // If the available and the current are different, always use the available. Otherwise, if the default identifier, use the bundle
        if (availableVersion.equals(currentVersion) && currentVersion.equals(DATABASE_DEFAULT_IDENTIFIER)) {
            return "refdata-2015-a" + ".db.zip";
        }
        else {
            return getUpdatePathToDecompress();
        }
    }

    // This method updates the reference database by closing, removing, unpacking, and then setting whatever is appropriate
    public static void updateDatabase() {
        // Close first so the open handle is released before files change. The final getInstance
        // builds a fresh instance, and the database itself reopens lazily in getDatabase.
        DRSQL_RefDatabase.close();
        DatabaseUtil.deleteAndUnpackReferenceDatabaseIfNecessary();
        DatabaseUtil.checkAndUnpackUpdatedReferenceDatabasesIfNecessary();
        DRSQL_RefDatabase.getInstance();
    }

    public static SQLiteDatabase getDatabase() {
        // Databases are unpacked before opening because the reference file is opened by its
        // current name.
        if (DRSQL_RefDatabase.getInstance()._databaseInstance == null) {
            DatabaseUtil.checkAndUnpackDatabasesIfNecessary(SqlController.getEncryptionKey());
            DRSQL_RefDatabase.getInstance()._databaseInstance = DatabaseUtil.getReferenceDatabase();
        }
        return  DRSQL_RefDatabase.getInstance()._databaseInstance;
    }

    public static DRSQL_RefDatabase getInstance() {
        if (_Instance == null) {
            setupInstance();
        }
        return _Instance;
    }

    private static void setupInstance() {
        _Instance = new DRSQL_RefDatabase();
    }
    
    /**
     * Drops the singleton too, so the next getInstance creates a new one with no open handle.
     */
    public static void close() {
        if (_Instance == null) {
            return;
        }
        if (_Instance._databaseInstance != null) {
            _Instance._databaseInstance.close();
            _Instance._databaseInstance = null;
        }
        _Instance = null;
    }

    private DRSQL_RefDatabase() {

    }

}
