/*
 * Resolves a media url into a list of playlist items on a background thread and reports the result
 * once. PlaylistManager fills in url, mime, listener and retries, sets state to 1 and starts the
 * thread, all under the shared lock. run then treats the url as a comma-separated flat list, as a
 * playlist to open and parse, or as a single item. When the first resulting item is itself a
 * playlist, its url is resolved again while retries remain. The listener gets the status and items
 * unless the thread was interrupted, and the stream and state are then reset under the same lock.
 */
package com.bravetro.media.legacy.playlist;

import android.text.TextUtils;
import android.util.Log;

import com.bravetro.media.PlaylistItem;
import com.bravetro.media.legacy.MimeTypeChecker;
import com.bravetro.media.text.MediaUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.StringTokenizer;

public final class PlaylistFetcher implements Runnable {

    /**
     * One lock shared by every fetcher and by PlaylistManager. It guards state, thread and stream,
     * so stopPrepare and the final clean up never close the stream at the same time.
     */
    static final Object lock = new Object();

    /**
     * 0 when idle. PlaylistManager sets 1 when it starts the thread, and either the final clean up
     * or stopPrepare sets it back to 0.
     */
    int state;
    FetchListener listener;

    String url;
    String mime;

    InputStream stream;
    Thread thread;

    /**
     * Reused on each pass: it is cleared at the start, filled by the branch taken, and handed to
     * the listener as the same list object.
     */
    private ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
    /**
     * How many more times a playlist found as the first item may be followed; each follow uses up
     * one.
     */
    int retries;

    public PlaylistFetcher() {
        super();

        this.state = 0;
        this.retries = 3;
    }

    public final void run() {
        this.fetchPlaylist2(this.url, this.mime);
    }

    /**
     * Loops once per playlist level. For example, if a playlist's first entry is again a playlist
     * url, that url is resolved with the mime guessed from it, and retries drops from 3 to 2.
     * After three follows, the items of the last pass are returned as they are.
     */
    private int fetchPlaylist2(final String url, String mime) {

        int status;

        String playlist_url = url;

        while(true)
        {
            // Reset list of playlist items.
            this.items.clear();

            status = 0;
            if(TextUtils.isEmpty(playlist_url)) {
                status = -10;
            }


            if(0 == status) {
                if(MimeTypeChecker.isFlatPlaylistMime(mime)) {

                    ArrayList<String> flat_playlist;
                    if(null == playlist_url) {
                        flat_playlist = new ArrayList<String>();
                    }
                    else {
                        flat_playlist = new ArrayList<String>();
                        StringTokenizer tokenizer = new StringTokenizer(playlist_url, ",");
                        while(tokenizer.hasMoreTokens()) {
                            flat_playlist.add(tokenizer.nextToken().trim());
                        }
                    }

                    for(String url_item : flat_playlist) {
                        this.items.add(new PlaylistItem(null, url_item));
                    }
                }
                else if(MimeTypeChecker.isPlaylistMime(mime)) {
                    status = connectAndParse(playlist_url, mime);
                }
                else {

                    // Not a playlist: the url itself is the only item.
                    this.items.add(new PlaylistItem(null, playlist_url));
                }
            }


            // Any failure drops partial items, so the listener gets an empty list together with
            // the non-zero status.
            if(0 != status) {
                this.items.clear();
                break;
            }

            // Check if we have recursive playlist.
            PlaylistItem item = this.items.get(0);
            if(item == null) {
                break;
            }

            // The next pass uses the mime guessed from the first item's url, not the mime passed
            // in.
            mime = MimeTypeChecker.guessMimeType(item.url, null);
            if(MimeTypeChecker.isPlaylistMime(mime)) {

                if(this.retries > 0) {
                    Log.w("PlaylistFetcher", "RECURSIVE PLAYLIST...");
                    this.retries--;
                    playlist_url = item.url;
                    continue;
                }
            }

            // Default action!
            break;
        }


        // Thread.interrupted also clears the flag. The report is skipped when stopPrepare has
        // interrupted this thread.
        if(!Thread.interrupted()) {
            final ArrayList<PlaylistItem> fetched = this.items;
            try {
                if(null != this.listener) {
                    this.listener.onFetched(status, fetched);
                }
            } catch(NullPointerException e) {
            }
        }


        // Final clean up.
        synchronized(PlaylistFetcher.lock) {

            // Runs after the report, so the stream stays open during the listener call. Setting
            // state to 0 tells stopPrepare there is nothing left to stop.
            closeStream();

            this.state = 0;
        }

        return status;
    }


