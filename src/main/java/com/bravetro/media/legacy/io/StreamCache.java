/*
 * Sizes, creates and guards the packet queue that holds buffered audio packets. initCache turns a
 * requested length in milliseconds plus a 30-second margin into a byte size, opens a native queue
 * or a Java one backed by a temp file or memory, and publishes it under lock. Writers add packets
 * and call notifyAll; readers wait on lock while data is missing, and clearCache closes the queue,
 * wakes them and deletes the cache files. Millisecond positions become packet indexes by dividing
 * by bytesPerMs.
 */
package com.bravetro.media.legacy.io;

import android.os.Environment;
import android.util.Log;

import com.bravetro.media.legacy.aac.AacConfig;
import com.bravetro.media.text.MediaUtils;

import java.io.File;
import java.io.IOException;

final public class StreamCache {
    public String cachePath;

    public AacConfig decoderInfo = null;
    public PacketStore queue = null;

    /**
     * Monitor for the published queue: every method that touches it synchronizes here, and readers
     * wait on it while data is missing.
     */
    public Object lock = new Object();
    public boolean initialized = false;

    private int cacheLength = 0;
    /**
     * Set from the decoder's packetMs, so it converts between milliseconds and packet indexes.
     */
    public double bytesPerMs = 0;

    // the smallest cache size
    private static final int MIN_CACHE_LEN_MS = 30000;

    public StreamCache() {

    }

    /**
     * Returns 0 once a queue is published, or -211 when info is null or no queue opens; length is
     * in milliseconds.
     */
    final public int initCache(int length, AacConfig info) {
        int allocReqSize = 0;
        int allocSize = 0;

        // A 60000 ms request becomes 90000 ms here.
        int allocLength = length + MIN_CACHE_LEN_MS;

        PacketStore queue = null;
        File fileHandle = null;
        String filename = null;
        File baseDir = null;

        if (null == info) {
            Log.e("Cache","init() -> We have no DecoderInfo! Can't initialize cache without it!");
            return -211;
        }

        // 90000 ms at 20 ms and 400 bytes per packet gives 4500 packets, or 1800000 bytes.
        if (info.packetBytes > 0) {
            Log.w("Cache","init() -> Using using accurate cache initialization.");
            int totalPackets = (int)(allocLength/info.packetMs);
            allocReqSize = totalPackets*info.packetBytes;
        } else {
            Log.w("Cache","init() -> Using bitrate to initialize cache.");
            allocReqSize = MediaUtils.estimateSize (allocLength,info.bitrate,128);
        }

        // create a new file for a file backed cache
        try {
            // An IOException only leaves fileHandle null, so initialization goes on without a
            // file.
            File externalDir = Environment.getExternalStorageDirectory();
            if (null != externalDir) {
                baseDir = new File(externalDir.getAbsolutePath() + "/xiialive/cache/audio/");
                if (!baseDir.exists() && !baseDir.mkdirs()) {
                    Log.w("CacheManager", "getNewFile() -> Failed to create directory!");
                    baseDir = null;
                }
                if (null != baseDir) {
                    fileHandle = File.createTempFile("" + System.currentTimeMillis(), ".dat", baseDir);
                    if (null != fileHandle) {
                        new StringBuilder("Created new cache audio file ").append(fileHandle.getAbsolutePath());
                    } else {
                        Log.w("CacheManager", "getNewFile() -> File is null!");
                    }
                }
            }
        } catch (IOException e) {
            fileHandle = null;
        }
        if (null != fileHandle && fileHandle.exists()) {
            filename = fileHandle.getAbsolutePath();
        }

        // try to initialize the native cache (not for large caches when a file is available)
        if (null == filename || 52428800 >= allocReqSize) {
            try {
                queue = new PacketQueueNative();
                allocSize = queue.open(null, allocReqSize, false);
            } catch (Throwable th) {
                Log.w("Cache","init() -> Native cache failed. Error: "+th.getMessage());
            }
        }

        // initialize java cache
        if (allocSize <= 0) {
            // Runs when the native queue was skipped, failed or opened zero or fewer bytes: first
            // the file, then memory capped at 1048576 bytes.
            queue = new PacketQueue();

            //first try: file backed cache
            if (null != filename) {
                allocSize = queue.open(filename, allocReqSize, true);
            }

            //second try: memory cache of at most 1MB
            if (allocSize <= 0) {
                allocSize = queue.open(filename, Math.min(allocReqSize, 1048576), false);
            }
        }

        // The Java queue created above is closed before failing.
        if (allocSize <= 0) {
            if (queue != null) {
                queue.close();
            }
            return -211;
        } else if (allocSize != allocReqSize) {
            //recalc allocLength for buffer wait (always convert to ms)
            if (info.packetBytes > 0) {
                // Only whole packets count: 1000000 bytes at 400 bytes and 20 ms per packet gives
                // 2500 packets, or 50000 ms.
                allocLength = (int)((allocSize/info.packetBytes)*info.packetMs);
            } else {
                int bps = info.bitrate <= 0 ? 128 : info.bitrate;
                // Example: 1048576 bytes at bitrate 128 gives 1048576 / (128 × 0.128) = 64000 ms.
                allocLength = (int)(allocSize/(bps*0.128));
            }
        }

        Log.v("Cache","init() -> reqCacheLength: "+length/1000+"(sec), " +
                "allocCacheLength: "+allocLength/1000+"(sec), " +
                "allocReqSize: "+((float)allocReqSize/(1024*1024))+"(MB), " +
                "allocSize: "+((float)allocSize/(1024*1024))+"(MB), " +
                "cacheType: "+queue.getState());

        //add fully initialized object to local var
        synchronized (lock) {
            // Published in one block so a thread holding lock never sees a queue without its
            // timing.
            this.bytesPerMs = info.packetMs;
            this.cacheLength = allocLength;
            this.decoderInfo = info;
            this.queue = queue;
        }

        return 0;
    }

