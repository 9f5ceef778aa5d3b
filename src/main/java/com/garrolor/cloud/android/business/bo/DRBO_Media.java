/*
 * Keeps the local records of hospitalization media in an SQLCipher database and tracks their sync,
 * upload and download state. Read methods build SQL that joins each media row to its
 * hospitalization row, run it through DRBO_Base.executeSelectStatement and map each row with
 * readObject. Writes use either ContentValues on the database from SqlController or raw UPDATE
 * strings through DRBO_Base.executeUpdate. A row can be uploaded while NEEDS_UPLOAD is 1,
 * SERVER_GUID is set and UPLOAD_TRIES is below 1; a failure raises UPLOAD_TRIES, and a retry
 * resets it and posts UploadQueuedMessage. Downloaded zip data is unpacked into encrypted files,
 * and only then is the row marked DOWNLOADED.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.otto.UploadQueuedMessage;
import com.garrolor.cloud.android.business.util.AssetUtil;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.FileUtil;
import com.garrolor.cloud.android.business.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Media {
	
	/**
	 * Posts an UploadQueuedMessage through Util.post and touches no table; the retry methods call
	 * it after resetting UPLOAD_TRIES, so the queue is checked again with the new state.
	 */
	public static void checkPendingUploads(){
			Util.post(new UploadQueuedMessage());
	}
	
	/**
	 * can return null if no file is available
	 */
	public static DRDTO_Media getNextAvailableFileToSend(){
		
		// Delegates to getNextNeedingUpload, so the same eligibility filter and LIMIT 1 apply.
		return getNextNeedingUpload();
	}
	
	
	
	/**
	 * Maps the row the cursor is on now, so the caller must position it first. The cursor must
	 * expose PHYSICIAN_NAME and HOSPITALIZATION_GUID, which are not columns of the media table;
	 * every query here supplies them through the join or an alias.
	 */
	public static DRDTO_Media readObject(Cursor c){
		DRDTO_Media dto = new DRDTO_Media();
		DRBO_Base.readCommonData(dto, c);
		
		dto.setMediaId(DRBO_Base.readInt(c, "HOSPITALIZATION_MEDIA_ID"));
		dto.setHospitalizationGuid(DRBO_Base.readString(c, "HOSPITALIZATION_GUID"));
		dto.setExtension(DRBO_Base.readString(c, "EXTENSION"));
		dto.setFileName(DRBO_Base.readString(c, "FILE_NAME"));
		dto.setCreated(DRBO_Base.readDate(c, "CREATED"));
		dto.setTitle(DRBO_Base.readString(c, "TITLE"));		
		dto.setDownloaded(DRBO_Base.readBOOL(c, "DOWNLOADED", false));
		dto.setUploaded(DRBO_Base.readBOOL(c, "UPLOADED", false));
		dto.setLocalFileName(DRBO_Base.readString(c, "LOCAL_FILE_NAME"));
		dto.setNeedsUpload(DRBO_Base.readBOOL(c, "NEEDS_UPLOAD", false));
		dto.setMediaType(DRBO_Base.readInt(c, "MEDIA_TYPE"));
		dto.setPhysicianName(DRBO_Base.readString(c, "PHYSICIAN_NAME"));
		dto.setSize(DRBO_Base.readInt(c, "FILE_SIZE"));
		// Derived from the retry counter: UPLOAD_TRIES 0 gives false and 1 or more gives true, the
		// same threshold the upload queries use to exclude a row.
		dto.setDidUploadFail(DRBO_Base.readInt(c, "UPLOAD_TRIES") >= 1);
		dto.setUploadTries(DRBO_Base.readInt(c, "UPLOAD_TRIES"));
		
		return dto;
	}
	
	public static boolean hasFilesNeedingUpload(){
		// These conditions must stay identical to getNextNeedingUpload, so that a true result
		// means that method finds a row. The INNER JOIN leaves out media whose hospitalization row
		// is missing.
		String sql = "SELECT COUNT(*) AS COUNTED " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"WHERE M.NEEDS_UPLOAD = 1 " +
				"AND M.SERVER_GUID IS NOT NULL " +
				"AND M.UPLOAD_TRIES < 1 " ;
		
		return (DRBO_Base.readInteger(sql, "COUNTED") > 0 );
	}
	
	/**
	 * can return null if no file is available
	 */
	public static DRDTO_Media getNextNeedingUpload(){
		// The empty-string PHYSICIAN_NAME alias gives readObject its column without joining the
		// physician table, so media without a matching physician are still queued.
		String sql = "SELECT M.* , '' AS PHYSICIAN_NAME , R.ITEM_GUID AS HOSPITALIZATION_GUID " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"WHERE M.NEEDS_UPLOAD = 1 " +
				"AND M.SERVER_GUID IS NOT NULL " +
				"AND M.UPLOAD_TRIES < 1 " +
				"LIMIT 1" ;
		
		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}			
		});
		
		// LIMIT 1 caps the list at one row, so an empty result returns null.
		if (list.size() == 1){
			return list.get(0);
		}
		
		return null;
	}
	
	public static ArrayList<DRDTO_Media> getAllNeedingUpload(){
		// Unlike getNextNeedingUpload there is no UPLOAD_TRIES filter, so rows that already failed
		// are included too.
		String sql = "SELECT M.* , '' AS PHYSICIAN_NAME , R.ITEM_GUID AS HOSPITALIZATION_GUID " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"WHERE M.NEEDS_UPLOAD = 1 " +
				"AND M.SERVER_GUID IS NOT NULL" ;

		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}			
		});
		
		return list;
	}
	
	public static ArrayList<DRDTO_Media> getAllNeedingDownload(){
		// Selects by DOWNLOADED = 0 only; the upload and sync flags are not checked.
		String sql = "SELECT M.* , '' AS PHYSICIAN_NAME , R.ITEM_GUID AS HOSPITALIZATION_GUID " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"WHERE M.DOWNLOADED = 0" ;

		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}			
		});
		
		return list;
	}
	
	
	public static ArrayList<DRDTO_Media> getAllForSync(){
		
		// NEEDS_SYNC = 1 also matches rows soft-deleted by deleteMedia, because that method sets
		// the flag as well.
		String sql = "SELECT M.* , '' AS PHYSICIAN_NAME , R.ITEM_GUID AS HOSPITALIZATION_GUID " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"WHERE M.NEEDS_SYNC = 1" ;
		
		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}
		});
		
		return list;
	}
	
	public static DRDTO_Media getById(int media_id){
		// The INNER JOIN on DRC_PHYSICIAN means a media row whose PHYSICIAN_GUID has no physician
		// row is not found, and null is returned.
		String sql = "SELECT M.* , R.ITEM_GUID AS HOSPITALIZATION_GUID , P.PHYSICIAN_NAME " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"INNER JOIN DRC_PHYSICIAN P ON P.PHYSICIAN_GUID = M.PHYSICIAN_GUID " +
				"WHERE M.HOSPITALIZATION_MEDIA_ID = %d" ;
		
		sql = String.format(sql, media_id);
		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}
		});
		
		
		if (list.size() == 1){
			return list.get(0);
		}
		
		return null;
		
	}
	
	/**
	 * Matches ITEM_GUID exactly, with the same physician join as getById; no match or several
	 * matches returns null.
	 */
	public static DRDTO_Media getByGuid(String guid){
		String sql = "SELECT M.* , R.ITEM_GUID AS HOSPITALIZATION_GUID , P.PHYSICIAN_NAME " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"INNER JOIN DRC_PHYSICIAN P ON P.PHYSICIAN_GUID = M.PHYSICIAN_GUID " +
				"WHERE M.ITEM_GUID = '%s'" ;
		
		sql = String.format(sql, guid);
		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}
		});
		
		
		if (list.size() == 1){
			return list.get(0);
		}
		
		return null;
		
	}
	
	public static ArrayList<DRDTO_Media> getAllForHospitalization(int hospitalization_id){
		// Returns every media row of one hospitalization that also has a matching physician row;
		// an unknown id gives an empty list.
		String sql = "SELECT M.* , R.ITEM_GUID AS HOSPITALIZATION_GUID , P.PHYSICIAN_NAME " +
				"FROM DRC_HOSPITALIZATION_MEDIA M " +
				"INNER JOIN DRC_HOSPITALIZATION R ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
				"INNER JOIN DRC_PHYSICIAN P ON P.PHYSICIAN_GUID = M.PHYSICIAN_GUID " +
				"WHERE R.HOSPITALIZATION_ID = %d" ;
		
		sql = String.format(sql, hospitalization_id);
		
		ArrayList<DRDTO_Media> list = DRBO_Base.executeSelectStatement(sql, new DRBO_IDataReader<DRDTO_Media>(){
			@Override
			public DRDTO_Media readDTO(Cursor c) {
				return readObject(c);
			}			
		});
		
		return list;
	}
	
	public static void sync(DRDTO_Media dto){
		
		// Finds the local row by client GUID; the code takes a negative result to mean that no
		// local row exists.
		int mediaId = DRBO_Base.readInteger(String.format("SELECT HOSPITALIZATION_MEDIA_ID FROM DRC_HOSPITALIZATION_MEDIA WHERE ITEM_GUID = '%s'", DRBO_Base.checkGuid(dto.getClientGuid())), "HOSPITALIZATION_MEDIA_ID" );
		
		if (mediaId < 0){
			// The hospitalization id is resolved from its GUID only for new rows, because
			// updateMedia never writes HOSPITALIZATION_ID.
			dto.setHospitalizationId(DRBO_Base.readInteger(String.format("SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION WHERE ITEM_GUID = '%s'", DRBO_Base.checkGuid(dto.getHospitalizationGuid())), "HOSPITALIZATION_ID"));
		}
		
		// Data arriving from the server is already in sync. The id and isNew must be set before
		// commit, because commit branches on them.
		dto.setNeedsSync(false);
		dto.setMediaId(mediaId);
		dto.setNew(mediaId < 0);
		
		commit(dto);
	}
	
	public static void commit(DRDTO_Media dto){
		// Deletion flags override insert and update. A deleted item with no local row (media id 0
		// or less) is dropped without being written.
		if (dto.isServerDeleted() || dto.isLocallyDeleted()){
			if (dto.getMediaId() > 0){
				deleteMedia(dto.getMediaId());
			}
			return;
		}
		
		if (dto.isNew()){
			addMedia(dto);
		}else{
			updateMedia(dto);
		}
	}
	
	/**
	 * Soft delete: the row stays but is flagged LOCAL_DELETED and queued for sync through
	 * NEEDS_SYNC.
	 */
	public static void deleteMedia(int media_id){
		String sql = "UPDATE DRC_HOSPITALIZATION_MEDIA SET " +
				" NEEDS_SYNC = 1 , " +
				" LOCAL_DELETED = 1 " +
				"WHERE HOSPITALIZATION_MEDIA_ID = %d ";
		
		sql = String.format(sql, media_id);
		DRBO_Base.executeUpdate(sql);
	}
	
	public static void addMedia(DRDTO_Media dto){
		SQLiteDatabase db = SqlController.getDatabase();
		ContentValues values = new ContentValues();
		// prepare runs before any getter is read, so the stored values reflect whatever it sets on
		// the DTO.
		dto.prepare();

		
		values.put("ITEM_GUID", DRBO_Base.checkGuid(dto.getClientGuid()));
		values.put("SERVER_GUID", DRBO_Base.checkGuid(dto.getServerGuid()));
		values.put("LAST_UPDATED", DRBO_Base.checkDate(dto.getClientLastUpdated()));
		values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(dto.getServerLastUpdated()));
		values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(dto.isNeedsSync()));
		values.put("HOSPITALIZATION_ID", DRBO_Base.checkInt(dto.getHospitalizationId()));
		values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(dto.isLocallyDeleted()));
		values.put("FILE_NAME", DRBO_Base.checkString(dto.getFileName()));
		values.put("CREATED", DRBO_Base.checkDate(dto.getCreated()));
		values.put("TITLE", DRBO_Base.checkString(dto.getTitle()));
		values.put("DOWNLOADED", DRBO_Base.checkBOOL(dto.isDownloaded()));
		values.put("UPLOADED", DRBO_Base.checkBOOL(dto.isUploaded()));
		values.put("LOCAL_FILE_NAME", DRBO_Base.checkString(dto.getLocalFileName()));
		values.put("NEEDS_UPLOAD", DRBO_Base.checkBOOL(dto.isNeedsUpload()));
		values.put("EXTENSION", DRBO_Base.checkString(dto.getExtension()));
		values.put("PHYSICIAN_GUID", DRBO_Base.checkString(dto.getPhysicianGuid()));
		values.put("MEDIA_TYPE", DRBO_Base.checkInt(dto.getMediaType()));
		// New rows always start with no failed tries, so if NEEDS_UPLOAD and SERVER_GUID are set
		// they qualify for upload at once.
		values.put("UPLOAD_TRIES", 0);
		values.put("FILE_SIZE", DRBO_Base.checkLong(dto.getSize()));

		
		long rowId = db.insert("DRC_HOSPITALIZATION_MEDIA", null, values);
		
		// The SQLite row id is translated into HOSPITALIZATION_MEDIA_ID and written back, so the
		// caller's DTO can be updated or deleted by id afterwards.
		dto.setMediaId((int) DRBO_Base.getInsertedIdFromRowId("DRC_HOSPITALIZATION_MEDIA", "HOSPITALIZATION_MEDIA_ID", rowId));
	}
	
	public static void setMediaTitle(String title,String guid){
		SQLiteDatabase db = SqlController.getDatabase();
		ContentValues values = new ContentValues();

		// Only TITLE changes; NEEDS_SYNC and LAST_UPDATED are left as they are.
		values.put("TITLE", DRBO_Base.checkString(title));
		
		
		db.update("DRC_HOSPITALIZATION_MEDIA", values, "ITEM_GUID=?", new String[]{guid});		
	}
	
	/**
	 * The update is keyed by client GUID, not media id. It leaves out HOSPITALIZATION_ID,
	 * DOWNLOADED, LOCAL_FILE_NAME, NEEDS_UPLOAD, EXTENSION and UPLOAD_TRIES, so local file and
	 * upload state survive a server sync.
	 */
	public static void updateMedia(DRDTO_Media dto){
		SQLiteDatabase db = SqlController.getDatabase();
		ContentValues values = new ContentValues();
		dto.prepare();

		values.put("SERVER_GUID", DRBO_Base.checkGuid(dto.getServerGuid()));
		values.put("LAST_UPDATED", DRBO_Base.checkDate(dto.getClientLastUpdated()));
		values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(dto.getServerLastUpdated()));
		values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(dto.isNeedsSync()));
		values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(dto.isLocallyDeleted()));
		values.put("FILE_NAME", DRBO_Base.checkString(dto.getFileName()));
		values.put("CREATED", DRBO_Base.checkDate(dto.getCreated()));
		values.put("TITLE", DRBO_Base.checkString(dto.getTitle()));
		values.put("UPLOADED", DRBO_Base.checkBOOL(dto.isUploaded()));
		values.put("PHYSICIAN_GUID", DRBO_Base.checkString(dto.getPhysicianGuid()));
		values.put("MEDIA_TYPE", DRBO_Base.checkInt(dto.getMediaType()));
		values.put("FILE_SIZE", DRBO_Base.checkLong(dto.getSize()));

		
		db.update("DRC_HOSPITALIZATION_MEDIA", values, "ITEM_GUID=?", new String[]{dto.getClientGuid()});
	}
	
	public static void retryAllUploads(){
		// Resets only pending rows that have failed, then posts the queue message so they are
		// picked up again.
		DRBO_Base.executeUpdate("UPDATE DRC_HOSPITALIZATION_MEDIA SET UPLOAD_TRIES = 0 WHERE NEEDS_UPLOAD = 1 AND UPLOAD_TRIES > 0");
		checkPendingUploads();
	}
	
	public static void retryUpload(String clientGuid){
		// Resets the counter for one GUID without checking NEEDS_UPLOAD, so a row that no longer
		// needs upload is not queued.
		DRBO_Base.executeUpdate(String.format("UPDATE DRC_HOSPITALIZATION_MEDIA SET UPLOAD_TRIES = 0 WHERE ITEM_GUID = '%s'", clientGuid));
		checkPendingUploads();
	}
	
	public static void mediaUploadFailed(DRDTO_Media dto){
		// A single failure (0 to 1) takes the row out of every UPLOAD_TRIES < 1 query until a
		// retry resets it.
		String sql = "UPDATE DRC_HOSPITALIZATION_MEDIA SET UPLOAD_TRIES = (UPLOAD_TRIES+1) WHERE ITEM_GUID = '%s' ";
		sql = String.format(sql, dto.getClientGuid());
		DRBO_Base.executeUpdate(sql);
	}
	
	public static void mediaUploaded(DRDTO_Media dto){
		// Clearing NEEDS_UPLOAD removes the row from all the upload queries.
		String sql = "UPDATE DRC_HOSPITALIZATION_MEDIA SET UPLOADED = 1 , NEEDS_UPLOAD = 0 WHERE ITEM_GUID = '%s' ";
		sql = String.format(sql, dto.getClientGuid());
		DRBO_Base.executeUpdate(sql);
	}
	
	public static void unpackZipData(byte[] fileData, String guid){
		try {
			// The zip bytes are first written to a temp file, because ZipFile needs a file on disk
			// to read entries from.
			String tempfile = FileUtil.getImageFilePath("temp.file");
			FileOutputStream fo = new FileOutputStream(tempfile);
			fo.write(fileData);
			fo.close();
			
			
			// The canonical parent folder of the temp file is the containment base for every
			// extracted entry.
			File imageFolder = new File(tempfile).getCanonicalFile().getParentFile();
			ZipFile zip =new ZipFile(new File(tempfile));
			Enumeration<? extends ZipEntry> e = zip.entries();
	        
			while (e.hasMoreElements()){
				ZipEntry entry = e.nextElement();
	        	String outputMedia = FileUtil.getImageFilePath(entry.getName());
	        	// An entry name that resolves outside the image folder, for example "../x", is
	        	// skipped. If path resolution throws, the whole unpack is abandoned.
	        	if (!isInsideFolder(imageFolder, outputMedia)){
	        		continue;
	        	}
	        	
	        	InputStream stream = zip.getInputStream(entry);
	        	ByteArrayOutputStream os = new ByteArrayOutputStream();
	        	// Each entry is read fully into memory before encryption, so memory use grows with
	        	// the largest entry.
	        	AssetUtil.copyStream(stream, os);
	        	byte[] data = os.toByteArray();
	        	
	        	// Logs the plaintext length, measured before FileUtil.encrypt writes the output.
	        	DRLog.i("Dr. Rounds", "Decrypted Size = " + Integer.toString(data.length));
	        	FileUtil.encrypt(data, outputMedia);
	        	
	        	os.flush();
	        	stream.close();
	        	
			}
			FileUtil.deleteTempPicture();
	
		} catch (Exception e) {
			// Any failure returns before setFileDownloaded, so the row keeps DOWNLOADED = 0 and
			// getAllNeedingDownload returns it again.
			e.printStackTrace();
			return;
		}	
		
		setFileDownloaded(guid);
	}
	
	/**
	 * Compares canonical paths and appends a separator to the base, so with base /a/img the path
	 * /a/img2/x is rejected while /a/img/x is accepted. A null folder returns false.
	 */
	private static boolean isInsideFolder(File folder, String path) throws IOException {
		if (folder == null){
			return false;
		}
		String base = folder.getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public static void setFileDownloaded(String guid){
		// Marks the row by client GUID; unpackZipData calls this only after every entry has been
		// processed without an exception.
		DRBO_Base.executeUpdate(String.format("UPDATE DRC_HOSPITALIZATION_MEDIA SET DOWNLOADED = 1 WHERE ITEM_GUID = '%s'", guid));
	}
	
}
