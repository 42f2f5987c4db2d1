/*
 * Wraps a content provider of user data in static helpers grouped by table: stations (favorites,
 * play history, sync), songs (favorites, history, sync), search history and alarms. Each helper
 * turns its arguments into a URI under baseUri, a ContentValues set or a selection with bind args,
 * then calls a ContentResolver (directly or from a Context) or a ContentProviderClient. Many
 * operations have one overload per caller type, and the client variants also catch
 * RemoteException. Station rows are written by toContentValues, which stores a flat playlist with
 * an empty sourceUrl; that is the case the content-based fallback in the station lookups matches.
 * Alarm rows are read and written with one field-to-column mapping that getAlarm, updateAlarm and
 * insertAlarm share.
 */
package com.bravetro.xiialive.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.List;

/**
 * Holds no state of its own; the nested classes only add public Uri constants and static methods,
 * so callers use them without instances.
 */
public final class UserDataContract {

    /**
     * Root of every URI below; the nested classes append fixed path segments, and item URIs add a
     * numeric id through ContentUris.withAppendedId, so id 7 under alarms gives the alarms path
     * followed by /7.
     */
    public final static Uri baseUri =
            Uri.parse("content://com.android.DroidLiveLite.userdataprovider");
        
    
    /**
     * Stations database contract.
     * 
     * Provides access to favorite stations list and station played history.
     */
    public static class Stations {
        
        /**
         * Addresses station rows whether favorite or not; FavoriteStations, StationHistory and
         * FavoriteStationsSync inherit it along with the finders, so isFavoriteStation and
         * getFavoriteStatus read the typeFavorite column through this URI and not through
         * favoritesUri.
         */
        public final static Uri stationsUri = Uri.withAppendedPath(baseUri, "stations");
        
        /**
         * Finds a station by source URL, or by source content when no URL is given.
         * 
         * @param contentResolver
         * @param sourceUrl might be null or empty String
         * @param sourceContent might be null or empty String
         * @return cursor or null if both values are empty
         */
        public static Cursor findStation2(ContentResolver contentResolver,
                String[] proj,
                String sourceUrl,
                String sourceContent) {
            // Stays null when both inputs are empty, which getFavoriteStatus turns into -1.
            Cursor cursor = null;
            
            // Prefer the source URL, fall back to the source content
            if (!TextUtils.isEmpty(sourceUrl)) {
                // SQLite's LIKE compares ASCII letters case-insensitively and treats % and _ in
                // the given URL as wildcards, so several rows can match; getFavoriteStatus reads
                // only the first.
                cursor = contentResolver.query(stationsUri,
                        proj,
                        "sourceUrl LIKE ?",
                        new String[] {
                                sourceUrl
                        }, null);
                
            } else if (!TextUtils.isEmpty(sourceContent)) {
                // The content-only lookup requires an empty sourceUrl, matching how
                // toContentValues stores a flat playlist: its URL is cleared and its entries are
                // kept in sourceContent. A row that has a URL is never matched by content.
                cursor = contentResolver.query(stationsUri,
                        proj,
                        "sourceUrl='' AND sourceContent=?",
                        new String[] {
                                sourceContent
                        }, null);
            }
            
            // The caller owns the returned cursor and must close it.
            return cursor;
        }
        
        /**
         * @see #findStation2(ContentResolver, String[], String, String)
         * @param contentClient
         * @param sourceUrl might be null or empty String
         * @param sourceContent might be null or empty String
         * @return cursor or null if both values are empty or the query failed
         */
        public static Cursor findStation3(ContentProviderClient contentClient,
                String[] proj,
                String sourceUrl,
                String sourceContent) {
            // Null comes back both when neither input is given and when the client call throws, so
            // callers cannot tell the two apart.
            Cursor cursor = null;
            
            // Prefer the source URL, fall back to the source content
            try {
                if (!TextUtils.isEmpty(sourceUrl)) {
                    // Same selection and wildcard behaviour as findStation2.
                    cursor = contentClient.query(stationsUri,
                            proj,
                            "sourceUrl LIKE ?",
                            new String[] {
                                    sourceUrl
                            }, null);
                    
                } else if (!TextUtils.isEmpty(sourceContent)) {
                    cursor = contentClient.query(stationsUri,
                            proj,
                            "sourceUrl='' AND sourceContent=?",
                            new String[] {
                                    sourceContent
                            }, null);
                }
                
            } catch (RemoteException e) {
                // Only logged; cursor is still null here, so the method returns null.
                Log.e("UserDataContract", "findStation()", e);
            }
            
            return cursor;
        }
    }
    
