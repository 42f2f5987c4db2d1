package com.bravetro.media.legacy.connect;

import android.text.TextUtils;
import android.util.Log;

import com.bravetro.media.PlayerConstants;
import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.legacy.aac.AacAdtsReader;
import com.bravetro.media.legacy.aac.AacConfig;
import com.bravetro.media.legacy.aac.FrameReader;
import com.bravetro.media.legacy.aac.Mp3Decoder;
import com.bravetro.media.legacy.io.StreamCache;
import com.bravetro.media.legacy.io.metadata.MetadataEvent;
import com.bravetro.media.legacy.io.metadata.MetadataInputStream;
import com.bravetro.media.legacy.io.metadata.MetadataListener;
import com.bravetro.media.text.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Download handler, encapsulates all logic for handling network connections related to data download.
 */
public final class DownloadHandler extends PlayerConstants {

    /**
     * Package-private so DownloadEndedRunnable logs under the same tag.
     */
    static final String LOG_TAG = "DownloadHandler";

    /**
     * Internal state for connect active.
     */
    public static final int STATE_ACTIVE = 1;

    /**
     * Internal state for reconnecting down stream.
     */
    public static final int STATE_RECONNECTING = 2;

    /**
     * Internal state for downloading data.
     */
    public static final int STATE_DOWNLOADING = 3;

    /**
     * Internal state for connection error.
     */
    public static final int STATE_ERROR = 4;

    /**
     * Internal state for when network is monitored but unavailable.
     */
    public static final int STATE_WAIT_NETWORK = 5;

    /**
     * Must be set before startDownload(). download() and the metadata listener call it without a
     * null check.
     */
    DownloadListener listener;

    /**
     * Number of reconnects before exit, -1 unlimited retries.
     */
    int maxRetries;

    /**
     * Delay added on every delayed reconnect, in milliseconds.
     */
    int reconnectStep;

    /**
     * Delay in milliseconds before connecting.
     */
    private int reconnectDelayMs;

    /**
     * Reconnect delay handler.
     */
    private ReconnectHandler reconnectHandler;

    /**
     * Sync object.
     */
    Object lock = new Object();

    /**
     * Current internal state.
     */
    int state;

    /**
     * Current retry count. Decreases on connection retry.
     */
    int retryCount;

    /**
     * Initial play request.
     */
    MediaOptions request;

    /**
     * Connection helper.
     */
    private ConnectHelper connection;

    /**
     * Data downloader.
     */
    private Downloader downloader;

    /**
     * Data cache.
     */
    StreamCache streamBuffer;

    /**
     * Non-null only while in STATE_WAIT_NETWORK. Cleared on reconnect, on stop() and when access
     * is lost again.
     */
    private Timer noNetworkTimer;

    /**
     * Reset only by a start from idle, so reconnects keep the existing cache and frame info.
     */
    boolean headerSent;

    /**
     * Survives reconnects, so onPrebufferComplete() fires at most once per start from idle and progress
     * reports stop after it.
     */
    private boolean bufferFilled;

    /**
     * Byte threshold for onPrebufferComplete(). It is computed once, together with the header.
     */
    private int bufferBytes;

    /**
     * Cache total already added to the request's statistics.
     */
    private long countedBytes;

    /**
     * Read buffer.
     */
    private final byte[] readBuffer = new byte[16384];

    /**
     * Download event listener.
     */
    public interface DownloadListener {
        /**
         * Called once the stream frame info has been read.
         */
        public void onContextUpdated();

        /**
         * Called when initialization buffer is filled.
         */
        public void onPrebufferComplete();

        /**
         * Called before the cache starts filling; <code>fromStart</code> is false when a stream is
         * resumed.
         * 
         * @param fromStart
         */
        public void onDownloadStarted(boolean fromStart);

        /**
         * The first argument receives the cache's available milliseconds. The third is true for
         * the no-network timeout and for errors that stop the handler.
         */
        public void onDownloadEnded(int position, int error, boolean fatal);

        /**
         * Called when metadata is extracted from stream.
         */
        public void onMetadata(int position, String title, String artist);

        /**
         * Called while the cache is being filled.
         * 
         * @param progress latest calculated progress.
         */
        public void onDownloadProgress(int progress);
    }

