package com.bravetro.media.legacy;

import com.bravetro.media.Credentials;
import com.bravetro.media.MediaInfo;

import java.io.InputStream;

/**
 * MediaOptions contains a group of parameters, statistics and configuration settings that are to be
 * used within the Media(Buffer) engine.
 */
public final class MediaOptions {
    /**
     * The InputStream source
     */
    public InputStream stream;

    /**
     * The source stream url
     */
    public String url;

    /**
     * Media source credentials
     */
    public Credentials source;

    /**
     * Media info
     */
    public MediaInfo.MediaItemInfo info;

    /**
     * The audio decoder
     */
    public org.apache.http.client.methods.CloseableHttpResponse decoder;

    /**
     * The maximum number of bytes that current buffer can have;
     */
    public int maxBufferBytes = 2281984;

    /**
     * Defines the mode that this Media(Buffer) engine is going to operate
     */
    public int mode;

    /**
     * Media stats
     */
    public MediaStats stats;

    /**
     * Determines whether the engine is going to retry or not.
     */
    public boolean retryEnabled = false;

    /**
     * Determines whether buffering is enabled.
     */
    public boolean bufferingEnabled = true;

    /**
     * If true the stream connection is kept alive; false otherwise.
     */
    public boolean keepAlive = true;

    /**
     * Stream connection timeout
     */
    public int connectTimeoutMs = 120000;

    /**
     * Stream read timeout
     */
    public int readTimeoutMs = 9000;

    /**
     * Stream write timeout
     */
    public int writeTimeoutMs = 9000;

    /**
     * Stream opened socket timeout
     */
    public int socketTimeoutMs = 25000;

    /**
     * Stream wait time between retry connections
     */
    public int retryDelayMs = 10000;

    /**
     * Max time in milliseconds to await for data
     */
    public int maxIdleMs = 300000;

    /**
     * Max number of retries.
     */
    public int maxRetries = 5;

    /**
     * Constructs a default MediaOptions object
     */
    public MediaOptions() {

    }
}
