/*
 * Checks that MetadataInputStream hands back only the audio bytes of an interleaved stream and
 * turns each metadata block into one listener event per field. Each test builds the stream by
 * hand: a fixed number of audio bytes (the interval passed to the constructor as a string), then
 * one length byte counting 16-byte units, then that many zero-padded units of text. Listeners are
 * added straight to the stream's dispatcher before the first read, so events fire while reads are
 * draining the stream.
 */
package com.bravetro.media.legacy.io.metadata;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bravetro.media.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class MetadataInputStreamTest {

    @Test
    public void takesTheBlocksOutOfTheAudioAndDecodesTheirCharset() throws Exception {
        // The title is encoded in windows-1251 rather than UTF-8, and no charset is given to the
        // stream, so the last assertion only passes if the stream picks the decoding itself.
        byte[] text = "StreamTitle='Подмосковные вечера - Владимир Трошин';StreamUrl='';".getBytes("windows-1251");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("0123".getBytes());
        stream.write((text.length + 15) / 16);
        stream.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
        stream.write("4567".getBytes());
        // A zero length byte means no metadata after the second group of four audio bytes, so no
        // event may come from it.
        stream.write(0);
        // Only two audio bytes follow, so the stream ends partway through an interval and the last
        // read must still return them.
        stream.write("89".getBytes());

        // small reads split the blocks across reads, large ones find them whole in the buffer
        for (int chunk : new int[] {3, 200}) {
            // "4" is the audio interval, matching the four audio bytes written before each length
            // byte.
            MetadataInputStream in = new MetadataInputStream(new ByteArrayInputStream(stream.toByteArray()), "4");
            List<String> meta = new ArrayList<>();
            in.metadataDispatcher.listeners.add(e -> meta.add(e.getMetadata().getName2() + "=" + e.getMetadata().getValue()));
            StringBuilder audio = new StringBuilder();
            byte[] buffer = new byte[chunk];
            // Reads run until -1 and each read may return fewer bytes than asked, so only the
            // first n bytes of the buffer are appended.
            for (int n; -1 != (n = in.read(buffer, 0, chunk)); ) {
                audio.append(new String(buffer, 0, n));
            }
            assertEquals("0123456789", audio.toString());
            // Quotes are stripped, and the empty quoted StreamUrl still yields an event with an
            // empty value.
            assertEquals(Arrays.asList("StreamTitle=Подмосковные вечера - Владимир Трошин", "StreamUrl="), meta);
        }
    }

    @Test
    public void anEmptyUnquotedValueKeepsTheFieldsAfterIt() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("01".getBytes());
        // Two units give a 32-byte block; the text is 30 bytes, so two zero bytes of padding
        // follow it.
        stream.write(2);
        stream.write(Arrays.copyOf("StreamUrl=;StreamTitle='Song';".getBytes(), 32));
        MetadataInputStream in = new MetadataInputStream(new ByteArrayInputStream(stream.toByteArray()), "2");
        List<String> meta = new ArrayList<>();
        in.metadataDispatcher.listeners.add(e -> meta.add(e.getMetadata().getName2() + "=" + e.getMetadata().getValue()));
        while (-1 != in.read(new byte[64], 0, 64)) {
        }
        // The empty unquoted StreamUrl must end at its semicolon, otherwise StreamTitle would be
        // lost or read as part of its value.
        assertEquals(Arrays.asList("StreamUrl=", "StreamTitle=Song"), meta);
    }
}
