/*
 * Stores referrers in the local REFERRER table, reading rows into ReferrerDTO objects and writing
 * server data back through commit. commit looks the referrer up by its REF_ID guid to get ITEM_ID,
 * then chooses delete, update or insert. add writes the new ITEM_ID back onto the DTO. sync
 * commits a list in order, one statement at a time.
 */
package com.garrolor.cloud.android.business.referrers;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.bo.DRBO_Base;
import com.garrolor.cloud.android.business.bo.DRBO_IDataReader;
import com.garrolor.cloud.android.business.bo.SqlController;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ReferrerController {
	
	/**
	 * Server and client guid are both filled from the REF_ID column.
	 */
	private static ReferrerDTO read(Cursor c) {
		ReferrerDTO retVal = new ReferrerDTO();
		retVal.setServerGuid(DRBO_Base.readString(c, "REF_ID"));
		retVal.setClientGuid(DRBO_Base.readString(c, "REF_ID"));
		retVal.setName(DRBO_Base.readString(c, "NAME"));
		retVal.setReferrerId(DRBO_Base.readInt(c, "ITEM_ID"));
		retVal.setNeedsSync(DRBO_Base.readBOOL(c, "NEEDS_SYNC", false));
		
		return retVal;
	}
	
	
	/**
	 * Returns only rows flagged NEEDS_SYNC = 1, with no explicit ordering, each mapped by read.
	 */
	public static List<ReferrerDTO> getAllForSync() {
		List<ReferrerDTO> retVal = DRBO_Base.executeSelectStatement("SELECT * FROM REFERRER WHERE NEEDS_SYNC = 1", new DRBO_IDataReader<ReferrerDTO>() {
			@Override
			public ReferrerDTO readDTO(Cursor c) {
				return ReferrerController.read(c);
			}
		});
		
		return retVal;
	}
	
	
	public static List<ReferrerDTO> getAll() {
		List<ReferrerDTO> retVal = DRBO_Base.executeSelectStatement("SELECT * FROM REFERRER ORDER BY NAME ASC", new DRBO_IDataReader<ReferrerDTO>() {
			@Override
			public ReferrerDTO readDTO(Cursor c) {
				return ReferrerController.read(c);
			}
		});
		
		return retVal;
	}
	
	
	public static void sync(List<ReferrerDTO> aReferrers) {
		for (ReferrerDTO referrerDto : aReferrers) {
			ReferrerController.commit(referrerDto);
		}
	}
	
	
	/**
	 * The id is looked up again from the client guid every time, overwriting any id already on the
	 * DTO, and any value above zero counts as an existing row. A server-deleted referrer with no
	 * local row is ignored, and one that exists is removed.
	 */
	public static void commit(ReferrerDTO aItem) {
		aItem.setReferrerId(ReferrerController.getId(aItem.getClientGuid()));
		if (aItem.isServerDeleted()) {
			if (aItem.getReferrerId() > 0) {
				ReferrerController.delete(aItem);
			}
		} else {
			if (aItem.getReferrerId() > 0 ) {
				ReferrerController.update(aItem);
			} else {
				ReferrerController.add(aItem);
			}
		}
	}
	
	
	/**
	 * With a null guid, String.format writes the text null, so the query compares REF_ID with
	 * 'null'.
	 */
	public static int getId(String aRefId) {
		// escape single quotes so the value cannot break out of the SQL literal
		String escapedRefId = (aRefId == null) ? null : aRefId.replace("'", "''");
		int retVal = DRBO_Base.readInteger(String.format( "SELECT ITEM_ID FROM REFERRER WHERE REF_ID = '%s'", escapedRefId), "ITEM_ID");
		return retVal;
	}
	
	
	public static void add(ReferrerDTO aItem) {
		SQLiteDatabase db = SqlController.getDatabase();
		ContentValues values = new ContentValues();
		values.put("REF_ID", DRBO_Base.checkGuid(aItem.getClientGuid()));
		values.put("NAME", DRBO_Base.checkString(aItem.getName()));
		values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(aItem.isNeedsSync()));
		
		// insert returns the SQLite row id, which getInsertedIdFromRowId turns into the table's
		// ITEM_ID before it is stored on the DTO.
		int rowId = (int) db.insert("REFERRER", null, values);
		
		int id = (int) DRBO_Base.getInsertedIdFromRowId("REFERRER", "ITEM_ID", rowId);
		
		aItem.setReferrerId(id);
	}
	
	
	/**
	 * Only NAME and NEEDS_SYNC change; REF_ID stays as it was inserted, and the row is matched by
	 * the ITEM_ID that commit set.
	 */
	public static void update(ReferrerDTO aItem) {
		SQLiteDatabase db = SqlController.getDatabase();
		ContentValues values = new ContentValues();
		values.put("NAME", DRBO_Base.checkString(aItem.getName()));
		values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(aItem.isNeedsSync()));
		
		db.update("REFERRER", values, "ITEM_ID=?", new String[] { Integer.toString(aItem.getReferrerId())});
	}
	
	
	/**
	 * The id is an int formatted with %d, so only a number is written into the statement.
	 */
	public static void delete(ReferrerDTO aItem) {
		DRBO_Base.executeUpdate(String.format("DELETE FROM REFERRER WHERE ITEM_ID = %d ", aItem.getReferrerId()));
	}

}
