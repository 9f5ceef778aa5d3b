/*
 * Keeps the user's favorite procedure (CPT) and diagnosis (ICD) codes in the local tables
 * DRC_FAVORITE_V2_CPT and DRC_FAVORITE_V2_ICD, and marks the rows that must go to the server.
 * Local edits set NEEDS_SYNC, getAllForSync collects those rows, and sync with commit applies
 * records from the server by deleting, inserting or updating. Most writes first hand the same
 * change to DRBO_RefData, and several then call DRBO_RefData.refreshFavoriteIDValues, so the two
 * stores change together. The table comes from the precise type (diagnosis means ICD) or, on the
 * insert and update paths, from the coarse data type.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_RefDataFavorite;
import com.garrolor.cloud.android.business.dto.RefDataTypeEnum;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_RefDataFavorite
{
    /**
     * Empties both favorite tables and the hospital favorites table so a full resync can refill
     * them; nothing is passed to DRBO_RefData here.
     */
    public static void prepForResync()
    {
        DRBO_Base.executeUpdate("DELETE FROM DRC_FAVORITE_V2_CPT", SqlController.getDatabase(), null);
        DRBO_Base.executeUpdate("DELETE FROM DRC_FAVORITE_V2_ICD", SqlController.getDatabase(), null);
        DRBO_Base.executeUpdate("DELETE FROM DRC_HOSPITAL_FAVORITES", SqlController.getDatabase(), null);
    }

    /**
     * Applies one favorite from the server. It looks the row up by client GUID in the table for
     * the precise type; a negative id marks the DTO as new, so commit inserts it, and otherwise
     * commit updates the row found. NEEDS_SYNC is cleared because the data came from the server.
     * The coarse type is set from the precise one because the insert and update paths pick their
     * table by it.
     */
    public static void sync(DRDTO_RefDataFavorite dto)
    {
        boolean isIcd = (dto.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeDiagnosis);
        String query = String.format("SELECT %s_ID AS ITEM_ID FROM DRC_FAVORITE_V2_%s WHERE ITEM_GUID = '%s'",
                isIcd ? "ICD" : "CPT",
                isIcd ? "ICD" : "CPT",
                DRBO_Base.checkGuid(dto.getClientGuid()));
        int itemId = DRBO_Base.readInteger(query, "ITEM_ID");
        dto.setNeedsSync(false);
        dto.setDataId(itemId);
        dto.setNew(itemId < 0);
        dto.setDataType(dto.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeDiagnosis ? RefDataTypeEnum.RefDataICD : RefDataTypeEnum.RefDataCPT);
        
        commit(dto);
    }

    /**
     * A server-deleted record is removed outright without a sync flag, and only when it has a
     * positive local id, so a deleted record never stored here is ignored. A live record is
     * inserted when new and otherwise updated by client GUID.
     */
    public static void commit(DRDTO_RefDataFavorite existing)
    {
        if( existing.isServerDeleted() )
        {
            if( existing.getDataId() > 0 )
            {
                deleteFavoriteWithoutSync(existing);
            }
        }
        else
        {
            if( existing.isNew() )
            {
                addRefDataFavorite(existing);
            }
            else
            {
                updateRefDataFavorite(existing);
            }
        }
    }

    /**
     * Soft-deletes by code and flags the deletion for upload.
     */
    public static void deleteFavorite(DRDTO_RefDataFavorite dto)
    {
        deleteRefDataFavoriteByCode(dto.getFavoriteCode(), dto.getPreciseDataType());
    }
    public static void deleteFavoriteWithoutSync(DRDTO_RefDataFavorite dto)
    {
        deleteRefDataFavoriteByCode(dto.getFavoriteCode(), dto.getPreciseDataType(), false);
    }

    /**
     * Builds a DTO from common columns through readCommonData, then CPT_ID and CODE_VALUE.
     */
    public static DRDTO_RefDataFavorite readObject(Cursor cursor)
    {
        DRDTO_RefDataFavorite dto = new DRDTO_RefDataFavorite();

        DRBO_Base.readCommonData(dto, cursor);
        dto.setCptId(DRBO_Base.readInt(cursor, "CPT_ID"));
        dto.setFavoriteCode(DRBO_Base.readString(cursor, "CODE_VALUE"));

        return(dto);
    }

    /**
     * Makes a new local favorite with the current year as version and NEEDS_SYNC set, deriving
     * both type fields from the one precise type. Adding the same code twice leaves one live row,
     * because addRefDataFavorite returns early when exists finds it.
     */
    public static void addRefDataFavoriteByCode(String ref, RefDataTypePreciseEnum type)
    {
        DRDTO_RefDataFavorite favorite = new DRDTO_RefDataFavorite();

        favorite.setVersion(TimeController.getYear(TimeController.now()));
        favorite.setFavoriteCode(ref);
        favorite.prepare();
        favorite.setNeedsSync(true);
        favorite.setDataType(type == RefDataTypePreciseEnum.RefDataTypeDiagnosis ? RefDataTypeEnum.RefDataICD : RefDataTypeEnum.RefDataCPT);
        favorite.setPreciseDataType(type);
        addRefDataFavorite(favorite);

        DRBO_RefData.refreshFavoriteIDValues();
    }
    /**
     * Rewrites the row matched by ITEM_GUID; ITEM_GUID and SELECTION_TYPE stay as they are, and
     * ORDER_ID is reset to -1 just as on insert.
     */
    public static void updateRefDataFavorite(DRDTO_RefDataFavorite existingDTO)
    {
        DRBO_RefData.updateRefDataFavorite(existingDTO);

        SQLiteDatabase sqLiteDB = SqlController.getDatabase();

        ContentValues data = new ContentValues();

        data.put("SERVER_GUID", DRBO_Base.checkGuid(existingDTO.getServerGuid()));
        data.put("LAST_UPDATED", DRBO_Base.checkDate(existingDTO.getClientLastUpdated()));
        data.put("CUSTOM_NAME", DRBO_Base.checkString(existingDTO.getCustomName()));
        data.put("NEEDS_SYNC", DRBO_Base.checkBOOL(existingDTO.isNeedsSync()));
        data.put("LOCAL_DELETED", DRBO_Base.checkBOOL(existingDTO.isLocallyDeleted()));
        data.put("CODE_VALUE", DRBO_Base.checkString(existingDTO.getFavoriteCode()));
        data.put("ORDER_ID", DRBO_Base.checkInt(-1));
        data.put("VERSION", DRBO_Base.checkInt(existingDTO.getVersion()));
        data.put("COUNT_USE", DRBO_Base.checkInt(existingDTO.getCountUse()));

        sqLiteDB.update(existingDTO.getDataType() == RefDataTypeEnum.RefDataCPT ? "DRC_FAVORITE_V2_CPT" : "DRC_FAVORITE_V2_ICD", data,
                "ITEM_GUID=?", new String[]{existingDTO.getClientGuid()});
        DRBO_RefData.refreshFavoriteIDValues();
    }
    /**
     * Renames each row with this code in one table and flags it for sync; rows are matched by
     * CODE_VALUE, not GUID, and no id refresh follows.
     */
    public static void updateRefDataFavoriteTitle(String ref, String title, boolean isCPT)
    {
        DRBO_RefData.updateRefDataFavoriteTitle(ref, title, isCPT);

        SQLiteDatabase sqLiteDB = SqlController.getDatabase();

        ContentValues data = new ContentValues();

        data.put("CUSTOM_NAME", DRBO_Base.checkString(title));
        data.put("NEEDS_SYNC", DRBO_Base.checkBOOL(true));
        sqLiteDB.update(isCPT ? "DRC_FAVORITE_V2_CPT" : "DRC_FAVORITE_V2_ICD", data, "CODE_VALUE=?", new String[]{ref});
        }
    /**
     * A soft-deleted row does not count for exists, so re-adding a deleted code inserts a second
     * row beside it. SELECTION_TYPE holds the precise type's id, which the sync readers turn back
     * into the type through RefDataTypePreciseEnum.find.
     */
    public static void addRefDataFavorite(DRDTO_RefDataFavorite existingDTO)
    {
        if( exists(existingDTO.getFavoriteCode(), existingDTO.getPreciseDataType()) )
        {
            return;
        }
    
        DRBO_RefData.addRefDataFavorite(existingDTO);
    
        SQLiteDatabase sqLiteDB = SqlController.getDatabase();
    
        ContentValues data = new ContentValues();
    
        data.put("ITEM_GUID", DRBO_Base.checkGuid(existingDTO.getClientGuid()));
        data.put("SERVER_GUID", DRBO_Base.checkGuid(existingDTO.getServerGuid()));
        data.put("LAST_UPDATED", DRBO_Base.checkDate(existingDTO.getClientLastUpdated()));
        data.put("NEEDS_SYNC", DRBO_Base.checkBOOL(existingDTO.isNeedsSync()));
        data.put("LOCAL_DELETED", DRBO_Base.checkBOOL(existingDTO.isLocallyDeleted()));
        data.put("CODE_VALUE", DRBO_Base.checkString(existingDTO.getFavoriteCode()));
        data.put("SELECTION_TYPE", DRBO_Base.checkInt(existingDTO.getPreciseDataType().id()));
        data.put("ORDER_ID", DRBO_Base.checkInt(-1));
        data.put("CUSTOM_NAME", DRBO_Base.checkString(existingDTO.getCustomName()));
        data.put("VERSION", DRBO_Base.checkInt(existingDTO.getVersion()));
        data.put("COUNT_USE", DRBO_Base.checkInt(existingDTO.getCountUse()));
    
        sqLiteDB.insert(existingDTO.getDataType() == RefDataTypeEnum.RefDataCPT ? "DRC_FAVORITE_V2_CPT" : "DRC_FAVORITE_V2_ICD", null, data);
    }

    public static void deleteRefDataFavoriteByCode(String ref, RefDataTypePreciseEnum refType)
    {
        deleteRefDataFavoriteByCode(ref, refType, true);
    }
    /**
     * With sync true the rows are kept but set LOCAL_DELETED = 1 and NEEDS_SYNC = 1, so the
     * deletion is uploaded later; with sync false they are deleted outright. The code is
     * quote-escaped, so O'X is written as 'O''X' in the SQL.
     */
    public static void deleteRefDataFavoriteByCode(String ref, RefDataTypePreciseEnum refType, boolean sync)
    {
        DRBO_RefData.deleteRefDataFavoriteByCode(ref, refType, sync);
        String sql = sync ? String.format("UPDATE DRC_FAVORITE_V2_%s SET LOCAL_DELETED = 1 , NEEDS_SYNC = %d WHERE CODE_VALUE = '%s'",
                                          (refType == RefDataTypePreciseEnum.RefDataTypeDiagnosis ? "ICD" : "CPT"),
                                          (sync ? 1 : 0),
                                          escapeSql(ref))
                          : String.format("DELETE FROM DRC_FAVORITE_V2_%s WHERE CODE_VALUE = '%s'",
                                          (refType == RefDataTypePreciseEnum.RefDataTypeDiagnosis ? "ICD" : "CPT"),
                                          escapeSql(ref));
        DRBO_Base.executeUpdate(sql);

        DRBO_RefData.refreshFavoriteIDValues();
    }


    /**
     * Counts live rows (LOCAL_DELETED = 0) with this code and selection type; the result is true
     * only for a count of exactly one, so zero or several matches both give false.
     */
    public static boolean exists(String ref, RefDataTypePreciseEnum type)
    {
        String query = String.format("SELECT COUNT(*) AS COUNTED FROM DRC_FAVORITE_V2_%s WHERE SELECTION_TYPE = %d AND CODE_VALUE = '%s' AND LOCAL_DELETED = 0",
                type == RefDataTypePreciseEnum.RefDataTypeDiagnosis ? "ICD" : "CPT",
                type.id(),
                escapeSql(ref));
        int count = DRBO_Base.readInteger(query, "COUNTED");

        return( count == 1 );
    }

    /**
     * Returns null unless exactly one row of the ICD or CPT favorite table has this id.
     */
    public static DRDTO_RefDataFavorite getRefDataFavorite(int dataId, boolean isIcd)
    {
        String sql = String.format("SELECT * FROM DRC_FAVORITE_V2_%s WHERE %s_ID = %d", isIcd ? "ICD" : "CPT", isIcd ? "ICD" : "CPT", dataId);

        ArrayList<DRDTO_RefDataFavorite> dtos = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_RefDataFavorite>()
        {
            @Override
            public DRDTO_RefDataFavorite readDTO(Cursor cursor)
            {
                return (readObject(cursor));
            }
        });

        if( dtos.size() == 1 )
        {
            return(dtos.get(0));
        }
        else
        {
            return(null);
        }
    }


    public static ArrayList<String> getICDFavoriteGuids()
    {
        ArrayList<String> guids = DRBO_Base.readListOfStrings("SELECT FAVORITE_GUID FROM DRC_FAVORITE_ICD", "FAVORITE_GUID");
        return( guids );
    }
    public static ArrayList<String> getCPTFavoriteGuids()
    {
        ArrayList<String> guids = DRBO_Base.readListOfStrings("SELECT FAVORITE_GUID FROM DRC_FAVORITE_CPT", "FAVORITE_GUID");
        return( guids );
    }

    /**
     * Ids come from DRC_FAVORITE_ICD, but each DTO is loaded from DRC_FAVORITE_V2_ICD; an id
     * without exactly one matching row adds a null entry, so callers must expect nulls.
     */
    public static ArrayList<DRDTO_RefDataFavorite> getICDFavorites()
    {
        String sql = String.format("SELECT ICD_ID FROM DRC_FAVORITE_ICD");
        
        ArrayList<Integer> ids = DRBO_Base.readListOfIntegers(sql, "ICD_ID");
        
        ArrayList<DRDTO_RefDataFavorite> dtos = new ArrayList<DRDTO_RefDataFavorite>();
        
        for( Integer id: ids )
        {
            DRDTO_RefDataFavorite dto = DRBO_RefDataFavorite.getRefDataFavorite(id.intValue(), true);
            dtos.add(dto);
        }
        
        return(dtos);
    }

    /**
     * Same as getICDFavorites, for the CPT tables.
     */
    public static ArrayList<DRDTO_RefDataFavorite> getCPTFavorites()
    {
        String sql = String.format("SELECT CPT_ID FROM DRC_FAVORITE_CPT");

        ArrayList<Integer> ids = DRBO_Base.readListOfIntegers(sql, "CPT_ID");

        ArrayList<DRDTO_RefDataFavorite> dtos = new ArrayList<DRDTO_RefDataFavorite>();

        for( Integer id: ids )
        {
            DRDTO_RefDataFavorite dto = DRBO_RefDataFavorite.getRefDataFavorite(id.intValue(), false);
            dtos.add(dto);
        }

        return( dtos );
    }

    /**
     * CPT rows come first in the result, then ICD rows.
     */
    public static ArrayList<DRDTO_RefDataFavorite> getAllForSync()
    {
        ArrayList<DRDTO_RefDataFavorite> dtos = new ArrayList<DRDTO_RefDataFavorite>();

        ArrayList<DRDTO_RefDataFavorite> cpt = getCPTForSync();
        dtos.addAll(cpt);

        ArrayList<DRDTO_RefDataFavorite> icd = getICDForSync();
        dtos.addAll(icd );

        return( dtos );
    }

    /**
     * Takes each ICD row flagged NEEDS_SYNC, soft-deleted ones included, so deletions get uploaded
     * too. The id column is also selected as ID_VALUE, and the reader restores the precise type,
     * code, custom name and use count.
     */
    public static ArrayList<DRDTO_RefDataFavorite> getICDForSync()
    {
        String tableName = "ICD";

        String sql = String.format("SELECT %s_ID AS ID_VALUE , * FROM DRC_FAVORITE_V2_%s WHERE NEEDS_SYNC = 1",
                tableName, tableName);

        ArrayList<DRDTO_RefDataFavorite> dtos = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_RefDataFavorite>()
        {
            @Override
            public DRDTO_RefDataFavorite readDTO(Cursor cursor)
            {
                DRDTO_RefDataFavorite dto = new DRDTO_RefDataFavorite();

                DRBO_Base.readCommonData(dto, cursor);

                dto.setPreciseDataType(RefDataTypePreciseEnum.find(DRBO_Base.readInt(cursor, "SELECTION_TYPE")));
                dto.setFavoriteCode(DRBO_Base.readString(cursor, "CODE_VALUE"));
                dto.setCustomName(DRBO_Base.readString(cursor, "CUSTOM_NAME"));
                dto.setCountUse(DRBO_Base.readInt(cursor, "COUNT_USE"));

                return(dto);
            }
        });

        return( dtos );
    }

    /**
     * Same query and reader as getICDForSync, against the CPT table.
     */
    public static ArrayList<DRDTO_RefDataFavorite> getCPTForSync()
    {
        String tableName = "CPT";

        String sql = String.format("SELECT %s_ID AS ID_VALUE , * FROM DRC_FAVORITE_V2_%s WHERE NEEDS_SYNC = 1",
                tableName, tableName);

        ArrayList<DRDTO_RefDataFavorite> dtos = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_RefDataFavorite>()
        {
            @Override
            public DRDTO_RefDataFavorite readDTO(Cursor cursor)
            {
                DRDTO_RefDataFavorite dto = new DRDTO_RefDataFavorite();

                DRBO_Base.readCommonData(dto, cursor);

                dto.setPreciseDataType(RefDataTypePreciseEnum.find(DRBO_Base.readInt(cursor, "SELECTION_TYPE")));
                dto.setFavoriteCode(DRBO_Base.readString(cursor, "CODE_VALUE"));
                dto.setCustomName(DRBO_Base.readString(cursor, "CUSTOM_NAME"));
                dto.setCountUse(DRBO_Base.readInt(cursor, "COUNT_USE"));

                return(dto);
            }
        });

        return( dtos );
    }

    /**
     * Reads the current COUNT_USE and writes back that value plus one, so 4 becomes 5. It also
     * sets NEEDS_SYNC on each row with this code in the table chosen by the coarse type.
     */
    public static void useRefDataFavorite(String code, RefDataTypeEnum refType)
    {
        DRBO_RefData.useRefDataFavorite(code, refType);

        String query = String.format("SELECT COUNT_USE FROM %s WHERE CODE_VALUE = '%s'",
                refType == RefDataTypeEnum.RefDataCPT ? "DRC_FAVORITE_V2_CPT" : "DRC_FAVORITE_V2_ICD",
                escapeSql(code));
        int useCount = DRBO_Base.readInteger(query, "COUNT_USE", SqlController.getDatabase(), null);

        DRBO_Base.executeUpdate(String.format("UPDATE %s SET COUNT_USE = %d , NEEDS_SYNC = 1 WHERE CODE_VALUE = '%s'",
                refType == RefDataTypeEnum.RefDataCPT ? "DRC_FAVORITE_V2_CPT" : "DRC_FAVORITE_V2_ICD",
                useCount+1,
                escapeSql(code)));
    }

    //***
    //*** Doubles single quotes so a value can sit inside a quoted SQL literal.
    //***
    private static String escapeSql(String value)
    {
        return( value == null ? null : value.replace("'", "''") );
    }
}