    /**
     * Waiting readers wake after notifyAll, find no queue and return. Every file in the audio
     * cache directory is deleted, not only this instance's.
     */
    final public void clearCache() {
        int removedFiles = 0;
        synchronized (lock) {
            decoderInfo = null;
            cacheLength = 0;
            bytesPerMs = 0;
            if (null != queue) {
                queue.close();
                queue = null;
            }
            lock.notifyAll();

            // remove the cache audio files
            File externalDir = Environment.getExternalStorageDirectory();
            if (null != externalDir) {
                File cacheDir = new File(externalDir.getAbsolutePath() + "/xiialive/cache/audio/");
                if (cacheDir.exists() && cacheDir.isDirectory()) {
                    String[] names = cacheDir.list();
                    for (int i = 0; i < names.length; i++) {
                        if (new File(cacheDir, names[i]).delete()) {
                            removedFiles++;
                        }
                    }
                    new StringBuilder("cleanUpAudioDataCache() -> total files removed ").append(removedFiles).append(".");
                } else {
                    Log.w("CacheManager", "cleanUpAudioDataCache() -> nothing to clean up!");
                }
            } else {
                Log.w("CacheManager", "cleanUpAudioDataCache() -> externalDir=null!");
            }
        }
    }

    /**
     * Strips the 30000 ms margin, never below zero: 90000 gives 60000, 20000 gives 0.
     */
    final public int getBufferLength() {
        return (int)(Math.max(0,cacheLength-MIN_CACHE_LEN_MS));
    }

    /**
     * 500 packets at 20 ms per packet give 10000 ms; 0 while no queue is published.
     */
    final public int getAvailableMs() {
        int availableDataMs = 0;
        synchronized(lock) {
            if (null != queue && 0 != bytesPerMs) {
                availableDataMs = (int)(queue.getPacketCount()*bytesPerMs);
            }
        }
        return availableDataMs;
    }

    final public long getTotalBytes() {
        synchronized(lock) {
            return null == queue ? 0 : queue.getBytesWritten();
        }
    }

    /**
     * pts 10000 at 20 ms per packet seeks to packet 500; notifyAll makes waiting readers retry at
     * the new position.
     */
    final public void seekTo(long pts) {
        int packetNum;
        synchronized(lock) {
            if (null != queue) {
                packetNum = (int)(pts/bytesPerMs);
                queue.seek(packetNum, false);
                lock.notifyAll();
            }
        }
    }

    /**
     * seekPts goes to queue.seek unconverted, as a packet number. Each pass seeks again before
     * reading, so reads restart at seekPts after a wait. Returns the readRaw count, or -1 with no
     * queue or after an interrupted underrun wait, or 0 after an interrupted seek wait.
     */
    final public int readBlocking(byte[] buffer, int offset, int length, int seekPts) throws IOException {
        int packetNum = -1;
        synchronized (lock) {
            PacketStore queue = this.queue;
            if (null != queue) {
                packetNum = 0;
                do{
                    // Any other result means the packet can't be read yet, so this waits for a
                    // writer's notifyAll and seeks again.
                    if (queue.seek(seekPts, true) != seekPts) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    packetNum = queue.readRaw (buffer,offset, length);
                    if (0 == packetNum) {
                        // buffer underrun ? wait for more data
                        packetNum = -1;
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    break;
                } while(null != this.queue);
                lock.notifyAll();
            }
        }
        return packetNum;
    }


    // reads an audio packet from the queue
    final public int readAvailable(byte[] buffer) {
        // Passes offset 0 and length 8192 to readPacket. Returns the first nonzero readPacket
        // result, or -1 with no queue, on interrupt, or once clearCache ends the loop.
        int packetNum = -1;
        synchronized (lock) {
            if (null != queue) {
                do {
                    // read a packet from the queue
                    packetNum = queue.readPacket(buffer, 0, 8192);
                    if (0 != packetNum)
                        break;

                    // buffer underrun ? wait for more data
                    packetNum = -1;
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }

                    // loop until we get data, are interrupted or the queue is released
                } while(null != queue);

                // wake up any blocking threads
                lock.notifyAll();
            }
        }

        return packetNum;
    }

    final public int writePacket(byte[] packetBytes, int packetLength) {
        // Returns the queue's result, or -1 with no queue; notifyAll wakes blocked readers.
        int packetNum = -1;
        synchronized (lock) {
            if (null != queue) {
                packetNum = queue.write(packetBytes, 0, packetLength);
                lock.notifyAll();
            }
        }
        return packetNum;
    }

    final public int writeAt(byte[] packetBytes, int packetLength, long offset) {
        // 4000 ms at 20 ms per packet maps to packet index 200.
        int packetNum = -1;

        synchronized(lock) {
            int packetIndex = (int)(offset/bytesPerMs);
            if (null != queue) {
                packetNum = queue.writeRecover(packetBytes, 0, packetLength, packetIndex);
                lock.notifyAll();
            }
        }
        return packetNum;
    }
}
