/*
 * Keeps one SQLite connection for the whole process, opened lazily through ShoutcastDbHelper and
 * opened again if a caller finds it closed. If opening fails, the failure is logged and the method
 * returns whatever it held before: null on first use, or the closed connection. Callers must
 * therefore check both null and isOpen().
 */
package com.bravetro.dir.shoutcast.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class DatabaseManager {

    private static SQLiteDatabase database;

    /**
     * Synchronized on the class, so two threads can't both see a missing connection and open two
     * helpers at once. Any schema creation or upgrade runs inside getWritableDatabase, under this
     * lock.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            try {
                ShoutcastDbHelper dbHelper = new ShoutcastDbHelper(context);
                database = dbHelper.getWritableDatabase();
                Log.w("DB", "Database.getSQLiteDatabase()" + " -> opened!");
            } catch (SQLiteException sQLiteException) {
                Log.e("DB", "Database.getSQLiteDatabase()", sQLiteException);
            } catch (NullPointerException nullPointerException) {
                Log.e("DB", "Database.getSQLiteDatabase()", nullPointerException);
            }
        }
        // Only reached when a reopen attempt failed and an older closed connection is still held.
        // It logs lock state for diagnosis and then returns that closed connection.
        if (database != null && !database.isOpen()) {
            Log.w("DB", "MyApp.getSQLiteDatabase()" + " -> isOpen: " + database.isOpen() + ", isDbLockedByOtherThreads: "
                    + database.isDbLockedByOtherThreads() + ", isDbLockedByCurrentThread: " + database.isDbLockedByCurrentThread());
        }
        return database;
    }
}
