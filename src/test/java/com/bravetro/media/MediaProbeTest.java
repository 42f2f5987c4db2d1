/*
 * Probes URLs with MediaProbe over plain HTTP, against a StreamServer serving stub files and
 * against a one-header JDK HttpServer. probe returns 0 on success, after which getMediaInfo and
 * getPlaylistItems describe the resolved stream. Refused, dead, empty and unreachable sources
 * return negative codes instead.
 */
package com.bravetro.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import streamserver.StreamServer;

/** Without the native library the probe follows a URL over HTTP and answers the native codes. */
@RunWith(RobolectricTestRunner.class)
public class MediaProbeTest {

    @Test
    public void playlistsResolveToTheirStreamAndRefusalsGiveTheirCodes() throws Exception {
        StreamServer server = StreamServer.start(new File("stubs/streamserver/streams.txt"));
        try {
            MediaProbe probe = new MediaProbe();
            assertEquals(0, probe.probe(server.url("/live.m3u"), null));
            MediaInfo info = probe.getMediaInfo();
            assertEquals("Stub FM", info.resolvedMediaTitle);
            // playlistUri keeps the playlist's own URL, while the title and genre come from the
            // stream it resolved to.
            assertEquals(server.url("/live.m3u"), info.playlistUri);
            assertEquals("Pop", info.mediaItemInfo.genre);
            assertEquals(2, probe.getPlaylistItems().size());

            // The server refuses this stream, and the probe returns -46.
            assertEquals(-46, probe.probe(server.url("/down.mp3"), null));
            // A playlist with no entries gives -28.
            assertEquals(-28, probe.probe(server.url("/empty.pls"), null));
            server.stop();
            // With the server stopped the connection is refused, and the probe returns -6.
            assertEquals(-6, probe.probe(server.url("/live.mp3"), null));
            // release runs only on the success path. The finally block stops the server again.
            probe.release();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aBitrateWithItsUnitStillGivesAReachableStream() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/odd.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-name", "Odd FM");
            // The bitrate header carries a unit after the number, yet the probe still returns 0
            // and reads the station name.
            exchange.getResponseHeaders().add("icy-br", "128 kbps");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MediaProbe probe = new MediaProbe();
            assertEquals(0, probe.probe("http://127.0.0.1:" + server.getAddress().getPort() + "/odd.mp3", null));
            assertEquals("Odd FM", probe.getMediaInfo().resolvedMediaTitle);
        } finally {
            server.stop(0);
        }
    }
}
