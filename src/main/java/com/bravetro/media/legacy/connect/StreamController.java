package com.bravetro.media.legacy.connect;

import android.util.Log;

import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlayerConstants;
import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.legacy.listeners.TrackInfoListener;

/**
 * Owns at most one PlaybackEngine at a time, chooses its type from the probes in
 * statusListener.onSuccess, and keeps volume and network state to reapply whenever an engine is
 * prepared.
 */
final public class StreamController extends PlayerConstants {
    private String logTag = "StreamEngine";

    // listener notified about status changes and errors (may be null)
    public TrackInfoListener listener;
    // 0 means no engine prepared
    public int engineType = 0;
    public PlaybackEngine engine;
    public ConnectHelper source;
    public MediaOptions context;
    // network access state, passed into the engine when it is prepared
    public boolean networkAccessValid;

    //configurations
    protected float volume;

    // ConnectHelper.ConnectListener instance
    public ConnectHelper.ConnectListener statusListener = new ConnectHelper.ConnectListener() {
        @Override
        public boolean shouldWait() {
            // Returns true only when a listener is set, and only then sends status 43.
            boolean wait = false;
            if (null != listener) {
                wait = true;
                // source loading started
                listener.setIntValue(43, 0);
            }
            return wait;
        }
        @Override
        public boolean onSuccess(MediaOptions options) {
            int status = -1;
            int engineType = 0;
            boolean shouldCacheData = false;

            // 100 is the maximum probe score (stream fully supported)
            if (100 == MpegStreamer.checkStreamSupport(options.info.uri, options.info.mime)) {
                engineType = 1;
                shouldCacheData = true;
            } else if (100 == AacStreamer.canStreamSource(options.info.uri, options.info.mime)) {
                engineType = 2;
                shouldCacheData = true;
            } else {
                // Type 5 is the fallback when neither probe reports a full score of 100, and its
                // data is never cached.
                engineType = 5;
                shouldCacheData = false;
            }

            // prepareEngine uses the engineType field, not the local of the same name, so a stream
            // of the same type reuses the engine already prepared.
            status = prepareEngine(engineType);
            if (0 == status)
                engine.start();
            else {
                new StringBuilder("OnStatusListener.onSuccess() -> error: ").append(status);
                if (null != listener)
                    listener.setIntValue(8, status);
            }
            // Tells the ConnectHelper whether to cache the stream data; this depends only on the
            // probe and not on whether preparing succeeded.
            return shouldCacheData;
        }
        @Override
        public void onError(int error) {
            //report the error to our listener
            if (null != listener)
                listener.setIntValue(8, error);
        }
    };

    // create a streamer controller instance
    public StreamController(MediaOptions context) {
        this.context = context;
        volume = 1.0f;

        // create the core info object (as we will be reporting to it
        // from everywhere instead of the provided info object)
        context.info = new MediaInfo.MediaItemInfo();
    }
    // stop playback
    final public void stop() {
        // stop connecting
        if (null != source) {
            // The reference is cleared after cancelling, so a second stop() skips the cancel and
            // only stops the engine again.
            source.cancel(false);
            source = null;
        }
        // stop all engine tasks
        if (null != engine)
            engine.stop();
    }
    // set stream volume (valid value is inside [0.0,1.0])
    final public void setVolume(float volume) {
        new StringBuilder("setVolume() -> volume: ").append(volume);
        this.volume = volume;
        if (null != engine)
            engine.setVolume(volume);
    }
    // be nice and expose some of the engine's getters
    final public boolean isPlaying() {
        // False while no engine is prepared or after a failed prepare.
        return null != engine ? engine.isPlaying() : false;
    }
    final public boolean isPaused() {
        return null != engine ? engine.isPaused() : false;
    }
    /**
     * Returns 0 on success and keeps the engine. Any other status leaves this.engine null. When
     * type equals engineType, no engine is created and the current one is only reconfigured.
     */
    public int prepareEngine(int type) {
        // Works on a local copy so that this.engine is replaced only once the outcome is known.
        PlaybackEngine engine = this.engine;
        int status = 0;

        new StringBuilder("prepareEngine() -> engineType: ").append(type);

        // validate engine
        if (engineType != type) {

            // release the engine if it exists
            if (null != engine) {
                engine.release();
                engine = null;
            }

            // create the engine
            switch(type) {
                case 1:
                    engine = new MpegStreamer(context);
                    break;
                case 2:
                    engine = new AacStreamer(context);
                    break;
                case 5:
                    try {
                        engine = new PlayerHandler(context);
                    } catch (UnsatisfiedLinkError e) {
                        Log.w(logTag,"",e);
                        // -1 here means the native library for PlayerHandler could not be linked.
                        // The previous engine has already been released.
                        status = -1;
                    }
                    break;
                case 4:
                    engine = new MediaPlayerStreamer(context);
                    break;
                default:
                    // An unknown type gives -208 after the old engine is already released, so the
                    // controller ends up with no engine.
                    status = -208;
                    break;
            }

            // prepare the engine
            if (0 == status) {
                // The listener is attached before prepare() so that status sent during preparation
                // reaches it.
                engine.setListener(listener);
                status = engine.prepare();
                // unregister the engine on error
                if (0 != status) {
                    engine.release();
                    // Resetting to 0 makes the next call with the same type build a fresh engine.
                    engineType = 0;
                } else {
                    engineType = type;
                }
            }
        }
        // if we have no error, configure the engine and keep it,
        // else drop it
        if (0 == status) {
            // Volume and network state are pushed on every successful call, including when the
            // engine is reused.
            engine.setVolume(volume);
            engine.setNetworkAccessValid(networkAccessValid);
            this.engine = engine;
        } else {
            this.engine = null;
            engineType = 0;
        }
        return status;
    }
}
