/*
 * Stores and reads app, device and account settings through static accessors over two stores: the
 * default SharedPreferences of the application context from Util, and the DRC_SETTING table in the
 * SQLCipher database from SqlController, which holds the username, password, app PIN and file
 * encryption key. Most flags are saved as the strings "1" or "0" through saveSetting and read back
 * with getSetting, which returns "" for a key never saved, so each getter picks its own default
 * for that case; other keys use native booleans, ints and longs. hashPIN combines a PIN with a
 * random salt kept in preferences and created on first use. logoutUser resets values, clears all
 * preferences, zeroes the salt, passes null to SqlController.setEncryptionKey and deletes the
 * databases, so the next login starts from defaults.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.garrolor.cloud.android.business.dto.DataSyncTypeEnum;
import com.garrolor.cloud.android.business.dto.MediaDataSyncTypeEnum;
import com.garrolor.cloud.android.business.dto.PatientsDataViewTypeEnum;
import com.garrolor.cloud.android.business.dto.PatientsSortViewTypeEnum;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyGenerator;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Business (logic) class for general settings.
 */
public class DRBO_Settings {

    // Settings Key constants
    private static final String SETTING_PASSWORD = "setting.account.password";
    private static final String SETTING_USER_NAME = "setting.account.username";
    private static final String SETTING_USER_IS_ACCOUNT_APPROVED = "setting.account.is-account-approved";
    private static final String SETTING_HOSPITAL_FILTER_IDS = "SETTING_HOSPITAL_FILTER_IDS";
    private static final String SETTING_EMAIL = "SETTING_EMAIL";
    /**
     * Key of a row in the DRC_SETTING table, not of a preference; getFileEncryptionKey reads and
     * writes it only through getSecureSetting and saveSettingSecure.
     */
    private static final String FILE_ENCRYPTION_KEY = "com.garrolor.cloud.FILE_KEY-5";

    /**
     * Stored as a native boolean with putBoolean, while most flags here are the strings "1" or
     * "0"; a key must be read with the same typed getter it was written with, because
     * SharedPreferences throws ClassCastException when the stored type differs.
     */
    private static final String HAS_PIN_BEEN_SET = "HAS_PIN_BEEN_SET";
    private static final String HAS_SEEN_WIFI_UPLOAD_WARNING = "HAS_SEEN_WIFI_UPLOAD_WARNING";
    private static final String FIRST_HOMESCREEN_INDEX = "FIRST_HOMESCREEN_INDEX";
    private static final String SYNC_ON_VIEW_HOME_SCREEN = "SYNC_ON_VIEW_HOME_SCREEN";
    private static final String LONG_PRESS_ON_CODE_VALUE = "LONG_PRESS_ON_CODE_VALUE";
    private static final String LONG_PRESS_ON_HOME = "LONG_PRESS_ON_HOME";
    private static final String LONG_PRESS_ON_FAVORITES = "LONG_PRESS_ON_FAVORITES";
    private static final String LONG_PRESS_ON_SEARCH_CODE = "LONG_PRESS_ON_SEARCH_CODE";
    /**
     * Preference key for the PIN salt, stored as a long; getSalt treats the value 0 as meaning no
     * salt exists yet.
     */
    private static final String SALT_KEY = "com.garrolor.cloud.PINLoginActivity.SALT";
    private static final String HAS_LOGGED_IN_ACCOUNT = "HAS_LOGGED_IN_ACCOUNT";
    private static final String CURRENT_AUTH_VERSION = "CURRENT_AUTH_VERSION";
    private static final String VIEW_PENDING_SIGNOFFS = "VIEW_PENDING_SIGNOFFS";


    /**
     * Saves "1" for true and "0" for false as a string preference; isViewPatients reads the same
     * key.
     */
    public static void setViewPendingSignoffs(boolean viewPendingSignoffs) {
        String toSave = viewPendingSignoffs ? "1" : "0";

        DRBO_Settings.saveSetting(toSave, VIEW_PENDING_SIGNOFFS);

    }