    /**
     * The handler starts idle (state 0) and does nothing until startDownload(). Defaults are
     * unlimited retries, with 500 ms added to each delayed reconnect.
     */
    public DownloadHandler(MediaOptions request, StreamCache streamBuffer) {
        this.request = request;
        this.streamBuffer = streamBuffer;

        // Setup defaults.
        state = 0;
        reconnectStep = 500;
        maxRetries = -1;
        // startDownload() overwrites this with 0, so with the default step the delayed reconnects
        // wait 500, 1000, 1500 ms and so on.
        reconnectDelayMs = 1000;

        downloader = new Downloader();
        reconnectHandler = new ReconnectHandler();
    }

    /**
     * Checks for network access, if network is disabled and current state is downloading,
     * disconnects and monitors the network ability.
     * 
     * @param valid
     */
    public void onNetworkAccessChanged(boolean valid) {
        // Ignored while idle. In STATE_WAIT_NETWORK any call reconnects at once, even one with
        // valid false.
        Log.w(LOG_TAG, "setNetworkAccessValid() -> valid: " + valid);
        synchronized (lock) {
            new StringBuilder("setNetworkAccessValid() -> state: ").append(state);
            if (state != 0) {
                if (STATE_WAIT_NETWORK == state) {
                    Log.w(LOG_TAG, "setNetworkAccessValid() -> Reconnect!");
                    if (noNetworkTimer != null) {
                        noNetworkTimer.cancel();
                        noNetworkTimer = null;
                    }
                    state = STATE_RECONNECTING;
                    reconnect(false);

                } else if (!valid) {
                    Log.w(LOG_TAG, "setNetworkAccessValid() -> Speed connection close!");
                    if (noNetworkTimer != null) {
                        noNetworkTimer.cancel();
                        noNetworkTimer = null;
                    }
                    // The decoder and stream are dropped so that the next connect does not reuse
                    // them.
                    if (request.decoder != null) {
                        try {
                            request.decoder.close();
                        } catch (IOException e) {
                        } finally {
                            request.decoder = null;
                            request.stream = null;
                        }
                    }
                    // While in this state DownloadEndedRunnable only reports the downloader's
                    // error and does not retry. The timer decides whether to give up.
                    state = STATE_WAIT_NETWORK;
                    if (noNetworkTimer == null) {
                        noNetworkTimer = new Timer("No network timeout monitor", false);
                        // The handler stops if the network has not returned within 25 s. The timer
                        // thread is not a daemon.
                        noNetworkTimer.schedule(new NoNetworkTimeoutTask(), 25000L);
                    }
                }
            }
        }
    }

    /**
     * True from startDownload() until stop(), including the error, reconnecting and waiting
     * states.
     */
    public boolean isActive() {
        synchronized (lock) {
            return state != 0;
        }
    }

    /**
     * Starts the download, or resumes it after a reconnect.
     */
    public void startDownload() {
        Log.v(LOG_TAG, "startDownload()");
        final MediaOptions request = this.request;
        synchronized (lock) {
            if (state == 0) { // initial connect state
                Log.w(LOG_TAG, "startDownload() -> STATE_CONNECTING!");
                // Overwritten a few lines below inside the same lock, so other threads never
                // observe STATE_ACTIVE.
                state = STATE_ACTIVE;
                streamBuffer.initialized = true;
                headerSent = false;
                bufferFilled = false;
                // A value of -1 means retries are never exhausted.
                retryCount = maxRetries; // start with max retry count.
                // Starting from 0, the first delayed reconnect waits exactly reconnectStep.
                reconnectDelayMs = 0; // connect right away.
                state = STATE_DOWNLOADING;
                downloader.start(false);

            } else if (STATE_RECONNECTING == state) { // reconnect state
                Log.w(LOG_TAG, "startDownload() -> STATE_RECONNECTING!");
                request.stats.retryCount++;
                state = STATE_DOWNLOADING;
                downloader.start(true);

            } else {
                Log.w(LOG_TAG, "startDownload() -> Invalid state " + state + "!");
            }
        }
    }

