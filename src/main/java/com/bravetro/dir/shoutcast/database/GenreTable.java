/*
 * Reads the genre tree for the directory browser and fills tableGenre from a bundled XML resource.
 * queryGenres builds one of two raw SELECTs, either tree roots or one genre plus its direct
 * children. updateGenreList walks the XML inside one transaction and uses the version tag,
 * compared with the "genre_list_version" value in the "app_state" preferences, to decide whether
 * to wipe and reload, fill an empty table, or stop. That decision only affects genre tags that
 * come after the version tag in the document. The stored version is written only after a reload.
 */
package com.bravetro.dir.shoutcast.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

import com.bravetro.dir.shoutcast.FeatureFlags;
import com.android.DroidLiveLite.R;

import org.xmlpull.v1.XmlPullParserException;

/** Genre db operations */
public final class GenreTable {

    private static final String TABLE_NAME = "tableGenre";

    private static final String GENRE_NAME = "genreName";
    private static final String GENRE_ID = "genreId";
    private static final String GENRE_PARENT_ID = "genreParentId";
    private static final String HAS_CHILDREN = "hasChildren";
    private static final String UPDATED_DATE = "updatedDate";

    /**
     * With parentId > 0 the UNION returns the parent row itself plus every row whose genreParentId
     * equals it, for example parentId 5 gives genreId=5 UNION genreParentId=5. UNION also drops
     * duplicate rows, and this branch has no ORDER BY. Both branches put a constant as the third
     * column, 8 here and 2 for roots, so callers can read it by position.
     */
    public static Cursor queryGenres(final SQLiteDatabase database, final int parentId) {
        StringBuilder query = new StringBuilder();

        if (parentId > 0) {
            // parent id
            query.append("SELECT ");
            query.append("_id,").append(GENRE_NAME).append(",").append("8,").append(GENRE_ID);
            query.append(" FROM ").append(TABLE_NAME);
            query.append(" WHERE ").append(GENRE_ID).append("=" + parentId);
            query.append(" UNION");
            query.append(" SELECT ");
            query.append("_id,").append(GENRE_NAME).append(",").append("8,").append(GENRE_ID);
            query.append(" FROM ").append(TABLE_NAME);
            query.append(" WHERE ").append(GENRE_PARENT_ID).append("=" + parentId);
        } else {
            // tree roots
            query.append("SELECT ");
            query.append("_id,").append(GENRE_NAME).append(",").append("2,").append(GENRE_ID);
            query.append(" FROM ").append(TABLE_NAME);
            // Genre tags without a parentid attribute are stored with 0, so they show up here as
            // roots.
            query.append(" WHERE ").append(GENRE_PARENT_ID).append("=0");
            query.append(" ORDER BY ").append(GENRE_NAME).append(" ASC");
        }

        return database.rawQuery(query.toString(), null);
    }

