/*
 * Reads and writes physician rows in the DRC_PHYSICIAN table of the SQLCipher database, turning
 * each row into a DRDTO_Credentials. Every select aliases PHYSICIAN_GUID as item_guid and
 * server_guid and adds zeroed local_deleted and needs_sync columns, so readObject can pass the
 * cursor to DRBO_Base.readCommonData. Incoming server records go through sync, which looks up the
 * local id by guid and sets the new flag, then commitPhysician, which picks delete, add or update.
 * getMe finds the row for the account guid held by DRBO_Settings, and the two sign-off checks
 * build on it.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Credentials
{
    /**
     * String.valueOf turns a null into the text "null", and sqlEscapeString wraps the value in
     * single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil' and can be placed
     * straight into a query string.
     */
    private static String sqlLiteral(String value)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Same query as getAllPhysicians, narrowed to rows whose SIGNOFF_TYPE is exactly 1.
     */
    public static List<DRDTO_Credentials> getAllSignoffs()
    {
        List<DRDTO_Credentials> creds = DRBO_Base.executeSelectStatement("SELECT * , 0 AS local_deleted , 0 AS needs_sync , PHYSICIAN_GUID AS item_guid , PHYSICIAN_GUID AS server_guid FROM DRC_PHYSICIAN WHERE SIGNOFF_TYPE = 1", new DRBO_IDataReader<DRDTO_Credentials>()
        {
            public DRDTO_Credentials readDTO(Cursor cursor)
            {
                return DRBO_Credentials.readObject(cursor);
            }
        });

        return creds;
    }

    public static List<DRDTO_Credentials> getAllPhysicians()
    {
        List<DRDTO_Credentials> creds = DRBO_Base.executeSelectStatement("SELECT * , 0 AS local_deleted , 0 AS needs_sync , PHYSICIAN_GUID AS item_guid , PHYSICIAN_GUID AS server_guid FROM DRC_PHYSICIAN", new DRBO_IDataReader<DRDTO_Credentials>()
        {
            @Override
            public DRDTO_Credentials readDTO(Cursor cursor)
            {
                return DRBO_Credentials.readObject(cursor);
            }
        });

        return creds;
    }

    /**
     * Returns the first matching row if more than one matches, and null when no row has the
     * current account guid.
     */
    public static DRDTO_Credentials getMe()
    {
        List<DRDTO_Credentials> creds = DRBO_Base.executeSelectStatement(
                String.format("SELECT * , 0 AS local_deleted , 0 AS needs_sync , PHYSICIAN_GUID AS item_guid , PHYSICIAN_GUID AS server_guid FROM DRC_PHYSICIAN WHERE PHYSICIAN_GUID = %s",
                sqlLiteral(DRBO_Settings.getAccountGuid())), new DRBO_IDataReader<DRDTO_Credentials>()
        {
            @Override
            public DRDTO_Credentials readDTO(Cursor cursor)
            {
                return DRBO_Credentials.readObject(cursor);
            }
        });

        if(creds.size() != 0)
            return creds.get(0);
        else
            return null;
    }

    /**
     * Removes every physician row, including the current account's own row, so getMe returns null
     * until rows are stored again.
     */
    public static void wipeCredentials()
    {
        DRBO_Base.executeUpdate("DELETE FROM DRC_PHYSICIAN");
    }

    /**
     * The extra alias columns from the selects must be present for readCommonData. The server guid
     * is set after readCommonData from the raw PHYSICIAN_GUID column, and IS_PHYSICIAN is read
     * with false given as the default to readBOOL.
     */
    public static DRDTO_Credentials readObject(Cursor cursor)
    {
        DRDTO_Credentials credentials = new DRDTO_Credentials();
        DRBO_Base.readCommonData(credentials , cursor);

        credentials.setFullName(DRBO_Base.readString(cursor , "PHYSICIAN_NAME"));
        credentials.setServerGuid(DRBO_Base.readString(cursor , "PHYSICIAN_GUID"));
        credentials.setPhysician(DRBO_Base.readBOOL(cursor , "IS_PHYSICIAN" , false));
        credentials.setSignoffType(DRBO_Base.readInt(cursor, "SIGNOFF_TYPE"));

        return credentials;
    }

    /**
     * A negative id from the lookup means no local row has this guid, so the record is flagged new
     * and inserted. Otherwise the local id is attached and the existing row is updated. needsSync
     * is cleared because the data comes from the server.
     */
    public static void sync(DRDTO_Credentials credentials)
    {
        int id = DRBO_Base.readInteger(String.format("SELECT PHYSICIAN_ID FROM DRC_PHYSICIAN WHERE PHYSICIAN_GUID = %s", sqlLiteral(DRBO_Base.checkGuid(credentials.getServerGuid()))), "PHYSICIAN_ID");
        credentials.setAccountId(id);

        credentials.setNeedsSync(false);
        credentials.setNew(id < 0);

        DRBO_Credentials.commitPhysician(credentials);
    }

    /**
     * A server deletion takes precedence over the new flag. An account id of -1 means there is no
     * local row, so a deletion of that record does nothing.
     */
    public static void commitPhysician(DRDTO_Credentials physician)
    {
        if(physician.isServerDeleted())
        {
            if(physician.getAccountId() != -1)
                DRBO_Credentials.deletePhysician(physician.getAccountId());
        }
        else if(physician.isNew())
        {
            addPhysician(physician);
        }
        else
        {
            updatePhysician(physician);
        }
    }

    /**
     * prepare() is called before any getter is read. The row id returned by insert is not read, so
     * PHYSICIAN_ID is not copied back onto the DTO.
     */
    public static void addPhysician(DRDTO_Credentials credentials)
    {
        SQLiteDatabase db = SqlController.getDatabase();
        credentials.prepare();

        ContentValues values = new ContentValues();
        values.put("PHYSICIAN_GUID", DRBO_Base.checkGuid(credentials.getServerGuid()));
        values.put("LAST_UPDATED", DRBO_Base.checkDate(credentials.getClientLastUpdated()));
        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(credentials.getServerLastUpdated()));
        values.put("PHYSICIAN_NAME", DRBO_Base.checkString(credentials.getFullName()));
        values.put("IS_PHYSICIAN", DRBO_Base.checkBOOL(credentials.isPhysician()));
        values.put("SIGNOFF_TYPE", DRBO_Base.checkInt(credentials.getSignoffType()));

        db.insert("DRC_PHYSICIAN", null, values);
    }

    /**
     * False when the current account has no physician row; otherwise the answer comes from the
     * DTO's signsOff().
     */
    public static boolean doISignOff()
    {
        if(getMe() == null)
            return false;

        return getMe().signsOff();
    }

    /**
     * Loads the current row once and returns false when it is missing.
     */
    public static boolean canIRequestSignoff()
    {
        DRDTO_Credentials me = getMe();
        if(me == null)
            return false;

        return me.needsSignOff();
    }

    /**
     * The row is found by its guid, so PHYSICIAN_GUID itself is never changed; the other columns
     * written match those written by addPhysician.
     */
    public static void updatePhysician(DRDTO_Credentials credentials)
    {
        SQLiteDatabase db = SqlController.getDatabase();
        credentials.prepare();

        ContentValues values = new ContentValues();
        values.put("LAST_UPDATED", DRBO_Base.checkDate(credentials.getClientLastUpdated()));
        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(credentials.getServerLastUpdated()));
        values.put("PHYSICIAN_NAME", DRBO_Base.checkString(credentials.getFullName()));
        values.put("IS_PHYSICIAN", DRBO_Base.checkBOOL(credentials.isPhysician()));
        values.put("SIGNOFF_TYPE", DRBO_Base.checkInt(credentials.getSignoffType()));

        db.update("DRC_PHYSICIAN" , values , "PHYSICIAN_GUID=?" , new String[]{DRBO_Base.checkGuid(credentials.getServerGuid())});
    }

    /**
     * Removes the row outright by its numeric id, with no soft-delete flag.
     */
    public static void deletePhysician(int accountId)
    {
        String queryTemplate = "DELETE FROM DRC_PHYSICIAN WHERE PHYSICIAN_ID = %d ";
        String query = String.format(queryTemplate, accountId);
        DRBO_Base.executeUpdate(query);
    }

    /**
     * The guid is lowercased before the lookup, and the id comes from the same readInteger call
     * that sync uses, whose negative result sync treats as no matching row.
     */
    public static int getAccountIdFromServerGuid(String guid)
    {
        int id = DRBO_Base.readInteger(String.format("SELECT PHYSICIAN_ID FROM DRC_PHYSICIAN WHERE PHYSICIAN_GUID = %s", sqlLiteral(guid.toLowerCase())), "PHYSICIAN_ID");

        return id;
    }
}
