package com.bravetro.media.legacy.aac;

import java.io.IOException;
import java.io.InputStream;

/**
 * AAC ADTS frame reader
 */
public final class AacAdtsReader extends FrameReader {

    /**
     * Indexed by the 2-bit profile field, so values 0 to 3 are always in range.
     */
    private static final String[] PROFILE_NAMES = {"Main Profile",
            "Low Complexity profile (LC)",
            "Scalable Sampling Rate profile (SSR)",
            "(reserved)"};

    /**
     * Twelve entries, for indexes 0 to 11; the header parser clamps larger indexes before any
     * lookup.
     */
    private static final int[] SAMPLE_RATES = {96000,
            88200,
            64000,
            48000,
            44100,
            32000,
            24000,
            22050,
            16000,
            12000,
            11025,
            8000};

    /**
     * Fixed adts header
     */
    public final class AdtsFixedHeader {
        public byte mpegVersion;
        public byte layer;
        public byte protectionAbsent;
        public byte profile;
        public byte samplingFrequencyIndex;
        public byte privateBit;
        public byte channelConfiguration;
        public byte originalCopy;
        public byte home;

        /**
         * Constructs a new AdtsFixedHeader object;
         */
        public AdtsFixedHeader() {

        }
    }

    /**
     * Variable adts header
     */
    public final class AdtsVariableHeader {
        public byte copyrightIdBit;
        public byte copyrightIdStart;
        public int frameLength;
        public byte bufferFullness;
        public byte rawBlockCount;

        /**
         * Constructs a new AdtsVariableHeader object;
         */
        public AdtsVariableHeader() {

        }
    }

    /**
     * Receives the two bytes after the first frame, to check that a second sync word follows
     * directly.
     */
    byte[] peekBuffer = new byte[2];

    /**
     * Records whether we've parsed a header yet or not.
     */
    private boolean headerParsed = false;

    // Start index of the pushed-back bytes in pushbackBuffer; the buffer length means none
    protected int pushbackLength = 8192;

    // Holds bytes pushed back into the stream
    protected byte[] pushbackBuffer = new byte[8192];

    /**
     * Filled only from the first accepted frame; the fixed fields of later frames are never
     * re-read.
     */
    private AdtsFixedHeader fixedHeader = new AdtsFixedHeader();

    private AdtsVariableHeader variableHeader = new AdtsVariableHeader();

