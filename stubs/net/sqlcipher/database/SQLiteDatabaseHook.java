/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook (net.sqlcipher.database), whose native library
 * can't load on a desktop JVM. Only the members the app calls.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
