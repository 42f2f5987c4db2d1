package com.bravetro.media.legacy.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Ring buffer kept in a file. Each head is a pair (wrap, offset) whose absolute byte position is
 * wrap*capacity+offset. start marks the oldest byte still held.
 */
final public class FileCacheBackend implements CacheBackend {

    private int capacity;
    private RandomAccessFile file;

    private int startWrap;
    private int startOffset;
    private int writeWrap;
    private int writeOffset;
    
    private int readWrap;
    private int readOffset;


    public FileCacheBackend(String path, int size) throws IOException {
        // "rwd" writes file content through to the device on every write.
        file = new RandomAccessFile(path, "rwd");
        // Preallocates the whole ring so that seeks within capacity stay inside the file.
        file.setLength(size);
        capacity = size;
    }

    // file backed cache type
    public int getType() {
        return 1;
    }

    public void reset() {
        // start offset in bytes
        startOffset = 0;
        startWrap = 0;

        // write offset in bytes
        writeOffset = 0;
        writeWrap = 0;

        // read offset in bytes
        readOffset = 0;
        readWrap = 0;

    }

    public void close() {
        reset();
        // maximum allocated size
        capacity = 0;
        if (null != file)
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public int getLength() {
        return capacity;
    }

    /**
     * A call wraps at most once, so length must not exceed capacity. Example: capacity 100,
     * writeOffset 90, length 30 puts 10 bytes at 90 and 20 at 0, leaving writeOffset 20 and
     * writeWrap+1.
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {

        // fill the buffer as much as we can with available space
        int sFillSize = 0;
        int wWriteOffset = writeOffset;

        if (0 < (sFillSize = Math.min(length, capacity - wWriteOffset))) {
            RandomAccessFile aFile = file;
            aFile.seek(wWriteOffset);
            aFile.write(buffer, offset, sFillSize);
            wWriteOffset += sFillSize;
            offset += sFillSize;
        }
        // try to write anything left in beginning of buffer (another round)
        if (0 < (length -= sFillSize)) {
            RandomAccessFile aFile = file;
            aFile.seek(0);
            aFile.write(buffer, offset, length);
            wWriteOffset = length;
            writeWrap += 1;

        }

        // move the start offset because the write head has overtaken it
        if (startWrap < writeWrap) {
            startWrap = writeWrap-1;
            startOffset = wWriteOffset;
        }

        writeOffset = wWriteOffset;
    }

    /**
     * Returns the number of bytes copied, or 0 when the read head has caught up with the write
     * head.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException{
        // fill the buffer as much as we can with available space
        int bReadOffset = 0;
        int sReadOffset = readOffset;
        RandomAccessFile file = this.file;

        // simple copy (read head is ahead of write head)
        if (readWrap == writeWrap) {
            if (0 >= (bReadOffset = Math.min(length, writeOffset - sReadOffset)))
                return 0;
            file.seek(sReadOffset);
            file.read(buffer, offset, bReadOffset);
            sReadOffset += bReadOffset;

        // double copy (read head behind write head)
        } else {
            int sFillSize = 0;
            bReadOffset = 0;

            // try to fill the end of the buffer
            if (0 < (sFillSize = Math.min(length, capacity - sReadOffset))) {
                file.seek(sReadOffset);
                file.read(buffer, offset, sFillSize);
                sReadOffset += sFillSize;
                offset += sFillSize;
                bReadOffset += sFillSize;
            }

            // wrap buffer and try to fill the remains from its beginning
            if (0 < (length -= sFillSize)) {
                // Crossing the end moves the read head onto the write head's lap.
                readWrap += 1;
                sReadOffset = 0;
                if (0 < (sFillSize = Math.min(length, writeOffset))) {
                    file.seek(0);
                    file.read(buffer, offset, sFillSize);
                    sReadOffset = sFillSize;
                    bReadOffset += sFillSize;
                }
            }
        }
        readOffset = sReadOffset;
        return bReadOffset;
    }

    /**
     * Clamps byteIndex to the absolute range [start, write] and returns the clamped position.
     * Example: capacity 100, start at 120 and write at 220: seek(50) returns 120, giving readWrap
     * 1 and readOffset 20.
     */
    public int seek(int byteIndex) {
        int sSeekOffset = startWrap*capacity+startOffset;
        int sWriteOffset = writeWrap*capacity+writeOffset;

        if (sSeekOffset > byteIndex)
            byteIndex = sSeekOffset;
        else if (sWriteOffset < byteIndex)
            byteIndex = sWriteOffset;

        sSeekOffset = byteIndex;
        readOffset = sSeekOffset % capacity;
        readWrap = (sSeekOffset-readOffset)/capacity;

        return byteIndex;
    }

    /**
     * Returns true only if length bytes starting at relativeOffset mod capacity equal buffer from
     * offset. The first mismatch returns false.
     */
    public boolean matchAt(byte[] buffer, int offset, int length, int relativeOffset) throws IOException {
        boolean foundPattern = false;
        RandomAccessFile file = this.file;

        // match exact pattern
        final int rOffset = relativeOffset%capacity;

        file.seek(rOffset);
        int j = 0;
        while (file.readByte() == buffer[offset+j]) {
            j++;
            length--;

            // wrap the cache
            if (j+rOffset == capacity) {
                file.seek(0);
            }

            // if we have a match, stop searching
            if (length <= 0) {
                foundPattern = true;
                break;
            }
        }
        return foundPattern;
    }
}
