/*
 * Base frame reader that holds the source stream and an AacConfig for subclasses to fill. Unless a
 * subclass overrides them, prepare throws IllegalArgumentException and readFrame returns -1.
 */
package com.bravetro.media.legacy.aac;

import java.io.IOException;
import java.io.InputStream;

public class FrameReader {
    protected InputStream input;
    protected AacConfig frameInfo;

    public FrameReader(InputStream inputStream) {
        this.input = inputStream;
        this.frameInfo = new AacConfig();
    }

    public final AacConfig getFrameInfo() {
        return frameInfo;
    }

    public void prepare() throws IOException {
        throw new IllegalArgumentException("NOT IMPLEMENTED!");
    }

    public int readFrame(byte[] buffer) throws IOException {
        // Override this method
        return -1;
    }
}
