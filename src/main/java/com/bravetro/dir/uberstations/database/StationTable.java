/*
 * Reads and writes station tables. queryStationsWithTopSongs builds a seventeen-column list row
 * per station and can prepend a synthetic "Top songs" row for a genre. insertStations turns parsed
 * playlist items into rows with display text, mime, dial and expiration already computed. All
 * items are inserted in one transaction that is committed only when every insert succeeds and the
 * thread was not interrupted.
 */
package com.bravetro.dir.uberstations.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravetro.dir.uberstations.database.base.BaseTable;
import com.bravetro.dir.uberstations.model.PlaylistItem2;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.ArrayList;

public final class StationTable extends BaseTable {

	// Queries a station table; selection and sortOrder are raw SQL fragments
	public static Cursor queryStations(final SQLiteDatabase sqlDb,
			final String stationTable,
			final String selection,
			final String sortOrder) {
		return queryStationsWithTopSongs(sqlDb, stationTable, selection, sortOrder, null);
	}
	
	
	// Same as queryStations, with a "top songs" row first when a genre id is given
	public static Cursor queryStationsWithTopSongs(final SQLiteDatabase sqlDb,
			final String stationTable,
			final String selection,
			final String sortOrder,
			final String topSongsGenreId) {
		
		final StringBuilder query = new StringBuilder();
		
		String selectionArgs[] = null;
		
		// UNION first item
		if(topSongsGenreId != null) {
			query.append("SELECT ");
			// The synthetic row must supply the same seventeen columns, in order, as the station
			// SELECT below.
			query.append("-1 as _id,");
			query.append("'11',"); // item view type
			query.append("'" + topSongsGenreId + "',"); // item id
			query.append("'0',"); // is image item
			query.append("'Top songs',"); // display text
			// The label always comes from tableMusicGenre, whatever stationTable is queried, and
			// is bound through the ? placeholder.
			selectionArgs = new String[] {GenreTable.getGenreName(sqlDb, "tableMusicGenre",topSongsGenreId) + " top songs"};
			query.append("?" + ","); // display subtitle text
			
			query.append("'','','',0,"); // bottom text, songTitle, songArtist, songExpirationDate
			
			query.append("'','',0,'',"); // name, genre, bitrate, mime
			query.append("-1,''"); // station_id, station id type
			// Naming this column dateCreated lets the ORDER BY below resolve over the whole UNION.
			// Its value of 0 puts the row first under the default ascending order.
			query.append(", 0 as dateCreated");
			query.append(" UNION ");
		}  
		// END OF UNION

        query.append("SELECT ");
        query.append("_id, ");
        query.append("0, ");
        query.append("'', ");
        query.append("1, ");
        query.append("titleText, "); // display text
        query.append("subTitleText, "); // display subtitle text
        query.append("bottomText, "); // display bottom text

        query.append("songTitle, ");
        query.append("songArtist, ");
        query.append("songExpirationDate, ");

        query.append("name, ");
        query.append("genre, ");
        query.append("bitrate, ");
        query.append("mime, ");
        query.append("stationId, ");

        query.append("'application/darfm-station-id'");
        query.append(",dateCreated");


		
		query.append(" FROM " + stationTable);
		
		// selection and sortOrder are appended as raw SQL, so callers must pass valid fragments
		// written in this table's column names.
		if(!CsvUtil.isNullOrEmpty(selection)) {
			query.append(" WHERE " + selection);
		}
		if(!CsvUtil.isNullOrEmpty(sortOrder)) {
			query.append(" ORDER BY " + sortOrder);
		} else {
            // default sort order
            query.append(" ORDER BY dateCreated ASC");
        }
			
		
		Cursor cursor = sqlDb.rawQuery(query.toString(), selectionArgs);
		
		return cursor;
	}	
	
	
	// Inserts the stations in one transaction; returns 0 on success or a negative error code
	public static int insertStations(final SQLiteDatabase sqlDb,
			final String tableName,
			final ArrayList<PlaylistItem2> result) {

		int iResult = 0;
		long expirationTime;
		StringBuilder str = new StringBuilder();
		ContentValues values = new ContentValues();
		
		
		sqlDb.beginTransaction();
		try {
			final long dateCreated = System.currentTimeMillis();
			// Adding 0, 1, 2 and so on to one timestamp keeps the insertion order under ORDER BY
			// dateCreated, even when all stations are stored in the same millisecond.
			long timeOffset = 0L;
			
			for(final PlaylistItem2 vo : result) {
					
					values.clear();
					values.put("name", vo.getName(str));
					values.put("stationId", vo.stationId);
					
					// Other formats leave mime unset, so the column default '' applies.
					if("MP3".equalsIgnoreCase(vo.format)) {
						values.put("mime", "audio/mp3");
					} else if("AAC".equalsIgnoreCase(vo.format)) {
						values.put("mime", "audio/aac");							
					} else if("AACP".equalsIgnoreCase(vo.format)) {
						values.put("mime", "audio/aacp");
					}
					values.put("bitrate", 0);
					if(vo.genre != null) {
						values.put("genre", vo.genre);
					}
					if(vo.band != null) {
						values.put("band", vo.band);
					}
					if(vo.dial != null) {
						try {
							final double dialD = Double.parseDouble(vo.dial);
							// The dial text is stored scaled by 100 as an integer, so "88.5"
							// becomes 8850; unparsable text stores 0.
							values.put("dial", (int)(dialD * 100));
						} catch(NumberFormatException ne) {
							values.put("dial", 0);
						}
					}
					if(vo.imageUrl != null) {
						values.put("stationImageUrl", vo.imageUrl);
					}

					values.put("dateCreated", (dateCreated + timeOffset));
					++timeOffset; // each station gets a distinct creation time

					// titleText ========================================================
					final String titleText = new TrackInfo(vo.title, vo.artist).toDisplayString();
					// Falls back to the station name when toDisplayString returns null.
					if(titleText != null) {
						values.put("titleText",
								titleText);
					} else {
						values.put("titleText",
								vo.getName(str));
					}
					// ==================================================================
					
					
					// subTitleText =====================================================
					values.put("subTitleText",
							vo.getName(str));
					// ==================================================================
					
					
					// bottomText ====================================================
					boolean bPrepend = false;
					// str is cleared because it was passed to getName above and is now reused to
					// build bottomText.
					str.setLength(0);
					// Mime
					if(vo.format != null) {
						if(vo.format.equalsIgnoreCase("MP3") || vo.format.equalsIgnoreCase("AAC")) {
							str.append(vo.format);
						}
					}
					
					// Example: format MP3, genre Rock, city Austin, state TX and country US
					// produce "MP3 - Rock - Austin, TX US". bPrepend switches state and country to
					// the comma and space joins once a city has been added.
					if(vo.genre!= null &&
							(vo.genre.length() > 0)) {
						if(str.length() > 0) {
							str.append(" - ");
						}
						str.append(vo.genre);
					}
					if(vo.city!= null && (vo.city.length() > 0)) {
						if(str.length() > 0) {
							str.append(" - ");
							bPrepend = true;
						}
						str.append(vo.city);
					}
					
					if(vo.state != null &&
							(vo.state.length() > 0)) {
						if(bPrepend) {
							str.append(", ");
						} else {
							str.append(" - ");
							bPrepend = true;
						}
						str.append(vo.state);
					}
					
					if(vo.country != null &&
							(vo.country.length() > 0)) {
						if(bPrepend) {
							str.append(" ");
						} else {
							str.append(" - ");
						}
						str.append(vo.country);
					}
					values.put("bottomText",
							str.toString());
					// ===============================================================
					
					if(vo.title == null || vo.title.equals("")) {
						values.put("songTitle",
								"");
					} else {
						values.put("songTitle",
								vo.title);
					}

					values.put("songArtist",
							(vo.artist == null) ? "" : vo.artist);

					// 0 means the default expiration of 30 seconds
					if(vo.expirationSeconds == 0) {
						vo.expirationSeconds = 30;
					} else if(vo.expirationSeconds < 0) {
						vo.expirationSeconds = 0;
					}
					expirationTime = (vo.expirationSeconds * 1000) + dateCreated + timeOffset;
					if(0L < expirationTime) {
						values.put("songExpirationDate", expirationTime);
					}
					
		            // A failed insert, such as a duplicate stationId under the UNIQUE constraint,
		            // stops the loop. Because the transaction is then not marked successful, every
		            // row already inserted in this call is rolled back.
		            if(-1 == sqlDb.insert(tableName, null, values)) {
		            	Log.w("DB", "addStations() -> Failed to add station...");
		            	iResult = -15; // insert failed
		            	break;
		            }


					// Checked after each row so a cancelled load stops promptly; the rows are
					// rolled back the same way as on a failed insert.
					if(Thread.currentThread().isInterrupted()) {
						iResult = -1; // interrupted
						break;
					}

			}
			if(iResult == 0) {
				sqlDb.setTransactionSuccessful();
			}
		}
		catch(Exception e) {
			// Any runtime error also ends without marking the transaction successful, so finally
			// rolls it back.
			iResult = -11; // database error
		} finally {
			sqlDb.endTransaction();
        }

        return iResult;
    }
	

}