    /**
     * Favorite stations.
     * 
     * Provides access and control to favorite stations.
     */
    public final static class FavoriteStations extends Stations {
        
        /**
         * Favorite inserts, deletes and per-id updates go through this URI; for id 42 the item URI
         * ends in /stations/favorites/42.
         */
        public final static Uri favoritesUri = Uri.withAppendedPath(baseUri, "stations/favorites");
        
        /**
         * Favorite stations by genre.
         */
        public final static Uri favoritesGenreUri = Uri.withAppendedPath(baseUri, "stations/favorites/genre");
        
        public FavoriteStations() {
        }
        
        /**
         * Adds stations to favorite.
         */
        public static long addFavoriteStation(ContentResolver contentResolver, Station station) {
            // 0 is kept when the provider returns no URI, -1 marks an id that cannot be parsed,
            // and a positive value is the new row id.
            long result = 0;
            // Built from a copy of station; see toContentValues for the cleanup and column
            // mapping.
            ContentValues cv = toContentValues(station);
            
            try {
                Uri newStation = contentResolver.insert(favoritesUri, cv);
                if (newStation != null) {
                    // The new id is the last path segment, so a returned URI ending in
                    // /favorites/42 yields 42; a null segment also makes Long.parseLong throw
                    // NumberFormatException and ends as -1.
                    result = Long.parseLong(newStation.getLastPathSegment());
                }
            } catch (NumberFormatException e) {
                Log.e("UserDataContract", "FavStations.add()", e);
                result = -1;
            }
            
            return result;
        }
        
        /**
         * Adds stations to favorite.
         */
        public static long addFavoriteStation(ContentProviderClient contentClient, Station station) {
            // Same result codes as the resolver overload, with a RemoteException also mapped to
            // -1.
            long result = 0;
            ContentValues cv = toContentValues(station);
            
            try {
                Uri newStation = contentClient.insert(favoritesUri, cv);
                
                if (newStation != null) {
                    result = Long.parseLong(newStation.getLastPathSegment());
                }
            } catch (RemoteException e) {
                Log.e("UserDataContract", "FavStations.add()", e);
                result = -1;
            } catch (NumberFormatException e) {
                Log.e("UserDataContract", "FavStations.add()", e);
                result = -1;
            }
            
            return result;
        }
                
        /**
         * Deletes favorite station.
         * 
         * @param contentClient content client
         * @param id station in local database (favorites)
         */
        public static boolean removeFavoriteStation(
                ContentProviderClient contentClient,
                long id) {
            
            boolean result = false;
            
            // id is the local favorites row id, appended as the last path segment.
            final Uri uri = ContentUris.withAppendedId(favoritesUri, id);
            
            try {
                // True only when at least one row was deleted; a RemoteException leaves false
                // without logging.
                if (contentClient.delete(uri, null, null) > 0) {
                    result = true;
                }
            } catch (RemoteException e) {
            }
            
            return result;
        }
        
        /**
         * Deletes favorite station.
         */
        public static boolean removeFavoriteStation(ContentResolver resolver,
                long stationId) {
            
            final Uri stationUri = ContentUris.withAppendedId(favoritesUri, stationId);
            // No catch is needed because ContentResolver.delete declares no RemoteException; the
            // result is whether any row was deleted.
            return (resolver.delete(stationUri, null, null) > 0);
        }
        
        /**
         * Touches favorite station with an empty update.
         */
        public static boolean touchFavoriteStation(ContentProviderClient contentClient,
                long stationId) {
            
            boolean result = false;
            
            Uri stationsToTouch = ContentUris.withAppendedId(favoritesUri, stationId);
            
            // The update carries no columns; its effect depends entirely on the provider's update
            // handling for this item URI.
            ContentValues cv = new ContentValues();
            
            try {
                contentClient.update(stationsToTouch, cv, null, null);
                // True means only that the call did not throw; the updated row count is ignored,
                // so an unknown id still returns true.
                result = true;
            } catch (RemoteException e) {
                Log.e("UserDataContract", "FavStations.addFav()", e);
            }
            
            return result;
        }
        