    /**
     * Stop download.
     */
    public void stop() {
        // Order matters. Pending timers and reconnects are cancelled first. The connection
        // listener is detached before cancel so that a late callback cannot restart the download.
        // The downloader is joined last. The downloader thread never takes lock, so joining it
        // here while holding lock does not block on it.
        Log.v(LOG_TAG, "stopDownload()");
        synchronized (lock) {
            if (state == 0) {
                Log.w(LOG_TAG, "stopDownload() -> Idle nothing to stop!");
                return;
            }
            Log.w(LOG_TAG, "stopDownload() -> START");
            if (noNetworkTimer != null) {
                noNetworkTimer.cancel();
                noNetworkTimer = null;
            }
            reconnectHandler.cancel();
            if (connection != null) {
                connection.listener = null;
                connection.cancel(false);
                connection = null;
            }
            downloader.stop();
            streamBuffer.initialized = false;
            state = 0;
        }
        Log.v(LOG_TAG, "stopDownload() -> END");
    }

    /**
     * The caller holds lock. Each delayed call grows the delay by reconnectStep.
     */
    void reconnect(boolean delayed) {
        if (delayed == false) {
            Log.v(LOG_TAG, "reconnect() -> connect right away!");

            if (connection == null) {
                // Created lazily and reused across reconnects until stop() clears it.
                connection = new ConnectHelper();
                connection.listener = connectionListener;
            }
            connection.connect(request);

        } else {
            Log.v(LOG_TAG, "reconnect() -> connect delayed");

            // Increase delay.
            reconnectDelayMs += reconnectStep;
            reconnectHandler.start(reconnectDelayMs);
        }
    }

    /**
     * onSuccess() re-enters startDownload(), which only proceeds in STATE_RECONNECTING and
     * otherwise just logs.
     */
    private ConnectHelper.ConnectListener connectionListener = new ConnectHelper.ConnectListener() {

        @Override
        public boolean shouldWait() {
            // Returning false declines authentication.
            Log.w(LOG_TAG, "OnStatusListener.onAuthenticate() -> We shouldn't be asking for auth here!");
            return false;
        }

        /**
         * Connection succeeded, start download.
         */
        @Override
        public boolean onSuccess(MediaOptions request) {
            startDownload();
            return true;
        }

        @Override
        public void onError(int error) {
            new StringBuilder("OnStatusListener.onError() -> error: ").append(error);
            downloadEnded(error);
        }
    };

