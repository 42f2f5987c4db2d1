/*
 * Reads the genre tree stored in a genre table and refills that table from an XML resource. The
 * refill happens when the XML version is newer than the version kept in shared preferences, or
 * when the table is empty. queryGenreList builds list rows for the children of one genre. When
 * that genre is marked top songs, a synthetic "Top songs" row is prepended, labelled with
 * getGenreName. updateGenreList runs the refill inside one transaction and records the new version
 * only after a refill.
 */
package com.bravetro.dir.uberstations.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravetro.dir.uberstations.AppState;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class GenreTable {
	
	/**
	 * Check if genre id is "Top Songs" category
	 */
	public static boolean isTopSongsGenre(final SQLiteDatabase sqlDb,
										   final String tableName,
										   final String id) {

		boolean result = false;

		// The id is concatenated into the SQL. A null id produces "genreId=null", which matches no
		// row, so the result is false.
		Cursor cursor = sqlDb.rawQuery("SELECT topSongs FROM " + tableName
				+ " WHERE genreId=" + id,
				null);
		if (cursor.moveToFirst()) {
			final int flag = cursor.getInt(0);
			// Only a stored value of exactly 1 counts as top songs; null reads as 0 through
			// getInt.
			result = (1 == flag);
		}
		cursor.close();

		return result;
	}

	// Query Genre table
	public static Cursor queryGenreList(final SQLiteDatabase sqlDb,
										final String tableName,
										final String id) {
		
		Cursor cursor;

		final StringBuilder query = new StringBuilder();
		
		String selectionArgs[] = null;
		
		// UNION first item
		if(isTopSongsGenre(sqlDb,tableName,id)) {
			// The synthetic row has the same six columns as the genre SELECT below, which UNION
			// requires. Its _id of -1 makes it sort first under ORDER BY _id ASC.
			query.append("SELECT ");
			query.append("-1 as _id,");
			query.append("'11',"); // item view type
			query.append("'" + id + "',"); // item id
			query.append("'0',"); // is image item
			query.append("'Top songs',"); // display text
			// The subtitle is bound as an argument, not concatenated. If the genre has no name
			// row, string concatenation gives "null top songs".
			selectionArgs = new String[] {getGenreName(sqlDb,tableName,id) + " top songs"};
			query.append("?"); // display text
			query.append(" UNION ");
		}  
		// END OF UNION
		
		
				
		query.append("SELECT ");
		query.append("_id,");		
		query.append("queryId,"); // item view type
		query.append("genreId,"); // item id
		query.append("'0',"); // is image item
		query.append("genreName,"); // display text
		query.append("genreName"); // display text
		query.append(" FROM " + tableName);
		// A null id lists the root genres, whose parent id is 0.
		query.append(" WHERE genreParentId=" + ((null==id) ? "0" : id)); // parent_id
		
		// order by
		query.append(" ORDER BY _id ASC");
		
		cursor = sqlDb.rawQuery(query.toString(),
				selectionArgs);
		
		return cursor;
	}

	
	// Query Genre table
	public static String getGenreName(final SQLiteDatabase sqlDb,
									  final String tableName,
									  final String id) {
			
		String strGenreName = null;
		
		final String strFrom = " FROM " + tableName;
		final String strWhere = " WHERE genreId=" + id;
		
		Cursor cursor = sqlDb.rawQuery("SELECT "
				+ "genreName"
				+ strFrom
				+ strWhere
				+ " LIMIT 1",
				null);
		
		if(cursor.moveToFirst()) {
			strGenreName = cursor.getString(0);
		}
		cursor.close();
		
		return strGenreName;
	}
	
	
	
	
	// Loads the genre list from an XML resource when the XML version is newer
	// than the stored one or the table is empty. Returns false on parse failure.
	public static boolean updateGenreList(final Context context,
			final SQLiteDatabase sqlDb,
			final String genreTableId,
			final int xmlResId,
			final int genreTopsongsId,
			final int genreSearchId) {
		
		boolean result = false;
		ContentValues values = new ContentValues();
		final long dateCreated = System.currentTimeMillis();
		
		// The version last loaded into the table; 0 when nothing has been stored yet, so any
		// positive XML version counts as newer.
		final int localGenreVersion = AppState.getPreferences(context).getInt(
				"genre_list_version", 
				0);
		int genreVersion = 0;

		final Resources res = context.getResources();
		final XmlResourceParser xml = res.getXml(xmlResId);

		try {			
			// All deletes and inserts share this transaction, so a parse exception rolls back
			// every row written so far.
			sqlDb.beginTransaction();
			
			boolean bIsEmpty;
			// < 0: parse error, 0: up to date, 1: table was empty, 2: newer version
			int status = 0;
			
			// -1 matches no case, so the first pass only advances the parser with next().
			int eventType = -1; 
			parse:
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				
				switch (eventType) {
					
					case XmlResourceParser.START_DOCUMENT:
						Log.v("GenreHandler", "checkXmlUpdate() -> Document start!");
						break;
						
					case XmlResourceParser.START_TAG:
						
						final String xmlName = xml.getName();
						// Genre rows are inserted as they are met, whatever the status. Rows read
						// before the version tag are removed by an upgrade's delete, and an
						// up-to-date check stops parsing, so with those outcomes only rows after
						// the version tag are stored.
						if(xmlName != null &&
								xmlName.equals("genre")) { // That's us!
							// Genre
														
							final String name = xml.getAttributeValue(null, "name");
							final int id = xml.getAttributeIntValue(null, "id", 0);
							final int parentId = xml.getAttributeIntValue(null, "parentid", 0);
							final String strHasChildren = xml.getAttributeValue(null, "haschildren");
							final String strTopSongs = xml.getAttributeValue(null, "topsongs");

							// Only the exact text "true" sets the flag; a missing attribute or any
							// other value gives 0.
							final boolean topSongs = ((strTopSongs == null) || (!"true".equals(strTopSongs))) ? false : true;
							final boolean hasChildren = ((strHasChildren == null) || (!"true".equals(strHasChildren))) ? false : true;

							values.clear();							
							values.put("genreName", name); // genre name
							values.put("genreId", id);
							values.put("genreParentId", parentId);
							values.put("hasChildren", ((hasChildren) ? 1 : 0));
							values.put("topSongs", ((topSongs) ? 1 : 0));
							// queryId becomes the item view type in queryGenreList. Genres with
							// children get genreTopsongsId and leaf genres get genreSearchId.
							values.put("queryId", ((hasChildren) 
									? genreTopsongsId 
										: genreSearchId)); 
							values.put("updatedDate", dateCreated);
							
							sqlDb.insert(genreTableId,
									null,
									values);							
						} else if(xmlName != null && xmlName.equals("version")) {
							// A missing or unparsable version attribute falls back to -1, which
							// the check below turns into status -1.
							genreVersion = xml.getAttributeIntValue(null, "version", -1);
							
							Log.v("GenreHandler", 
									"Genre xml version: " + genreVersion 
									+ ", currentVersion: " + localGenreVersion);
							
							if(genreVersion < 0) {
								Log.w("GenreHandler",
										"checkGenreUpdate() -> XML Genre list unable to parse!");
								status = -1;
								break parse;
							} else if(genreVersion > localGenreVersion) {
								Log.v("GenreHandler", 
										"checkGenreUpdate() -> Genre list requires upgrade!");
								
								// Remove local genre database
								sqlDb.delete(genreTableId, null, null);
								
								status = 2;
							} else {
								// Check table
								Cursor cursor = sqlDb.rawQuery("SELECT _id" 
										+ " FROM " + genreTableId
										+ " LIMIT 1",
										null);
								
								bIsEmpty = !cursor.moveToFirst(); // is empty?
								cursor.close();
								
								if(!bIsEmpty) {
									// No need to parse xml
									Log.v("GenreHandler", 
											"checkGenreUpdate() -> No need to upgrade genre list.");
									status = 0;
									break parse;
								} else {
									Log.v("GenreHandler", 
											"checkGenreUpdate() -> Genre list is empty!");
									status = 1;
								}
							}
						}
						break;
				}
	
				eventType = xml.next();
			}
				
			// The transaction is marked successful even after a break with status -1. Nothing was
			// deleted on that path, but earlier inserts are kept.
			sqlDb.setTransactionSuccessful();
			
			// Update local genre-list version
			if(status > 0) {
				final SharedPreferences.Editor preferences = AppState.getPreferences(context).edit();
				preferences.putInt("genre_list_version",
						genreVersion);
				preferences.commit();
			}
			if(status >= 0) {
				result = true;
			}
		} catch(XmlPullParserException xppE) {
		} catch (IOException e) {
			Log.e("GenreHandler", "checkGenreUpdate()", e);
		} finally {
			// endTransaction rolls back when an exception skipped setTransactionSuccessful, and
			// the result then stays false.
			sqlDb.endTransaction();
			xml.close();
		}

		return result;
	}

}
