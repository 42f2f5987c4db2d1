package com.bravetro.media.legacy.connect;

import android.media.MediaPlayer;

import com.bravetro.media.MediaInfo;
import com.bravetro.media.legacy.MediaOptions;

/**
 * Base of AacStreamer, PlayerHandler and MediaPlayerStreamer: the PlaybackEngine under the names
 * these engines use for it. Their listener takes the playback position, download errors and song
 * metadata into the cue points, and passes states, statistics and media info on to the engine's
 * listener.
 */
public abstract class StreamerBase extends PlaybackEngine {

    protected final MediaOptions options;

    /** Playback position in milliseconds, reported as the last cue id. */
    protected long positionMs;

    protected final EngineEvents listener = new EngineEvents();

    public StreamerBase(MediaOptions options) {
        super(options);
        this.options = options;
    }

    @Override
    public long getLastCueId() {
        return positionMs;
    }

    protected final void sendEvent(int what, int data) {
        notifyStatus(what, data);
    }

    protected final void sendStatistic(int what, long value) {
        notifyProgress(what, value);
    }

    protected final void resetState() {
        reset();
    }

    protected final void updateInfo(MediaInfo.MediaItemInfo info) {
        notifyMediaInfo(info);
    }

    /** The player's buffer is its audio session: the session id is what the options keep. */
    static void setBufferSize(MediaPlayer player, int audioSessionId) {
        setAudioSession(player, audioSessionId);
    }

    static int getBufferSize(MediaPlayer player) {
        return getAudioSession(player);
    }

    protected final class EngineEvents {
        void onPositionChanged(long positionMs) {
            cueTracker.updateCurrentCue((int) positionMs);
        }

        void onDownloadError(int positionMs, int error) {
            cueTracker.addMarker(positionMs, error);
        }

        void onMetadata(int positionMs, String title, String artist) {
            cueTracker.addSongInfo(positionMs, title, artist);
        }

        void onMediaInfo(MediaInfo.MediaItemInfo info) {
            notifyMediaInfo(info);
        }

        void onStateEvent(int what, int data) {
            notifyStatus(what, data);
        }

        void onStatsEvent(int what, long value) {
            notifyProgress(what, value);
        }
    }
}
