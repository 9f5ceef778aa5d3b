/*
 * Serves reference-data lookups and the favourite state stored beside them, across two databases:
 * the reference database from DRSQL_RefDatabase (codes, modifiers, hospitals, hospital and
 * modifier-group favourites) and the local database from SqlController (rounds and code
 * favourites). Each public method builds SQL and runs it through refSelect or localSelect, which
 * pass every cursor row to a DRBO_IDataReader in readAll. No query spans both databases, so code
 * results are joined in Java: findCode fetches reference rows and applyFavorite marks them from
 * readCodeFavorites. User changes to favourites go through setFavorite and server changes through
 * syncFavorite; both update a row matched by guid and insert only when nothing matched.
 * refreshFavoriteIDValues rewrites ORDER_ID, which the favourite lists then follow.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.CLLocation;
import com.garrolor.cloud.android.business.dto.DRDTO_CPTModifier;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_RefDataFavorite;
import com.garrolor.cloud.android.business.dto.RefDataTypeEnum;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads the reference database (ICD and CPT codes, CPT modifiers, hospitals) and keeps the user's
 * state stored there: personal and group hospital favourites, CPT modifier group favourites and
 * hospitals sent by the server.
 *
 * Code favourites are not kept here. They live in the local tables DRC_FAVORITE_V2_CPT and
 * DRC_FAVORITE_V2_ICD, which DRBO_RefDataFavorite writes; this class reads them to mark and list
 * favourite codes and keeps their ORDER_ID numbering.
 *
 * Guids are stored lowercase, as DRBO_Base.checkGuid writes them, and looked up the same way.
 */
public class DRBO_RefData extends DRBO_Base
{
    // Search results are cut off here so a short term cannot list a whole code set.
    private static final int SEARCH_LIMIT = 200;

    // A hospital row plus IS_FAVORITE: 1 when the user has a live personal favourite for it.
    private static final String HOSPITAL_SELECT = "SELECT H.* , EXISTS (SELECT 1 FROM DRC_FAVORITE_HOSPITAL F WHERE F.HOSPITAL_GUID = H.HOSPITAL_GUID AND F.IS_PERSONAL = 1 AND F.LOCAL_DELETED = 0) AS IS_FAVORITE FROM DRC_HOSPITAL H";
    /**
     * HOSPITAL_ID breaks ties between names that compare equal without case, so hospitals with the
     * same name never swap places from one call to the next.
     */
    private static final String HOSPITAL_ORDER = " ORDER BY H.HOSPITAL_NAME COLLATE NOCASE , H.HOSPITAL_ID";

    // A modifier group plus IS_FAVORITE: 1 when the group has a live favourite.
    private static final String GROUP_SELECT = "SELECT G.GROUP_ID AS GROUP_ID , G.GROUP_GUID AS GROUP_GUID , G.GROUP_NAME AS GROUP_NAME , EXISTS (SELECT 1 FROM DRC_FAVORITE_CPT_MODIFIER_GROUP F WHERE F.GROUP_GUID = G.GROUP_GUID AND F.LOCAL_DELETED = 0) AS IS_FAVORITE FROM DRC_CPT_MODIFIER_GROUP G";

    /*****
     *
     * Codes
     *
     *****/

    /**
     * Codes whose code starts with the text (dots ignored, so "e119" finds E11.9) or whose names
     * contain it, case-insensitively, ordered by code. A Diagnosis type searches ICD codes, any
     * other type CPT codes. Favourites of that type are marked.
     */
    public static ArrayList<DRDTO_RefData> search(String text, RefDataTypePreciseEnum type)
    {
        // A blank term would become the pattern "%" and match every code, so it returns an empty
        // list instead.
        if( text == null || text.trim().length() == 0 )
        {
            return new ArrayList<DRDTO_RefData>();
        }

        // Escaping comes before the dots are removed and the wildcards are added, so only the
        // added % acts as a wildcard. For example, " e11.9 " gives the code pattern "e119%" and
        // the name pattern "%e11.9%".
        String term = escapeLike(text.trim());
        String codeTerm = term.replace(".", "") + "%";
        String nameTerm = "%" + term + "%";

        // REPLACE strips the dots from the stored code too, so "E11.9" is compared as "E119".
        // SQLite's LIKE ignores ASCII case. LIMIT applies after ORDER BY, so the result is the
        // first 200 matches by code, not an arbitrary 200.
        String sql = codeSelect(type) + " WHERE REPLACE(CODE_VALUE, '.', '') LIKE ? ESCAPE '\\'" +
                " OR SHORT_NAME LIKE ? ESCAPE '\\' OR MEDIUM_NAME LIKE ? ESCAPE '\\' OR LONG_NAME LIKE ? ESCAPE '\\'" +
                " ORDER BY CODE_VALUE LIMIT " + SEARCH_LIMIT;

        // The arguments bind in the order of the placeholders: the code pattern first, then the
        // name pattern for each of the three name columns.
        ArrayList<DRDTO_RefData> items = refSelect(sql, new String[]{codeTerm, nameTerm, nameTerm, nameTerm}, codeReader(type));

        // Favourites live in the local database, so they are read once per search and matched in
        // Java by exact code value, dots included.
        Map<String, DRDTO_RefDataFavorite> favorites = readCodeFavorites(type);
        for( DRDTO_RefData item : items )
        {
            // applyFavorite ignores a null favourite, so codes that are not favourites keep their
            // default unmarked state.
            applyFavorite(item, favorites.get(item.getCode()));
        }

        return items;
    }

    /**
     * A new object on every call, or null when the reference data has no such CPT code.
     */
    public static DRDTO_RefData getCPTCode(String code)
    {
        return getCode(code, RefDataTypePreciseEnum.RefDataTypeProcedure);
    }