    /**
     * Extracts titles from stream metadata.
     */
    private MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadata(MetadataEvent event) {
            // Text before " - " becomes the title and text after it becomes the artist. For
            // example, "Some_Song - Band" gives title "Some Song" and artist "Band". Underscores
            // are kept when itunesTrackId is present. Nothing is reported when both parts are
            // empty.
            String newTitle = "";
            String newArtist = "";

            String newKey = event.getMetadata().getName2();
            String newValue = event.getMetadata().getValue().toString();

            if (newKey.compareTo("StreamTitle") == 0) {
                // Values that carry itunesTrackId hold key="value" pairs, which extractTitle()
                // reduces to one string.
                boolean hasItunesId = newValue.contains("itunesTrackId");
                if (!hasItunesId) {
                    newValue = newValue.replaceAll("_", " ");
                }
                int sep = newValue.indexOf(" - ");
                if (sep == -1){
                    if (hasItunesId) {
                        // No separator found, set the whole value as title
                        newTitle = extractTitle(newValue.trim());
                    } else {
                        newTitle = newValue.trim();
                    }
                } else {
                    // Separator found, split the value in two parts.
                    if (hasItunesId) {
                        // sep + 3 skips the three-character " - " separator.
                        newArtist = extractTitle(newValue.substring(sep+3).trim());
                    } else {
                        newArtist = newValue.substring(sep+3).trim();
                    }
                    newTitle = newValue.substring(0, sep).trim();
                }

                if (!TextUtils.isEmpty(newArtist) || !TextUtils.isEmpty(newTitle)) {
                    listener.onMetadata(streamBuffer.getAvailableMs(), newTitle, newArtist);
                }
            } else if (newKey.compareTo("StreamUrl") == 0) {
                // Stream URLs are not handled.
            }
        }
    };

    /**
     * At most one download thread runs at a time. start() stops and joins the previous thread
     * first.
     */
    final class Downloader implements Runnable {

        private Thread thread;

        private boolean resumed;

        public final void start(boolean resumed) {
            stop();

            synchronized (this) {
                this.resumed = resumed;
                if (thread == null) {
                    thread = new Thread(this, "Downloader");
                    thread.start();
                }
            }
        }

        public final void stop() {
            Log.v(LOG_TAG, "Downloader.stop() -> STOPPING!");
            synchronized (this) {
                if (thread != null) {
                    // fillCache() sees the interrupt only at the end of a loop pass, so a blocking
                    // readFrame() must return or throw before the thread exits.
                    thread.interrupt();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Downloader.stop()", e);
                    }
                    thread = null;
                }
            }
            Log.v(LOG_TAG, "Downloader.stop() -> STOPPED!");
        }

        @Override
        public final void run() {
            // Every run ends in downloadEnded(), including a graceful interrupt that returns 0.
            MediaOptions request = DownloadHandler.this.request;
            Log.v(LOG_TAG, "Downloader.run() -> STARTED");

            int err = download(request, resumed);

            // save bytes downloaded.
            long totalBytes = streamBuffer.getTotalBytes();
            // Adds to the request's statistics, so the total accumulates over all runs of this
            // request.
            request.stats.totalBytes += totalBytes - countedBytes;
            countedBytes = totalBytes;

            if (request.decoder != null) {
                try {
                    request.decoder.close();
                } catch (IOException e) {
                } finally {
                    request.decoder = null;
                    request.stream = null;
                }
            }

            downloadEnded(err);

            Log.v(LOG_TAG, "Downloader.run() -> STOPPED");
        }
    }

    /**
     * Fires 25 s after network loss and acts only if the handler is still waiting. It reports -22
     * and then returns the handler to idle.
     */
    final class NoNetworkTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            synchronized (lock) {
                Log.v(LOG_TAG, "NoNetworkTimeoutTask.run() -> state: " + state);
                if (STATE_WAIT_NETWORK == state) {
                    notifyError(streamBuffer.getAvailableMs(), -22, true);
                    stop();
                }
            }
        }
    }

    /**
     * Holds at most one pending reconnect. start() cancels the previous one.
     */
    final class ReconnectHandler implements Runnable {

        Thread thread;

        long delayMs;

        public final void start(long delayMs) {
            synchronized (this) {
                cancel();
                this.delayMs = delayMs;
                thread = new Thread(this, "Reconnect thread");
                thread.start();
            }
        }

        public final void cancel() {
            synchronized (this) {
                if (thread != null) {
                    thread.interrupt();
                    try {
                        if (!Thread.holdsLock(lock)) {
                            thread.join();
                        }
                    } catch (InterruptedException e) {
                        // The finally block still clears thread when the waiting thread is
                        // interrupted.
                        return;
                    } finally {
                        thread = null;
                    }
                }
            }
        }

        @Override
        public final void run() {
            // A delay of 0 reconnects immediately.
            if (0 < delayMs) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    // Interrupted from {@code cancel()}
                    return;
                }
            }
            Log.v(LOG_TAG, "ReconnectHandler.run()");
            synchronized (lock) {
                // Rechecked under lock because a cancel() can arrive after the sleep. This call
                // also clears the interrupt flag.
                if (Thread.interrupted() == true) {
                    Log.w(LOG_TAG, "ReconnectHandler.run() -> Interrupted!");
                } else if (STATE_RECONNECTING == state) {
                    reconnect(false);
                } else {
                    Log.w(LOG_TAG, "ReconnectHandler.run() -> reconnect canceled invalid state " + state);
                }
            }
        }
    }

    void notifyError(int bufferPosition, int error, boolean waitForNetwork) {
        if (listener != null) {
            listener.onDownloadEnded(bufferPosition, error, waitForNetwork);
        }
    }

    /***********************************************************************************************
     * Download stuff.
     **********************************************************************************************/

    /**
     * Sets up a decoder for the request's stream and fills the cache until the thread is
     * interrupted or an error occurs.
     * 
     * @param request Source play request.
     * @param resume Resume from position.
     * @return app error
     */
    final int download(final MediaOptions request, final boolean resume) {
        // MIME types are matched case-insensitively. Any type other than these four ends the
        // download with -31.
        final String ICE_MIME_AAC = "audio/aac";
        final String ICE_MIME_AACP = "audio/aacp";
        final String ICE_MIME_MP3 = "audio/mpeg";
        final String ICE_MIME_MP3_ALT = "audio/mp3";

        InputStream stream;
        int error;

        try {
            stream = request.stream;
            String iceUrl = request.url;

            // With a URL, the stream is wrapped so that StreamTitle metadata reaches
            // metadataListener. Without one, the raw stream is read.
            if (iceUrl != null) {
                // Setup ICE event listener
                MetadataInputStream iceStream = new MetadataInputStream(stream, iceUrl);
                iceStream.metadataDispatcher.listeners.add(metadataListener);
                stream = iceStream;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "download()", e);
            // Uses the same code as read failures in fillCache().
            return -19;
        }

        /*
         * Check media for suitable decoders.
         */
        FrameReader decoder = null;
        String mime = request.info.mime;
        if (ICE_MIME_MP3.equalsIgnoreCase(mime) || ICE_MIME_MP3_ALT.equalsIgnoreCase(mime)) {
            decoder = new Mp3Decoder(stream);

        } else if (ICE_MIME_AAC.equalsIgnoreCase(mime) || ICE_MIME_AACP.equalsIgnoreCase(mime)) {
            decoder = new AacAdtsReader(stream);
        }

        if (decoder != null) {
            /*
             * Prepare the decoder; an error here skips the rest of the setup.
             */
            error = 0;
            try {
                decoder.prepare();

            } catch (IOException e) {
                Log.e(LOG_TAG, "download()", e);
                error = -19;
            }

            // Setup initial data.
            if (!headerSent && error == 0) {
                // Only on the first connect. Reconnects skip onContextUpdated() and initCache() and
                // continue into the existing cache.
                AacConfig frame = decoder.getFrameInfo();
                request.info.sampleRate = frame.sampleRate;
                request.info.channels = frame.channels;

                // Whichever side reports 0 takes the other's bitrate. If both are 0, it stays 0.
                if (request.info.bitrate == 0) {
                    // Take the decoder value.
                    request.info.bitrate = frame.bitrate;

                } else if (frame.bitrate == 0) {
                    // If decoder value is 0 update with provided bitrate.
                    frame.bitrate = request.info.bitrate;
                }

                // Notify that decoding will start.
                listener.onContextUpdated();

                // Calculate initial buffer size.
                bufferBytes = MediaUtils.estimateSize(request.readTimeoutMs, request.info.bitrate, 96);

                // Set before initCache(), so a failing cache init is not retried by a reconnect.
                headerSent = true;
                countedBytes = 0;
                error = streamBuffer.initCache(request.maxIdleMs, frame);
            }

            if (error == 0) {
                // True on a first connect and false on a resume.
                listener.onDownloadStarted(resume ? false : true);
                error = fillCache(decoder, resume);
            }
        } else {
            error = -31;
        }
        return error;
    }

    /**
     * Downloads data from given stream reader and saves it in the stream buffer.
     * 
     * @param decoder Decoder object;
     * @param resumed Flag if this is resume of down stream.
     * @return 0 on graceful download end (thread was interrupted from outside).
     *         Any other error code will describe error causing the download end.
     */
    private int fillCache(FrameReader decoder, boolean resumed) {
        long lastProgressUpdateTime = 0;
        byte[] buffer = this.readBuffer;
        int frameSize = 0;
        int res = 0;
        int err = 0;
        final StreamCache cache = this.streamBuffer;

        // On resume, the first frame is written with writeAt() to realign the cache. A result of 1
        // means it matched. Other non-negative results are logged and downloading continues
        // anyway.
        if (resumed) {
            try {
                frameSize = decoder.readFrame(buffer);
                if (-1 == frameSize) {
                    err = -8;
                }

            } catch (SocketTimeoutException e) {
                Log.w(LOG_TAG, "fillCache() -> " + e.getMessage());
                err = -18;

            } catch (IOException e) {
                Log.w(LOG_TAG, "fillCache() -> " + e.getMessage());
                err = -19;
            }

            if (err == 0) {
                /*
                 * Playback resume, reset and restore retry parameters.
                 */
                this.retryCount = maxRetries;
                // The retry budget and delay are reset only after a frame was actually read on
                // resume.
                reconnectDelayMs = 0;

                /*
                 * Recover stream buffers from the very first frame read.
                 */
                Log.w(LOG_TAG, "STREAM RECOVERY: STARTED!");
                res = cache.writeAt(buffer, frameSize, request.connectTimeoutMs);
                if (res < 0) {
                    err = -217;

                } else if (1 == res) {
                    Log.w(LOG_TAG, "STREAM RECOVERY: SUCCESS!");

                } else {
                    Log.w(LOG_TAG, "STREAM RECOVERY: FAILED!");
                }
            }

            if (err != 0) {
                Log.w(LOG_TAG, "fillCache() -> Failed at initial recovery process!");
                return err;
            }
        }

        // The loop ends on end of stream (-8), socket timeout (-18), any other exception (-19), a
        // negative write result (-217), or an interrupt that returns 0. The interrupt is checked
        // after each frame is written.
        while (true) {
            try {
                frameSize = decoder.readFrame(buffer);
                if (-1 == frameSize) {
                    // End of stream exit here.
                    err = -8;

                } else {
                    /*
                     * A negative result is fatal for the current stream.
                     */
                    res = cache.writePacket(buffer, frameSize);
                    if (res < 0) {
                        err = -217;
                    }
                }

            } catch (SocketTimeoutException e) {
                Log.w(LOG_TAG, "fillCache() -> " + e.getMessage());
                err = -18;

            } catch (Exception e) {
                Log.w(LOG_TAG, "fillCache() -> " + e.getMessage());
                err = -19;
            }

            if (!bufferFilled && err == 0) {
                final long currTime = System.currentTimeMillis();
                long totalBytes = cache.getTotalBytes();

                // Progress is totalBytes / bufferBytes in percent. For example, 45000 of 100000
                // gives 45. Reports are throttled to one per 500 ms, and the first pass always
                // reports because the last update time starts at 0.
                if (totalBytes > bufferBytes) {
                    bufferFilled = true;
                    reportProgress(100); // just to be sure.
                    if (listener != null) {
                        listener.onPrebufferComplete();
                    }

                } else if (500L < currTime - lastProgressUpdateTime) {
                    reportProgress((int) ((double) totalBytes / bufferBytes * 100));
                    lastProgressUpdateTime = currTime;
                }
            }

            if (Thread.interrupted() == true || err != 0) {
                break;
            }
        }
        return err;
    }

    private void reportProgress(final int progresspercent) {
        if (listener != null) {
            listener.onDownloadProgress(progresspercent);
        }
    }

    /**
     * The first non-empty text="..." value wins. Otherwise the last cartcutId value is used, and
     * otherwise the input is returned unchanged. For example, 'text="Song" cartcutId="7"' gives
     * "Song" and 'cartcutId="7"' gives "7".
     */
    static String extractTitle(String text) {
        final String TEXT_TAG = "text";
        final String CARTCUT_TAG = "cartcutId";

        String maybeCartcutId = null;
        Matcher matcher = Pattern.compile("(\\w+)=\"(.*?)\"").matcher(text);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);

            if (TEXT_TAG.equalsIgnoreCase(key)) {
                if (value != null && value.length() > 0) {
                    // we have found text, return it.
                    return value;
                }
            } else if(CARTCUT_TAG.equalsIgnoreCase(key)){
                maybeCartcutId = value;
            }
        }
        
        // no text tag, return cartcutId, or if that is null, the original text
        return maybeCartcutId == null? text : maybeCartcutId;
    }

    /**
     * Runs on a new thread. stop() joins the downloader while holding lock, so the downloader must
     * not wait for lock itself.
     */
    private void downloadEnded(int error) {
        new Thread(new DownloadEndedRunnable(this, error), "downloadEnded()").start();
    }

}
