/*
 * Downloads top songs for a query string, asking for a page of 20, and appends them to
 * tableGenreTopSongs, the table DirCursorLoader reads for type 11. Returns 0 on success, -5 when
 * encoding fails, -12 for an empty list, or the parseXml code.
 */
package com.bravetro.dir.uberstations.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.parser.TopSong;
import com.bravetro.dir.uberstations.parser.TopSongsParser;

public final class TopSongsDownloader extends AbstractDownloader {
    
    private Context context;

    public TopSongsDownloader(Context context) {
        this.context = context;
    }

    public final int downloadTopSongs(String stationId) {

        // build query url
        String url = null;
        // Stays -5 when encoding fails, so no request is made.
        int err = -5;

        try {
            url = DarFmUrls.apiBase() + "/topsongs.php?partner_token=YOUR_PARTNER_TOKEN&q="
                    + URLEncoder.encode(stationId, "UTF-8")
                    + "&pagesize=20";
            err = 0;

        } catch (UnsupportedEncodingException err0) {
        }

        // download top songs
        ArrayList<TopSong> topSongs = null;
        if (err == 0) {
            TopSongsParser parserTool = new TopSongsParser();
            err = parseXml(url, parserTool);

            if (err == 0) {
                topSongs = parserTool.songs;

                if (topSongs.isEmpty()) {
                    // api returned an empty list of songs
                    err = -12;
                }
            }
        }

        // insert top songs
        if (err == 0) {
            ContentValues values = new ContentValues();

            SQLiteDatabase db = Database.getDatabase(context);
            // If the database isn't open, nothing is stored but 0 is still returned.
            if (db != null && db.isOpen()) {

                // transaction
                db.beginTransaction();
                // Each row gets its own dateCreated, starting at the current time and rising by
                // one per song, so three songs at time T get T, T+1 and T+2, which keeps the
                // download order sortable.
                long timestamp = System.currentTimeMillis();
                try {
                    // All inserts share one transaction, committed only if the loop finishes; an
                    // exception rolls back the whole batch.
                    for (TopSong song : topSongs) {

                        values.clear();

                        values.put("songTitle", song.songTitle == null ? "" : song.songTitle);
                        values.put("songArtist", song.songArtist == null ? "" : song.songArtist);
                        values.put("stationName", song.stationName == null ? "" : song.stationName);
                        // stationId is left out when empty, so the column keeps its default.
                        if (!TextUtils.isEmpty(song.stationId)) {
                            values.put("stationId", song.stationId);
                        }
                        values.put("dateCreated", timestamp++);

                        db.insert("tableGenreTopSongs", null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }
        }

        return err;
    }
}