    /**
     * A new object on every call, or null when the reference data has no such ICD code.
     */
    public static DRDTO_RefData getICDCode(String code)
    {
        return getCode(code, RefDataTypePreciseEnum.RefDataTypeDiagnosis);
    }

    /**
     * The live CPT favourites of the given type in ORDER_ID order. Favourites whose code is not in
     * the reference data are left out. A non-empty filter keeps only items whose code, names or
     * custom name contain it, case-insensitively.
     */
    public static ArrayList<DRDTO_RefData> getCPTFavorites(RefDataTypePreciseEnum type, String filter)
    {
        // The type is passed on unchanged: a Diagnosis type reads the ICD table, and any other
        // type reads DRC_FAVORITE_V2_CPT limited to that type's SELECTION_TYPE.
        return getFavorites(type, filter);
    }

    /**
     * The live ICD favourites, as getCPTFavorites.
     */
    public static ArrayList<DRDTO_RefData> getICDFavorites(String filter)
    {
        return getFavorites(RefDataTypePreciseEnum.RefDataTypeDiagnosis, filter);
    }

    /**
     * The distinct diagnoses of the hospitalization's rounds, most recent round first, as new
     * items: no client guid, not yet stored, ready to be added to a new round. Names come from
     * the reference data; a code it no longer has keeps the names stored with the round.
     */
    public static ArrayList<DRDTO_RefData> getUniqueICDsForNewEncounter(int hospitalizationId)
    {
        // Runs on the local database. A round whose LOCAL_DELETED is NULL counts as live. Rounds
        // are sorted newest first by time seen, or by date when no time is set, with ROUND_ID
        // breaking ties; ITEM_ORDER keeps each round's diagnosis order, so the first row for a
        // code comes from its most recent round.
        String sql = "SELECT D.CODE_VALUE , D.ICD_GUID , D.SHORT_NAME , D.MEDIUM_NAME FROM DRC_ROUND_DIAGNOSIS D" +
                " INNER JOIN DRC_ROUND R ON R.ROUND_ID = D.ROUND_ID" +
                " WHERE R.HOSPITALIZATION_ID = ? AND D.LOCAL_DELETED = 0 AND (R.LOCAL_DELETED IS NULL OR R.LOCAL_DELETED = 0)" +
                " ORDER BY COALESCE(R.ROUND_TIME_SEEN, R.ROUND_DATE) DESC , R.ROUND_ID DESC , D.ITEM_ORDER";

        // The id is bound as text because rawQuery takes only string arguments.
        ArrayList<DRDTO_RefData> rows = localSelect(sql, new String[]{Integer.toString(hospitalizationId)}, new DRBO_IDataReader<DRDTO_RefData>()
        {
            @Override
            public DRDTO_RefData readDTO(Cursor cursor)
            {
                DRDTO_RefData item = new DRDTO_RefData();
                item.setCode(readString(cursor, "CODE_VALUE"));
                item.setGuid(readString(cursor, "ICD_GUID"));
                item.setShortName(readString(cursor, "SHORT_NAME"));
                item.setMediumName(readString(cursor, "MEDIUM_NAME"));
                // Rounds store no long name; DRBO_Rounds shows the short name in its place too.
                item.setLongName(item.getShortName());
                item.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
                item.setDataType(RefDataTypeEnum.RefDataICD);
                return item;
            }
        });

        // LinkedHashMap keeps the first-seen order, and later repeats of a code are skipped. For
        // example, a newer round with E11.9 and I10 and an older round with I10 and J45 give
        // E11.9, I10, J45.
        Map<String, DRDTO_RefData> unique = new LinkedHashMap<String, DRDTO_RefData>();
        for( DRDTO_RefData row : rows )
        {
            if( !unique.containsKey(row.getCode()) )
            {
                // findCode makes one reference query per distinct code. A found row replaces the
                // round row, bringing the reference names, data id and REF_GUID. Otherwise the
                // round row is kept with the ICD_GUID stored on the round.
                DRDTO_RefData reference = findCode(row.getCode(), RefDataTypePreciseEnum.RefDataTypeDiagnosis);
                unique.put(row.getCode(), reference != null ? reference : row);
            }
        }

        // Marks are applied after de-duplication, so each distinct code is marked once, whichever
        // object was kept for it.
        Map<String, DRDTO_RefDataFavorite> favorites = readCodeFavorites(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
        ArrayList<DRDTO_RefData> items = new ArrayList<DRDTO_RefData>(unique.values());
        for( DRDTO_RefData item : items )
        {
            applyFavorite(item, favorites.get(item.getCode()));
        }

        return items;
    }

    /*****
     *
     * Code favourites: DRBO_RefDataFavorite calls these before it changes the local favourite
     * tables. The reference database holds no copy of code favourites, so there is nothing to
     * change here; the lists above read the local tables directly.
     *
     *****/

    public static void addRefDataFavorite(DRDTO_RefDataFavorite favorite)
    {
    }

    public static void updateRefDataFavorite(DRDTO_RefDataFavorite favorite)
    {
    }

    public static void updateRefDataFavoriteTitle(String code, String title, boolean isCPT)
    {
    }

    public static void deleteRefDataFavoriteByCode(String code, RefDataTypePreciseEnum type, boolean sync)
    {
    }

    public static void useRefDataFavorite(String code, RefDataTypeEnum type)
    {
    }

    /**
     * Numbers the live favourites 0, 1, 2... in ORDER_ID, separately for each favourite type, most
     * used first and then by code. Deleted favourites get -1. Only rows whose number changes are
     * written.
     */
    public static void refreshFavoriteIDValues()
    {
        // Each table is renumbered on its own, keyed by that table's own primary key column.
        refreshFavoriteOrder("DRC_FAVORITE_V2_CPT", "CPT_ID");
        refreshFavoriteOrder("DRC_FAVORITE_V2_ICD", "ICD_ID");
    }

    /**
     * Carries CPT favourites over to the current year: live favourites stamped with an earlier
     * year (VERSION) whose code the reference data still has are stamped with this year. Those
     * whose code is gone keep their year and stay out of the favourites list.
     */
    public static void checkCPTFavoritesForNewYear()
    {
        // The year is bound as text, like every rawQuery and update argument here.
        String year = Integer.toString(TimeController.getCurrentYear());

        // DISTINCT means each code is checked against the reference data once, even when several
        // selection types hold it.
        ArrayList<String> codes = localSelect("SELECT DISTINCT CODE_VALUE FROM DRC_FAVORITE_V2_CPT WHERE LOCAL_DELETED = 0 AND (VERSION IS NULL OR VERSION < ?)",
                new String[]{year}, new DRBO_IDataReader<String>()
        {
            @Override
            public String readDTO(Cursor cursor)
            {
                return readString(cursor, "CODE_VALUE");
            }
        });

        SQLiteDatabase db = SqlController.getDatabase();
        for( String code : codes )
        {
            // A code the reference data no longer has keeps its old VERSION. getFavorites already
            // drops it, because findCode returns null for it.
            if( findCode(code, RefDataTypePreciseEnum.RefDataTypeProcedure) == null )
            {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("VERSION", checkInt(TimeController.getCurrentYear()));
            // The update repeats the year condition, so it changes only rows still behind. It
            // covers every selection type holding the code.
            db.update("DRC_FAVORITE_V2_CPT", values, "CODE_VALUE = ? AND LOCAL_DELETED = 0 AND (VERSION IS NULL OR VERSION < ?)", new String[]{code, year});
        }
    }

    /*****
     *
     * Hospitals
     *
     *****/

    /**
     * The hospitals with these guids, by name. Null and empty guids are skipped.
     */
    public static ArrayList<DRDTO_Hospital> getHospitalsByGuids(List<String> guids)
    {
        ArrayList<String> args = new ArrayList<String>();
        if( guids != null )
        {
            for( String guid : guids )
            {
                // Guids are normalised before both the duplicate check and the binding, so
                // mixed-case or repeated inputs bind once in the stored form.
                if( guid != null && guid.length() > 0 && !args.contains(checkGuid(guid)) )
                {
                    args.add(checkGuid(guid));
                }
            }
        }
        // With no usable guid, it returns an empty list without querying.
        if( args.isEmpty() )
        {
            return new ArrayList<DRDTO_Hospital>();
        }

        // For 3 guids, placeholders gives "?,?,?". Unlike the search and favourite lists, there is
        // no LOCAL_DELETED filter, so locally deleted hospitals are returned as well.
        String sql = HOSPITAL_SELECT + " WHERE H.HOSPITAL_GUID IN (" + placeholders(args.size()) + ")" + HOSPITAL_ORDER;
        return refSelect(sql, args.toArray(new String[args.size()]), hospitalReader());
    }

    /**
     * The guids of the hospitals with these numeric ids (as text). Ids that are not numbers are
     * skipped.
     */
    public static ArrayList<String> getHospitalGuidsById(List<String> ids)
    {
        ArrayList<String> args = new ArrayList<String>();
        if( ids != null )
        {
            for( String id : ids )
            {
                try
                {
                    // Parsing and printing again normalises the text, so " 007 " binds as "7".
                    // Repeated ids are not removed, which an IN list tolerates. The result follows
                    // database order, not the input order.
                    args.add(Integer.toString(Integer.parseInt(id.trim())));
                }
                catch( RuntimeException e )
                {
                    // Null or not a number, so not a hospital id
                }
            }
        }
        if( args.isEmpty() )
        {
            return new ArrayList<String>();
        }

        String sql = "SELECT HOSPITAL_GUID FROM DRC_HOSPITAL WHERE HOSPITAL_ID IN (" + placeholders(args.size()) + ")";
        return refSelect(sql, args.toArray(new String[args.size()]), new DRBO_IDataReader<String>()
        {
            @Override
            public String readDTO(Cursor cursor)
            {
                return readString(cursor, "HOSPITAL_GUID");
            }
        });
    }

    /**
     * Hospitals whose latitude and longitude both lie within range degrees of the location,
     * nearest first. Hospitals without coordinates are never near; a null location (position not
     * known yet) gives an empty list.
     */
    public static ArrayList<DRDTO_Hospital> findNearByHospitals(CLLocation location, double range)
    {
        // Without a position there is nothing to measure from, so no query runs.
        if( location == null )
        {
            return new ArrayList<DRDTO_Hospital>();
        }
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        // The box is inclusive at its edges. For example, latitude 40.0 and range 0.5 give 39.5 to
        // 40.5. The casts make the text-bound limits compare as numbers. NULL coordinates, which
        // putPosition writes for EMPTY_POSITION, never satisfy BETWEEN.
        String sql = HOSPITAL_SELECT + " WHERE H.LOCAL_DELETED = 0" +
                " AND H.LATITUDE BETWEEN CAST(? AS REAL) AND CAST(? AS REAL)" +
                " AND H.LONGITUDE BETWEEN CAST(? AS REAL) AND CAST(? AS REAL)";
        ArrayList<DRDTO_Hospital> hospitals = refSelect(sql, new String[]{
                Double.toString(latitude - range), Double.toString(latitude + range),
                Double.toString(longitude - range), Double.toString(longitude + range)}, hospitalReader());

        // Sorting uses squared distance in degrees; leaving out the square root does not change
        // the order. For example, from (40, -74) a hospital at (40.1, -74.2) scores 0.01 + 0.04 =
        // 0.05.
        Collections.sort(hospitals, new Comparator<DRDTO_Hospital>()
        {
            @Override
            public int compare(DRDTO_Hospital a, DRDTO_Hospital b)
            {
                return Double.compare(squaredDistance(a, latitude, longitude), squaredDistance(b, latitude, longitude));
            }
        });

        return hospitals;
    }

    /**
     * Hospitals whose name or short name contains the text, case-insensitively, by name.
     */
    public static ArrayList<DRDTO_Hospital> searchHospitals(String text)
    {
        // The term is escaped so that % or _ typed by the user match literally, and it is wrapped
        // to match anywhere in either name.
        String term = "%" + escapeLike(text.trim()) + "%";
        String sql = HOSPITAL_SELECT + " WHERE H.LOCAL_DELETED = 0" +
                " AND (H.HOSPITAL_NAME LIKE ? ESCAPE '\\' OR H.HOSPITAL_SHORT_NAME LIKE ? ESCAPE '\\')" + HOSPITAL_ORDER;
        return refSelect(sql, new String[]{term, term}, hospitalReader());
    }

    /**
     * Hospitals with a live personal or group favourite, by name. The order is stable, so two
     * calls list the same hospitals in the same places.
     */
    public static ArrayList<DRDTO_Hospital> getAllFavoriteHospitals()
    {
        // An empty condition takes favourites of both kinds. The other two callers add an
        // IS_PERSONAL clause inside the subquery.
        return getFavoriteHospitals("");
    }

    public static ArrayList<DRDTO_Hospital> getMyFavoriteHospitals()
    {
        return getFavoriteHospitals(" AND IS_PERSONAL = 1");
    }

    public static ArrayList<DRDTO_Hospital> getGroupFavoriteHospitals()
    {
        return getFavoriteHospitals(" AND IS_PERSONAL = 0");
    }

    /**
     * Adds or removes the user's personal favourite for a hospital. With needsSync the change is
     * flagged for upload and a removed favourite is kept, marked deleted, until the server
     * confirms it; without it a removed favourite is deleted at once.
     */
    public static void setHospitalFavorite(String hospitalGuid, boolean isFavorite, boolean needsSync)
    {
        // Passing personal true limits the row match to IS_PERSONAL = 1, so a group favourite for
        // the same hospital is never changed or revived here.
        setFavorite("DRC_FAVORITE_HOSPITAL", "HOSPITAL_GUID", true, hospitalGuid, isFavorite, needsSync);
    }

    /*****
     *
     * CPT modifiers
     *
     *****/

    /**
     * Every modifier group, with isFavorite set for the favourite ones.
     */
    public static ArrayList<DRDTO_CPTModifier> getCPTModifierGroups()
    {
        // GROUP_SELECT gives each group its IS_FAVORITE flag, which readGroup reads.
        return executeRefSelectStatement(GROUP_SELECT + " ORDER BY G.GROUP_ID", groupReader());
    }

    public static void setCPTModifierGroupFavorite(String groupGuid, boolean isFavorite)
    {
        // needsSync is always true, so removing a group favourite marks the row deleted and
        // waiting for upload instead of deleting it. personal false means no IS_PERSONAL column is
        // filtered or written.
        setFavorite("DRC_FAVORITE_CPT_MODIFIER_GROUP", "GROUP_GUID", false, groupGuid, isFavorite, true);
    }

    /**
     * The favourite modifier groups (group id, guid and name).
     */
    public static ArrayList<DRDTO_CPTModifier> getCPTModifiersGroupFavorites()
    {
        // GROUP_SELECT is wrapped as a subquery so that the computed IS_FAVORITE alias can appear
        // in the WHERE clause.
        return executeRefSelectStatement("SELECT * FROM (" + GROUP_SELECT + ") WHERE IS_FAVORITE = 1 ORDER BY GROUP_ID", groupReader());
    }

    /**
     * The modifiers of one group, by code, each carrying its group's id, guid and name.
     */
    public static ArrayList<DRDTO_CPTModifier> getCPTModifiersForGroup(int groupId)
    {
        // Joining to GROUP_SELECT, not to the bare group table, brings IS_FAVORITE in through G.*,
        // so each modifier also carries its group's favourite flag.
        String sql = "SELECT M.MODIFIER_ID , M.CODE_VALUE , M.DESCRIPTION , G.* FROM DRC_CPT_MODIFIER M" +
                " INNER JOIN (" + GROUP_SELECT + ") G ON G.GROUP_ID = M.GROUP_ID" +
                " WHERE M.GROUP_ID = ? ORDER BY M.CODE_VALUE";

        return refSelect(sql, new String[]{Integer.toString(groupId)}, new DRBO_IDataReader<DRDTO_CPTModifier>()
        {
            @Override
            public DRDTO_CPTModifier readDTO(Cursor cursor)
            {
                // readGroup creates the object from the group columns, and the modifier's own
                // columns are then set on that same object.
                DRDTO_CPTModifier modifier = readGroup(cursor);
                modifier.setModifierId(readInt(cursor, "MODIFIER_ID"));
                modifier.setCode(readString(cursor, "CODE_VALUE"));
                modifier.setDescription(readString(cursor, "DESCRIPTION"));
                return modifier;
            }
        });
    }

    /*****
     *
     * Sync
     *
     *****/

    /**
     * Stores a hospital sent by the server, matched on its guid (the client guid). A server
     * deletion removes the row. A hospital the reference data lacks is stored as custom.
     */
    public static void syncHospital(DRDTO_Hospital hospital)
    {
        // The guid is normalised before matching. A blank guid is ignored and nothing is written.
        String guid = checkGuid(hospital.getClientGuid());
        if( guid == null || guid.length() == 0 )
        {
            return;
        }

        android.database.sqlite.SQLiteDatabase db = DRSQL_RefDatabase.getDatabase();

        // A server deletion removes the row outright, whatever its local flags. Favourite rows for
        // that hospital remain, but getFavoriteHospitals requires a hospital row and so no longer
        // lists them.
        if( hospital.isServerDeleted() )
        {
            db.delete("DRC_HOSPITAL", "HOSPITAL_GUID = ?", new String[]{guid});
            return;
        }

        ContentValues values = new ContentValues();
        values.put("SERVER_GUID", checkGuid(hospital.getServerGuid()));
        values.put("LAST_UPDATED", checkDate(hospital.getClientLastUpdated()));
        values.put("NEEDS_SYNC", checkBOOL(hospital.isNeedsSync()));
        values.put("LOCAL_DELETED", checkBOOL(hospital.isLocallyDeleted()));
        values.put("HOSPITAL_NAME", checkString(hospital.getHospitalName()));
        values.put("HOSPITAL_SHORT_NAME", checkString(hospital.getHospitalShortName()));
        values.put("CITY", checkString(hospital.getCity()));
        values.put("STATE", checkString(hospital.getState()));
        // putPosition writes NULL for EMPTY_POSITION, which keeps such hospitals out of
        // findNearByHospitals.
        putPosition(values, "LATITUDE", hospital.getLatitude());
        putPosition(values, "LONGITUDE", hospital.getLongitude());

        // The update runs first. HOSPITAL_GUID and IS_CUSTOM are added only for the insert, so an
        // existing row keeps its IS_CUSTOM value and only new rows are marked custom.
        int updated = db.update("DRC_HOSPITAL", values, "HOSPITAL_GUID = ?", new String[]{guid});
        if( updated == 0 )
        {
            values.put("HOSPITAL_GUID", guid);
            values.put("IS_CUSTOM", checkBOOL(true));
            db.insert("DRC_HOSPITAL", null, values);
        }
    }

    /**
     * Stores a personal or group hospital favourite sent by the server, matched on its client
     * guid; a server deletion removes it.
     */
    public static void syncHospitalFavorite(DRDTO_RefData favorite)
    {
        // The hospital table has an IS_PERSONAL column, so the favourite's personal flag is stored
        // with it.
        syncFavorite("DRC_FAVORITE_HOSPITAL", "HOSPITAL_GUID", true, favorite);
    }

    /**
     * Stores a CPT modifier group favourite sent by the server, as syncHospitalFavorite.
     */
    public static void syncCPTModFavorite(DRDTO_RefData favorite)
    {
        syncFavorite("DRC_FAVORITE_CPT_MODIFIER_GROUP", "GROUP_GUID", false, favorite);
    }

    public static ArrayList<DRDTO_Hospital> getHospitalsNeedingSync()
    {
        // There is no LOCAL_DELETED filter, so locally deleted hospitals waiting for upload are
        // included.
        return executeRefSelectStatement(HOSPITAL_SELECT + " WHERE H.NEEDS_SYNC = 1", hospitalReader());
    }

    /**
     * Hospital favourites waiting for upload; guid holds the hospital's guid.
     */
    public static ArrayList<DRDTO_RefData> getHospitalFavoritesNeedingSync()
    {
        // favoriteReader puts the referenced hospital's guid in guid; the favourite's own guids
        // come from readCommonData.
        return executeRefSelectStatement("SELECT * FROM DRC_FAVORITE_HOSPITAL WHERE NEEDS_SYNC = 1", favoriteReader("HOSPITAL_GUID"));
    }

    /**
     * Modifier group favourites waiting for upload; guid holds the group's guid.
     */
    public static ArrayList<DRDTO_RefData> getCPTModifiersFavoritesNeedingSync()
    {
        return executeRefSelectStatement("SELECT * FROM DRC_FAVORITE_CPT_MODIFIER_GROUP WHERE NEEDS_SYNC = 1", favoriteReader("GROUP_GUID"));
    }

    /**
     * True when a hospital or a favourite in the reference database waits for upload.
     */
    public static boolean needsSync()
    {
        // UNION ALL stacks the pending rows of all three tables; any count above 0 means something
        // waits for upload.
        String sql = "SELECT COUNT(*) AS COUNTED FROM ( SELECT NEEDS_SYNC FROM DRC_HOSPITAL WHERE NEEDS_SYNC = 1" +
                " UNION ALL SELECT NEEDS_SYNC FROM DRC_FAVORITE_HOSPITAL WHERE NEEDS_SYNC = 1" +
                " UNION ALL SELECT NEEDS_SYNC FROM DRC_FAVORITE_CPT_MODIFIER_GROUP WHERE NEEDS_SYNC = 1 )";
        return readInteger(sql, "COUNTED", null, DRSQL_RefDatabase.getDatabase()) > 0;
    }

    /*****
     *
     * Helpers
     *
     *****/

    private static <T> ArrayList<T> refSelect(String sql, String[] args, DRBO_IDataReader<T> reader)
    {
        // Both helpers hand the cursor to readAll, which closes it. They differ only in the
        // database they query: the reference database here, the local database in localSelect.
        return readAll(DRSQL_RefDatabase.getDatabase().rawQuery(sql, args), reader);
    }

    private static <T> ArrayList<T> localSelect(String sql, String[] args, DRBO_IDataReader<T> reader)
    {
        return readAll(SqlController.getDatabase().rawQuery(sql, args), reader);
    }

    private static <T> ArrayList<T> readAll(Cursor cur, DRBO_IDataReader<T> reader)
    {
        ArrayList<T> result = new ArrayList<T>();
        try
        {
            // The reader sees the cursor on each row in turn. The finally block closes the cursor
            // even when the reader throws. No rows gives an empty list, never null.
            while( cur.moveToNext() )
            {
                result.add(reader.readDTO(cur));
            }
        }
        finally
        {
            cur.close();
        }
        return result;
    }

    private static String placeholders(int count)
    {
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < count; i++ )
        {
            // A count of 3 gives "?,?,?"; a count of 0 gives the empty string, which is why
            // callers return early on empty input.
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    // Makes % and _ in a search term match themselves under ESCAPE '\'.
    private static String escapeLike(String value)
    {
        // The backslash is escaped first, so the backslashes added for % and _ are not doubled.
        // For example, "50%_a" becomes "50\%\_a".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static boolean isICD(RefDataTypePreciseEnum type)
    {
        return type == RefDataTypePreciseEnum.RefDataTypeDiagnosis;
    }

    private static String codeSelect(RefDataTypePreciseEnum type)
    {
        // Both tables' ids are aliased to CODE_ID, so one reader serves ICD and CPT rows alike.
        return isICD(type)
                ? "SELECT ICD_ID AS CODE_ID , REF_GUID , CODE_VALUE , SHORT_NAME , MEDIUM_NAME , LONG_NAME FROM DRC_ICD"
                : "SELECT CPT_ID AS CODE_ID , REF_GUID , CODE_VALUE , SHORT_NAME , MEDIUM_NAME , LONG_NAME FROM DRC_CPT";
    }

    private static DRBO_IDataReader<DRDTO_RefData> codeReader(final RefDataTypePreciseEnum type)
    {
        return new DRBO_IDataReader<DRDTO_RefData>()
        {
            @Override
            public DRDTO_RefData readDTO(Cursor cursor)
            {
                DRDTO_RefData item = new DRDTO_RefData();
                item.setDataId(readInt(cursor, "CODE_ID"));
                item.setGuid(readString(cursor, "REF_GUID"));
                item.setCode(readString(cursor, "CODE_VALUE"));
                item.setShortName(readString(cursor, "SHORT_NAME"));
                item.setMediumName(readString(cursor, "MEDIUM_NAME"));
                item.setLongName(readString(cursor, "LONG_NAME"));
                item.setPreciseDataType(type);
                // The broad type is derived from the precise one: Diagnosis gives ICD, and every
                // other precise type gives CPT.
                item.setDataType(isICD(type) ? RefDataTypeEnum.RefDataICD : RefDataTypeEnum.RefDataCPT);
                item.setFromReferenceDatabase(true);
                return item;
            }
        };
    }

    // The reference row for a code, without favourite marks, or null.
    private static DRDTO_RefData findCode(String code, RefDataTypePreciseEnum type)
    {
        // Null or blank codes return null without a query.
        if( code == null || code.trim().length() == 0 )
        {
            return null;
        }
        // The code must match exactly after trimming, dots included. LIMIT 1 takes one row if the
        // code appears more than once.
        ArrayList<DRDTO_RefData> items = refSelect(codeSelect(type) + " WHERE CODE_VALUE = ? LIMIT 1", new String[]{code.trim()}, codeReader(type));
        return items.isEmpty() ? null : items.get(0);
    }

    private static DRDTO_RefData getCode(String code, RefDataTypePreciseEnum type)
    {
        DRDTO_RefData item = findCode(code, type);
        if( item != null )
        {
            // It reads the whole favourite map for the type in order to mark this one item.
            applyFavorite(item, readCodeFavorites(type).get(item.getCode()));
        }
        return item;
    }

    private static ArrayList<DRDTO_RefData> getFavorites(RefDataTypePreciseEnum type, String filter)
    {
        // The needle is lowercased once with Locale.US, and contains lowercases each value the
        // same way, so the comparison stays consistent whatever the device locale. A null filter
        // behaves like an empty one and keeps everything.
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.US);
        ArrayList<DRDTO_RefData> items = new ArrayList<DRDTO_RefData>();

        // The map's values come in ORDER_ID order, which the result keeps. Each favourite costs
        // one reference query.
        for( DRDTO_RefDataFavorite favorite : readCodeFavorites(type).values() )
        {
            DRDTO_RefData item = findCode(favorite.getFavoriteCode(), type);
            if( item == null )
            {
                continue;
            }
            applyFavorite(item, favorite);
            // The custom name is tested too, so a favourite can be found by the title the user
            // gave it.
            if( needle.length() == 0 || contains(item.getCode(), needle) || contains(item.getShortName(), needle)
                    || contains(item.getMediumName(), needle) || contains(item.getLongName(), needle) || contains(item.getCustomName(), needle) )
            {
                items.add(item);
            }
        }

        return items;
    }

    private static boolean contains(String value, String lowerNeedle)
    {
        // A null field never matches.
        return value != null && value.toLowerCase(Locale.US).contains(lowerNeedle);
    }

    private static String favoriteTable(RefDataTypePreciseEnum type)
    {
        return isICD(type) ? "DRC_FAVORITE_V2_ICD" : "DRC_FAVORITE_V2_CPT";
    }

    /**
     * The live local favourites of one type, by code, in ORDER_ID order. Only favoriteCode,
     * customName and orderId are filled; the first row of a code wins.
     */
    private static Map<String, DRDTO_RefDataFavorite> readCodeFavorites(RefDataTypePreciseEnum type)
    {
        // SELECTION_TYPE holds the precise type's id, so each precise type keeps its own list
        // within the shared table. CODE_VALUE orders rows that share an ORDER_ID.
        String sql = "SELECT CODE_VALUE , CUSTOM_NAME , ORDER_ID FROM " + favoriteTable(type) +
                " WHERE SELECTION_TYPE = ? AND LOCAL_DELETED = 0 ORDER BY ORDER_ID , CODE_VALUE";

        ArrayList<DRDTO_RefDataFavorite> rows = localSelect(sql, new String[]{Integer.toString(type.id())}, new DRBO_IDataReader<DRDTO_RefDataFavorite>()
        {
            @Override
            public DRDTO_RefDataFavorite readDTO(Cursor cursor)
            {
                DRDTO_RefDataFavorite favorite = new DRDTO_RefDataFavorite();
                favorite.setFavoriteCode(readString(cursor, "CODE_VALUE"));
                favorite.setCustomName(readString(cursor, "CUSTOM_NAME"));
                favorite.setOrderId(readInt(cursor, "ORDER_ID"));
                return favorite;
            }
        });

        Map<String, DRDTO_RefDataFavorite> favorites = new LinkedHashMap<String, DRDTO_RefDataFavorite>();
        for( DRDTO_RefDataFavorite favorite : rows )
        {
            // Rows arrive sorted, so the surviving row for a code is the one with the lowest
            // ORDER_ID.
            if( !favorites.containsKey(favorite.getFavoriteCode()) )
            {
                favorites.put(favorite.getFavoriteCode(), favorite);
            }
        }
        return favorites;
    }

    private static void applyFavorite(DRDTO_RefData item, DRDTO_RefDataFavorite favorite)
    {
        if( favorite == null )
        {
            return;
        }
        // The custom name is copied as stored, which may be null.
        item.setFavorite(true);
        item.setCustomName(favorite.getCustomName());
        item.setOrderId(favorite.getOrderId());
    }

    private static void refreshFavoriteOrder(String table, String idColumn)
    {
        // Rows are grouped by SELECTION_TYPE; within a type, the most used come first, then by
        // code, with the row id as the last tie-break. Deleted rows are read too, so that their
        // ORDER_ID can be reset.
        String sql = "SELECT " + idColumn + " AS ROW_ID , SELECTION_TYPE , ORDER_ID , LOCAL_DELETED FROM " + table +
                " ORDER BY SELECTION_TYPE , COUNT_USE DESC , CODE_VALUE , " + idColumn;

        ArrayList<int[]> rows = localSelect(sql, null, new DRBO_IDataReader<int[]>()
        {
            @Override
            public int[] readDTO(Cursor cursor)
            {
                return new int[]{
                        readInt(cursor, "ROW_ID"),
                        readInt(cursor, "SELECTION_TYPE"),
                        readInt(cursor, "ORDER_ID"),
                        // Live as readCodeFavorites counts it: LOCAL_DELETED = 0.
                        readInt(cursor, "LOCAL_DELETED") == 0 ? 0 : 1};
            }
        });

        SQLiteDatabase db = SqlController.getDatabase();
        // Every renumbering write commits together or not at all, so a failure cannot leave a list
        // half renumbered with repeated numbers.
        db.beginTransaction();
        try
        {
            int next = 0;
            // MIN_VALUE guarantees that the first live row starts a new group and resets the
            // counter.
            int currentType = Integer.MIN_VALUE;
            for( int[] row : rows )
            {
                // Example: type 1 with A live, B deleted, C live, then type 2 with D live, gives
                // A=0, B=-1, C=1, D=0.
                int orderId = -1;
                if( row[3] == 0 )
                {
                    if( row[1] != currentType )
                    {
                        currentType = row[1];
                        next = 0;
                    }
                    orderId = next++;
                }
                // Rows already holding the right number are skipped, so a second run with no
                // changes writes nothing.
                if( row[2] != orderId )
                {
                    ContentValues values = new ContentValues();
                    values.put("ORDER_ID", checkInt(orderId));
                    db.update(table, values, idColumn + " = ?", new String[]{Integer.toString(row[0])});
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    private static DRBO_IDataReader<DRDTO_Hospital> hospitalReader()
    {
        return new DRBO_IDataReader<DRDTO_Hospital>()
        {
            @Override
            public DRDTO_Hospital readDTO(Cursor cursor)
            {
                DRDTO_Hospital hospital = new DRDTO_Hospital();
                hospital.setHospitalId(readInt(cursor, "HOSPITAL_ID"));
                // The hospital's guid is its client guid, which hospitalizations store as HOSPITAL_GUID.
                hospital.setClientGuid(readString(cursor, "HOSPITAL_GUID"));
                hospital.setServerGuid(readString(cursor, "SERVER_GUID"));
                hospital.setClientLastUpdated(readDate(cursor, "LAST_UPDATED"));
                hospital.setNeedsSync(readBOOL(cursor, "NEEDS_SYNC", false));
                hospital.setLocallyDeleted(readBOOL(cursor, "LOCAL_DELETED", false));
                hospital.setNew(false);
                hospital.setHospitalName(readString(cursor, "HOSPITAL_NAME"));
                hospital.setHospitalShortName(readString(cursor, "HOSPITAL_SHORT_NAME"));
                hospital.setCity(readString(cursor, "CITY"));
                hospital.setState(readString(cursor, "STATE"));
                // A NULL coordinate reads back as EMPTY_POSITION, the reverse of putPosition.
                hospital.setLatitude(readDouble(cursor, "LATITUDE", DRDTO_Hospital.EMPTY_POSITION));
                hospital.setLongitude(readDouble(cursor, "LONGITUDE", DRDTO_Hospital.EMPTY_POSITION));
                hospital.setCustom(readBOOL(cursor, "IS_CUSTOM", false));
                // IS_FAVORITE exists only in queries built on HOSPITAL_SELECT, which every
                // hospital query in this class uses.
                hospital.setFavorite(readBOOL(cursor, "IS_FAVORITE", false));
                return hospital;
            }
        };
    }

    private static ArrayList<DRDTO_Hospital> getFavoriteHospitals(String favoriteCondition)
    {
        // Both the hospital and its favourite must be live. Several favourite rows for one
        // hospital still list it once, because IN tests membership.
        String sql = HOSPITAL_SELECT + " WHERE H.LOCAL_DELETED = 0 AND H.HOSPITAL_GUID IN" +
                " (SELECT HOSPITAL_GUID FROM DRC_FAVORITE_HOSPITAL WHERE LOCAL_DELETED = 0" + favoriteCondition + ")" + HOSPITAL_ORDER;
        return executeRefSelectStatement(sql, hospitalReader());
    }

    /**
     * It treats degrees of latitude and longitude alike; the result is used only for ordering.
     */
    private static double squaredDistance(DRDTO_Hospital hospital, double latitude, double longitude)
    {
        double dLat = hospital.getLatitude() - latitude;
        double dLon = hospital.getLongitude() - longitude;
        return dLat * dLat + dLon * dLon;
    }

    // EMPTY_POSITION is stored as NULL, so the hospital has no coordinates.
    private static void putPosition(ContentValues values, String column, double position)
    {
        if( position == DRDTO_Hospital.EMPTY_POSITION )
        {
            values.putNull(column);
        }
        else
        {
            values.put(column, checkDouble(position));
        }
    }

    private static DRDTO_CPTModifier readGroup(Cursor cursor)
    {
        DRDTO_CPTModifier group = new DRDTO_CPTModifier();
        group.setGroupId(readInt(cursor, "GROUP_ID"));
        group.setGroupGuid(readString(cursor, "GROUP_GUID"));
        group.setGroupName(readString(cursor, "GROUP_NAME"));
        group.setFavorite(readBOOL(cursor, "IS_FAVORITE", false));
        return group;
    }

    private static DRBO_IDataReader<DRDTO_CPTModifier> groupReader()
    {
        return new DRBO_IDataReader<DRDTO_CPTModifier>()
        {
            @Override
            public DRDTO_CPTModifier readDTO(Cursor cursor)
            {
                return readGroup(cursor);
            }
        };
    }

    private static DRBO_IDataReader<DRDTO_RefData> favoriteReader(final String refColumn)
    {
        return new DRBO_IDataReader<DRDTO_RefData>()
        {
            @Override
            public DRDTO_RefData readDTO(Cursor cursor)
            {
                DRDTO_RefData favorite = new DRDTO_RefData();
                readCommonData(favorite, cursor);
                favorite.setGuid(readString(cursor, refColumn));
                favorite.setPersonal(readBOOL(cursor, "IS_PERSONAL", true));
                favorite.setNew(false);
                return favorite;
            }
        };
    }

    /**
     * Adds or removes a favourite in DRC_FAVORITE_HOSPITAL (the personal ones only) or
     * DRC_FAVORITE_CPT_MODIFIER_GROUP. An existing row, deleted or not, is reused.
     */
    private static void setFavorite(String table, String refColumn, boolean personal, String refGuid, boolean isFavorite, boolean needsSync)
    {
        // The guid is normalised the same way the rows store it, and a blank guid changes nothing.
        String guid = checkGuid(refGuid);
        if( guid == null || guid.length() == 0 )
        {
            return;
        }

        android.database.sqlite.SQLiteDatabase db = DRSQL_RefDatabase.getDatabase();
        // For personal favourites, the match excludes group rows, so a hospital's group favourite
        // is never revived or deleted from here.
        String where = refColumn + " = ?" + (personal ? " AND IS_PERSONAL = 1" : "");
        String[] args = new String[]{guid};

        if( isFavorite )
        {
            ContentValues values = new ContentValues();
            values.put("LOCAL_DELETED", checkBOOL(false));
            values.put("NEEDS_SYNC", checkBOOL(needsSync));
            // The update clears LOCAL_DELETED on any matching row, which revives a soft-deleted
            // favourite instead of adding a second row. It leaves LAST_UPDATED as it was.
            if( db.update(table, values, where, args) == 0 )
            {
                // Only when no row exists is a new one inserted. Its ITEM_GUID and LAST_UPDATED
                // are read from a fresh DRDTO_RefData after prepare().
                DRDTO_RefData favorite = new DRDTO_RefData();
                favorite.prepare();
                values.put("ITEM_GUID", checkGuid(favorite.getClientGuid()));
                values.put("LAST_UPDATED", checkDate(favorite.getClientLastUpdated()));
                values.put(refColumn, guid);
                if( personal )
                {
                    values.put("IS_PERSONAL", checkBOOL(true));
                }
                db.insert(table, null, values);
            }
        }
        else if( needsSync )
        {
            // When the change must be uploaded, the row stays, marked deleted and waiting for
            // upload, so the server learns of the removal.
            ContentValues values = new ContentValues();
            values.put("LOCAL_DELETED", checkBOOL(true));
            values.put("NEEDS_SYNC", checkBOOL(true));
            db.update(table, values, where, args);
        }
        else
        {
            // Without an upload, nothing needs the row, so it is deleted.
            db.delete(table, where, args);
        }
    }

    private static void syncFavorite(String table, String refColumn, boolean hasPersonalColumn, DRDTO_RefData favorite)
    {
        // Server favourites are matched on ITEM_GUID, the favourite's own guid, not on the
        // hospital or group it points to; a blank guid is ignored.
        String itemGuid = checkGuid(favorite.getClientGuid());
        if( itemGuid == null || itemGuid.length() == 0 )
        {
            return;
        }

        android.database.sqlite.SQLiteDatabase db = DRSQL_RefDatabase.getDatabase();
        String[] args = new String[]{itemGuid};

        if( favorite.isServerDeleted() )
        {
            db.delete(table, "ITEM_GUID = ?", args);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("SERVER_GUID", checkGuid(favorite.getServerGuid()));
        values.put("LAST_UPDATED", checkDate(favorite.getClientLastUpdated()));
        values.put("NEEDS_SYNC", checkBOOL(favorite.isNeedsSync()));
        values.put("LOCAL_DELETED", checkBOOL(favorite.isLocallyDeleted()));
        // The referenced hospital or group guid is normalised like the guids setFavorite writes,
        // so the favourite queries can find it.
        values.put(refColumn, checkGuid(favorite.getGuid()));
        if( hasPersonalColumn )
        {
            values.put("IS_PERSONAL", checkBOOL(favorite.isPersonal()));
        }

        // The update runs first; ITEM_GUID is added only for the insert, and the insert happens
        // only when no row has that guid.
        if( db.update(table, values, "ITEM_GUID = ?", args) == 0 )
        {
            values.put("ITEM_GUID", itemGuid);
            db.insert(table, null, values);
        }
    }
}