    /**
     * Checks if genre list needs to be updated and loads it from the bundled XML.
     * Returns false if the list could not be read.
     */
    public static boolean updateGenreList(final Context context, final SQLiteDatabase database) {
        // Stays false if either parser exception is thrown.
        boolean updateSuccess = false;

        ContentValues values = new ContentValues();
        // Every row inserted in one run shares this single timestamp.
        long updatedDate = System.currentTimeMillis();

        SharedPreferences settingsRead = context.getSharedPreferences("app_state", FeatureFlags.getFeatureFlags());
        // Defaults to 0 on first run, so any valid XML version of 1 or more triggers a full
        // reload.
        int oldGenreListVersion = settingsRead.getInt("genre_list_version", 0);

        Resources resources = context.getResources();
        XmlResourceParser xmlParser = resources.getXml(R.xml.genre_list);

        try {
            // updateGenreList holds the decision: -1 means the version was unreadable, 0 up to
            // date, 1 table empty, 2 newer version. Only 1 and 2 lead to the version being saved.
            int eventType = -1;
            int updateGenreList = 0;
            int newGenreListVersion = 0;
            // One transaction, so the delete and all inserts commit together. endTransaction in
            // the finally block rolls everything back if an exception skips
            // setTransactionSuccessful.
            database.beginTransaction();
            while (true) {
                if (XmlResourceParser.END_DOCUMENT == (eventType = xmlParser.next())) {
                    break;
                }
                if (XmlResourceParser.START_DOCUMENT == eventType) {
                    Log.v("GenreHandler", "checkGenreUpdate() -> Document start!");
                } else if (XmlResourceParser.START_TAG == eventType) {
                    String tag = xmlParser.getName();
                    if (tag != null && tag.equals("genre")) {
                        String name = xmlParser.getAttributeValue(null, "name");
                        // Missing id or parentid attributes fall back to 0.
                        int id = xmlParser.getAttributeIntValue(null, "id", 0);
                        int parentId = xmlParser.getAttributeIntValue(null, "parentid", 0);
                        String hasChildren = xmlParser.getAttributeValue(null, "haschildren");
                        // The same ContentValues is reused for each row, so it is cleared first to
                        // avoid carrying fields over from the previous genre.
                        values.clear();
                        values.put(GenreTable.GENRE_NAME, name);
                        values.put(GenreTable.GENRE_ID, id);
                        values.put(GenreTable.GENRE_PARENT_ID, parentId);
                        // Only the exact string "true" becomes 1. A missing attribute or any other
                        // text becomes 0.
                        values.put(GenreTable.HAS_CHILDREN, "true".equals(hasChildren) ? 1 : 0);
                        values.put(GenreTable.UPDATED_DATE, updatedDate);
                        database.insert(GenreTable.TABLE_NAME, null, values);
                    } else if (tag != null && tag.equals("version")) {
                        // genre list version
                        newGenreListVersion = xmlParser.getAttributeIntValue(null, "version", -1);
                        Log.v("GenreHandler", "Genre xml version: " + newGenreListVersion + ", currentVersion: " + oldGenreListVersion);
                        // A missing version attribute yields the -1 default. The loop then stops
                        // with state -1, and the method returns false.
                        if (newGenreListVersion < 0) {
                            Log.w("GenreHandler", "checkGenreUpdate() -> XML Genre list unable to parse!");
                            updateGenreList = -1;
                            break;
                        } else {
                            // For example, a stored version of 3 and an XML version of 4 wipes the
                            // table. Every genre tag after this point is then inserted.
                            if (newGenreListVersion > oldGenreListVersion) {
                                Log.v("GenreHandler", "checkGenreUpdate() -> Genre list requires upgrade!");
                                database.delete(GenreTable.TABLE_NAME, null, null);
                                updateGenreList = 2;
                            } else {
                                // Same or older version: this probes for any row, so an empty
                                // table is refilled from the XML even without a version change.
                                Cursor cursor = database.rawQuery("SELECT _id FROM tableGenre LIMIT 1", null);
                                boolean genreListEmpty = !cursor.moveToFirst();
                                cursor.close();

                                if (genreListEmpty) {
                                    Log.v("GenreHandler", "checkGenreUpdate() -> Genre list is empty!");
                                    updateGenreList = 1;
                                } else {
                                    Log.v("GenreHandler", "checkGenreUpdate() -> No need to upgrade genre list.");
                                    updateGenreList = 0;
                                    // Breaking here stops parsing, so the genre tags that follow
                                    // are not inserted again.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // commit the database
            database.setTransactionSuccessful();
            // For state 1 this rewrites the same version that was already stored. commit() writes
            // synchronously.
            if (updateGenreList > 0) {
                SharedPreferences settingsWrite = context.getSharedPreferences("app_state", FeatureFlags.getFeatureFlags());
                SharedPreferences.Editor settingsEditor = settingsWrite.edit();
                settingsEditor.putInt("genre_list_version", newGenreListVersion);
                settingsEditor.commit();
            }
            // States 0, 1 and 2 count as success; only -1 returns false.
            updateSuccess = updateGenreList >= 0;
        } catch (XmlPullParserException exception) {
            updateSuccess = false;
        } catch (IOException exception) {
            updateSuccess = false;
            Log.e("GenreHandler", "checkGenreUpdate()", exception);
        } finally {
            // Commits if the transaction was marked successful, otherwise rolls back. The parser
            // is closed on every path.
            database.endTransaction();
            xmlParser.close();
        }

        return updateSuccess;
    }
}
