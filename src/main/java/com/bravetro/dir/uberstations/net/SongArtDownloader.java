/*
 * Looks up artwork for a song or an artist and keeps the parsed result: querySongArt fills
 * songArtResult, and getSongArtUrl reads its url afterwards.
 */
package com.bravetro.dir.uberstations.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.dir.uberstations.parser.SongArtResult;

public final class SongArtDownloader extends AbstractDownloader {

    /**
     * Reused for every query, so getSongArtUrl returns whatever the last parse left in it.
     */
    private SongArtResult songArtResult = new SongArtResult();

    public final int querySongArt(final String title, final String artist, final String output) {

        String url = null;
        int err = -5;

        try {
            final StringBuilder query = new StringBuilder();
            query.append(DarFmUrls.apiBase() + "/songart.php?partner_token=YOUR_PARTNER_TOKEN");

            // The title comes first and the artist is added after it, or alone when there is no
            // title; with both null, only the token is sent.
            if (title != null) {
                // artist + title query
                query.append("&title=");
                query.append(URLEncoder.encode(title, "UTF-8"));
                if (artist != null) {
                    query.append("&artist=");
                    query.append(URLEncoder.encode(artist, "UTF-8"));
                }

            } else if (artist != null) {
                // artist only query
                query.append("&artist=");
                query.append(URLEncoder.encode(artist, "UTF-8"));
            }

            if (output != null) {
                // output is appended without URL encoding.
                query.append("&res=" + output);
            }

            url = query.toString();

            err = 0;

        } catch (UnsupportedEncodingException err0) {
            Log.e("SongArtQuery", "querySongArtUrl()", err0);
            err = -5;
        }

        // -5 from an encoding failure skips the download.
        if (err == 0) {
            err = parseXml(url, songArtResult);

        }

        return err;
    }

    public final String getSongArtUrl() {
        return songArtResult.url;
    }
}