    /**
     * Constructs a AacAdtsReader for a given stream
     *
     * @param inputStream The input stream the data is to be parsed from.
     */
    public AacAdtsReader(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Reads and discards the first frame so that getFrameInfo() is filled before decoding. A first
     * frame whose body exceeds 8192 bytes fails the length check and the search moves on.
     */
    @Override
    public final void prepare() throws IOException {
        byte[] scratchArea = new byte[8192];
        readFrame(scratchArea);
    }

    /**
     * Returns the body length of one frame, written from buffer[0] with the 7-byte header
     * stripped, or -1 at end of stream. The first frame is accepted only if another sync word
     * follows it; later frames need only a sync word and a valid length.
     */
    @Override
    public final int readFrame(byte[] buffer) throws IOException {
        AdtsVariableHeader varHeader;
        int totalBytesRead;
        byte[] nextHeader;
        InputStream stream;

        // The loop ends only by returning, or when a 7-byte header read reaches end of stream; a
        // header without a sync word moves the search on by one byte through pushback.
        nextHeader = this.peekBuffer;
        stream = this.input;
        varHeader = this.variableHeader;

        // Outer loop; this is so that if we get a false sync we'll retry by jumping back here
        while (-1 != this.readWithPushback(stream, buffer, 0, 7)) {

            // There's enough for an ADTS fixed header, determine if this is really a header by
            // checking if the sync word is present
            if ((byte) 0xff != buffer[0]
                    || (byte) 0xf0 != (buffer[1] & (byte) 0xf0)) {
                /*
                 * It isn't; pushback the 6 bytes after the first 1 and
                 * re-attempt parsing at the point we just pushed back to.
                 */
                this.pushBack(buffer, 1, 6);

                // Retry
                continue;
            }

            /*
             * Only parse the AdtsFixedHeader once
             */
            if (!this.headerParsed) {
                AdtsFixedHeader fixedHeader = this.fixedHeader;
                // Byte 1 holds ID, layer and protection_absent in its low four bits. Byte 2 holds
                // profile (2 bits), the frequency index (4 bits), the private bit and the top
                // channel bit.
                fixedHeader.mpegVersion = (byte) (((buffer[1] & 8) >> 3) & 0xff);
                fixedHeader.layer = (byte) (((buffer[1] & 6) >> 1) & 0xff);
                fixedHeader.protectionAbsent = (byte) ((buffer[1] & 1) & 0xff);
                fixedHeader.profile = (byte) (((buffer[2] & 192) >> 6) & 0xff);
                // The index is 4 bits, 0 to 15, but SAMPLE_RATES only covers 0 to 11.
                fixedHeader.samplingFrequencyIndex = (byte) (((buffer[2] & 60) >> 2) & 0xff);
                fixedHeader.privateBit = (byte) (((buffer[2] & 2) >> 1) & 0xff);
                // Channel configuration spans two bytes: the low bit of byte 2 becomes bit 2, and
                // the top two bits of byte 3 become bits 1 and 0. Example: byte 2 bit 0 clear and
                // byte 3 = 0x80 give 2.
                fixedHeader.channelConfiguration = (byte) ((((buffer[2] & 1) << 2) | ((buffer[3] & 192) >> 6)) & 0xff);
                fixedHeader.originalCopy = (byte) (((buffer[3] & 32) >> 5) & 0xff);
                fixedHeader.home = (byte) (((buffer[3] & 16) >> 4) & 0xff);

                // Out-of-range sampling frequency index; fall back to index 7 (22050 Hz)
                if (fixedHeader.samplingFrequencyIndex > 11) {
                    fixedHeader.samplingFrequencyIndex = 7;
                }
            }

            // Parse the variable header
            varHeader.copyrightIdBit = (byte) ((buffer[3] & 8) & 0xff);
            varHeader.copyrightIdStart = (byte) ((buffer[3] & 4) & 0xff);
            // This is a 13-bit length taken from the low 2 bits of byte 3, all of byte 4 and the
            // top 3 bits of byte 5. Example: 0x00, 0x2E, 0x7F give 0x002E7F >> 5 = 371 bytes. That
            // count includes the header, so 364 body bytes are read.
            varHeader.frameLength = (buffer[3] & 0xff) & 3;
            varHeader.frameLength <<= 8;
            varHeader.frameLength |= buffer[4] & 0xff;
            varHeader.frameLength <<= 8;
            varHeader.frameLength |= buffer[5] & 0xff;
            varHeader.frameLength >>= 5;
            varHeader.bufferFullness = (byte) (((buffer[5] & 31) | ((buffer[6] & 252) >> 2)) & 0xff);
            varHeader.rawBlockCount = (byte) ((buffer[6] & 3) & 0xff);

            // Check that the length is valid
            boolean isValidFrameLength = 7 < varHeader.frameLength
                    && varHeader.frameLength - 7 <= buffer.length;

            // Uh-oh; jump to the start of the outer loop
            if (!isValidFrameLength) {
                // A usable length must exceed the 7-byte header, and the body must fit in buffer.
                this.pushBack(buffer, 1, 6);
                continue;
            }

            /*
             * Read the rest of the frame.
             */
            totalBytesRead = this.readWithPushback(stream, buffer, 0, varHeader.frameLength - 7);
            // When the body read hits end of stream, the 7 header bytes already consumed are not
            // pushed back.
            if (-1 == totalBytesRead) {
                totalBytesRead = -1;
                return totalBytesRead;
            }

            // Once the header has been parsed, no following frame is checked
            if (this.headerParsed) {
                return totalBytesRead;
            }

            // Make sure there's a frame that immediately follows
            int frameTwoRead = this.readWithPushback(stream, nextHeader, 0, 2);

            // End of stream
            if (-1 == frameTwoRead) {
                totalBytesRead = -1;
                return totalBytesRead;
            }

            // Frame 1 + Frame 2 was valid, continue and return frame data
            if ((byte) 0xff == nextHeader[0]
                    && (byte) 0xf0 == (nextHeader[1] & (byte) 0xf0)) {
                // The peeked bytes go back so that the next call reads them as the start of the
                // second frame's header.
                this.pushBack(nextHeader, 0, 2);

                AacConfig config = this.frameInfo;

                // Update frame and stream properties
                config.profile = this.fixedHeader.profile;
                config.channelConfiguration = this.fixedHeader.channelConfiguration;
                // Channel configuration 1 is reported as 2 channels; every other value, including
                // 0, passes through.
                config.channels = 1 != this.fixedHeader.channelConfiguration ? this.fixedHeader.channelConfiguration : 2;
                config.reserved = 0;
                // The decoder config starts at 4096, with the frequency index at bit 7 and the
                // channel configuration at bit 3. Example: index 4 with configuration 2 gives 4096
                // | 512 | 16 = 4624 (0x1210).
                config.decoderConfig = 4096;
                config.decoderConfig |= (this.fixedHeader.samplingFrequencyIndex << 7);
                config.decoderConfig |= (this.fixedHeader.channelConfiguration << 3);
                config.sampleRate = SAMPLE_RATES[this.fixedHeader.samplingFrequencyIndex];
                // Rates of 24000 Hz or less are doubled for output; for example, 22050 gives
                // 44100.
                config.outputSampleRate = (config.sampleRate <= 24000) ? (this.frameInfo.sampleRate * 2) : (this.frameInfo.sampleRate);
                // This is the duration of 1024 samples in milliseconds; for example, 1.024E06 /
                // 44100 is about 23.22 ms.
                config.packetMs = 1.024E06 / this.frameInfo.sampleRate;
                config.samplesPerFrame = 1024;
                new StringBuilder("ID: ").append(this.fixedHeader.mpegVersion);
                new StringBuilder("layer: ").append(this.fixedHeader.layer);
                new StringBuilder("protection_absent: ").append(this.fixedHeader.protectionAbsent);
                new StringBuilder("profile: ").append(this.fixedHeader.profile);
                new StringBuilder("sampling_frequency_index: ").append(this.fixedHeader.samplingFrequencyIndex);
                new StringBuilder("private_bit: ").append(this.fixedHeader.privateBit);
                new StringBuilder("channel_configuration: ").append(this.fixedHeader.channelConfiguration);
                new StringBuilder("original_copy: ").append(this.fixedHeader.originalCopy);
                new StringBuilder("home: ").append(this.fixedHeader.home);
                new StringBuilder("copyright_identification_bit: ").append(this.variableHeader.copyrightIdBit);
                new StringBuilder("copyright_identification_start: ").append(this.variableHeader.copyrightIdStart);
                new StringBuilder("frame_length: ").append(this.variableHeader.frameLength);
                new StringBuilder("adts_buffer_fullness: ").append(this.variableHeader.bufferFullness);
                new StringBuilder("number_of_raw_data_blocks_in_frame: ").append(this.variableHeader.rawBlockCount);

                new StringBuilder("decoder_config: ").append(this.frameInfo.decoderConfig);
                new StringBuilder("sampling_frequency: ").append(this.frameInfo.sampleRate);
                new StringBuilder("profile: ").append(PROFILE_NAMES[this.fixedHeader.profile]);
                new StringBuilder("frame length (ms): ").append(this.frameInfo.packetMs);
                // We've parsed the header
                this.headerParsed = true;
                // headerParsed is set only here, after the two-frame check passes; until then
                // every call repeats that check.
                return totalBytesRead;
            }

            // False sync; push these bytes back into the stream, including the end of frame one
            // which may include another sync word, and search again
            this.pushBack(nextHeader, 0, 2);
            // pushBack prepends, so pushing the peeked bytes first and the body second restores
            // stream order: body, then peeked bytes. The search resumes at the body's first byte,
            // after the discarded header.
            this.pushBack(buffer, 0, totalBytesRead);
        }

        // End of stream
        return -1;
    }

    /**
     * Reads bytes out of the stream into the given array,
     * <p/>
     * also reading any bytes hanging around in the pushback area
     *
     * @param stream      the stream to read from (the pushback parts)
     * @param buffer      the buffer to fill
     * @param offset      the offset to start writing at
     * @param numberBytes the number of bytes to read
     * @return numberBytes if all OK, -1 on EOF.
     * @throws IOException
     */
    private int readWithPushback(InputStream stream, byte[] buffer, int offset, int numberBytes)
            throws IOException {
        // On success this always reports the full requested count, even when several stream reads
        // were needed.
        int totalBytesRead = numberBytes;

        // Pending pushback bytes run from pushbackLength to the end of pushbackBuffer, and they
        // are consumed before the stream.
        do {
            // Bytes available in the pushback area, capped at the number of bytes still to read
            int numberInPushbackBuffer = Math.min(pushbackBuffer.length - this.pushbackLength,
                    numberBytes);
            int bytesToRead;
            int readOffset;
            int bytesFromStream;

            // Read bytes in from the pushback area
            if (numberInPushbackBuffer > 0) {

                // Put the bytes in the pushback area into the given buffer
                java.lang.System.arraycopy(pushbackBuffer, pushbackLength,
                        buffer, offset,
                        numberInPushbackBuffer);
                // Consuming moves the start forward; pushbackLength equal to the array length
                // means nothing is pending.
                pushbackLength += numberInPushbackBuffer;

                // What is left to read from the stream, and where it goes
                bytesToRead = numberBytes - numberInPushbackBuffer;
                readOffset = offset + numberInPushbackBuffer;
            } else {
                bytesToRead = numberBytes;
                readOffset = offset;
            }

            // Make sure there are still some bytes left to read
            if (bytesToRead > 0) {
                // Read bytes from the stream that follow after those in the pushback area
                bytesFromStream = stream.read(buffer, readOffset, bytesToRead);

                // EOF!
                if (-1 == bytesFromStream) {
                    // End of stream yields -1 only when this pass took no pushback bytes.
                    // Otherwise the pass counts those bytes and the loop reads again.
                    if (numberInPushbackBuffer <= 0) {
                        numberInPushbackBuffer = -1;
                    }
                    // More bytes...
                } else {
                    numberInPushbackBuffer += bytesFromStream;
                }
            }

            if (-1 == numberInPushbackBuffer) {
                return -1;
            }

            // Adjust the offset
            offset += numberInPushbackBuffer;
            // Adjust the "how much left to read"
            numberBytes -= numberInPushbackBuffer;
            // Continue reading while there's stuff to read
        } while (numberBytes > 0);

        return totalBytesRead;
    }

    /**
     * Pushes bytes into the pushback buffer, to be reclaimed
     * <p/>
     * by the next read operation.
     *
     * @param bytes   the source buffer to read from
     * @param pos     the position in the buffer to start reading from
     * @param numbers the number of bytes to push back
     * @throws IOException if there is insufficient space in the pushback area.
     */
    private void pushBack(byte[] bytes, int pos, int numbers) throws IOException {
        // Make sure there's space in the pushback buffer
        if (pushbackLength < numbers) {
            // Pushed bytes go just before the pending area, so the only room is the pushbackLength
            // slots ahead of it. Pushing more throws instead of overwriting.
            throw new IOException("Insufficient space in pushback buffer");
        }

        // Put bytes just before the current start of the pushback area
        java.lang.System.arraycopy(bytes, pos,
                this.pushbackBuffer, pushbackLength - numbers,
                numbers);
        // Move the start of the pushback area back
        pushbackLength -= numbers;
    }
}
