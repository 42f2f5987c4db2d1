/*
 * Defines the SQLite schema: two genre tables with the same columns, one top-songs table, and four
 * station tables with the same columns. Each CREATE uses IF NOT EXISTS, so running onCreate again
 * on an existing database is harmless. On upgrade, every user table is dropped and the whole
 * schema is rebuilt by calling onCreate. Stored data is therefore not kept across a version bump.
 */
package com.bravetro.dir.uberstations.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {	
	
	
	  static final String DATABASE_NAME = "UberStations.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade wipes every table.
	 */
	private static final int DATABASE_VERSION = 5;
	
	
	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	

	
	
    @Override
	public final void onCreate(final SQLiteDatabase db) {

    	createGenreTable(db,
		    		"tableMusicGenre");
	
    	createGenreTable(db,
		    		"tableTalkGenre");

		// These columns match the ones SongHistoryQuery selects, and that query sorts on
		// dateCreated.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "tableGenreTopSongs" + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "songTitle TEXT NOT NULL DEFAULT '',"
			+ "songArtist TEXT NOT NULL DEFAULT '',"	
			+ "stationId TEXT NOT NULL DEFAULT '',"		
			+ "stationName TEXT NOT NULL DEFAULT '',"	
			+ "genreId INTEGER,"
			+ "dateCreated LONG DEFAULT 0"
					+ ");");
		
		createStationTable(db,
		    		"tableSearch");
		
		
		
		createStationTable(db,
	    		"tableLocal");

		

		createStationTable(db,
	    		"tableMusicGenreSearch");
		

		createStationTable(db,
	    		"tableTalkGenreSearch");


	}
	
	
	@Override
	public final void onUpgrade(final SQLiteDatabase db, 
			final int oldVersion,
			final int newVersion) {
		
		String sql;
		
		// Table names are read from sqlite_master instead of listed by hand, so tables left over
		// from older schemas are dropped as well.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",
																		null); // SHOW TABLES
		while(cursor.moveToNext()) {
			final String tableName = cursor.getString(0);
			// android_metadata and sqlite_sequence are internal tables kept by Android and SQLite,
			// so they are skipped instead of dropped.
			if(!"android_metadata".equals(tableName) &&
					!"sqlite_sequence".equals(tableName)) {
				// Drop table
				sql = "DROP TABLE IF EXISTS " + tableName;
				db.execSQL(sql);			
			}
		}		
		// The cursor is closed before onCreate runs, so no read cursor stays open while the schema
		// is rebuilt.
		cursor.close();
		
		// Create all tables
		onCreate(db);
	}
	
	
	
	// Creates table
	private static void createGenreTable(SQLiteDatabase db, final String strTableName) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + strTableName + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "genreName TEXT NOT NULL DEFAULT '',"
				+ "genreId INTEGER,"
				+ "genreParentId INTEGER,"
				+ "hasChildren INTEGER,"
				+ "topSongs INTEGER,"
				+ "queryId INTEGER,"
				+ "updatedDate LONG DEFAULT 0"
				+ ");");
	}

	/**
	 * stationId is UNIQUE, so inserting a station id already in the table makes insert return -1.
	 * StationTable.insertStations treats that as a failure.
	 */
	private static void createStationTable(SQLiteDatabase db, final String strTableName) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + strTableName + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TEXT NOT NULL DEFAULT '',"				
				+ "stationId TEXT UNIQUE,"
				+ "mime TEXT NOT NULL DEFAULT '',"
				+ "bitrate INTEGER DEFAULT 0,"
				+ "genre TEXT NOT NULL DEFAULT '',"
				+ "band TEXT NOT NULL DEFAULT '',"
				+ "dial INTEGER DEFAULT 0,"
				+ "stationImageUrl TEXT NOT NULL DEFAULT '',"
				+ "songTitle TEXT NOT NULL DEFAULT '',"
				+ "songArtist TEXT NOT NULL DEFAULT '',"
				+ "songExpirationDate LONG DEFAULT 0,"
				+ "titleText TEXT NOT NULL DEFAULT '',"
				+ "subTitleText TEXT NOT NULL DEFAULT '',"
				+ "bottomText TEXT NOT NULL DEFAULT '',"
				+ "dateCreated LONG DEFAULT 0"
				+ ");");
	}




}
