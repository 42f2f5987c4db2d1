/*
 * Exercises StreamCache with 100-byte, 25 ms packets whose bytes all hold the packet's index, so
 * one byte names the packet. Packets are read back through the cache's queue after a seek and a
 * reconnect. They are also served over HTTP by the local proxy from a requested byte, and read
 * from a PacketQueue ring that the writer has overtaken, both in memory and file-backed.
 */
package com.bravetro.media.legacy.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravetro.media.HttpClientTestRunner;
import com.bravetro.media.legacy.aac.AacConfig;
import com.bravetro.media.legacy.http.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class StreamCacheTest {

    private static byte[] packet(int value) {
        byte[] p = new byte[100];
        Arrays.fill(p, (byte) value);
        return p;
    }

    /** Packets of 100 bytes and 25 ms each. */
    private static StreamCache filledCache(int packets) {
        AacConfig info = new AacConfig();
        info.packetBytes = 100;
        info.packetMs = 25;
        StreamCache cache = new StreamCache();
        // initCache returns 0 on success, and every writePacket below must return 0 as well.
        assertEquals(0, cache.initCache(10000, info));
        for (int i = 0; i < packets; i++) {
            assertEquals(0, cache.writePacket(packet(i), 100));
        }
        return cache;
    }

    @Test
    public void keepsPacketsAndReadsThemAgainAfterASeek() {
        StreamCache cache = filledCache(5);
        // Five packets of 25 ms make 125 ms.
        assertEquals(125, cache.getAvailableMs());
        byte[] buffer = new byte[8192];
        // the reader stays one packet behind the writer
        for (int i = 0; i < 4; i++) {
            assertEquals(100, cache.queue.readPacket(buffer, 0, 8192));
            assertEquals(i, buffer[0]);
        }
        assertEquals(0, cache.queue.readPacket(buffer, 0, 8192));

        // 50 ms is two 25 ms packets, so reading restarts at packet 2.
        cache.seekTo(50);
        assertEquals(100, cache.queue.readPacket(buffer, 0, 8192));
        assertEquals(2, buffer[0]);
        assertEquals(100, cache.queue.readPacket(buffer, 0, 8192));
        assertEquals(3, buffer[0]);

        // After a reconnect the first frame is found in the cache, and the frame that follows it,
        // which the cache holds too, is not stored again.
        assertEquals(1, cache.writeAt(packet(3), 100, 1000));
        cache.writePacket(packet(4), 100);
        cache.writePacket(packet(5), 100);
        // Packets 0 to 4 make 500 bytes. The rewritten packets 3 and 4 add nothing, and packet 5
        // adds 100, giving 600.
        assertEquals(600, cache.getTotalBytes());
        cache.clearCache();
    }

    @Test
    public void theLocalProxyServesTheCacheFromTheRequestedByte() throws Exception {
        StreamCache cache = filledCache(3);
        // Set by hand so that the proxy serves this cache under /stream_1 without any download.
        cache.initialized = true;
        cache.cachePath = "stream_1";
        HttpServer proxy = new HttpServer(cache);
        proxy.start();
        try (Socket s = new Socket("127.0.0.1", proxy.serverSocket.getLocalPort())) {
            OutputStream out = s.getOutputStream();
            // Byte 150 lies in packet 1, bytes 100 to 199, so the first body byte must be 1.
            out.write("GET /stream_1 HTTP/1.1\r\nRange: bytes=150-\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            assertTrue(in.readLine().startsWith("HTTP/1.1 206"));
            // Skips the response headers up to the blank line.
            while (!in.readLine().isEmpty()) {
            }
            assertEquals(1, in.read());
        }
        try (Socket s = new Socket("127.0.0.1", proxy.serverSocket.getLocalPort())) {
            s.getOutputStream().write("GET /stream_0 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // A path other than the cache's path gets 503.
            assertTrue(in.readLine().startsWith("HTTP/1.1 503"));
        }
        proxy.stop();
        cache.clearCache();
    }

    @Test
    public void aReaderOvertakenByTheWriterGetsTheOldestKeptPacket() throws Exception {
        File file = File.createTempFile("ring", ".dat");
        for (boolean fileBased : new boolean[] {false, true}) {
            PacketQueue queue = new PacketQueue();
            // open returns the ring size, 250 bytes.
            assertEquals(250, queue.open(file.getPath(), 250, fileBased));
            for (int i = 0; i < 3; i++) {
                queue.write(packet(i), 0, 100);
            }
            // packet 0 fell out of the 250-byte ring, packet 2 wraps around its end
            byte[] buffer = new byte[100];
            assertEquals(100, queue.readPacket(buffer, 0, 100));
            assertEquals(1, buffer[0]);
            // Checking the last byte too shows the whole 100-byte packet 1 was read.
            assertEquals(1, buffer[99]);
            // half of packet 2 followed by other bytes is not packet 2
            byte[] other = packet(2);
            Arrays.fill(other, 50, 100, (byte) 9);
            // writeRecover returns 0 for data that does not match what the ring holds.
            assertEquals(0, queue.writeRecover(other, 0, 100, 5));
            queue.close();
        }
        file.delete();
    }
}
