package com.bravetro.media.legacy.io;

/**
 * Same ring layout and head rules as FileCacheBackend, held in a byte array.
 */
final public class MemoryCacheBackend implements CacheBackend {
    private int capacity;
    private byte[] buffer;

    private int startWrap;
    private int startOffset;
    private int writeWrap;
    private int writeOffset;
    
    private int readWrap;
    private int readOffset;


    /**
     * If every allocation fails, the loop ends with capacity at or below 0 and no buffer. Example:
     * asking for 8 MiB tries 5 MiB, then 4.5 MiB, and so on.
     */
    public MemoryCacheBackend(int maxSize) {
        // adjust cache size (at most 5MB, shrink by 512KB while out of memory)
        capacity = Math.min(maxSize,5242880);
        do {
            try {
                buffer = new byte[capacity];
                break;
            } catch (OutOfMemoryError e) {
                capacity -= 0x80000;
            }
        } while (0 < capacity);
    }

    // memory backed cache type
    public int getType() {
        return 2;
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

        // maximum allocated size
        capacity = (buffer == null) ? 0 : buffer.length;
    }

    public void close() {
        reset();
        capacity = 0;
        buffer = null;
    }

    /**
     * The capacity actually allocated, which may be less than requested.
     */
    public int getLength() {
        return capacity;
    }

    /**
     * A call wraps at most once, so length must not exceed capacity. Example: capacity 100,
     * writeOffset 90, length 30 leaves writeOffset 20 and writeWrap+1.
     */
    public void write(byte[] buffer, int offset, int length) {

        // fill the buffer as much as we can with available space
        int sFillSize = 0;
        int wWriteOffset = writeOffset;

        if (0 < (sFillSize = Math.min(length, capacity - wWriteOffset))) {
            System.arraycopy(buffer,offset, this.buffer, wWriteOffset, sFillSize);
            wWriteOffset += sFillSize;
            offset += sFillSize;
        }
        // try to write anything left in beginning of buffer (another round)
        if (0 < (length -= sFillSize)) {
            System.arraycopy(buffer, offset, this.buffer, 0, length);
            wWriteOffset = length;
            writeWrap += 1;
        }

        // move the start offset because the write head has overtaken it
        if (startWrap < writeWrap) {
            // Start trails the write head by exactly one lap once the ring has wrapped.
            startWrap = writeWrap-1;
            startOffset = wWriteOffset;
        }

        writeOffset = wWriteOffset;
    }

    /**
     * Returns the number of bytes copied, or 0 when no unread data is left.
     */
    public int read(byte[] buffer, int offset, int length) {
        // fill the buffer as much as we can with available space
        int bReadOffset = 0;
        int sReadOffset = readOffset;

        // simple copy (read head is ahead of write head)
        if (readWrap == writeWrap) {
            if (0 >= (bReadOffset = Math.min(length, writeOffset - sReadOffset)))
                return 0;
            System.arraycopy(this.buffer, sReadOffset, buffer, offset, bReadOffset);
            sReadOffset += bReadOffset;

            // double copy (read head behind write head)
        } else {
            int sFillSize = 0;
            bReadOffset = 0;

            // try to fill the end of the buffer
            if (0 < (sFillSize = Math.min(length, capacity - sReadOffset))) {
                System.arraycopy(this.buffer, sReadOffset, buffer, offset, sFillSize);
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
                    System.arraycopy(this.buffer, 0, buffer, offset, sFillSize);
                    sReadOffset = sFillSize;
                    bReadOffset += sFillSize;
                }
            }
        }
        readOffset = sReadOffset;
        return bReadOffset;
    }

    public int seek(int byteIndex) {
        // check if we can seek to the requested position
        int sSeekOffset = startWrap*capacity+startOffset;
        int sWriteOffset = writeWrap*capacity+writeOffset;

        // basic boundary checking if we need to shift the seek position
        if (sSeekOffset > byteIndex)
            byteIndex = sSeekOffset;
        else if (sWriteOffset < byteIndex)
            byteIndex = sWriteOffset;

        // Example: capacity 100, start at 120 and write at 220: seek(300) returns 220, giving
        // readWrap 2 and readOffset 20.
        sSeekOffset = byteIndex;

        // set the read offset
        readOffset = sSeekOffset % capacity;
        readWrap = (sSeekOffset-readOffset)/capacity;

        return byteIndex;
    }

    /**
     * Returns true only if length bytes starting at relativeOffset mod capacity equal buffer from
     * offset. The first mismatch returns false.
     */
    public boolean matchAt(byte[] buffer, int offset, int length, int relativeOffset) {
        boolean foundPattern = false;

        // match exact pattern
        final int rOffset = relativeOffset%capacity;
        final byte[] aBuffer = this.buffer;

        int i = rOffset;
        int j = 0;
        while (aBuffer[i] == buffer[offset+j]) {
            i++;
            j++;
            length--;

            // wrap the cache
            if (i >= capacity)
                i = 0;

            // if we have a match, stop searching
            if (length <= 0) {
                foundPattern = true;
                break;
            }
        }

        return foundPattern;
    }
}
