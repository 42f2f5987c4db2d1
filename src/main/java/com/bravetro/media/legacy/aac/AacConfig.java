package com.bravetro.media.legacy.aac;

/**
 * Stream properties read from the first frame by a FrameReader: what the cache, the downloader and
 * the RTSP session description need.
 */
public final class AacConfig {
    /** ADTS profile (1 is AAC LC), sent as the SDP profile-level-id. */
    public int profile;
    public int channelConfiguration;
    public int channels;
    public int reserved;
    /** AudioSpecificConfig bits, sent as the SDP config. */
    public int decoderConfig;
    public int sampleRate;
    public int outputSampleRate;
    public int samplesPerFrame;
    /** kbit/s, 0 when the frames don't tell. */
    public int bitrate;
    /** Bytes in one frame, 0 when frames vary in size. */
    public int packetBytes;
    /** Milliseconds of audio in one frame (packet of the cache). */
    public double packetMs;
}
