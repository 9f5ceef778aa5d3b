/*
 * Stores sign-off records in the local table DRC_SIGNOFF, one column per DTO field, with the full
 * record also kept as JSON, and reads them back. Records are keyed by SIGNOFF_GUID: add skips any
 * GUID already present, so sync can be given the same list again without making duplicates.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_Signoff;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Signoff
{
    /**
     * SIGNOFF_TYPE is read as a plain int here, while add writes the type's id().
     */
    public static DRDTO_Signoff readObject(Cursor cursor)
    {
        DRDTO_Signoff  signoffDTO        = new DRDTO_Signoff();

        signoffDTO.setMrn(DRBO_Base.readString(cursor, "SIGNOFF_MRN"));
        signoffDTO.setDoa(DRBO_Base.readDate(cursor, "SIGNOFF_DOA"));
        signoffDTO.setRoom(DRBO_Base.readString(cursor, "SIGNOFF_ROOM"));
        signoffDTO.setType(DRBO_Base.readInt(cursor, "SIGNOFF_TYPE"));
        signoffDTO.setHosptial(DRBO_Base.readString(cursor, "SIGNOFF_HOSPITAL"));
        signoffDTO.setDob(DRBO_Base.readDate(cursor,"SIGNOFF_DOB"));
        signoffDTO.setName(DRBO_Base.readString(cursor,"SIGNOFF_NAME"));
        signoffDTO.setSsn(DRBO_Base.readString(cursor,"SIGNOFF_SSN"));
        signoffDTO.setReferrer(DRBO_Base.readString(cursor,"SIGNOFF_REFERRER"));
        signoffDTO.setGuid(DRBO_Base.readString(cursor,"SIGNOFF_GUID"));
        signoffDTO.setJson(DRBO_Base.readString(cursor,"SIGNOFF_JSON"));

        return(signoffDTO);
    }

    /**
     * Inserts each record in list order; existing GUIDs are skipped by add, and nothing is updated
     * or removed.
     */
    public static void sync(List<DRDTO_Signoff> signoffDTOList)
    {
        for (DRDTO_Signoff signoffDTO : signoffDTOList)
        {
            DRBO_Signoff.add(signoffDTO);
        }
    }


    /**
     * True for one or more rows with this GUID; the GUID is quote-escaped before it goes into the
     * literal.
     */
    public static boolean exists(String guid)
    {
        String sql = "SELECT COUNT(*) AS COUNTED FROM DRC_SIGNOFF WHERE SIGNOFF_GUID = '"+ escapeSql(guid) +"'";
        int count = DRBO_Base.readInteger(sql, "COUNTED");
    
        boolean exists = (count > 0);
    
        return(exists);
    }

    /**
     * Only inserts: a record whose GUID is already stored stays as it is, even if the incoming
     * fields differ.
     */
    public static void add(DRDTO_Signoff dto)
    {
        if( exists(dto.getGuid()) )
        {
            return;
        }

        SQLiteDatabase      sqLiteDB    = SqlController.getDatabase();

        ContentValues   data        = new ContentValues();

        data.put("SIGNOFF_MRN", DRBO_Base.checkString(dto.getMrn()));
        data.put("SIGNOFF_DOA", DRBO_Base.checkDate(dto.getDoa()));
        data.put("SIGNOFF_ROOM", DRBO_Base.checkString(dto.getRoom()));
        data.put("SIGNOFF_TYPE", DRBO_Base.checkInt(dto.getType().id()));
        data.put("SIGNOFF_HOSPITAL", DRBO_Base.checkString(dto.getHosptial()));
        data.put("SIGNOFF_DOB", DRBO_Base.checkDate(dto.getDob()));
        data.put("SIGNOFF_NAME", DRBO_Base.checkString(dto.getName()));
        data.put("SIGNOFF_SSN", DRBO_Base.checkString(dto.getSsn()));
        data.put("SIGNOFF_REFERRER", DRBO_Base.checkString(dto.getReferrer()));
        data.put("SIGNOFF_GUID", DRBO_Base.checkString(dto.getGuid()));
        data.put("SIGNOFF_JSON", DRBO_Base.checkString(dto.getJson()));

        // Passing null as the null-column hack is fine here because the ContentValues always holds
        // columns.
        String    nullField   = null;

        sqLiteDB.insert("DRC_SIGNOFF",
                        nullField,
                        data);
    }

    public static int getSignoffCount()
    {
        String  selectStatement = "SELECT COUNT(*) AS COUNTED FROM DRC_SIGNOFF";
        int     count           = DRBO_Base.readInteger(selectStatement, "COUNTED");

        return(count);
    }

    /**
     * Returns all sign-offs sorted by SIGNOFF_NAME.
     */
    public static List<DRDTO_Signoff> getSignoffs()
    {
        String sql = "SELECT * FROM DRC_SIGNOFF ORDER BY SIGNOFF_NAME";

        ArrayList<DRDTO_Signoff> dtos = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Signoff>()
        {
            @Override
            public DRDTO_Signoff readDTO(Cursor cursor)
            {
                return(readObject(cursor));
            }
        });

        return( dtos );
    }
    /**
     * Deletes each row carrying the record's GUID.
     */
    private static void remove(DRDTO_Signoff dto)
    {
        String  whereClause = "SIGNOFF_GUID = '" + escapeSql(dto.getGuid()) + "'";
        DRBO_Base.executeUpdate("DELETE FROM DRC_SIGNOFF WHERE " + whereClause );
    }

    //***
    //*** Doubles single quotes so a value can sit inside a quoted SQL literal.
    //***
    private static String escapeSql(String value)
    {
        return( value == null ? null : value.replace("'", "''") );
    }

}
