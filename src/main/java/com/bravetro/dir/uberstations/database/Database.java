/*
 * Keeps one shared writable SQLite handle for the process and hands it out through a synchronized
 * getter. The getter reopens the handle through DatabaseHelper whenever it is missing or closed.
 * Open failures are only logged and the old value is kept, so a caller can get null or a closed
 * handle back.
 */
package com.bravetro.dir.uberstations.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class Database {

	private static SQLiteDatabase instance;
	
	public synchronized static SQLiteDatabase getDatabase(final Context context) {
	    if(instance == null ||
	            (!instance.isOpen())) {
	        try {
	            instance = new DatabaseHelper(context).getWritableDatabase();
	            Log.w("DB", "Database.getSQLiteDatabase() -> opened!");
	        } catch (SQLiteException e) {
                Log.e("DB", "Database.getSQLiteDatabase()", e);
            } catch (NullPointerException e) {
                Log.e("DB", "Database.getSQLiteDatabase()", e);
            }
	    }
	    // This is reached only when reopening failed and the old handle was already closed, so the
	    // lock state is logged to help diagnose the failure.
	    if(instance != null 
	            && !instance.isOpen()) {
	        Log.w("DB", "MyApp.getSQLiteDatabase() -> isOpen: " + instance.isOpen() + ", isDbLockedByOtherThreads: " + instance.isDbLockedByOtherThreads() + ", isDbLockedByCurrentThread: " + instance.isDbLockedByCurrentThread());
	    }
	    return instance;
	}
	
}
