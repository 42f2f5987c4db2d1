/*
 * Builds the song-history cursor: each stored song becomes a sixteen-column list row. Fixed
 * placeholders fill view type, expiration, genre, bitrate and mime, the station id is tagged with
 * a constant id type, and rows are ordered oldest first by dateCreated.
 */
package com.bravetro.dir.uberstations.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SongHistoryQuery {
	
	public static Cursor querySongHistory(final SQLiteDatabase sqlDb,
											final String tableName) {		
		
		Cursor cursor;
				
		final String strQuery = "SELECT " 
				+ "_id,"
				+ "0,"
				+ "0,"
				+ "'2',"
				+ "songTitle,"
				+ "songArtist,"
				+ "stationName,"

				+ "songTitle,"
				+ "songArtist,"
				+ "0,"               // song expiration date
				+ "stationName,"
				+ "'',"              // genre
				+ "0,"               // bitrate
				+ "'',"              // mime

				+ "stationId,"
				+ "'application/darfm-station-id'"
		
				+ " FROM " + tableName
				+ " ORDER BY dateCreated ASC";

			cursor = sqlDb.rawQuery(strQuery, null);

		return cursor;
	}
	


}
