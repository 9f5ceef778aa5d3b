/*
 * Queues follow-up entries in DRC_FOLLOWUP for upload and removes them once they have been sent.
 * add stores each entry with NEEDS_SYNC set. getAll returns the pending entries, each joined to
 * its hospitalization to pick up that hospitalization's ITEM_GUID. sync then deletes the uploaded
 * entries by their item guid, so a follow-up lives locally only until it has been synced.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrolor.cloud.android.business.dto.DRDTO_Followup;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Followup
{
    /**
     * NEEDS_SYNC is set to 1 for every new entry, which is what getAll filters on.
     */
    public static void add(DRDTO_Followup followup)
    {
        SQLiteDatabase db = SqlController.getDatabase();

        String tableName = "DRC_FOLLOWUP";
        String idColumn = "ITEM_ID";
        ContentValues input = new ContentValues();
        input.put("ITEM_GUID" , DRBO_Base.checkGuid(followup.getItemGuid()));
        input.put("NOTES" , DRBO_Base.checkString(followup.getNotes()));
        input.put("NEEDS_SYNC" , DRBO_Base.checkBOOL(true));
        input.put("FOLLOWUP_DATE" , DRBO_Base.checkString(followup.getFollowupDate()));
        input.put("HOSPITALIZATION_ID" , DRBO_Base.checkInt(followup.getHospitalizationId()));

        long rowId = db.insert(tableName , null , input);
        DRBO_Base.getInsertedIdFromRowId(tableName , idColumn , rowId);
    }

    /**
     * HOSPITALIZATION_CLIENT_GUID is not a table column; it comes from the alias in getAll, so
     * this reader needs that query's columns.
     */
    public static DRDTO_Followup readObject(Cursor cursor)
    {
        DRDTO_Followup dto = new DRDTO_Followup();

        dto.setItemId(DRBO_Base.readInt(cursor , "ITEM_ID"));
        dto.setHospitalizationId(DRBO_Base.readInt(cursor , "HOSPITALIZATION_ID"));
        dto.setHospitalizationClientGuid(DRBO_Base.readString(cursor, "HOSPITALIZATION_CLIENT_GUID"));
        dto.setItemGuid(DRBO_Base.readString(cursor , "ITEM_GUID"));
        dto.setFollowupDate(DRBO_Base.readString(cursor , "FOLLOWUP_DATE"));
        dto.setNotes(DRBO_Base.readString(cursor , "NOTES"));

        return dto;
    }

    /**
     * Because of the inner join, a pending follow-up whose HOSPITALIZATION_ID has no matching
     * hospitalization row is left out.
     */
    public static List<DRDTO_Followup> getAll()
    {
        String query = "SELECT F.* , H.ITEM_GUID AS HOSPITALIZATION_CLIENT_GUID " +
                "FROM DRC_FOLLOWUP F " +
                "INNER JOIN DRC_HOSPITALIZATION H " +
                "ON F.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID " +
                "WHERE F.NEEDS_SYNC = 1";

        List<DRDTO_Followup> followups = DRBO_Base.executeSelectStatement(query, new DRBO_IDataReader<DRDTO_Followup>() {
            @Override
            public DRDTO_Followup readDTO(android.database.Cursor cursor) {
                return DRBO_Followup.readObject(cursor);
            }
        });

        return followups;
    }

    /**
     * Synced entries are deleted rather than having their flag cleared. An empty list changes
     * nothing, and a null guid becomes the literal 'null' in the query.
     */
    public static void sync(List<DRDTO_Followup> forSync)
    {
        for(DRDTO_Followup dto : forSync)
        {
            String query = String.format("DELETE FROM DRC_FOLLOWUP WHERE ITEM_GUID = %s", DatabaseUtils.sqlEscapeString(String.valueOf(dto.getItemGuid())));
            DRBO_Base.executeUpdate(query);
        }
    }
}
