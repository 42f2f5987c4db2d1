/*
 * Declares a byte cache that reports a type code and length, writes and reads bytes, moves its
 * read position, and compares a byte pattern at an index.
 */
package com.bravetro.media.legacy.io;

import java.io.IOException;

public interface CacheBackend {
    public int getType();
    public void close();
    public void reset();
    public int getLength();
    public void write(byte[] buffer, int offset, int length) throws IOException;
    public int read(byte[] buffer, int offset, int length) throws IOException;
    public int seek(int byteIndex);
    public boolean matchAt(byte[] buffer, int offset, int length, int byteIndex) throws IOException;
}
