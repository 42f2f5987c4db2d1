package com.bravetro.media.legacy;

/**
 * Helper that holds primitives about current state of the engine
 */
public final class MediaStats {
    /**
     * Current number of retries
     */
    public int retryCount;

    /**
     * Current number of fail retries
     */
    public int failCount;

    /**
     * Current number of dropped connections
     */
    public int dropCount;

    /**
     * Total bytes received
     */
    public long totalBytes;

    /**
     * Current bytes received
     */
    public long currentBytes;

    /**
     * Time in milliseconds played since start;
     */
    public long playedMs;

    /**
     * Current baudrate
     */
    public float baudrate;

    /**
     * Constructs a new MediaStats object
     */
    public MediaStats() {

    }

    /**
     * Builds a new object without super.clone(), so MediaStats need not implement Cloneable and
     * this never throws; every field is copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MediaStats stats = new MediaStats();
        stats.retryCount = retryCount;
        stats.failCount = failCount;
        stats.dropCount = dropCount;
        stats.totalBytes = totalBytes;
        stats.currentBytes = currentBytes;
        stats.playedMs = playedMs;
        stats.baudrate = baudrate;
        return stats;
    }

    /**
     * Resets all stats to zero
     */
    public void reset() {
        retryCount = 0;
        dropCount = 0;
        failCount = 0;
        totalBytes = 0;
        currentBytes = 0;
        playedMs = 0;
        baudrate = 0;
    }

    /**
     * The kbps unit for baudrate appears only in this text.
     */
    @Override
    public String toString() {
        return "MediaStats: [cRetry: " + retryCount + ", cFail: " + failCount + ", cDrop: " + dropCount + ", totalBytes: " + totalBytes + ", currentBytes: " + currentBytes + ", baudrate: " + baudrate + "(kbps), playedTime: " + playedMs + "(ms)]";
    }
}
