/*
 * Exercises the user-data content provider through UserDataContract's helpers and plain
 * ContentResolver queries, with each test starting from a fresh Robolectric application. Favorite
 * stations are added, deduplicated by URL, grouped by genre, renamed and removed, and played
 * stations and songs flow into the history lists and the song favorites. Alarms and search history
 * make a round trip, and hand-built version 5 and 8 files named DroidLive.db are upgraded on first
 * access, with start and completion broadcasts. The XiiaDataProvider URIs are checked to expose
 * the same stations and songs.
 */
package com.bravetro.xiialive.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.db.type.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDataProviderTest {

    /**
     * Robolectric builds a new application for each test, so the provider behind this resolver
     * starts with no rows in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Only title, genre and URL vary between the stations these tests add; the playlist MIME type
     * is always audio/mpeg.
     */
    private static Station station(String title, String genre, String url) {
        final Station s = new Station();
        s.title = title;
        s.genre = genre;
        s.playlistUrl = url;
        s.playlistMime = "audio/mpeg";
        return s;
    }

    /** A played station as the player adds it to the history. */
    private static ContentValues played(String title, String url) {
        final ContentValues played = new ContentValues();
        played.put("title", title);
        played.put("sourceUrl", url);
        return played;
    }

    /**
     * Collects one column of every remaining row as strings and closes the cursor, so a whole
     * result compares with one assertEquals; the cursor must sit before its first row, as a fresh
     * query does.
     */
    private List<String> column(Cursor cursor, String name) {
        final List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void favoriteStationsAreAddedListedByGenreRenamedAndRemoved() {
        // addFavoriteStation returns the new row id, which is checked as positive and reused below
        // for the duplicate check and the removal.
        final long jazz = UserDataContract.FavoriteStations.addFavoriteStation(resolver,
                station("Jazz FM", "Jazz", "http://127.0.0.1:8000/jazz"));
        UserDataContract.FavoriteStations.addFavoriteStation(resolver,
                station("Blue Note", "Jazz", "http://127.0.0.1:8000/blue"));
        UserDataContract.FavoriteStations.addFavoriteStation(resolver,
                station("Talk One", "", "http://127.0.0.1:8000/talk"));
        assertTrue(jazz > 0);
        // The same URL again is the same favorite.
        assertEquals(jazz, UserDataContract.FavoriteStations.addFavoriteStation(resolver,
                station("Jazz FM", "Jazz", "http://127.0.0.1:8000/jazz")));

        // Genres are folded into one row each (type 0 with a count); stations without one stand alone.
        Cursor list = resolver.query(UserDataContract.StationLists.favoritesGenreListUri, null, null, null, null);
        // The Jazz row comes first, carrying genreCount 2 for its two stations, and the genreless
        // Talk One follows as its own row, so three stations give two rows.
        assertEquals(2, list.getCount());
        assertTrue(list.moveToFirst());
        assertEquals("Jazz", list.getString(list.getColumnIndexOrThrow("genre")));
        assertEquals(2, list.getInt(list.getColumnIndexOrThrow("genreCount")));
        assertTrue(list.moveToNext());
        assertEquals("Talk One", list.getString(list.getColumnIndexOrThrow("title")));
        list.close();

        // updateGenre rewrites every station with the old genre; ordering by _id keeps insertion
        // order, so the two former Jazz stations come first and Talk One keeps its empty genre.
        assertTrue(UserDataContract.FavoriteStations.updateGenre(resolver, "Jazz", "Smooth Jazz"));
        assertEquals(List.of("Smooth Jazz", "Smooth Jazz", ""), column(resolver.query(
                UserDataContract.FavoriteStations.favoritesUri, null, null, null, "_id"), "genre"));

        // Removing by the id from the first add deletes Jazz FM only; ordering by title puts Blue
        // Note before Talk One.
        assertTrue(UserDataContract.FavoriteStations.removeFavoriteStation(resolver, jazz));
        assertEquals(List.of("Blue Note", "Talk One"), column(resolver.query(
                UserDataContract.StationLists.favoritesListUri, null, null, null, "title"), "title"));
    }

    @Test
    public void playedStationsAndSongsGoToHistoryAndSongsToFavorites() throws Exception {
        // addToHistory and one getFavoriteStatus overload take a ContentProviderClient rather than
        // a resolver; the client is closed at the end of the test.
        final ContentProviderClient client =
                resolver.acquireContentProviderClient(UserDataContract.baseUri);
        final ContentValues played = played("Jazz FM", "http://127.0.0.1:8000/jazz");
        assertTrue(UserDataContract.StationHistory.addToHistory(client, played));
        // A copy of the same values is added again; the history must keep one row for the URL and
        // raise its playCount to 2 instead of adding a second row.
        assertTrue(UserDataContract.StationHistory.addToHistory(client, new ContentValues(played)));

        Cursor history = resolver.query(UserDataContract.StationLists.historyListUri, null, null, null, null);
        assertTrue(history.moveToFirst());
        assertEquals(1, history.getCount());
        assertEquals(2, history.getInt(history.getColumnIndexOrThrow("playCount")));
        history.close();

        final ContentValues song = new ContentValues();
        song.put("title", "So What");
        song.put("artist", "Miles Davis");
        song.put("stationName", "Jazz FM");
        // Songs enter the history through the client's plain insert on the song-history URI, and
        // reading that URI back gives just this one title.
        client.insert(UserDataContract.SongHistory.historyUri, song);
        assertEquals(List.of("So What"), column(resolver.query(
                UserDataContract.SongHistory.historyUri, null, null, null, null), "title"));

        // getFavoriteStatus answers 0 before the song is added and 1 after, through both the
        // client and the resolver overloads, and 0 again after removeFavorite.
        assertEquals(0, UserDataContract.FavoriteSongs.getFavoriteStatus(client, "So What", "Miles Davis"));
        assertTrue(UserDataContract.FavoriteSongs.addFavorite(resolver, "So What", "Miles Davis", "Jazz FM"));
        assertEquals(1, UserDataContract.FavoriteSongs.getFavoriteStatus(resolver, "So What", "Miles Davis"));
        UserDataContract.FavoriteSongs.removeFavorite(resolver, "So What", "Miles Davis");
        assertEquals(0, UserDataContract.FavoriteSongs.getFavoriteStatus(resolver, "So What", "Miles Davis"));
        client.close();
    }

    @Test
    public void alarmsAndSearchHistoryAreStored() throws Exception {
        final long stationId = UserDataContract.FavoriteStations.addFavoriteStation(resolver,
                station("Morning Show", "Talk", "http://127.0.0.1:8000/morning"));
        final Alarm alarm = new Alarm();
        alarm.title = "Wake up";
        // timeMillis carries the favorite's id here; the typeAlarm query below expects the insert
        // to mark that station row with 1.
        alarm.timeMillis = stationId;
        alarm.enabled = true;
        alarm.hour = 7;
        alarm.minute = 30;
        alarm.daysMask = 62;
        final long alarmId = UserDataContract.Alarms.insertAlarm(resolver, alarm);
        assertTrue(alarmId > 0);
        // getAlarm reads the row back by the id insertAlarm returned; title, timeMillis and
        // daysMask must come back unchanged.
        final Alarm stored = UserDataContract.Alarms.getAlarm(resolver, alarmId);
        assertEquals("Wake up", stored.title);
        assertEquals(stationId, stored.timeMillis);
        assertEquals(62, stored.daysMask);
        assertEquals(List.of("1"), column(resolver.query(UserDataContract.FavoriteStations.favoritesUri,
                null, "_id=" + stationId, null, null), "typeAlarm"));

        assertTrue(UserDataContract.SearchHistory.addSearch(app, "jazz radio"));
        assertTrue(UserDataContract.SearchHistory.addSearch(app, "news"));
        // The filter is padded with spaces yet must match only "jazz radio", so the surrounding
        // spaces play no part in the match; column 0 of the row is taken as the id for
        // removeSearch.
        Cursor found = UserDataContract.SearchHistory.getRecentSearches(app, " jazz ", 10);
        assertTrue(found.moveToFirst());
        assertEquals(1, found.getCount());
        final long searchId = found.getLong(0);
        found.close();
        // removeSearch returns the number of rows deleted; a null filter then lists every
        // remaining search, here only news.
        assertEquals(1, UserDataContract.SearchHistory.removeSearch(app, searchId));
        assertEquals(List.of("news"), column(UserDataContract.SearchHistory.getRecentSearches(app, null, 10),
                "searchKey"));
    }

    @Test
    public void versionEightDatabaseIsUpgradedKeepingItsFavorites() {
        // The old file is written under the name the provider opens before anything queries it, so
        // the first provider query below meets version 8 and upgrades it.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DroidLive.db"), null);
        old.execSQL("CREATE TABLE stationsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " category TEXT, encoding TEXT DEFAULT '', authInfo TEXT DEFAULT '', sourceUrl TEXT,"
                + " sourceMime TEXT DEFAULT '', sourceContent TEXT DEFAULT '', sourceContentMime TEXT DEFAULT '',"
                + " sourceContentBr INTEGER DEFAULT 0, lpUrl TEXT DEFAULT '', lpSong TEXT DEFAULT '',"
                + " lpSongDate LONG DEFAULT 0, playCount INTEGER DEFAULT 0, typeFavorite INTEGER DEFAULT 0,"
                + " typeHistory INTEGER DEFAULT 0, typeAlarm INTEGER DEFAULT 0, lastPlayedDate LONG DEFAULT 0,"
                + " dateModified LONG DEFAULT 0, dateCreated LONG DEFAULT 0, cacheSourceContent INTEGER DEFAULT 1)");
        old.execSQL("CREATE TABLE songsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT, title TEXT,"
                + " stationName TEXT DEFAULT '', typeTag INTEGER DEFAULT 0, typeHistory INTEGER DEFAULT 0,"
                + " dateAccessed LONG DEFAULT 0, dateModified LONG DEFAULT 0, dateCreated LONG DEFAULT 0)");
        // The old schema calls the genre category and the last-played time lastPlayedDate; the
        // query below reads them as genre and dateLastPlayed, so the upgrade must carry both
        // values across.
        old.execSQL("INSERT INTO stationsTable (title, category, sourceUrl, typeFavorite, lastPlayedDate)"
                + " VALUES ('Jazz FM', 'Jazz', 'http://127.0.0.1:8000/jazz', 1, 1234)");
        // typeTag 1 on the old song row must come out as a favorite song with status 1.
        old.execSQL("INSERT INTO songsTable (artist, title, typeTag) VALUES ('Miles Davis', 'So What', 1)");
        // setVersion writes SQLite's user_version, which an open helper compares with its own
        // version to decide whether to upgrade.
        old.setVersion(8);
        old.close();

        // This first query opens the database and so runs the upgrade.
        Cursor favorites = resolver.query(UserDataContract.FavoriteStations.favoritesUri,
                new String[] {"title", "genre", "dateLastPlayed"}, null, null, null);
        assertTrue(favorites.moveToFirst());
        assertEquals("Jazz FM", favorites.getString(0));
        assertEquals("Jazz", favorites.getString(1));
        assertEquals(1234, favorites.getLong(2));
        favorites.close();
        assertEquals(1, UserDataContract.FavoriteSongs.getFavoriteStatus(resolver, "So What", "Miles Davis"));

        // The start and completion broadcasts must be the only ones sent, in that order.
        final List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertEquals(List.of("com.android.DroidLiveLite.intent.action.DB_UPGRADE_STARTED",
                "com.android.DroidLiveLite.intent.action.DB_UPGRADE_COMPLETED"), actions);
    }

    @Test
    public void versionFiveDatabaseIsUpgradedKeepingItsFavorites() {
        // This older layout has sync columns (ownerID, serverID, md5Hash and others) and an alarms
        // table, and the upgrade from it must still keep the favorite.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DroidLive.db"), null);
        old.execSQL("CREATE TABLE stationsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT DEFAULT '',"
                + " category TEXT DEFAULT '', encoding TEXT DEFAULT '', sourceUrl TEXT DEFAULT '',"
                + " sourceMime TEXT DEFAULT '', sourceContent TEXT DEFAULT '', sourceContentMime TEXT DEFAULT '',"
                + " sourceContentBr INTEGER DEFAULT 0, playCount INTEGER DEFAULT 0, typeFavorite INTEGER DEFAULT 0,"
                + " typeHistory INTEGER DEFAULT 0, typeAlarm INTEGER DEFAULT 0, dateAccessed LONG DEFAULT 0,"
                + " dateModified LONG DEFAULT 0, dateCreated LONG DEFAULT 0, ownerID TEXT DEFAULT '',"
                + " serverID INTEGER DEFAULT 0, transactionType TEXT DEFAULT 'ADD', playCountToServer INTEGER DEFAULT 0,"
                + " serverDate LONG DEFAULT 0, md5Hash TEXT DEFAULT '', oldMd5Hash TEXT DEFAULT '')");
        old.execSQL("CREATE TABLE songsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT, title TEXT,"
                + " stationName TEXT DEFAULT '', typeTag INTEGER DEFAULT 0, typeHistory INTEGER DEFAULT 0,"
                + " dateAccessed LONG DEFAULT 0, dateModified LONG DEFAULT 0, dateCreated LONG DEFAULT 0)");
        old.execSQL("CREATE TABLE alarmsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT DEFAULT '',"
                + " stationId INTEGER DEFAULT 0, enabled INTEGER DEFAULT 0, volume FLOAT DEFAULT 0.75,"
                + " time LONG DEFAULT 0, repeat INTEGER DEFAULT 0, fadeIn INTEGER DEFAULT 0,"
                + " dateModified LONG DEFAULT 0, dateCreated LONG DEFAULT 0)");
        old.execSQL("INSERT INTO stationsTable (title, category, sourceUrl, typeFavorite)"
                + " VALUES ('Jazz FM', 'Jazz', 'http://127.0.0.1:8000/jazz', 1)");
        old.setVersion(5);
        old.close();

        assertEquals(List.of("Jazz FM"), column(resolver.query(UserDataContract.FavoriteStations.favoritesUri,
                new String[] {"title"}, null, null, null), "title"));
    }

    @Test
    public void xiiaProviderAnswersStationsAndSongs() {
        UserDataContract.FavoriteStations.addFavoriteStation(resolver,
                station("Jazz FM", "Jazz", "http://127.0.0.1:8000/jazz"));
        // This addFavorite form takes no station name, unlike the three-argument form used in the
        // other tests.
        UserDataContract.FavoriteSongs.addFavorite(resolver, "So What", "Miles Davis");

        // XiiaDataProvider serves the same data under its own URIs: the station title and the song
        // artist come back from them.
        assertEquals(List.of("Jazz FM"), column(resolver.query(XiiaDataProvider.stationsUri,
                null, null, null, null), "title"));
        assertEquals(List.of("Miles Davis"), column(resolver.query(XiiaDataProvider.songsUri,
                null, null, null, null), "artist"));
    }

    @Test
    public void aFavoriteSongIsFoundWhateverItsLetterCase() {
        assertTrue(UserDataContract.FavoriteSongs.addFavorite(resolver, "So What", "Miles Davis", "Jazz FM"));
        // Both title and artist are looked up in a different letter case and the song is still
        // found, so the match ignores case.
        assertEquals(1, UserDataContract.FavoriteSongs.getFavoriteStatus(resolver, "so what", "MILES DAVIS"));
    }

    @Test
    public void historyKeepsItsStationsWhenOtherStationsWerePlayedLater() throws Exception {
        final ContentProviderClient client =
                resolver.acquireContentProviderClient(UserDataContract.baseUri);
        assertTrue(UserDataContract.StationHistory.addToHistory(client, played("Jazz FM", "http://127.0.0.1:8000/jazz")));
        // 200 favorites not in the history, last played after it
        for (int i = 0; i < 200; i++) {
            final ContentValues favorite = new ContentValues();
            favorite.put("title", "Station " + i);
            favorite.put("sourceUrl", "http://127.0.0.1:8000/s" + i);
            // A minute ahead of now makes each of these later than the Jazz FM play; the history
            // must still list only what went through addToHistory.
            favorite.put("dateLastPlayed", System.currentTimeMillis() + 60000);
            resolver.insert(UserDataContract.FavoriteStations.favoritesUri, favorite);
        }
        assertTrue(UserDataContract.StationHistory.addToHistory(client, played("Blue Note", "http://127.0.0.1:8000/blue")));

        // Only the two stations passed to addToHistory appear, sorted by title.
        assertEquals(List.of("Blue Note", "Jazz FM"), column(resolver.query(
                UserDataContract.StationLists.historyListUri, null, null, null, "title"), "title"));
        client.close();
    }
}
