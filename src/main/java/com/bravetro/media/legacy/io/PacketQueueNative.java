/*
 * Adapts a native packet cache library to PacketStore: each public method calls one static native
 * function and returns that function's result. The native functions take no instance handle, so
 * every instance drives the same native state.
 */
package com.bravetro.media.legacy.io;

public class PacketQueueNative implements PacketStore {
    public PacketQueueNative() {

    }
    /**
     * StreamCache reads the result as the allocated size in bytes, treating zero or less as
     * failure.
     */
    public final int open(String path, int maxCacheSize, boolean deleteFileOnExit) {
        return native_init(path, maxCacheSize, deleteFileOnExit);
    }
    public final void close() {
        native_release();
    }
    // 1 = file backed, 2 = memory backed
    public final int getState() {
        // The codes match the getType values of FileCacheBackend and MemoryCacheBackend.
        return native_is_file_backed() ? 1 : 2;
    }
    public final int getPacketCount() {
        return native_get_total_packets();
    }
    public final int write(byte[] buffer, int offset, int length) {
        return native_write_packet(buffer, offset, length);
    }
    public final int writeRecover(byte[] buffer, int bOffset, int pSize, int pOffset) {
        return native_write_packet_recover(buffer, 0, pSize, pOffset);
    }
    public final int readPacket(byte[] buffer, int offset, int length) {
        return native_read_packet(buffer, 0, length);
    }
    public final int readRaw(byte[] buffer, int offset, int length) {
        return native_read(buffer, offset, length);
    }
    public final int getBytesWritten() {
        return native_get_total_bytes();
    }
    /**
     * StreamCache.readBlocking calls this with available set and waits on its lock until the
     * returned value equals the requested packet number.
     */
    public final int seek(int packetNum, boolean available) {
        return native_seek(packetNum, available);
    }
    ////////////////////////////////////////////////////////////////////////////////////
    private native static int native_init(String filename, int size, boolean delete);
    private native static void native_release();
    private native static int native_write_packet(byte[] buffer, int offset, int length);
    private native static int native_write_packet_recover(byte[] buffer, int bOffset, int pSize, int pOffset);

    private native static int native_read(byte[] buffer, int bufferOffset, int bufferLength);
    private native static int native_read_packet(byte[] buffer, int packetOffset, int bufferLength);
    private native static int native_seek(int packet_num, boolean reading);
    private native static boolean native_is_file_backed();
    private native static int native_get_total_packets();
    private native static int native_get_total_bytes();
    private native static int native_get_available_packets();
    ////////////////////////////////////////////////////////////////////////////////////
    static {
    	// Loads the library once at class initialization; if that fails, the first use of the
    	// class throws an error rather than returning a status.
    	System.loadLibrary("cache");
    }
}
