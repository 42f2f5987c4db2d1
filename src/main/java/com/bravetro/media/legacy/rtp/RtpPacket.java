package com.bravetro.media.legacy.rtp;

/**
 * One RTP packet of AAC frames (RFC 3640, AAC-hbr): 12 header bytes, the AU-headers-length, one AU
 * header with the frame size, then the frame.
 */
final class RtpPacket {
    final byte[] header = new byte[12];
    /** AU-headers-length in bits: one 16-bit AU header follows. */
    final byte[] auHeader = {0, 16};
    final byte[] auSize = new byte[2];
    final byte[] buffer = new byte[8192 + 16];
    int sequence;
    int length;
    int offset;
}
