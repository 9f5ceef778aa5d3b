/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.sqlcipher.database): the served library's native
 * code loads on Android only. The work goes to android.database.sqlite. The file is not
 * encrypted, but its key is kept in force as SQLCipher would: the key a database is created
 * with is recorded (as a hash, in the file's user_version), a database refuses to open with
 * another key, "PRAGMA rekey" changes it, and "ATTACH ... KEY ''" attaches a plain file.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub: user_version holds the key hash and so overwrites the app's own value, unlike SQLCipher,
 * which leaves user_version to the app.
 */
public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private static final Pattern REKEY = Pattern.compile("^\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTACH_KEY = Pattern.compile("\\s+KEY\\s+'((?:[^']|'')*)'\\s*(;?)\\s*$", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        boolean exists = file.exists() && file.length() > 0;
        // The factory argument is ignored here, unlike SQLCipher, which makes cursors through it.
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        if (hook != null) {
            hook.preKey(database);
        }
        int tag = keyTag(password);
        if (!exists) {
            database.db.setVersion(tag);
        } else if (database.db.getVersion() != tag) {
            database.db.close();
            throw new SQLiteException("file is not a database");
        }
        if (hook != null) {
            hook.postKey(database);
        }
        return database;
    }

    /** 0 for no key (a plain file), else a non-zero hash of the key. */
    private static int keyTag(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        int hash = key.hashCode();
        // Keys with equal String hashCode open each other's files here, unlike SQLCipher.
        return hash == 0 ? 1 : hash;
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public void execSQL(String sql) {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            db.setVersion(keyTag(rekey.group(1).replace("''", "'")));
            return;
        }
        if (sql.trim().toUpperCase().startsWith("ATTACH")) {
            // Every KEY clause is dropped, so a non-empty key also attaches the file unchecked and
            // unencrypted, unlike SQLCipher.
            sql = ATTACH_KEY.matcher(sql).replaceFirst("$2");
        }
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
