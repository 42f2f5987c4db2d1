/*
 * Fetches the current playlist for one station and writes its first song into that station's row.
 * refreshStation clears the previous song, downloads and parses the playlist, looks up the station
 * name, and updates the title, song and expiry columns in the table picked for the query type.
 * Afterwards songInfo, stationName and getExpirationTime describe the last successful refresh.
 */
package com.bravetro.dir.uberstations.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.dir.uberstations.DirectoryContract;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.model.PlaylistItem2;
import com.bravetro.dir.uberstations.parser.PlaylistParser;
import com.bravetro.xiialive.player.TrackInfo;

public final class PlaylistUpdater extends AbstractDownloader {

    public String stationName;
    private PlaylistItem2 currentSong;
    public final TrackInfo songInfo = new TrackInfo();

    /**
     * Returns the wall-clock time in milliseconds when the current song expires, or -1 when there
     * is no song or its expiry is negative. A zero expiry is rewritten to 30 in the song itself,
     * so 0 gives now plus 30000 ms.
     */
    public final long getExpirationTime() {

        long expirationDate = -1;

        if (currentSong != null) {
            if (currentSong.expirationSeconds >= 0) {
                if (0 == currentSong.expirationSeconds) {
                    // default to 30 seconds
                    currentSong.expirationSeconds = 30;
                }

                expirationDate = System.currentTimeMillis() + (currentSong.expirationSeconds * 1000);

            }
        }

        return expirationDate;
    }

    public final int refreshStation(Context context, int queryType, String stationId) {
        int err;

        // The same table is used both to read the station name and to update the station's row.
        final String table = DirectoryContract.tableForMatch(queryType);
        // Cleared first, so a failed refresh leaves no song from an earlier call.
        songInfo.title = null;
        songInfo.artist = null;
        currentSong = null;
        PlaylistParser parser = null;

        // download current playlist
        if (stationId != null) {
            final String url = DarFmUrls.apiBase() + "/playlist.php?partner_token=YOUR_PARTNER_TOKEN&station_id=" + stationId;
            parser = new PlaylistParser();
            err = parseXml(url, parser);
        } else {
            // A missing station id gives -5 and no request is made.
            err = -5;
        }

        if (err == 0) {
            ArrayList<PlaylistItem2> playlist = parser.items;

            if (!playlist.isEmpty()) {
                // Only the first playlist entry is taken as the now-playing song.
                currentSong = playlist.get(0);
            } else {
                // API has returned an empty list of songs
                err = -12;
            }
        }

        // update station playlist
        if (err == 0) {
            // If the database isn't open, 0 is still returned and songInfo keeps the nulls set
            // above.
            final SQLiteDatabase db = Database.getDatabase(context);
            if (db != null && db.isOpen()) {

                songInfo.title = currentSong.title;
                songInfo.artist = currentSong.artist;

                // now playing info
                final String sql = "SELECT name" +
                                   " FROM " + table +
                                   " WHERE stationId=?";

                // stationName becomes null when no row has this station id.
                final Cursor stationInfo = db.rawQuery(sql, new String[]{stationId});
                if (stationInfo.moveToFirst()) {
                    stationName = stationInfo.getString(0);
                } else {
                    stationName = null;
                }
                stationInfo.close();

                // update tile text/song info
                final String titleText = stationName;
                final String songTitle = songInfo.title;
                final String songArtist = songInfo.artist;
                final long expirationDate = getExpirationTime();
                final ContentValues values = new ContentValues();
                // Nulls are stored as empty strings so each column gets a value.
                values.put("titleText", titleText == null ? "" : titleText);
                values.put("songTitle", songTitle == null ? "" : songTitle);
                values.put("songArtist", songArtist == null ? "" : songArtist);
                values.put("songExpirationDate", expirationDate);
                // Updates every row with this station id; zero matching rows doesn't change the
                // returned code.
                final int rows = db.update(table, values, "stationId=?", new String[]{stationId});
                if (rows > 0) {
                }
            }
        }

        return err;
    }
}
