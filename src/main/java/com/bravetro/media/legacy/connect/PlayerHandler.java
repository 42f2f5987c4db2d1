/*
 * Adapts a MediaPlayer to the StreamerBase interface, so callers drive it through the same methods
 * as other streamers. The constructor copies settings from the MediaOptions into the player and
 * registers a listener. Control calls pass straight through to the player. Player callbacks come
 * back through playerListener, which updates options.info and forwards a filtered set of events to
 * the StreamerBase listener.
 */
package com.bravetro.media.legacy.connect;

import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.MediaPlayer;
import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.text.CharsetDetector;

import java.util.ArrayList;

public final class PlayerHandler extends StreamerBase {

    private MediaPlayer player;

    public PlayerHandler(MediaOptions request) {
        super(request);

        // The player is configured only here. The values are ints and booleans read once, so later
        // changes to these request fields do not reach this player.
        player = new MediaPlayer();
        player.setAndroidAudioSessionId(request.maxBufferBytes);
        player.setPrebufferLength(request.readTimeoutMs);
        player.setRebufferLength(request.writeTimeoutMs);
        player.setCacheLength(request.maxIdleMs);
        player.setConnectTimeout(request.socketTimeoutMs);
        player.setDataGuardEnabled(request.retryEnabled);
        player.setIcyEnabled(request.bufferingEnabled);
        player.setOnMediaPlayerListener(playerListener);
        player.setReadTimeout(request.retryDelayMs);
        // A repeat count of 0 is set on every instance, whatever the request holds.
        player.setRepeatCount(0);
    }

    @Override
    public int prepare() {
        // No setup happens here and 0 is always returned. The work begins in start(), which hands
        // over the request's title, uri, mime, source and the charset override.
        return 0;
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void start() {
        MediaOptions r = options;
        player.start(r.info.title, r.info.uri, r.info.mime,
                CharsetDetector.getOverrideCharsetName(),
                null,
                r.source);
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void resume() {
        player.resume();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return player.isPaused();
    }

    @Override
    public void seekTo(int timeMs) {
        player.seek(timeMs);
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public long getPosition() {
        // The StreamerBase getters map onto different player values: position is the buffer
        // position, the last cue id is the playback position, and duration is the cache duration.
        return player.getBufferPosition();
    }

    @Override
    public long getLastCueId() {
        return player.getPlaybackPosition();
    }

    @Override
    public long getDuration() {
        return player.getCacheDuration();
    }

    @Override
    public CuePoint getCuePoint(int cueId) {
        return player.getCuePoint(cueId);
    }

    @Override
    public ArrayList<CuePoint> getCuePoints() {
        return player.getCuePoints();
    }

    private MediaPlayer.PlayerListener playerListener = new MediaPlayer.PlayerListener() {
        @Override
        public void onMediaInfo(MediaInfo mediaInfo) {
            // Events without item info are ignored. Otherwise the item info is copied into the
            // shared options.info, and that same object is forwarded, not a copy.
            if (mediaInfo.mediaItemInfo != null) {
                options.info.copyFrom(mediaInfo.mediaItemInfo);
                if (listener != null) {
                    listener.onMediaInfo(options.info);
                }
            }
        }

        @Override
        public void onStateEvent(int stateEvent, int extra) {
            // Only the event codes listed below reach the listener. Any other code, including new
            // ones from the player, is dropped by the default branch.
            switch (stateEvent) {

            /*
             * Forward these to the listener.
             */
            // @formatter:off
            case 2:
            case 3:
            case 6:
            case 10:
            case 20:
            case 40:
            case 41:
                if (listener != null) {
                    listener.onStateEvent(stateEvent, extra);
                }
                break; 
            // @formatter:on

            case 8:
                new StringBuilder("STATE_PLAYER_STOPPED :: state=").append(stateEvent).append(" extra=").append(extra);
                // A stop event is forwarded unless its extra is -29 or 0, so stops with those
                // reasons stay silent.
                switch (extra) {
                /*
                 * These stop reasons are not reported.
                 */
                case -29:
                case 0:
                    break;
                default:
                    if (listener != null) {
                        listener.onStateEvent(stateEvent, extra);
                    }
                }
                break;

            default:
                break;
            }
        }

        @Override
        public void onStatsEvent(int stats, long value) {
            // Every stats event is forwarded unchanged when a listener is set.
            if (listener != null) {
                listener.onStatsEvent(stats, value);
            }
        }
    };
}
