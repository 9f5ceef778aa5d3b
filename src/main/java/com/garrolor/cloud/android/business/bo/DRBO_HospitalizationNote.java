/*
 * Maps DRC_HOSPITALIZATION_NOTE rows to DRDTO_HospitalizationNote. Each query joins the owning
 * hospitalization to expose its ITEM_GUID as HOSPITALIZATION_GUID and supplies a PHYSICIAN_NAME
 * column. The display queries join DRC_PHYSICIAN for the name, while the sync query selects a
 * blank name instead. Incoming notes go through sync, which finds the local id by client guid and,
 * for new notes, the local hospitalization id, then commit, which deletes, soft-deletes, inserts
 * or updates. Local deletions only set LOCAL_DELETED and NEEDS_SYNC, so the row stays until a
 * server deletion arrives.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_HospitalizationNote
{
    /**
     * A null becomes the text "null", and the value is quoted with inner single quotes doubled,
     * for direct use inside a query string.
     */
    private static String sqlLiteral(String value)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Needs the aliased PHYSICIAN_NAME and HOSPITALIZATION_GUID columns, which every query in this
     * class supplies.
     */
    public static DRDTO_HospitalizationNote readObject(Cursor cursor)
    {
        DRDTO_HospitalizationNote note = new DRDTO_HospitalizationNote();
        DRBO_Base.readCommonData(note , cursor);

        note.setNoteId(DRBO_Base.readInt(cursor , "HOSPITALIZATION_NOTE_ID"));
        note.setHospitalizationGuid(DRBO_Base.readString(cursor, "HOSPITALIZATION_GUID"));
        note.setText(DRBO_Base.readString(cursor, "HOSPITALIZATION_NOTE_TEXT"));
        note.setCreated(DRBO_Base.readDate(cursor, "HOSPITALIZATION_NOTE_CREATED"));
        note.setPhysicianGuid(DRBO_Base.readString(cursor, "PHYSICIAN_GUID"));
        note.setPhysicianFullName(DRBO_Base.readString(cursor, "PHYSICIAN_NAME"));
        note.setForBiller(DRBO_Base.readBOOL(cursor, "IS_FOR_BILLER", false));

        return note;
    }

    /**
     * There is no physician join, so pending notes are returned even when their physician is not
     * in DRC_PHYSICIAN, with an empty name. Rows soft-deleted by deleteNote are included because
     * they carry NEEDS_SYNC = 1.
     */
    public static ArrayList<DRDTO_HospitalizationNote> getAllForSync()
    {
        String query = "SELECT M.* , '' AS PHYSICIAN_NAME " +
            ", R.ITEM_GUID AS HOSPITALIZATION_GUID " +
            "FROM DRC_HOSPITALIZATION_NOTE M " +
            "INNER JOIN DRC_HOSPITALIZATION R " +
            "ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
            "WHERE M.NEEDS_SYNC = 1";

        ArrayList<DRDTO_HospitalizationNote> notes = DRBO_Base.executeSelectStatement(query, new DRBO_IDataReader<DRDTO_HospitalizationNote>(){
            @Override
            public DRDTO_HospitalizationNote readDTO(Cursor cursor) {
                return DRBO_HospitalizationNote.readObject(cursor);
            }
        });

        return notes;
    }

    /**
     * Returns null when the note does not exist, or when its hospitalization or physician row is
     * missing and the inner joins drop it.
     */
    public static DRDTO_HospitalizationNote getHospitalizationNote(int noteId)
    {
        String query = String.format("" +
            "SELECT M.* , P.PHYSICIAN_NAME " +
            ", R.ITEM_GUID AS HOSPITALIZATION_GUID " +
            "FROM DRC_HOSPITALIZATION_NOTE M " +
            "INNER JOIN DRC_HOSPITALIZATION R " +
            "ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
            "INNER JOIN DRC_PHYSICIAN P " +
            "ON P.PHYSICIAN_GUID = M.PHYSICIAN_GUID " +
            "WHERE M.HOSPITALIZATION_NOTE_ID = %d" , noteId);

        ArrayList<DRDTO_HospitalizationNote> notes = DRBO_Base.executeSelectStatement(query, new DRBO_IDataReader<DRDTO_HospitalizationNote>(){
            @Override
            public DRDTO_HospitalizationNote readDTO(Cursor cursor) {
                return DRBO_HospitalizationNote.readObject(cursor);
            }
        });

        if(notes.size() == 1)
            return notes.get(0);
        else
            return null;
    }

    /**
     * Newest notes come first. A note whose PHYSICIAN_GUID has no DRC_PHYSICIAN row is left out by
     * the inner join.
     */
    public static ArrayList<DRDTO_HospitalizationNote> getAllForHospitalization(int hospitalizationId)
    {
        String query = String.format("" +
            "SELECT M.* , P.PHYSICIAN_NAME " +
            ", R.ITEM_GUID AS HOSPITALIZATION_GUID " +
            "FROM DRC_HOSPITALIZATION_NOTE M " +
            "INNER JOIN DRC_HOSPITALIZATION R " +
            "ON R.HOSPITALIZATION_ID = M.HOSPITALIZATION_ID " +
            "INNER JOIN DRC_PHYSICIAN P " +
            "ON P.PHYSICIAN_GUID = M.PHYSICIAN_GUID " +
            "WHERE R.HOSPITALIZATION_ID = %d " +
            "ORDER BY HOSPITALIZATION_NOTE_CREATED DESC" , hospitalizationId);

        ArrayList<DRDTO_HospitalizationNote> notes = DRBO_Base.executeSelectStatement(query, new DRBO_IDataReader<DRDTO_HospitalizationNote>(){
            @Override
            public DRDTO_HospitalizationNote readDTO(Cursor cursor) {
                return DRBO_HospitalizationNote.readObject(cursor);
            }
        });

        return notes;
    }

    /**
     * The hospitalization id is resolved only for new notes, because updateNote never writes
     * HOSPITALIZATION_ID. For a new note the negative id is stored only briefly: addNote replaces
     * it with the id of the inserted row.
     */
    public static void sync(DRDTO_HospitalizationNote note)
    {
        String query = String.format("SELECT HOSPITALIZATION_NOTE_ID FROM DRC_HOSPITALIZATION_NOTE WHERE ITEM_GUID = %s", sqlLiteral(DRBO_Base.checkGuid(note.getClientGuid())));
        int id = DRBO_Base.readInteger(query, "HOSPITALIZATION_NOTE_ID");
        if(id < 0) //New note , needs hospitalization id.
        {
            query = String.format("SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION WHERE ITEM_GUID = %s", sqlLiteral(DRBO_Base.checkGuid(note.getHospitalizationGuid())));
            int hospId = DRBO_Base.readInteger(query, "HOSPITALIZATION_ID");
            note.setHospitalizationId(hospId);
        }

        note.setNeedsSync(false);
        note.setNoteId(id);
        note.setNew(id < 0);

        DRBO_HospitalizationNote.commit(note);
    }

    public static void commit(DRDTO_HospitalizationNote note)
    {
        // A deleted note with no local row (id not above zero) is ignored. A server deletion
        // removes the row; a local one is kept and marked for sync.
        if(note.isServerDeleted() || note.isLocallyDeleted())
        {
            if(note.getNoteId() > 0 && note.isServerDeleted())
                SqlController.getDatabase().delete("DRC_HOSPITALIZATION_NOTE", "HOSPITALIZATION_NOTE_ID=?", new String[]{Integer.toString(note.getNoteId())});
            else if(note.getNoteId() > 0)
                DRBO_HospitalizationNote.deleteNote(note.getNoteId());
        }
        else
        {
            if(note.isNew())
                DRBO_HospitalizationNote.addNote(note);
            else
                DRBO_HospitalizationNote.updateNote(note);
        }
    }

    /**
     * A soft delete that keeps the row and flags it, so getAllForSync still returns it for upload.
     */
    public static void deleteNote(int noteId)
    {
        String query = String.format("UPDATE DRC_HOSPITALIZATION_NOTE SET " +
                " NEEDS_SYNC = 1 " +
                " , LOCAL_DELETED = 1 " +
                " WHERE HOSPITALIZATION_NOTE_ID = %d",
                noteId);

        DRBO_Base.executeUpdate(query);
    }

    /**
     * prepare() runs before any value is read. ITEM_GUID, HOSPITALIZATION_ID and the content
     * columns are written only here, never by updateNote.
     */
    public static void addNote(DRDTO_HospitalizationNote note)
    {
        SQLiteDatabase db = SqlController.getDatabase();
        note.prepare();

        ContentValues values = new ContentValues();
        values.put("ITEM_GUID", DRBO_Base.checkGuid(note.getClientGuid()));
        values.put("SERVER_GUID", DRBO_Base.checkGuid(note.getServerGuid()));
        values.put("LAST_UPDATED", DRBO_Base.checkDate(note.getClientLastUpdated()));
        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(note.getServerLastUpdated()));

        values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(note.isNeedsSync()));
        values.put("HOSPITALIZATION_ID", DRBO_Base.checkInt(note.getHospitalizationId()));
        values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(note.isLocallyDeleted()));

        values.put("HOSPITALIZATION_NOTE_CREATED", DRBO_Base.checkDate(note.getCreated()));
        values.put("HOSPITALIZATION_NOTE_TEXT", DRBO_Base.checkString(note.getText()));
        values.put("PHYSICIAN_GUID", DRBO_Base.checkGuid(note.getPhysicianGuid()));
        values.put("IS_FOR_BILLER", DRBO_Base.checkBOOL(note.isForBiller()));

        long rowId = db.insert("DRC_HOSPITALIZATION_NOTE", null, values);
        // The SQLite row id is mapped to HOSPITALIZATION_NOTE_ID, which is stored back on the note.
        int id = (int) DRBO_Base.getInsertedIdFromRowId("DRC_HOSPITALIZATION_NOTE" , "HOSPITALIZATION_NOTE_ID" , rowId);
        note.setNoteId(id);
    }

    /**
     * Only the server guid, timestamps and sync and delete flags change. Text, creation date,
     * physician and biller flag keep the values stored when the note was added.
     */
    public static void updateNote(DRDTO_HospitalizationNote note)
    {
        SQLiteDatabase db = SqlController.getDatabase();
        note.prepare();

        ContentValues values = new ContentValues();

        values.put("SERVER_GUID", DRBO_Base.checkGuid(note.getServerGuid()));
        values.put("LAST_UPDATED", DRBO_Base.checkDate(note.getClientLastUpdated()));
        values.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(note.getServerLastUpdated()));

        values.put("NEEDS_SYNC", DRBO_Base.checkBOOL(note.isNeedsSync()));

        values.put("LOCAL_DELETED", DRBO_Base.checkBOOL(note.isLocallyDeleted()));

        // The row is matched on the client guid, lowercased as addNote stored it.
        db.update("DRC_HOSPITALIZATION_NOTE" , values , "ITEM_GUID=?" , new String[]{DRBO_Base.checkGuid(note.getClientGuid())});
    }
}