    /**
     * Returns true when the key was never saved (getSetting gives "") or holds "0", so it is the
     * inverse of the flag given to setViewPendingSignoffs: after setViewPendingSignoffs(true) the
     * stored "1" makes this return false.
     */
    public static boolean isViewPatients() {
        String isViewingPatients = DRBO_Settings.getSetting(VIEW_PENDING_SIGNOFFS);
        if (isViewingPatients == null ||      isViewingPatients.length() == 0) {
            return true;
        }

        return isViewingPatients.equals("0");
    }
    // Long Press Code
    public static void setHasDoneLongPressOnSearchedCode(boolean done) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        // The long-press, sync-on-view, home-screen index, Wi-Fi warning and PIN accessors below
        // share one pattern: the default preferences of the application context, one typed put,
        // and commit, which writes synchronously so the value is stored before the method returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LONG_PRESS_ON_SEARCH_CODE, done);
        editor.commit();
    }

    /**
     * Defaults to false, so a long-press hint that was never recorded counts as not done; the
     * other long-press getters use the same default.
     */
    public static boolean hasDoneLongPressOnSearchedCode() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getBoolean(LONG_PRESS_ON_SEARCH_CODE, false);
    }

    public static void setHasDoneLongPressFavorites(boolean done) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LONG_PRESS_ON_FAVORITES, done);
        editor.commit();
    }

    public static boolean hasDoneLongPressFavorites() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getBoolean(LONG_PRESS_ON_FAVORITES, false);
    }


    public static void setHasDoneLongPressHome(boolean done) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LONG_PRESS_ON_HOME, done);
        editor.commit();
    }

    public static boolean hasDoneLongPressHome() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getBoolean(LONG_PRESS_ON_HOME, false);
    }

    public static void setHasDoneLongPressOnCode(boolean done) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LONG_PRESS_ON_CODE_VALUE, done);
        editor.commit();
    }

    public static boolean hasDoneLongPressOnCode() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getBoolean(LONG_PRESS_ON_CODE_VALUE, false);
    }

    // Sync on view home screen
    public static void setShouldSyncOnView(boolean shouldSync) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SYNC_ON_VIEW_HOME_SCREEN, shouldSync);
        editor.commit();
    }

    /**
     * Defaults to false, so syncing when the home screen is viewed stays off until
     * setShouldSyncOnView(true) is called.
     */
    public static boolean getShouldSyncOnView() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getBoolean(SYNC_ON_VIEW_HOME_SCREEN, false);
    }

    public static void setFirstVisibleHomescreenItem(int i) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a native int and read back with a default of 0; no range check is made, so any
        // int, including a negative one, is stored as given.
        editor.putInt(FIRST_HOMESCREEN_INDEX, i);
        editor.commit();
    }

    public static int getFirstVisibleHomescreenItem() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getInt(FIRST_HOMESCREEN_INDEX, 0);
    }


    // wifi upload warning shown
    public static void setHasSeenWiFiUploadWarning(boolean hasSeenWiFiUploadWarning) {
        // save to shared prefs.
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_SEEN_WIFI_UPLOAD_WARNING, hasSeenWiFiUploadWarning);
        editor.commit();
    }

    public static boolean hasSeenWiFiUploadWarning() {
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        return prefs.getBoolean(HAS_SEEN_WIFI_UPLOAD_WARNING, false);
    }

    // Has a pin been set
    public static void setHasPINBeenSet(boolean hasPINBeenSet) {
        // save to shared prefs.
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_PIN_BEEN_SET, hasPINBeenSet);
        editor.commit();
    }

    /**
     * Shares the HAS_PIN_BEEN_SET key with the overloads that take a Context; default shared
     * preferences are per application, so both pairs read and write the same value.
     */
    public static boolean hasPINBeenSet() {
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        return prefs.getBoolean(HAS_PIN_BEEN_SET, false);
    }

    /**
     * Returns the stored AES key for file encryption, or creates one on the first call when
     * getSecureSetting gives null or an empty string. A new key is saved to DRC_SETTING before it
     * is returned, so later calls take the stored branch and get the same string back.
     */
    public static String getFileEncryptionKey() {
        String aesKey = getSecureSetting(FILE_ENCRYPTION_KEY);
        if (aesKey == null || aesKey.length() == 0) {
            // generate encryption key
            KeyGenerator generator = null;
            // Value returned when the AES algorithm is unavailable; on that path nothing is saved,
            // so the next call tries to generate a key again.
            String newKey = "BLANK-KEY";
            try {
                generator = KeyGenerator.getInstance("AES");
                // A 256-bit key is 32 bytes; Base64.DEFAULT encodes it as 44 characters followed
                // by a newline, and that exact string, newline included, is what is stored and
                // later returned.
                generator.init(256);
                newKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.DEFAULT);

                // store key for encrypting user's data
                saveSettingSecure(newKey, FILE_ENCRYPTION_KEY);

            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }

            return newKey;
        }

        return aesKey;
    }

    // Doubles single quotes so a value can be placed inside a SQL string literal.
    private static String escapeSqlValue(String value) {
        // Example: a key a'b becomes a''b, so the quote stays inside the '%s' literal of the
        // query; null passes through and String.format then prints it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes one key/value row in DRC_SETTING, updating the row when the key is counted once and
     * inserting otherwise.
     */
    private static void saveSettingSecure(String value, String key) {
        // if exists, update instead of insert.
        Integer countValue = DRBO_Base.readInteger(
                String.format("SELECT COUNT(*) AS COUNTED FROM DRC_SETTING WHERE SETTING_KEY = '%s'",
                        escapeSqlValue(key)), "COUNTED");

        // Only a count of exactly 1 takes the update path; a count of 0, or of 2 or more, inserts
        // a new row. readInteger must return a non-null value here, since intValue is called on it
        // directly.
        boolean doesItExist = countValue.intValue() == 1;

        SQLiteDatabase databaseConnection = SqlController.getDatabase();
        ContentValues contentValues = new ContentValues();

        // The value goes through DRBO_Base.checkString before storage; the update path changes
        // only SETTING_VALUE and matches the key with a bound argument instead of the escaped
        // literal used by the count query.
        contentValues.put("SETTING_VALUE", DRBO_Base.checkString(value));

        if (doesItExist) {
            // update row
            databaseConnection.update("DRC_SETTING", contentValues, "SETTING_KEY=?", new String[] { key });
        } else {
            // insert row
            contentValues.put("SETTING_KEY", DRBO_Base.checkString(key));
            // The insert path adds the key column as well, also passed through checkString, so a
            // new row carries both key and value.
            databaseConnection.insert("DRC_SETTING", null, contentValues);
        }
    }

    /**
     * Reads SETTING_VALUE for the key with the same escaped literal as saveSettingSecure; callers
     * such as getFileEncryptionKey treat a null or empty result as absent.
     */
    public static String getSecureSetting(String key) {
        return DRBO_Base.readString(
                String.format("SELECT SETTING_VALUE FROM DRC_SETTING WHERE SETTING_KEY = '%s'",
                        escapeSqlValue(key)), "SETTING_VALUE");
    }

    /**
     * Stores any string preference with a synchronous commit; on Android, putString with a null
     * value removes the key, so getSetting then returns its empty default.
     */
    public static void saveSetting(String value, String key) {
        // save to shared prefs.
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" for a key never saved, which is why most getters check length() == 0 to choose
     * their default; reading a key stored with putBoolean, putInt or putLong through this method
     * throws ClassCastException.
     */
    public static String getSetting(String key) {
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        return prefs.getString(key, "");
    }

    /**
     * Hashes the provided PIN, 
     * using a stored random value as a salt
     * 
     * @param pincode the PIN to hash
     * @return the hashed PIN as a database key
     */
    public static String hashPIN(String pincode) {

        // The same PIN and salt always produce the same key, so changing the salt or any step
        // below changes the key derived for an unchanged PIN.
        try {
            // Example: PIN "1234" with a saved salt of 255 gives "1234ff"; a negative salt such as
            // -1 gives the sixteen hex digits "ffffffffffffffff", since Long.toHexString prints
            // the two's-complement bits. The first call also creates and saves the salt inside
            // getSalt.
            String mergedPinCodeString = pincode + DRBO_Settings.getSalt();

            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes; getBytes with no argument encodes the merged string
            // in the platform default charset.
            byte[] hashedPassphrase = digest.digest(mergedPinCodeString.getBytes());

            /**
             * Convert to Base64 encoded string
             */
            hashedPassphrase = new String(hashedPassphrase).getBytes();

            // trim removes the newline that Base64.DEFAULT appends, and the result then passes
            // through DatabaseUtil.fixKey before it is returned.
            String trimmedKey = Base64.encodeToString(hashedPassphrase, Base64.DEFAULT).trim();
            trimmedKey = DatabaseUtil.fixKey(trimmedKey);
            return trimmedKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The missing-algorithm case is rethrown as an unchecked RuntimeException, so callers
            // of hashPIN never see NoSuchAlgorithmException.
            throw new RuntimeException("Hashed Passphrase failed");
        }
    }

    /**
     * Emits two uppercase hex digits per byte, high nibble first. Example: byte 0xAB is -85 in
     * Java; -85 >> 4 is -6, and -6 & 0xF is 10, giving 'A', while -85 & 0xF is 11, giving 'B', so
     * the output is "AB". The & 0xF masks the sign extension from the shift.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            buff.append("0123456789ABCDEF".charAt((bytes[i] >> 4) & 0xF));
            buff.append("0123456789ABCDEF".charAt(bytes[i] & 0xF));
        }

        return buff.toString();
    }

    /**
     * Returns the saved salt as lowercase hex, creating and saving a new one when the stored value
     * is 0.
     */
    private static String getSalt() {
        long salt = DRBO_Settings.getSavedSalt();

        // DOES NOT EXIST YET...CREATE IT
        if (salt == 0) {
            // 0 is the absent marker, coming from the default in getSavedSalt and from saveSalt(0)
            // in logoutUser, so a SHA1PRNG value is drawn and saved before use; later hashes reuse
            // it until the salt is reset to 0.
            SecureRandom sr = null;
            try {
                sr = SecureRandom.getInstance("SHA1PRNG");
                salt = sr.nextLong();
                DRBO_Settings.saveSalt(salt);
                Log.v("Dr. Rounds", "Initialized lock password salt");
            } catch (NoSuchAlgorithmException e) {
                // A missing SHA1PRNG provider is rethrown as IllegalStateException carrying the
                // original exception.
                throw new IllegalStateException("Couldn't get SecureRandom number", e);
            }
        }

        return Long.toHexString(salt);
    }

    /**
     * Saves password salt to user preferences.
     * 
     * @param passwordSalt password salt value.
     */
    private static void saveSalt(long passwordSalt) {
        // Written with putLong, so the salt must only be read through getLong, as getSavedSalt
        // does.
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SALT_KEY, passwordSalt);
        editor.commit();
    }

    /**
     * Retrieves the (cached) password salt value
     */
    private static long getSavedSalt() {
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);
        // Returns 0 when no salt was ever saved, the value getSalt checks for.
        return prefs.getLong(SALT_KEY, 0);
    }

    /**
     * Has the same effects as logoutUser, including clearing preferences and deleting databases.
     */
    public static void reset(Context ctx) {
        logoutUser(ctx);
    }

    /**
     * Format string for a per-version key: versionKey "5" gives "setting.device.upgrade-nag-5", so
     * each version keeps its own seen flag.
     */
    private static final String SETTING_DEVICE_SHOW_UPGRADE_NAG = "setting.device.upgrade-nag-%s";

    /**
     * Returns true only when the stored value is "1"; an unsaved key reads as "" and returns
     * false.
     */
    public static boolean hasSeenUpgradeNagForVersion(String versionKey) {
        String seenThisMessage = DRBO_Settings.getSetting(String.format(SETTING_DEVICE_SHOW_UPGRADE_NAG, versionKey));

        if (seenThisMessage == null || seenThisMessage.length() == 0) {
            return false;
        }

        return seenThisMessage.equals("1");
    }

    public static void setSeenUpgradeNagForVersion(String versionKey) {
        DRBO_Settings.saveSetting("1", String.format(SETTING_DEVICE_SHOW_UPGRADE_NAG, versionKey));
    }

    // ////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////
    private static final String SETTING_GUID = "setting.account.guid";
    private static final String DEVICE_GCM_TOKEN = "settings.device.gcm-token";

    // has seen startup help for new encounter screen...
    private static final String SETTING_DEVICE_SHOW_ENCOUNTER_STARTUP_HELP =
            "setting.device.display.has-seen-startup-encounterscreen-tooltip.v1";

    /**
     * An unsaved key reads as "" and returns false; after that, only "1" returns true, so "0"
     * written by the setter also gives false. The home-screen and expired-message getters below
     * follow the same rule.
     */
    public static boolean hasSeenEncounterScreenStartupHelp() {
        String hasSeenHelpVal = DRBO_Settings.getSetting(SETTING_DEVICE_SHOW_ENCOUNTER_STARTUP_HELP);

        if (hasSeenHelpVal == null || hasSeenHelpVal.length() == 0) {
            // default
            return false;
        }

        // check val.
        return hasSeenHelpVal == null || hasSeenHelpVal.equals("1");
    }

    public static void setSeenEncounterScreenStartupHelp(boolean seen) {
        String valToSet = seen ? "1" : "0";

        DRBO_Settings.saveSetting(valToSet, SETTING_DEVICE_SHOW_ENCOUNTER_STARTUP_HELP);
    }

    // has seen startup help screen...
    private static final String SETTING_DEVICE_SHOW_STARTUP_HELP = "setting.device.display.has-seen-startup-homescreen-tooltip";

    public static boolean hasSeenHomeScreenStartupHelp() {
        String hasSeenHelpVal = DRBO_Settings.getSetting(SETTING_DEVICE_SHOW_STARTUP_HELP);

        if (hasSeenHelpVal == null || hasSeenHelpVal.length() == 0) {
            // default
            return false;
        }

        // check val.
        return hasSeenHelpVal == null || hasSeenHelpVal.equals("1");
    }

    public static void setSeenHomeScreenStartupHelp(boolean seen) {
        String valToSet = seen ? "1" : "0";

        DRBO_Settings.saveSetting(valToSet, SETTING_DEVICE_SHOW_STARTUP_HELP);
    }

    // has seen expired message...
    private static final String SETTING_DEVICE_HAS_SEEN_SUBSCRIPTION_EXPIRED = "setting.device.has-seen-subscription-expired-message";

    public static boolean hasSeenExpiredMessage() {
        String hasSeenHelpVal = DRBO_Settings.getSetting(SETTING_DEVICE_HAS_SEEN_SUBSCRIPTION_EXPIRED);

        if (hasSeenHelpVal == null || hasSeenHelpVal.length() == 0) {
            // default
            return false;
        }

        // check val.
        return hasSeenHelpVal == null || hasSeenHelpVal.equals("1");
    }

    public static void setSeenExpiredMessage(boolean seen) {
        String valToSet = seen ? "1" : "0";

        DRBO_Settings.saveSetting(valToSet, SETTING_DEVICE_HAS_SEEN_SUBSCRIPTION_EXPIRED);
    }

    // subscription json data for subscriptions
    private static final String SETTING_USER_SUBSCRIPTION_JSON = "setting.account.subscription-json";

    /**
     * A null argument is stored as "", so getSubscriptionJSONData returns "" both when nothing was
     * set and after a null was passed.
     */
    public static void setSubscriptionJSONData(String subData) {
        subData = subData == null ? "" : subData;
        DRBO_Settings.saveSetting(subData, SETTING_USER_SUBSCRIPTION_JSON);
    }

    public static String getSubscriptionJSONData() {
        return DRBO_Settings.getSetting(SETTING_USER_SUBSCRIPTION_JSON);
    }

    // last sync time
    private static final String SETTING_DEVICE_LAST_SYNC = "setting.device.last-sync-1";

    /**
     * When no time was ever saved, the current time is stamped and the method calls itself once
     * more; the recursion ends there because setLastSyncTime always writes a non-empty string. A
     * stored value that is not a number makes parseDouble throw NumberFormatException.
     */
    public static Date getLastSyncTime() {
        String lastUpdatedJavaTime = DRBO_Settings.getSetting(SETTING_DEVICE_LAST_SYNC);

        if (lastUpdatedJavaTime == null || lastUpdatedJavaTime.length() == 0) {
            // default
            DRBO_Settings.setLastSyncTime();

            // try again
            return DRBO_Settings.getLastSyncTime();
        }

        // User last updated db time to java time
        return TimeController.convertDatabaseTimeToJavaDate(Double
                .parseDouble(lastUpdatedJavaTime));
    }

    public static void setLastSyncTime() {
        // %f gives six decimals, for example 123.500000. getLastSyncTime parses it back with
        // Double.parseDouble, so the format is locale-independent.
        String valAsString = String.format(Locale.ROOT, "%f",
                TimeController.convertJavaDateToDatabaseTime(TimeController.now()));
        DRBO_Settings.saveSetting(valAsString, SETTING_DEVICE_LAST_SYNC);
    }

    private static final String SETTING_USER_CURRENT_PAGE_VIEW = "setting.account.current-page-view";

    /**
     * Saved as a decimal string that getCurrentPage parses back with Integer.parseInt.
     */
    public static void setCurrentPage(int currentPageViewId) {
        DRBO_Settings.saveSetting(String.format("%d", currentPageViewId),
                SETTING_USER_CURRENT_PAGE_VIEW);
        return;
    }

    /**
     * Returns 0 when nothing was saved; a non-numeric stored value makes parseInt throw
     * NumberFormatException.
     */
    public static int getCurrentPage() {
        String lastPageViewed = DRBO_Settings.getSetting(SETTING_USER_CURRENT_PAGE_VIEW);
        if (lastPageViewed == null || lastPageViewed.length() == 0) {
            // default
            return 0;
        }

        return Integer.parseInt(lastPageViewed);
    }

    // show full cpt descriptions
    private static final String SETTING_DEVICE_SHOW_CPT_DESCRIPTIONS = "setting.device.display.show-full-cpt-descriptions";

    /**
     * Defaults to true when the key was never saved; afterwards only "1" gives true. The ICD
     * getter below uses the same default.
     */
    public static boolean showFullCPTDescriptions() {
        String showDescription = DRBO_Settings.getSetting(SETTING_DEVICE_SHOW_CPT_DESCRIPTIONS);

        if (showDescription == null || showDescription.length() == 0) {
            // default
            return true;
        }

        // return val.
        return showDescription == null || showDescription.equals("1");
    }

    public static void setShowFullCPTDescriptions(boolean show) {
        DRBO_Settings.saveSetting(show ? "1" : "0", SETTING_DEVICE_SHOW_CPT_DESCRIPTIONS);
    }

    // is icd descriptions shown
    private static final String SETTING_DEVICE_SHOW_ICD_DESCRIPTIONS = "setting.device.display.show-full-icd-descriptions";

    public static boolean showFullICDDescriptions() {
        String showDescription = DRBO_Settings.getSetting(SETTING_DEVICE_SHOW_ICD_DESCRIPTIONS);

        if (showDescription == null || showDescription.length() == 0) {
            // default
            return true;
        }

        // return val.
        return showDescription == null || showDescription.equals("1");
    }

    public static void setShowFullICDDescriptions(boolean show) {
        DRBO_Settings.saveSetting(show ? "1" : "0", SETTING_DEVICE_SHOW_ICD_DESCRIPTIONS);
    }


    private static final String SETTING_DEVICE_ALERT_AMA_AGREEMENT = "setting.device.alert-ama";
    /**
     * hasSeenAMAAlert
     * 
     * @return boolean
     */
    public static boolean hasSeenAMAAlert() {
        // Only an exact "1" gives true; the only setter in this class writes "1", so the flag
        // stays set until logoutUser clears preferences.
        String showAMAAlert = DRBO_Settings.getSetting(SETTING_DEVICE_ALERT_AMA_AGREEMENT);

        // return val.
        return showAMAAlert != null && showAMAAlert.equals("1");
    }

    public static void setSeenAMAAlert() {
        DRBO_Settings.saveSetting("1", SETTING_DEVICE_ALERT_AMA_AGREEMENT);
    }

    // SHOW_PATIENT_ADD_SEARCH_RESULTS
    private static final String SETTING_DEVICE_HELP_SHOW_PATIENT_SEARCH_RESULTS_HELP =
            "setting.device.help.add-patient-search-results-for-merge-2";

    /**
     * An unsaved key reads as "", which returns false, and only "1" returns true; logoutUser
     * writes "0" before clearing preferences.
     */
    public static boolean showPatientAddSearchResults() {
        String showDescription =
                DRBO_Settings.getSetting(SETTING_DEVICE_HELP_SHOW_PATIENT_SEARCH_RESULTS_HELP);

        // return val.
        return showDescription == null || showDescription.equals("1");
    }

    public static void setShowPatientAddSearchResults(boolean show) {
        DRBO_Settings.saveSetting(show ? "1" : "0",
                SETTING_DEVICE_HELP_SHOW_PATIENT_SEARCH_RESULTS_HELP);
    }
    // ////////////////////////////
    // Show AirPlay Dots
    // ////////////////////////////

    private static final String SETTING_DEVICE_SHOW_AIRPLAY_DOTS = "setting.device.airplay-dots";

    /**
     * showAirPlayDots
     * 
     * @return boolean
     */
    public static boolean showAirPlayDots() {
        // Off by default: only a stored "1" turns the dots on.
        String value = DRBO_Settings.getSetting(SETTING_DEVICE_SHOW_AIRPLAY_DOTS);

        // return val.
        return value != null && value.equals("1");
    }

    /**
     * setAirPlayDotsEnabled
     * 
     * @param on boolean
     */
    public static void setAirPlayDotsEnabled(boolean on) {
        DRBO_Settings.saveSetting(on ? "1" : "0", SETTING_DEVICE_SHOW_AIRPLAY_DOTS);
    }

    /**
     * The passcode and its try count are stored with saveSetting as string preferences, not in the
     * DRC_SETTING table used by saveSettingSecure.
     */
    private static final String KEYCHAIN_KEY_PASSCODE = "com.garrolor.keychain.passcode";
    private static final String KEYCHAIN_KEY_PASSCODE_TRIES = "com.garrolor.keychain.passcode.tries";

    private static final String SETTING_DEVICE_FRESH_INSTALL = "setting.device.is-fresh-install";
    private static final String SETTING_DEVICE_APNS = "setting.device.apns";
    private static final String SETTING_DEVICE_ALERT_MARK_SEEN = "setting.device.alert-mark-seen";
    private static final String SETTING_ACCOUNT_HAS_GROUP = "setting.account.user-has-group";

    /**
     * After this, hasPasscode returns false and getPasscodeTries returns 0.
     */
    public static void resetPasscode() {
        setPasscode("");
        setPasscodeTries(0);
    }

    public static String getPasscode() {

        return getSetting(KEYCHAIN_KEY_PASSCODE);
    }

    public static boolean hasPasscode() {
        String password = getPasscode();
        // Any non-empty stored string counts as a passcode.
        return password != null && password.length() > 0;
    }

    public static void setPasscode(String passcode) {

        saveSetting(passcode, KEYCHAIN_KEY_PASSCODE);
    }

    public static void setPasscodeTries(int tries) {

        saveSetting(String.format("%d", tries), KEYCHAIN_KEY_PASSCODE_TRIES);
    }

    /**
     * When the count was never saved, "0" is written and the method reads again, returning 0; a
     * non-numeric stored value makes parseInt throw NumberFormatException.
     */
    public static int getPasscodeTries() {
        String tries = getSetting(KEYCHAIN_KEY_PASSCODE_TRIES);
        if (tries == null || tries.length() == 0) {
            // default
            setPasscodeTries(0);
            return getPasscodeTries();
        }

        return Integer.parseInt(tries);
    }

    public static boolean isFreshInstall() {
        // getSetting returns "" for a key that was never saved
        String freshInstall = DRBO_Settings.getSetting(SETTING_DEVICE_FRESH_INSTALL);
        return freshInstall == null || freshInstall.length() == 0;
    }

    public static void setIsFreshInstall() {
        // Any non-empty value ends the fresh-install state, because isFreshInstall checks only the
        // length.
        DRBO_Settings.saveSetting("0", SETTING_DEVICE_FRESH_INSTALL);
    }

    public static void setAPSNToken(String token) {

        saveSetting(token, SETTING_DEVICE_APNS);
    }

    public static String getAPSNToken() {

        return getSetting(SETTING_DEVICE_APNS);
    }

    public static void setAccountGuid(String guid) {

        saveSetting(guid, SETTING_GUID);
    }

    public static String getAccountGuid() {

        return getSetting(SETTING_GUID);
    }

    public static boolean showMarkSeenConfirmSeenAlert() {
        // Defaults to true when the key was never saved, then only "1" gives true; the setting is
        // read twice, once for each check.
        if (getSetting(SETTING_DEVICE_ALERT_MARK_SEEN).length() == 0)
            return true;

        return getSetting(SETTING_DEVICE_ALERT_MARK_SEEN).equals("1");
    }

    public static void setShowMarkSeenConfirmSeenAlert(boolean val) {
        saveSetting(val ? "1" : "0", SETTING_DEVICE_ALERT_MARK_SEEN);
    }

    public static void setGroupApproved(boolean val) {

        saveSetting(val ? "1" : "0", SETTING_ACCOUNT_HAS_GROUP);
    }

    public static boolean isGroupApproved() {

        // An unsaved key reads as "", so the result is false unless the setter stored "1".
        return getSetting(SETTING_ACCOUNT_HAS_GROUP).equals("1");
    }

    public static void setSQLVersion(String val) {
        val = val == null ? "" : val;
        // The SQL version is kept under the CURRENT_AUTH_VERSION key; null is stored as "", and
        // logoutUser writes "1" before preferences are cleared.
        saveSetting(val, CURRENT_AUTH_VERSION);
    }

    public static String getSQLVersion() {
        return getSetting(CURRENT_AUTH_VERSION);
    }


    private static final String SETTING_USER_GROUP_GUID = "setting.account.user-group-guid";

    public static void setGroupGuid(String groupGuid) {
        groupGuid = groupGuid == null ? "" : groupGuid;
        DRBO_Settings.saveSetting(groupGuid, SETTING_USER_GROUP_GUID);
    }

    public static String getGroupGuid() {
        return DRBO_Settings.getSetting(SETTING_USER_GROUP_GUID);
    }

    /**
     * Membership is inferred only from a non-empty group GUID; its format is not checked.
     */
    public static boolean isInGroup() {
        String groupGuid = getGroupGuid();

        if (groupGuid == null || groupGuid.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks the preference copy of the username, which loginPhysician sets to the marker
     * "ENCRYPTED" while the real username goes to DRC_SETTING; logoutUser writes "" here, so this
     * returns false after logout.
     */
    public static boolean isPhysicianLoggedIn() {
        String username = getSetting(SETTING_USER_NAME);

        if (username == null || username.length() == 0)
            return false;

        return true;
    }

    private static final String SETTING_DEVICE_USES_PASSWORD_V2 = "SETTING_DEVICE_USES_PASSWORD_V2";

    public static boolean usesUsernamePasswordV2() {
        String val = DRBO_Settings.getSetting(SETTING_DEVICE_USES_PASSWORD_V2);

        // Any non-empty value gives true; the setter writes "1", and nothing here sets it back
        // except the preference clear in logoutUser.
        if (val == null || val.length() == 0)
            return false;

        return true;
    }

    public static void setUsesUsernamePasswordV2() {
        DRBO_Settings.saveSetting("1", SETTING_DEVICE_USES_PASSWORD_V2);
    }

    /**
     * The preferences receive only the marker "ENCRYPTED", which is enough for isPhysicianLoggedIn
     * to see a login; the real username and password go to DRC_SETTING, where getUserName and
     * getPassword read them.
     */
    public static void loginPhysician(String username, String password) {
        saveSetting("ENCRYPTED", SETTING_USER_NAME);
        saveSetting("ENCRYPTED", SETTING_PASSWORD);

        DRBO_Settings.saveSettingSecure(username, SETTING_USER_NAME);
        DRBO_Settings.saveSettingSecure(password, SETTING_PASSWORD);
    }

    /**
     * Resets account values, wipes preferences, resets the salt and encryption key, then closes
     * and deletes the databases; the order matters because the clear must come before saveSalt(0)
     * for the zero salt to remain stored.
     */
    public static void logoutUser(Context ctx) {
        saveSetting("", SETTING_USER_NAME);
        saveSetting("", SETTING_PASSWORD);
        saveSetting("", SETTING_EMAIL);

        // setSQLVersion stores "1" under CURRENT_AUTH_VERSION.
        DRBO_Settings.setSQLVersion("1");

        DRBO_Sync.setLastSyncDate(null);

        DRBO_Settings.setGroupGuid("");
        DRBO_Settings.setGroupApproved(false);
        DRBO_Settings.setSeenExpiredMessage(false);

        DRBO_Settings.resetPasscode();
        // setDataSyncType and setMediaDataSyncType each stamp the account-settings sync time
        // before saving their type.
        DRBO_Settings.setDataSyncType(DataSyncTypeEnum.SyncTypeAuto);
        DRBO_Settings.setMediaDataSyncType(MediaDataSyncTypeEnum.MediaSyncTypeWiFi);
        DRBO_Settings.setShowPatientAddSearchResults(false);

        DRBO_Settings.setSubscriptionJSONData(null);

        saveSetting("", SETTING_USER_SYNC_LAST_UPDATED);
        saveSetting("", SETTING_DEVICE_LAST_SYNC);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Util
                .getApplicationInterface().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in the default preferences, including values written just above
        // and the native boolean and int flags, so afterwards each getter in this class returns
        // its own default; saveSalt(0) is written after the clear and so remains, making getSalt
        // draw a new salt on the next hashPIN.
        editor.clear();
        editor.commit();

        // user has not logged in - set the default salt value.
        saveSalt(0);

        // The encryption key is set to null before the reference database and SqlController
        // connections are closed.
        SqlController.setEncryptionKey(null);

        // close databases and delete them.
        DRSQL_RefDatabase.close();
        // Both database handles are closed before DatabaseUtil.deleteDatabases runs.
        SqlController.close();
        DatabaseUtil.deleteDatabases();
    }

    public static String getPassword() {

        // Read from DRC_SETTING, where loginPhysician stored the password; the preference copy
        // holds only a marker.
        return getSecureSetting(SETTING_PASSWORD);
    }

    public static String getUserName() {

        return getSecureSetting(SETTING_USER_NAME);
    }

    public static String getEmail() {

        return getSetting(SETTING_EMAIL);
    }

    public static void setEmail(String email) {

        saveSetting(email, SETTING_EMAIL);
    }

    /**
     * Only "1" counts as approved; an unsaved key reads as "" and gives false.
     */
    public static boolean isAccountApproved() {
        String approved = getSetting(SETTING_USER_IS_ACCOUNT_APPROVED);

        if (approved == null)
            return false;

        return approved.equals("1");
    }

    public static void setIsAccountApproved(boolean approved) {
        saveSetting(approved ? "1" : "0", SETTING_USER_IS_ACCOUNT_APPROVED);
    }

    private static final String SETTING_USER_SYNC_TYPE = "setting.account.data-sync-type";
    private static final String SETTING_USER_MEDIA_SYNC_TYPE = "setting.account.data-media-sync-type";
    private static final String SETTING_USER_VIEW_SORT_TYPE = "setting.account.sort-type";
    private static final String SETTING_USER_VIEW_DATA_TYPE = "setting.account.view-data-type";
    private static final String SETTING_USER_SYNC_LAST_UPDATED = "setting.account.last-synced";

    /**
     * Defaults to PatientsSortViewTypeRoomNumberDesc when unset; otherwise the stored id is parsed
     * and looked up, so a stored "2" becomes PatientsSortViewTypeEnum.find(2).
     */
    public static PatientsSortViewTypeEnum getPatientViewSortType() {
        String type = getSetting(SETTING_USER_VIEW_SORT_TYPE);

        if (type == null || type.length() == 0) {
            // default
            return PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberDesc;
        }

        return PatientsSortViewTypeEnum.find(Integer.parseInt(type));
    }

    public static void setPatientViewSortType(PatientsSortViewTypeEnum type) {
        // Stores the enum's numeric id as a decimal string; a null type throws
        // NullPointerException when id() is called.
        saveSetting(String.format("%d", type.id()), SETTING_USER_VIEW_SORT_TYPE);
    }

    public static PatientsDataViewTypeEnum getPatientViewDataType() {
        String type = getSetting(SETTING_USER_VIEW_DATA_TYPE);

        if (type == null || type.length() == 0) {
            // default
            return PatientsDataViewTypeEnum.PatientsDataViewAll;
        }

        return PatientsDataViewTypeEnum.find(Integer.parseInt(type));
    }

    public static void setPatientViewDataType(PatientsDataViewTypeEnum type) {
        saveSetting(String.format("%d", type.id()), SETTING_USER_VIEW_DATA_TYPE);
    }

    public static DataSyncTypeEnum mapSyncTypeFromInt(int i) {
        // Converts an int id to its enum through find; mapSyncType does the reverse through id().
        return DataSyncTypeEnum.find(i);
    }

    public static int mapSyncType(DataSyncTypeEnum syncType) {
        return syncType.id();
    }

    public static DataSyncTypeEnum getDataSyncType() {
        String type = getSetting(SETTING_USER_SYNC_TYPE);

        // Defaults to DataSyncTypeEnum.SyncTypeAuto when unset; a non-numeric stored value makes
        // parseInt throw NumberFormatException.
        if (type == null || type.length() == 0) {
            // default
            return DataSyncTypeEnum.SyncTypeAuto;
        }

        return DataSyncTypeEnum.find(Integer.parseInt(type));
    }

    public static void setDataSyncType(DataSyncTypeEnum type) {
        // The account-settings sync time is stamped first, then the new type is saved;
        // setMediaDataSyncType does the same.
        setLastAccountSettingsSyncTime();
        saveSetting(String.format("%d", type.id()), SETTING_USER_SYNC_TYPE);
    }

    public static MediaDataSyncTypeEnum getMediaDataSyncType() {
        String type = getSetting(SETTING_USER_MEDIA_SYNC_TYPE);

        // Defaults to MediaSyncTypeAll when unset.
        if (type == null || type.length() == 0) {
            // default
            return MediaDataSyncTypeEnum.MediaSyncTypeAll;
        }

        return MediaDataSyncTypeEnum.find(Integer.parseInt(type));
    }

    public static void setMediaDataSyncType(MediaDataSyncTypeEnum type) {
        setLastAccountSettingsSyncTime();
        saveSetting(String.format("%d", type.id()), SETTING_USER_MEDIA_SYNC_TYPE);
    }

    /**
     * Same pattern as getLastSyncTime: if unset, the current time is stamped and read again, so
     * the first call returns and saves now.
     */
    public static Date getLastAccountSettingsSyncTime() {
        String lastUpdatedJavaTime = DRBO_Settings.getSetting(SETTING_USER_SYNC_LAST_UPDATED);

        if (lastUpdatedJavaTime == null || lastUpdatedJavaTime.length() == 0) {
            // default
            DRBO_Settings.setLastAccountSettingsSyncTime();

            // try again
            return DRBO_Settings.getLastAccountSettingsSyncTime();
        }

        // User last updated db time to java time
        return TimeController.convertDatabaseTimeToJavaDate(Double
                .parseDouble(lastUpdatedJavaTime));
    }

    public static void setLastAccountSettingsSyncTime() {
        // Written with the same Locale.ROOT "%f" format as setLastSyncTime, so parseDouble in the
        // getter accepts it.
        String valAsString = String.format(Locale.ROOT, "%f",
                TimeController.convertJavaDateToDatabaseTime(TimeController.now()));
        DRBO_Settings.saveSetting(valAsString, SETTING_USER_SYNC_LAST_UPDATED);
    }

    private static final String SETTING_DEVICE_URL = "setting.device.service-url";
    private static final String SETTING_DEVICE_HOST = "setting.device.service-host";

    /*
     * Service URL is the Base URL of the app's Web Services.
     * The value saved here is not used by getServiceURL().
     */
    public static void setServiceURL(String url) {
        saveSetting(url, SETTING_DEVICE_URL);
    }

    /**
     * Service Host
     * The value saved here is not used by getServiceHost().
     */
    public static void setServiceHost(String host) {
        saveSetting(host, SETTING_DEVICE_HOST);
    }

    /**
     * getServiceHost
     * 
     * @return String
     */
    public static String getServiceHost() {
        return "www.sample-host.example";
    }

    public static String getServiceURL() {
        return "https://www.sample-host.example/svc/";

    }

    // /////////////////////////////
    // SETTING_DEVICE_IS_ACCOUNT_LOCKED
    // /////////////////////////////

    private static final String SETTING_DEVICE_IS_ACCOUNT_LOCKED = "setting.account.is-account-locked";

    /**
     * Checks the locked, password-locked and bad-password flags in order and stops at the first
     * one that is set.
     */
    public static boolean hasAnyFlagsProhibitingLoggingIn() {
        return isAccountLocked() || isAccountPasswordLocked() || isBadPassword();
    }

    /**
     * Only a stored "1" means locked; the password-locked and bad-password getters below use the
     * same rule.
     */
    public static boolean isAccountLocked() {
        String val = getSetting(SETTING_DEVICE_IS_ACCOUNT_LOCKED);

        // return val.
        return val != null && val.equals("1");
    }

    public static void setIsAccountLocked(boolean value) {
        DRBO_Settings.saveSetting(value ? "1" : "0", SETTING_DEVICE_IS_ACCOUNT_LOCKED);
    }

    // /////////////////////////////
    // SETTING_DEVICE_IS_ACCOUNT_PASSWORD_LOCKED
    // /////////////////////////////

    private static final String SETTING_DEVICE_IS_ACCOUNT_PASSWORD_LOCKED = "setting.account.is-account-password-locked";

    public static boolean isAccountPasswordLocked() {
        String val = getSetting(SETTING_DEVICE_IS_ACCOUNT_PASSWORD_LOCKED);

        // return val.
        return val != null && val.equals("1");
    }

    /**
     * setAccountPasswordLocked
     * 
     * @param value boolean
     */
    public static void setAccountPasswordLocked(boolean value) {
        DRBO_Settings.saveSetting(value ? "1" : "0", SETTING_DEVICE_IS_ACCOUNT_PASSWORD_LOCKED);
    }

    // ///////////////
    // SETTING_DEVICE_IS_ACCOUNT_IS_BAD_PASSWORD
    // /////////////
    private static final String SETTING_DEVICE_IS_BAD_PASSWORD = "setting.account.is-account-is-bad-password";

    /**
     * isBadPassword
     * 
     * @return boolean
     */
    public static boolean isBadPassword() {
        String val = getSetting(SETTING_DEVICE_IS_BAD_PASSWORD);

        // return val.
        return val != null && val.equals("1");
    }

    /**
     * setBadPassword
     * 
     * @param value boolean
     */
    public static void setBadPassword(boolean value) {
        DRBO_Settings.saveSetting(value ? "1" : "0", SETTING_DEVICE_IS_BAD_PASSWORD);
    }

    public static String getGCMToken() {

        return getSetting(DEVICE_GCM_TOKEN);
    }

    /**
     * Stores the token in preferences; the Context argument is not read.
     */
    public static void registerDeviceForGCM(Context ctx, String gcmToken) {
        saveSetting(gcmToken, DEVICE_GCM_TOKEN);
    }

    /**
     * Writes "" regardless of the token passed, so getGCMToken returns "" afterwards.
     */
    public static void unregisterDeviceFromGCM(Context ctx, String gcmToken) {
        saveSetting("", DEVICE_GCM_TOKEN);
    }

    public static void setHasPINBeenSet(Context con, boolean hasPINBeenSet) {
        // save to shared prefs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        // Same key as the no-argument setHasPINBeenSet, but uses the preferences of the given
        // context.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_PIN_BEEN_SET, hasPINBeenSet);
        editor.commit();
    }

    public static boolean hasPINBeenSet(Context con) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        return prefs.getBoolean(HAS_PIN_BEEN_SET, false);
    }

    public static void setHasLoggedInAccount(Context con, boolean val) {
        // save to shared prefs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        // Writes the HAS_LOGGED_IN_ACCOUNT boolean; hasLoggedInAccount below takes its result from
        // the username setting instead of this flag.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_LOGGED_IN_ACCOUNT, val);
        editor.commit();
    }

    public static boolean hasLoggedInAccount(Context con) {

        // Returns isPhysicianLoggedIn, so the answer follows the username preference set by
        // loginPhysician and cleared by logoutUser.
        return isPhysicianLoggedIn();
    }

    // /////////////////////////////////////////////////////
    // Hospital Filter Settings
    // ////////////////////////////////////////////////////
    public static void setHospitalFilterIds(List<String> ids) {
        // ids must be non-null; each id becomes one string element, so a list of "a" and "b" is
        // saved as ["a","b"].
        JSONArray idArray = new JSONArray();
        for (String hospitalId : ids) {
            idArray.put(hospitalId);
        }

        saveSetting(idArray.toString(), SETTING_HOSPITAL_FILTER_IDS);
    }

    public static List<String> getHospitalFilterIds() {
        String idsString = getSetting(SETTING_HOSPITAL_FILTER_IDS);
        // A value shorter than two characters cannot hold a JSON array, so it is replaced by "[]"
        // and an empty list is returned.
        if (idsString == null || idsString.length() < 2) {
            idsString = "[]";
        }

        List<String> ids = new ArrayList<String>();

        // If parsing fails, the exception is printed and the list collected so far is returned,
        // which is empty when the JSONArray constructor itself fails.
        try {
            JSONArray jsonArray = new JSONArray(idsString);

            for (int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ids;
    }

    // ///////////////////////////////////////////////////
    // ////////////////// Group Settings /////////////////
    // /////////////////////////////////////////////////

    // SETTING_IS_SYNC_ONLY_ASSIGNED
    private static final String SETTING_IS_SYNC_ONLY_ASSIGNED = "setting.device.group-is-sync-only-assigned";

    /**
     * Reads a "1"/"0" string flag, passing the default in the same form so a missing key yields
     * defaultVal; only "1" is true. A key stored with a non-string type makes getString throw
     * ClassCastException.
     */
    private final static boolean checkBoolSetAsStringInteger(String key, boolean defaultVal) {
        Context cc = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cc);

        String val = prefs.getString(key, defaultVal ? "1" : "0");

        return val.equals("1");
    }

    public static boolean isGroupSyncOnlyAssigned() {
        return checkBoolSetAsStringInteger(SETTING_IS_SYNC_ONLY_ASSIGNED, false);
    }

    public static void setIsGroupSyncOnlyAssigned(boolean isGroupSyncOnlyAssigned) {
        DRBO_Settings.saveSetting(isGroupSyncOnlyAssigned ? "1" : "0", SETTING_IS_SYNC_ONLY_ASSIGNED);
    }


    // ///////////////////////////////////////////////////
    // ////////////////// Account Settings /////////////////
    // /////////////////////////////////////////////////

    private static final String SETTING_GROUP_POST_TO_BILLER = "setting.account.group-uses-post-to-biller";

    public static boolean isGroupUsesAutoPostToBiller() {
        // Unlike the other group and app flags here, this one defaults to true when never saved.
        return checkBoolSetAsStringInteger(SETTING_GROUP_POST_TO_BILLER, true);
    }

    public static void setGroupUsesAutoPostToBiller(boolean val) {

        DRBO_Settings.saveSetting(val ? "1" : "0", SETTING_GROUP_POST_TO_BILLER);
    }

   

    // ///////////////////////////////////////////////////
    // ////////////////// App Settings /////////////////
    // /////////////////////////////////////////////////

    // SETTING_SHOW_DELETE_HOSPITALIZATION_BUTTON
    private static final String SETTING_SHOW_DELETE_HOSPITALIZATION_BUTTON = "setting.device.group-show-delete-hospitalization-button";

    public static boolean isShowDeleteHospitalizationButton() {
        return checkBoolSetAsStringInteger(SETTING_SHOW_DELETE_HOSPITALIZATION_BUTTON, false);
    }

    public static void setShowDeleteHospitalizationButton(boolean
                                                                  isShowDeleteHospitalizationButton) {
        DRBO_Settings.saveSetting(isShowDeleteHospitalizationButton ? "1" : "0",
                SETTING_SHOW_DELETE_HOSPITALIZATION_BUTTON);
    }

    // SHOULD_FIX_PIN
    private static final String SETTING_SHOULD_FIX_PIN = "setting.device.should-fix-pin";

    public static boolean shouldFixPIN() {
        return checkBoolSetAsStringInteger(SETTING_SHOULD_FIX_PIN, false);
    }

    public static void setShouldFixPIN(boolean shouldFixPIN) {
        DRBO_Settings.saveSetting(shouldFixPIN ? "1" : "0", SETTING_SHOULD_FIX_PIN);
    }

    // SETTING_HAS_SEEN_SNOOZED_TOOLTIP
    private static final String SETTING_HAS_SEEN_SNOOZED_TOOLTIP = "setting.device.has-seen-snoozed-tooltip";

    public static boolean hasSeenSnoozedToolTip() {
        return checkBoolSetAsStringInteger(SETTING_HAS_SEEN_SNOOZED_TOOLTIP, false);
    }

    public static void setHasSeenSnoozedToolTip(boolean hasSeenSnoozedToolTip) {
        DRBO_Settings.saveSetting(hasSeenSnoozedToolTip ? "1" : "0", SETTING_HAS_SEEN_SNOOZED_TOOLTIP);
    }

    // SETTING_HAS_SEEN_HIDDEN_TOOLTIP
    private static final String SETTING_HAS_SEEN_HIDDEN_TOOLTIP = "setting.device.has-seen-hidden-tooltip";

    public static boolean hasSeenHiddenToolTip() {
        return checkBoolSetAsStringInteger(SETTING_HAS_SEEN_HIDDEN_TOOLTIP, false);
    }

    public static void setHasSeenHiddenToolTip(boolean hasSeenHiddenToolTip) {
        DRBO_Settings.saveSetting(hasSeenHiddenToolTip ? "1" : "0", SETTING_HAS_SEEN_HIDDEN_TOOLTIP);
    }

    // SETTING_USER_TEMP_SYNC_BLOCK
    private static final String SETTING_USER_TEMP_SYNC_BLOCK = "setting.account.temp-sync-block";

    public static boolean isTempSyncBlockEnabled() {
        return checkBoolSetAsStringInteger(SETTING_USER_TEMP_SYNC_BLOCK, false);
    }

    public static void setTempSyncBlockEnabled(boolean isTempSyncBlockEnabled) {
        DRBO_Settings.saveSetting(isTempSyncBlockEnabled ? "1" : "0", SETTING_USER_TEMP_SYNC_BLOCK);
    }

    // SETTING_USER_TEMP_SYNC_BLOCK_COUNT
    private static final String SETTING_USER_TEMP_SYNC_BLOCK_COUNT = "setting.account.temp-sync-block-count";

    /**
     * Stored as a native int, not as a decimal string, so it must be read with getInt as
     * getTempSyncBlockCount does; the default is 0.
     */
    public static void setTempSyncBlockCount(int count) {
        // save to shared prefs.
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTING_USER_TEMP_SYNC_BLOCK_COUNT, count);
        editor.commit();
    }

    public static int getTempSyncBlockCount() {
        Context c = Util.getApplicationInterface().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getInt(SETTING_USER_TEMP_SYNC_BLOCK_COUNT, 0);
    }

    // SETTING_CACHE_GUID_VALUES
    private static final String SETTING_CACHE_GUID_VALUES = "setting.device.cache-guids";

    public static boolean getCacheGuidValues() {
        return checkBoolSetAsStringInteger(SETTING_CACHE_GUID_VALUES, false);
    }

    public static void setCacheGuidValues(boolean cacheGuidValues) {
        DRBO_Settings.saveSetting(cacheGuidValues ? "1" : "0", SETTING_CACHE_GUID_VALUES);
    }

    // SETTING_USES_INSURANCE_TYPE
    private static final String SETTING_USES_INSURANCE_TYPE = "setting.device.show-insurance-type";

    public static boolean usesInsuranceType() {
        return checkBoolSetAsStringInteger(SETTING_USES_INSURANCE_TYPE, false);
    }

    public static void setUsesInsuranceType(boolean val) {
        DRBO_Settings.saveSetting(val ? "1" : "0", SETTING_USES_INSURANCE_TYPE);
    }

    // SETTING_TEMP_SYNC_TOOL_TIP
    private static final String SETTING_TEMP_SYNC_TOOL_TIP = "setting.device.group-temp-sync-tool-tip";

    public static boolean hasSeenTempSyncSeenTooltip() {
        return checkBoolSetAsStringInteger(SETTING_TEMP_SYNC_TOOL_TIP, false);
    }

    public static void setHasSeenTempSyncSeenTooltip(boolean hasSeenTempSyncSeenTooltip) {
        DRBO_Settings.saveSetting(hasSeenTempSyncSeenTooltip ? "1" : "0",
                SETTING_TEMP_SYNC_TOOL_TIP);
    }

    // SETTING_TEMP_SYNC_DISABLED_ALLOWED
    private static final String SETTING_TEMP_SYNC_DISABLED_ALLOWED = "setting.device.group-temp-sync-disable-allowed";

    public static boolean isTempSyncDisableAllowed() {
        return checkBoolSetAsStringInteger(SETTING_TEMP_SYNC_DISABLED_ALLOWED, false);
    }

    public static void setTempSyncDisableAllowed(boolean isTempSyncDisableAllowed) {
        DRBO_Settings.saveSetting(isTempSyncDisableAllowed ? "1" : "0",
                SETTING_TEMP_SYNC_DISABLED_ALLOWED);
    }

    // SETTING_SYNC_DISABLED_ALLOWED
    private static final String SETTING_SYNC_DISABLED_ALLOWED = "setting.device.group-sync-disable-allowed";

    public static boolean isSyncDisableAllowed() {
        return checkBoolSetAsStringInteger(SETTING_SYNC_DISABLED_ALLOWED, false);
    }

    public static void setSyncDisableAllowed(boolean isSyncDisableAllowed) {
        DRBO_Settings.saveSetting(isSyncDisableAllowed ? "1" : "0", SETTING_SYNC_DISABLED_ALLOWED);
    }

    // SETTING_PIN_CONFIG
    private static final String SETTING_PIN_CONFIG = "setting.device.group-pin-settings";

    /**
     * Returns the raw stored string, "" when nothing was saved; no parsing happens here.
     */
    public static String getPINSettings() {
        return getSetting(SETTING_PIN_CONFIG);
    }

    public static void setPINSettings(String pinConfig) {
        DRBO_Settings.saveSetting(pinConfig, SETTING_PIN_CONFIG);
    }

    // SHOW_FUTURE_DATES
    private static final String SETTING_USER_SHOW_FUTURE_DATES = "setting.account.show-future-dates";

    public static boolean showFutureDates() {
        return checkBoolSetAsStringInteger(SETTING_USER_SHOW_FUTURE_DATES, false);
    }

    public static void setShowFutureDates(boolean showFutureDates) {
        DRBO_Settings.saveSetting(showFutureDates ? "1" : "0", SETTING_USER_SHOW_FUTURE_DATES);
    }

    // APP PIN
    private static final String SETTING_APP_PIN = "setting.device.app-pin";

    /**
     * Read from DRC_SETTING through getSecureSetting; setAppPIN writes it through the
     * insert-or-update path of saveSettingSecure.
     */
    public static String getAppPIN() {
        return DRBO_Settings.getSecureSetting(SETTING_APP_PIN);
    }

    public static void setAppPIN(String pin) {
        DRBO_Settings.saveSettingSecure(pin, SETTING_APP_PIN);
    }

}
