/*
 * Checks the MP3 and ADTS frame readers on stub files with three junk bytes put in front. After
 * prepare, each reader reports an AacConfig for the first frame, and readFrame must then return
 * every following frame, byte for byte, ending exactly at the end of the input.
 */
package com.bravetro.media.legacy.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class FrameReadersTest {

    /** The file with three bytes of junk before it. */
    private static byte[] withJunk(String file) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get("stubs/streamserver", file));
        // The second junk byte is 0xff, the first byte of a frame sync, so the reader must look
        // past a false start before the real first frame.
        byte[] junk = new byte[data.length + 3];
        junk[1] = (byte) 0xff;
        System.arraycopy(data, 0, junk, 3, data.length);
        return junk;
    }

    @Test
    public void mp3IsSplitIntoWholeFrames() throws IOException {
        byte[] data = withJunk("tone.mp3");
        Mp3Decoder reader = new Mp3Decoder(new ByteArrayInputStream(data));
        reader.prepare();
        AacConfig info = reader.getFrameInfo();
        assertEquals(22050, info.sampleRate);
        assertEquals(1, info.channels);
        assertEquals(32, info.bitrate);
        // For MPEG-2 Layer III at 32 kbit/s and 22050 Hz, 72 × 32000 / 22050 is 104.49, so a frame
        // without padding is 104 bytes.
        assertEquals(104, info.packetBytes);
        // 576 samples per frame at 22050 Hz is 26.12 ms.
        assertEquals(26.12, info.packetMs, 0.01);

        byte[] frame = new byte[16384];
        // prepare consumes the first frame, so the frames readFrame returns start after the 3 junk
        // bytes plus that frame.
        int total = 3 + info.packetBytes;
        for (int n; -1 != (n = reader.readFrame(frame)); total += n) {
            assertArrayEquals(Arrays.copyOfRange(data, total, total + n), Arrays.copyOf(frame, n));
        }
        assertEquals(data.length, total);
    }

    @Test
    public void adtsFramesComeWithoutTheirHeaders() throws IOException {
        byte[] data = withJunk("tone.aac");
        AacAdtsReader reader = new AacAdtsReader(new ByteArrayInputStream(data));
        reader.prepare();
        AacConfig info = reader.getFrameInfo();
        assertEquals(22050, info.sampleRate);
        // AAC LC (2), 22050 Hz (index 7), 1 channel: 00010 0111 0001 000
        assertEquals(0x1388, info.decoderConfig);
        // 1024 samples per AAC frame at 22050 Hz is 46.44 ms.
        assertEquals(46.44, info.packetMs, 0.01);

        byte[] frame = new byte[8192];
        // The 13-bit ADTS frame length spans header bytes 3 to 5, here shifted by the three junk
        // bytes. It gives the offset where the second frame starts, since prepare consumed the
        // first.
        int at = 3 + (((data[6] & 3) << 11) | ((data[7] & 0xff) << 3) | ((data[8] & 0xff) >> 5));
        // Each frame moves the offset by a 7-byte header plus its payload, and the payload is
        // compared from after the header, so readFrame must strip it.
        for (int n; -1 != (n = reader.readFrame(frame)); at += 7 + n) {
            assertArrayEquals(Arrays.copyOfRange(data, at + 7, at + 7 + n), Arrays.copyOf(frame, n));
        }
        assertEquals(data.length, at);
    }
}