        /**
         * Checks if station is a favorite one.
         * 
         * @return -1 if no station found or the query failed, 0 if not favorite, 1 if favorite one
         */
        public static int isFavoriteStation(ContentProviderClient contentClient,
                long stationId) {
            
            // Stays -1 if the client throws, since the assignments inside try are skipped.
            int result = -1;
            
            // The id is appended to stationsUri, not favoritesUri, so an existing non-favorite
            // station is found and reported as 0.
            Uri favStation = ContentUris.withAppendedId(stationsUri, stationId);
            
            Cursor cursor;
            try {
                cursor = contentClient.query(favStation,
                        new String[] {
                            "typeFavorite"
                        },
                        null,
                        null, null);
                
                if (cursor.moveToFirst()) {
                    // Only a stored value of exactly 1 counts as favorite; 0 or 2 both give 0.
                    result = ((1 == cursor.getInt(0)) ? 1 : 0);
                } else {
                    result = -1;
                }
                
                // The cursor is closed here because the method hands back a status code, not the
                // cursor.
                cursor.close();
                
            } catch (RemoteException e) {
                Log.e("UserDataContract", "FavStations.isFavorite()", e);
            }
            
            return result;
        }
        
        /**
         * Checks if station is a favorite one.
         * 
         * @return -1 if neither source URL nor source content is given,
         *         0 if no station found or not favorite, 1 if favorite one
         */
        public static int getFavoriteStatus(ContentResolver contentResolver,
                String sourceUrl,
                String sourceContent) {
            
            // The initial 1 is always overwritten by one of the branches below.
            int result = 1;
            // Inherited from Stations; the URL wins over the content when both are given.
            Cursor cursor = findStation2(contentResolver,
                    new String[] {
                            "typeFavorite"
                    },
                    sourceUrl,
                    sourceContent);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int isFav = cursor.getInt(0);
                    // Only the first matching row counts, which matters when the LIKE on sourceUrl
                    // matches several stations.
                    result = (1 == isFav ? 1 : 0);
                } else {
                    result = 0;
                }

                cursor.close();
            } else {
                // A null cursor means both lookup keys were empty.
                result = -1;
            }
            
