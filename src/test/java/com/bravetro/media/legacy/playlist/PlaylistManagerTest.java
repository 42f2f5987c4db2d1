/*
 * Tests playlist loading against a local StreamServer started from a stub file before each test
 * and stopped after it. One PlaylistManager is reused across loads in a test; load2 answers at
 * once with a status, then reports the finished load through the listener, which the queue carries
 * back to the test thread. The parser tests skip the manager and feed text straight to each parser
 * class.
 */
package com.bravetro.media.legacy.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bravetro.media.HttpClientTestRunner;
import com.bravetro.media.PlaylistItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class PlaylistManagerTest {

    private StreamServer server;
    private final PlaylistManager manager = new PlaylistManager();
    /**
     * onLoaded can arrive on another thread, so statuses pass through a blocking queue the test
     * can wait on.
     */
    private final BlockingQueue<Integer> loaded = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(new File("stubs/streamserver/streams.txt"));
        manager.listener = new PlaylistManager.ManagerListener() {
            @Override
            public void onChanged() {
            }

            @Override
            public void onLoaded(int status) {
                // Only the status is recorded; onChanged is ignored because the tests read the
                // items once loading is done.
                loaded.add(status);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The queue is cleared first so a status left over from an earlier load can't be taken as this
     * one's; poll returns null after 10 seconds, which fails the equality check against 0.
     */
    private ArrayList<PlaylistItem> load(String url, String mime, String[] cached) throws InterruptedException {
        loaded.clear();
        assertEquals(0, manager.load2(url, mime, null, null, cached));
        assertEquals(Integer.valueOf(0), loaded.poll(10, TimeUnit.SECONDS));
        // The returned list is the manager's own playlist items, so each later load replaces what
        // earlier calls returned.
        return manager.playlist.items;
    }

    @Test
    public void eachPlaylistKindResolvesToItsStreams() throws Exception {
        // The m3u and asx stubs list the same two streams, so both kinds must give the same titles
        // and urls in the same order.
        for (String[] kind : new String[][] {{"/live.m3u", "audio/x-mpegurl"}, {"/live.asx", "video/x-ms-asf"}}) {
            ArrayList<PlaylistItem> items = load(server.url(kind[0]), kind[1], null);
            assertEquals(2, items.size());
            assertEquals("Stub FM", items.get(0).title);
            assertEquals(server.url("/live.mp3"), items.get(0).url);
            assertEquals("Stub AAC", items.get(1).title);
            assertEquals(server.url("/live.aac"), items.get(1).url);
        }

        // dar.fm station xml: the ";stream.mp3" tail is cut and the encoding gives the mime
        ArrayList<PlaylistItem> items = load(server.url("/station.xml"), "application/darfm", null);
        assertEquals(server.url("/live.aac"), items.get(0).url);
        assertEquals("KSTB", items.get(0).title);
        // Each item's mime comes from the encoding in the station xml, not from the playlist's
        // mime.
        assertEquals("audio/aac", items.get(0).mime);
        assertEquals("audio/mp3", items.get(1).mime);

        // a flat list comes as the cached urls and is not fetched
        items = load("a", "application/flat-playlist", new String[] {"http://one/a.mp3", "http://two/"});
        assertEquals(2, items.size());
        assertEquals("http://two/", items.get(1).url);
        // The manager was reused after the station xml load, so this also checks that no title
        // carries over into the flat playlist.
        assertNull(manager.playlist.title);
    }

    /**
     * Parses UTF-8 text and expects status 0; items are added to the list the caller gets back.
     */
    private static ArrayList<PlaylistItem> parse(PlaylistParser parser, String text) throws Exception {
        ArrayList<PlaylistItem> items = new ArrayList<>();
        assertEquals(0, parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), items));
        return items;
    }

    @Test
    public void parsersReadTheLooseForms() throws Exception {
        // Title before File fills the same entry
        ArrayList<PlaylistItem> items = parse(new PlsPlaylistParser(), "[playlist]\nTitle1=One\nFile1=http://h/1.mp3\n");
        assertEquals(1, items.size());
        assertEquals("One", items.get(0).title);
        // The mime is guessed from the .mp3 ending of the url.
        assertEquals("audio/mp3", items.get(0).mime);
        // without their headers every line is a url
        assertEquals("http://h/2", parse(new PlsPlaylistParser(), "http://h/1\nhttp://h/2").get(1).url);
        // The blank line is skipped, so the second url is still item 1.
        assertEquals("http://h/2", parse(new M3uPlaylistParser(), "http://h/1\n\nhttp://h/2").get(1).url);
        items = parse(new RefPlaylistParser(), "[Reference]\nRef1=http://h/1.asf\nRef2=http://h/2\n");
        assertEquals("http://h/2", items.get(1).url);
        // The .asf ending gives audio/asf, while Ref2, with no extension, is still kept as item 1.
        assertEquals("audio/asf", items.get(0).mime);
    }

    @Test
    public void parsersTakeBareExtinfAndSecureReferences() throws Exception {
        // An #EXTINF line with no colon, length or title must not swallow the url after it.
        assertEquals("http://h/1", parse(new M3uPlaylistParser(), "#EXTM3U\n#EXTINF\nhttp://h/1\n").get(0).url);
        assertEquals("https://h/2", parse(new RefPlaylistParser(), "[Reference]\nRef1=https://h/2\n").get(0).url);
    }
}
