package com.bravetro.media.legacy.aac;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * MPEG audio Layer III (MP3) frame reader. It only splits the stream into whole frames, header
 * included, for the cache; the platform player decodes them.
 */
public final class Mp3Decoder extends FrameReader {

    /** Bitrates in kbit/s by header index, for MPEG-1 and for MPEG-2/2.5. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    /** MPEG-1 sample rates by header index; MPEG-2 halves them and MPEG-2.5 quarters them. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    public Mp3Decoder(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Reads and discards the first frame so that getFrameInfo() is filled before the frames are
     * cached.
     */
    @Override
    public final void prepare() throws IOException {
        if (-1 == readFrame(new byte[2048])) {
            throw new EOFException("No MPEG audio frame found!");
        }
    }

    /**
     * Returns the length of the next frame, header included, written from buffer[0], or -1 at end
     * of stream. Bytes that don't start a valid header are skipped one at a time. The frame info
     * is taken from the first frame.
     */
    @Override
    public final int readFrame(byte[] buffer) throws IOException {
        if (!readFully(buffer, 0, 4)) {
            return -1;
        }
        while (true) {
            // 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5 and 1 is reserved
            final int version = (buffer[1] >> 3) & 3;
            final int bitrateIndex = (buffer[2] >> 4) & 15;
            final int rateIndex = (buffer[2] >> 2) & 3;
            // 11 sync bits, then layer bits 01 (Layer III)
            if ((byte) 0xff == buffer[0] && 0xe2 == (buffer[1] & 0xe6) && 1 != version
                    && 0 != bitrateIndex && 15 != bitrateIndex && 3 != rateIndex) {
                final boolean mpeg1 = 3 == version;
                final int sampleRate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : (2 == version ? 1 : 2));
                final int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex];
                final int samples = mpeg1 ? 1152 : 576;
                // e.g. 128 kbit/s at 44100 Hz: 144 * 128000 / 44100 = 417 bytes, plus the padding byte
                final int length = samples / 8 * bitrate * 1000 / sampleRate + ((buffer[2] >> 1) & 1);

                if (length <= buffer.length) {
                    if (!readFully(buffer, 4, length - 4)) {
                        return -1;
                    }
                    final AacConfig info = this.frameInfo;
                    if (0 == info.sampleRate) {
                        info.sampleRate = sampleRate;
                        info.outputSampleRate = sampleRate;
                        info.channels = (3 == ((buffer[3] >> 6) & 3)) ? 1 : 2;
                        info.bitrate = bitrate;
                        info.samplesPerFrame = samples;
                        info.packetBytes = length;
                        info.packetMs = samples * 1000.0 / sampleRate;
                    }
                    return length;
                }
            }
            // No frame starts here: move on by one byte.
            System.arraycopy(buffer, 1, buffer, 0, 3);
            if (!readFully(buffer, 3, 1)) {
                return -1;
            }
        }
    }

    private boolean readFully(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            final int read = this.input.read(buffer, offset, length);
            if (-1 == read) {
                return false;
            }
            offset += read;
            length -= read;
        }
        return true;
    }
}