    /**
     * Closes this.stream under the shared lock and leaves it null. Used by the final clean up,
     * before each new pass and by PlaylistManager.stopPrepare.
     */
    final void closeStream() {
        synchronized(PlaylistFetcher.lock) {
            try {
                if(null != this.stream) {
                    this.stream.close();
                }
            } catch (IOException e) {
                Log.e("PlaylistFetcher", "closeStream()", e);
            } finally {
                this.stream = null;
            }
        }
    }


    private int connectAndParse(String url, String mime) {

        int status;

        // Close the stream of an earlier pass before opening a new one.
        closeStream();

        if(url.startsWith("file:///")) {
            // Local file
            final String filename = url.substring(6, url.length());

            try {
                this.stream = new BufferedInputStream(new FileInputStream(new File(filename)));
                status = 0;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                status = -218;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                status = -10;
            }

        }
        else {

            // Got from url
            try {
                // A url whose connection is not an HttpURLConnection fails the cast below and ends
                // with -10, the same as a malformed url.
                URL sUrl = new URL(MediaUtils.normalizeStreamUrl(url));

                // Initialize and fetch connection.
                URLConnection connection = sUrl.openConnection();
                // These are set before getResponseCode, which is the call that opens the
                // connection: 25 s to connect and 10 s between reads.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(10000);

                HttpURLConnection http = (HttpURLConnection)connection;
                int response = http.getResponseCode();
                Log.v("PlaylistFetcher", "responce code: " + response);
                switch(response) {
                    case HttpURLConnection.HTTP_OK:
                    case -1: // response is not valid HTTP
                        this.stream = http.getInputStream();
                        status = 0;
                        break;

                    case HttpURLConnection.HTTP_NOT_FOUND:
                    {
                        status = -54;
                    } break;

                    default:
                    {
                        status = -6;
                    } break;
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is caught before its parent InterruptedIOException, so
                // timeouts get -21 rather than -17.
                Log.e("PlaylistFetcher", "preparePlaylist->run()", e);
                status = -21;
            } catch (InterruptedIOException e) {
                Log.e("PlaylistFetcher", "preparePlaylist->run()", e);
                status = -17;
            } catch (SocketException e) {
                Log.e("PlaylistFetcher", "preparePlaylist->run()", e);
                status = -35;
            } catch (MalformedURLException e) {
                Log.e("PlaylistFetcher", "preparePlaylist->run()", e);
                status = -10;
            } catch (ClassCastException e) {
                Log.e("PlaylistFetcher", "preparePlaylist->run()", e);
                status = -10;
            } catch (Exception e) {
                Log.e("PlaylistFetcher", "preparePlaylist->run()", e);
                status = -6;
            }
        }

        if(0 == status) {
            status = parsePlaylist2(this.stream, mime);
        }

        return status;
    }


    /**
     * Chooses the parser by mime and maps the outcome: -218 for no stream, -219 for an unknown
     * playlist mime, -30 when the parser throws, and -28 when it succeeds but adds no items.
     */
    private int parsePlaylist2(InputStream source, String mime) {

        int status = 0;
        PlaylistParser parser = null;

        // Prepare stream for parsing
        if(null == source) {
            status = -218;
        }

        // Pick a parser for the mime type.
        if(0 == status) {
            if(MimeTypeChecker.isPlsMime(mime)) {
                parser = new PlsPlaylistParser();
            }
            else if(MimeTypeChecker.isDarfmMime(mime)) {
                parser = new XmlPlaylistParser();
            }
            else if(MimeTypeChecker.isM3uMime(mime)) {
                parser = new M3uPlaylistParser();
            }
            else if(MimeTypeChecker.isAsfMime(mime)) {
                parser = new RefPlaylistParser();
            }
            else {
                status = -219;
            }
        }

        if(0 == status) {
            try {
                status = parser.parse(source, this.items);
            } catch (IllegalArgumentException e) {
                status = -30;
            } catch (IOException e) {
                status = -30;
            }
        }

        if((0 == status) && this.items.isEmpty()) {
            status = -28;
        }

        return status;
    }

    /**
     * Called on the fetching thread.
     */
    public static interface FetchListener extends EventListener {
        public void onFetched(int status, ArrayList<PlaylistItem> items);
    }
}