            return result;
        }
        
        /**
         * Updates favorite station source content field.
         */
        public static boolean updateSourceContent(ContentResolver contentResolver,
                long stationId,
                List<String> tags,
                boolean overwrite) {
            
            boolean result = false;
            
            final Uri station = ContentUris.withAppendedId(favoritesUri, stationId);
            
            ContentValues cv = new ContentValues();
            // Null or empty tags clear the column to '' instead of storing NULL; otherwise all
            // tags go into one string through CsvUtil.joinWithComma.
            if (tags == null || tags.isEmpty()) {
                cv.put("sourceContent", "");
            } else {
                cv.put("sourceContent", CsvUtil.joinWithComma(tags));
            }
            
            // without overwrite only an empty source content gets replaced
            String whereClause = null;
            if (overwrite == false) {
                // Without overwrite the update is limited to a row whose sourceContent is NULL or
                // ''; IFNULL maps NULL to '' so both count as empty.
                whereClause = "IFNULL(sourceContent,'')=''";
            }
            
            int cnt = contentResolver.update(station, cv, whereClause, null);
            // False both when the id does not exist and when existing content kept the where
            // clause from matching.
            if (cnt > 0) {
                result = true;
            }
            
            return result;
        }

        /**
         * Renames a genre on the favorite stations.
         */
        public static boolean updateGenre(ContentResolver contentResolver, String oldGenre,
                String newGenre) {

            boolean result = false;

            // TextUtils.equals treats two nulls as equal, so renaming a genre to itself skips the
            // update and returns false.
            if (!TextUtils.equals(oldGenre, newGenre)) {

                ContentValues cv = new ContentValues();
                cv.put("genre", newGenre);

                // The URI carries no id, so the update reaches every favorite whose genre equals
                // oldGenre; it also carries the update_ws_fields=true query parameter for the
                // provider.
                final Uri stationUri = favoritesUri.buildUpon()
                        .appendQueryParameter("update_ws_fields", "true")
                        .build();

                final String whereClause = "genre=?";
                final int cnt = contentResolver.update(stationUri, cv, whereClause,
                        new String[] {
                            oldGenre,
                        });
                // True when at least one favorite was renamed.
                if (cnt > 0) {
                    result = true;
                }

            }

            return result;
        }
        
        /**
         * Maps a Station to favorites column values for both addFavoriteStation overloads.
         */
        private static ContentValues toContentValues(Station station) {
            ContentValues cv = new ContentValues();
            
            // Works on a new Station built from the argument, so the field reassignments below
            // land on that object and not on the caller's.
            final Station s = new Station(station);
            
            // clean up the copy of the station object
            if (CsvUtil.isNullOrEmpty(s.playlistUrl)) {
                // URL and MIME are cleared together so no MIME is stored without a URL.
                s.playlistUrl = null;
                s.playlistMime = null;
            }
            
            // For a flat playlist MIME the URL string is split by CsvUtil.splitCsv into tags, but
            // only when no tags were set; URL and MIME are then cleared, so the row is stored with
            // sourceUrl '' and can later be found only by content.
            if (MediaTypes.isFlatPlaylistMime(s.playlistMime)) {
                if (s.tags.isEmpty()) {
                    s.setTags(CsvUtil.splitCsv(s.playlistUrl));
                }
                s.playlistUrl = null;
                s.playlistMime = null;
            }
            
            // Only a positive stationId is written as _id; 0 or a negative value leaves _id out of
            // the values.
            if (0 < s.stationId) {
                cv.put("_id", s.stationId);
            }
            
            // The string fields here and below are null-checked and written as '' when null.
            cv.put("title", (s.title != null) ? s.title : "");
            cv.put("genre", (s.genre != null) ? s.genre : "");
            cv.put("encoding", (s.encoding != null) ? s.encoding : "");
            // Column names differ from field names here and below: homepage goes to authInfo,
            // sampleRate to cacheSourceContent, logoUrl to sourceContentMime and bitrate to
            // sourceContentBr; anything reading these rows back must use the same mapping.
            cv.put("authInfo", (s.homepage != null) ? s.homepage : "");
            cv.put("sourceUrl", (s.playlistUrl != null) ? s.playlistUrl : "");
            cv.put("sourceMime", (s.playlistMime != null) ? s.playlistMime : "");
            cv.put("cacheSourceContent", s.sampleRate);
            // After the flat playlist step the tags hold the entries taken from playlistUrl, so
            // that list ends up in sourceContent.
            cv.put("sourceContent", CsvUtil.joinWithComma(s.tags));
            cv.put("sourceContentMime", (s.logoUrl != null) ? s.logoUrl : "");
            cv.put("sourceContentBr", s.bitrate);
            
            return cv;
        }
        
    }
    
    /**
     * Favorite stations item lists.
     */
    public final static class StationLists {
        
        // Favorites station lists
        public static final Uri favoritesListUri = Uri.withAppendedPath(baseUri, "stations/favorites/list");
        /**
         * These list URIs are constants only; no helper in this class queries them.
         */
        public static final Uri favoritesGenreListUri = Uri.withAppendedPath(baseUri, "stations/favorites/list/genre");
        public static final Uri favoritesFolderListUri = Uri.withAppendedPath(baseUri, "stations/favorites/list/folder");
        
        public final static Uri historyListUri = Uri.withAppendedPath(baseUri, "stations/history/list");
        
    }
    
    /**
     * Stations played history.
     * 
     * Provides access to station played history.
     */
    public static final class StationHistory extends Stations {
        
        /**
         * Inserts and per-id deletes of played stations use this URI.
         */
        public final static Uri historyUri = Uri.withAppendedPath(baseUri, "stations/history");
        
        public StationHistory() {
        }
        
        /**
         * Adds station to history.
         */
        public static boolean addToHistory(ContentProviderClient contentClient,
                ContentValues contentValues) {
            
            boolean result = false;
            
            try {
                // The caller supplies all column values; any non-null returned URI counts as
                // success.
                if (contentClient.insert(historyUri, contentValues) != null) {
                    result = true;
                }
            } catch (RemoteException e) {
                // Failure is logged as a warning and reported as false.
                Log.w("UserDataContract", "processStationUpdate() -> Failed to add song to history!", e);
            }
            
            return result;
        }
        
        public static boolean removeFromHistory(ContentProviderClient contentClient,
                long stationId) {
            
            boolean result = false;
            // stationId is appended as the history row id.
            Uri stationUri = ContentUris.withAppendedId(historyUri, stationId);
            
            try {
                // True only when a row was deleted; a RemoteException returns false without
                // logging.
                if (contentClient.delete(stationUri, null, null) > 0) {
                    result = true;
                }
            } catch (RemoteException e) {
            }
            
            return result;
        }
    }
    
    /**
     * Favorite stations sync helpers.
     */
    public static final class FavoriteStationsSync extends Stations {
        
        /**
         * Sync stations on a local set
         */
        public final static Uri syncUri = Uri.withAppendedPath(baseUri, "stations/favorites/sync");
        
        /**
         * Sync on the server
         */
        public final static Uri serverSyncUri = Uri.withAppendedPath(baseUri, "stations/favorites/sync/server");
        
        /**
         * Writes reset values (serverId 0, serverLocalState 0, serverLocalChanges '',
         * serverPlayCount 0) through syncUri with no selection, so which rows change is decided by
         * the provider for that URI. The update count is ignored and the method always returns
         * true.
         */
        public static boolean resetStationSync(ContentResolver contentResolver) {
            
            ContentValues cv = new ContentValues();
            cv.put("serverId", 0);
            cv.put("serverLocalState", 0);
            cv.put("serverLocalChanges", "");
            cv.put("serverPlayCount", 0);
            
            contentResolver.update(syncUri, cv, null, null);
            
            return true;
        }
        
    }
            
    /**
     * Provides access and control to song database.
     */
    public static class Songs {
        
        public final static Uri songsUri =
                Uri.withAppendedPath(baseUri, "songs");
        
        public static Cursor querySongs(ContentResolver contentResolver,
                String[] projection,
                String title,
                String artist) {
            
            Cursor result = null;
            
            // A null artist or title becomes '', so no null reaches the selection args and a null
            // title matches rows whose title is ''.
            if (artist == null)
                artist = "";
            if (title == null)
                title = "";
            
            // COLLATE NOCASE makes both comparisons ignore ASCII case, so artist Queen matches
            // queen; the args are ordered artist then title to match the placeholders.
            result = contentResolver.query(songsUri,
                    projection,
                    "artist=? COLLATE NOCASE AND title=? COLLATE NOCASE",
                    new String[] {
                            artist, title
                    },
                    null);
            
            return result;
        }
        
    }
    
    /**
     * Favorite songs sync helpers.
     */
    public static final class FavoriteSongsSync {
        
        /**
         * Sync songs on a local set
         */
        public final static Uri syncUri = Uri.withAppendedPath(baseUri, "songs/favorites/sync");
        
        /**
         * Sync on the server
         */
        public final static Uri serverSyncUri = Uri.withAppendedPath(baseUri, "songs/favorites/sync/server");
        
        /**
         * Same reset as resetStationSync except that serverPlayCount is not set; returns true
         * regardless of the row count.
         */
        public static boolean resetSongSync(ContentResolver contentResolver) {
            
            ContentValues cv = new ContentValues();
            cv.put("serverId", 0);
            cv.put("serverLocalState", 0);
            cv.put("serverLocalChanges", "");
            
            contentResolver.update(syncUri, cv, null, null);
            
            return true;
        }
        
    }
    
    /**
     * Songs played history.
     */
    public final static class SongHistory {
        
        public SongHistory() {
        }
        
        public final static Uri historyUri =
                Uri.withAppendedPath(baseUri, "songs/history");
        
        public static boolean removeFromHistory(ContentProviderClient client,
                long id) {
            boolean result = false;
            // id is the song history row id.
            Uri hSong = ContentUris.withAppendedId(historyUri, id);
            try {
                client.delete(hSong, null, null);
                // True whenever the delete does not throw, even if no row matched the id.
                result = true;
            } catch (RemoteException e) {
                Log.e("UserDataContract", "FavSongs.remove()", e);
            }
            return result;
        }
    }
    
    /**
     * Favorite songs.
     */
    public final static class FavoriteSongs extends Songs {
        
        public FavoriteSongs() {
        }
        
        /**
         * Inserts, deletes and touches of favorite songs use this URI, while favorite status is
         * read from songsUri through the typeFavorite column.
         */
        public final static Uri favoritesUri =
                Uri.withAppendedPath(baseUri, "songs/favorites");
        
        /**
         * Single-column projection, so getInt(0) in queryFavoriteStatus reads typeFavorite.
         */
        private final static String[] favoriteProjection = new String[] {
            "typeFavorite"
        };
        
        /**
         * Determines if song is a favorite.
         * 
         * @return -1 if the query failed, 0 if no such song or not favorite, 1 if favorite
         */
        public static int getFavoriteStatus(ContentProviderClient contentClient,
                String title, String artist) {
            // A null resolver here means queryFavoriteStatus queries through this client.
            return queryFavoriteStatus(contentClient, null, title, artist);
        }
        
        /**
         * Determines if song is a favorite.
         * 
         * @return -1 if the query failed, 0 if no such song or not favorite, 1 if favorite
         */
        public static int getFavoriteStatus(ContentResolver cr, String title,
                String artist) {
            return queryFavoriteStatus(null, cr, title, artist);
        }
        
        /**
         * Expects exactly one of contentClient and contentResolver to be non-null; a null client
         * selects the resolver.
         */
        private static int queryFavoriteStatus(ContentProviderClient contentClient,
                ContentResolver contentResolver,
                String title,
                String artist) {
            
            // Stays -1 when the client throws or a null cursor comes back.
            int result = -1;
            
            // Same null-to-'' handling and case-insensitive match as querySongs.
            if (artist == null)
                artist = "";
            if (title == null)
                title = "";
            
            String where = "artist=? COLLATE NOCASE AND title=? COLLATE NOCASE";
            String[] props = new String[] {
                    artist, title
            };
            
            Cursor cursor = null;
            
            if (contentClient == null) {
                cursor = contentResolver.query(songsUri, favoriteProjection,
                        where,
                        props,
                        null);
            } else {
                try {
                    cursor = contentClient.query(songsUri, favoriteProjection,
                            where,
                            props,
                            null);
                } catch (RemoteException e) {
                    Log.w("UserDataContract", "isFavorite()", e);
                }
            }
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only a first-row value of 1 is favorite; no row means the song is unknown
                    // and yields 0, the same as not favorite.
                    result = ((1 == cursor.getInt(0)) ? 1 : 0);
                } else {
                    result = 0;
                }
                cursor.close();
            }
            
            return result;
        }
        
        /**
         * Touches favorite song with an empty update.
         */
        public static boolean touchFavorite(ContentProviderClient contentClient,
                long songId) {
            
            boolean result = false;
            ContentValues cv = new ContentValues();
            
            try {
                // The update carries no columns; true only tells that the call did not throw,
                // since the row count is not read.
                contentClient.update(ContentUris.withAppendedId(favoritesUri, songId), cv, null, null);
                result = true;
            } catch (RemoteException e) {
                Log.e("UserDataContract", "FavSongs.add()", e);
            }
            
            return result;
        }
        
        public static boolean addFavorite(ContentResolver cr, String title, String artist) {
            // Without a station name insertFavorite leaves that column out.
            return insertFavorite(null, cr, title, artist, null);
        }
        
        public static boolean addFavorite(ContentProviderClient client, String title, String artist) {
            return insertFavorite(client, null, title, artist, null);
        }
        
        /**
         * Adds song to favorites.
         */
        public static boolean addFavorite(ContentResolver cr, String title, String artist, String stationName) {
            return insertFavorite(null, cr, title, artist, stationName);
        }
        
        private static boolean insertFavorite(ContentProviderClient contentClient,
                ContentResolver contentResolver,
                String title,
                String artist,
                String stationName) {
            
            boolean result = false;
            
            // Title or artist must be non-empty; with both empty nothing is inserted and false is
            // returned.
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist)) {
                
                ContentValues cv = new ContentValues();
                // Empty values are left out of ContentValues rather than written as '', so those
                // columns are absent from the insert.
                if (!TextUtils.isEmpty(title))
                    cv.put("title", title);
                if (!TextUtils.isEmpty(artist))
                    cv.put("artist", artist);
                if (!TextUtils.isEmpty(stationName))
                    cv.put("stationName", stationName);
                
                // A null client selects the resolver, whose insert declares no RemoteException.
                if (contentClient == null) {
                    result = (contentResolver.insert(favoritesUri, cv) != null);
                } else {
                    try {
                        // A RemoteException keeps result false.
                        result = (contentClient.insert(favoritesUri, cv) != null);
                    } catch (RemoteException e) {
                        Log.e("UserDataContract", "FavSongs.add()", e);
                    }
                }
            }
            
            return result;
        }
        
        public static boolean removeFavorite(ContentResolver contentResolver,
                String title, String artist) {
            return deleteFavorite(null, contentResolver, title, artist);
        }
        
        public static boolean removeFavorite(ContentProviderClient contentClient,
                String title, String artist) {
            return deleteFavorite(contentClient, null, title, artist);
        }
        
        public static boolean removeFavoriteById(ContentProviderClient contentClient,
                long songId) {
            
            boolean result = false;
            // songId is the favorites row id.
            Uri favSong = ContentUris.withAppendedId(favoritesUri, songId);
            
            try {
                // True whenever the delete does not throw, also when no row matched.
                contentClient.delete(favSong, null, null);
                result = true;
            } catch (RemoteException e) {
                Log.e("UserDataContract", "FavSongs.remove()", e);
            }
            
            return result;
        }
        
        private static boolean deleteFavorite(ContentProviderClient contentClient,
                ContentResolver contentResolver,
                String title,
                String artist) {
            
            // Starts true and only a RemoteException on the client path sets it false, so removing
            // a song that is not a favorite still returns true; the deleted row count is never
            // read.
            boolean result = true;
            
            String[] whereArgs;
            
            // Null becomes '' so no null reaches the bind args; artist comes first to match the
            // placeholder order of the selection.
            if (artist == null)
                artist = "";
            
            if (title == null)
                title = "";
            
            whereArgs = new String[] {
                    artist, title
            };
            
            if (contentClient == null) {
                // Matches favorites on artist and title ignoring ASCII case through COLLATE
                // NOCASE.
                contentResolver.delete(favoritesUri,
                        "artist=? COLLATE NOCASE AND title=? COLLATE NOCASE", whereArgs);
                
            } else {
                
                try {
                    contentClient.delete(favoritesUri,
                            "artist=? COLLATE NOCASE AND title=? COLLATE NOCASE", whereArgs);
                } catch (RemoteException e) {
                    Log.e("UserDataContract", "remove()", e);
                    result = false;
                }
            }
            
            return result;
        }
    }
    
    /**
     * Search history table contract.
     */
    public static final class SearchHistory {
        
        public final static Uri searchHistoryUri =
                Uri.withAppendedPath(baseUri, "search_history");
            
        /**
         * Caps every getRecentSearches result at 10 rows through the sort-order string.
         */
        private static final int LIMIT_HISTORY = 10;
        
        /**
         * Queries the 10 most recent search requests.
         * 
         * @param constraint user-specified filter constraint or null
         * @return cursor
         * @throws RemoteException
         */
        public static Cursor getRecentSearches(Context context,
                CharSequence constraint,
                int limit) throws RemoteException {
            
            String[] selectionArgs = null;
            
            // A constraint is trimmed and wrapped in %, so ' rock ' becomes '%rock%' and matches
            // any searchKey containing rock; a null constraint gives '%', which matches every
            // non-null searchKey.
            if (constraint != null) {
                selectionArgs = new String[] { "%" + constraint.toString().trim() + "%" };
            } else {
                selectionArgs = new String[] { "%" };
            }
            
            final Uri historyUri = searchHistoryUri;
            // Newest first by timeStamp; 'DESC LIMIT 10' rides in the sort-order argument, so the
            // row cap applies only if the provider places that string at the end of its SQL as-is.
            final Cursor cursor = context.getContentResolver().query(
                    historyUri,
                    new String[] { "_id", "searchKey" },
                    "searchKey LIKE ?",
                    selectionArgs,
                    new StringBuilder().append("timeStamp")
                    .append(" DESC LIMIT ")
                    .append(LIMIT_HISTORY).toString());
            
            return cursor;
        }
        
        /**
         * Adds search to search history.
         * 
         * @param context 
         * @param search
         * @return whether search was added to history
         */
        public static boolean addSearch(Context context, String search) {
            final ContentValues values = new ContentValues();
            values.put("searchKey", search);
            // A null URI from the provider means not added; this method does no duplicate check of
            // its own.
            Uri insertedSearch = context.getContentResolver().insert(searchHistoryUri, values);
            return (insertedSearch != null);
        }
        
        /**
         * Removes exact search request from history.
         * @param context 
         * @param itemId id of record
         * @return amount of removed items
         */
        public static int removeSearch(Context context, long itemId) {
            // itemId is an _id as returned by getRecentSearches; the result is the provider's
            // deleted-row count, 0 when nothing matched.
            final Uri itemUri = ContentUris.withAppendedId(searchHistoryUri, itemId);
            return context.getContentResolver().delete(itemUri, null, null);
        }    
    }
    
    /**
     * Alarms table contract.
     */
    public final static class Alarms {
        
        public final static Uri alarmsUri =
                Uri.withAppendedPath(baseUri, "alarms");

        /**
         * A separate merge path; no helper in this class uses it.
         */
        public final static Uri alarmsMergeUri =
                Uri.withAppendedPath(baseUri, "alarms/merge");
        
        /**
         * Queries active alarm - e.g. alarm that should fire.
         */
        public static Cursor queryNextAlarm(ContentResolver contentResolver, String[] projection) {
            // Only enabled rows, earliest triggerTime first; 'LIMIT 1' sits in the sort-order
            // string and caps the cursor at one row only if the provider appends it as-is to its
            // SQL. The caller closes the cursor.
            return contentResolver.query(alarmsUri,
                    projection,
                    "enabled=1",
                    null,
                    "triggerTime ASC LIMIT 1");
        }
        
        /**
         * Queries the enabled alarms, latest trigger time first.
         */
        public static Cursor queryLastEnabledAlarm(ContentResolver contentResolver, String[] projection) {
            // No row limit, so all enabled alarms come back with the latest triggerTime in the
            // first row.
            return contentResolver.query(alarmsUri,
                    projection,
                    "enabled=1",
                    null,
                    "triggerTime DESC");
        }
        
        /**
         * Retrieves single alarm as an object.
         */
        public static Alarm getAlarm(ContentResolver contentResolver, long idAlarm) {

            Alarm theAlarm = null;
            
            // The selection is built by appending the numeric id, which needs no quoting because a
            // long prints as digits, giving for example _id=7.
            Cursor cursor = contentResolver.query(alarmsUri, 
                    new String[] {
                            "title",
                            "stationId",
                            "enabled",
                            "triggerTime",
                            "alarmHrOfDay",
                            "alarmMin",
                            "repeat"
                    },
                    new StringBuilder()
                    .append("_id")
                    .append('=').append(idAlarm).toString(),
                    null, null);
            
            // Columns are read by index, so their order must follow the projection above; when no
            // row matches the result stays null.
            if (cursor.moveToFirst()) {
                theAlarm = new Alarm();
                theAlarm.dbId = idAlarm;
                theAlarm.title = cursor.getString(0);
                // The stationId column is read into timeMillis and triggerTime into
                // lastFiredMillis; updateAlarm and insertAlarm write these fields back to the same
                // columns, so a read then update round trip keeps each value in place.
                theAlarm.timeMillis = cursor.getLong(1);
                theAlarm.enabled = (1 == cursor.getInt(2));
                theAlarm.lastFiredMillis = cursor.getLong(3);
                theAlarm.hour = cursor.getInt(4);
                theAlarm.minute = cursor.getInt(5);
                theAlarm.daysMask = cursor.getInt(6);
            }
            
            // Closed before returning because the caller only receives the Alarm.
            cursor.close();
            
            return theAlarm;
        }
        
        /**
         * Updates alarm.
         * 
         * @return whether the alarm was updated
         */
        public static boolean updateAlarm(ContentResolver contentResolver,
                Alarm alarm) {
            
            boolean result = false;
            
            // Needs a stored id and a positive timeMillis; for example dbId 5 with timeMillis 0
            // returns false without contacting the provider.
            if (0 < alarm.dbId && 0 < alarm.timeMillis) {

                final Uri alarmUri = ContentUris.withAppendedId(alarmsUri, alarm.dbId);
                final ContentValues cv = new ContentValues();
                cv.put("title",
                    (alarm.title != null ? alarm.title : ""));
                // Same field-to-column mapping as getAlarm: timeMillis to stationId,
                // lastFiredMillis to triggerTime.
                cv.put("stationId", alarm.timeMillis);
                cv.put("enabled", (alarm.enabled ? 1 : 0));
                cv.put("triggerTime", alarm.lastFiredMillis);
                cv.put("alarmHrOfDay", alarm.hour);
                cv.put("alarmMin", alarm.minute);
                cv.put("repeat", alarm.daysMask);
                
                // The id is in the URI, so no selection is passed; true only if at least one row
                // changed.
                final int updated = contentResolver.update(alarmUri,
                    cv,
                    null,
                    null);
                
                if (updated > 0) {
                    result = true;
                }
            }
            
            return result;
        }
        
        /**
         * Inserts alarm.
         * 
         * @return id of the new alarm or -1
         */
        public static long insertAlarm(ContentResolver contentResolver, Alarm alarm) {
            
            long result = -1;
            
            // With a timeMillis of 0 or less the insert is skipped and -1 returned; dbId is not
            // written, and the new id is read back from the returned URI.
            if (0 < alarm.timeMillis) {

                final ContentValues cv = new ContentValues();
                cv.put("title",
                    (alarm.title != null ? alarm.title : ""));
                // Same column mapping as updateAlarm.
                cv.put("stationId", alarm.timeMillis);
                cv.put("enabled", (alarm.enabled ? 1 : 0));
                cv.put("triggerTime", alarm.lastFiredMillis);
                cv.put("alarmHrOfDay", alarm.hour);
                cv.put("alarmMin", alarm.minute);
                cv.put("repeat", alarm.daysMask);
                
                final Uri insertedUri = contentResolver.insert(alarmsUri,
                    cv);
                if (insertedUri != null) {

                    final String lastSegment = insertedUri.getLastPathSegment();
                    // The id comes from the last path segment, so a URI ending in /alarms/12 gives
                    // 12; a segment that is not a number throws NumberFormatException to the
                    // caller.
                    result = Long.parseLong(lastSegment);
                } else {
                    result = -1;
                }
            }
            
            return result;
        }
    }
}
