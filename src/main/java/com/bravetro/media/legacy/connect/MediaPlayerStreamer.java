/*
 * Plays a media file through Android's MediaPlayer as a StreamerBase, tracking progress with an
 * integer state guarded by one lock object. start() reads tags with MediaMetadataRetriever, sets
 * the data source and calls prepareAsync, and onPrepared() then starts playback and publishes the
 * media info. stop() marks state 3 under the lock, runs the slow stop and reset outside it, then
 * takes the lock again to set state 4. The player callbacks move the state to 1, 2 or 4 and report
 * each change through notifyStatus, so the transport methods and the callbacks must read and write
 * state only while holding the lock.
 */
package com.bravetro.media.legacy.connect;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bravetro.media.legacy.MediaOptions;

import java.io.IOException;

@SuppressLint("NewApi")
public final class MediaPlayerStreamer extends StreamerBase
                                implements MediaPlayer.OnCompletionListener,
                                           MediaPlayer.OnErrorListener,
                                           MediaPlayer.OnInfoListener,
                                           MediaPlayer.OnPreparedListener,
                                           MediaPlayer.OnSeekCompleteListener {

    /**
     * Guards state, player and sourceUri against the player's callback thread and the caller's
     * threads.
     */
    private Object lock;
    private MediaPlayer player;
    // -1 released, 0 idle, 1 completed, 2 playing, 3 stopping, 4 stopped or failed, 5 preparing, 6 paused
    private int state;
    /**
     * URI of the source last loaded; start() compares it to decide whether a completed track can
     * be replayed without loading it again.
     */
    private String sourceUri;

    /**
     * Every listener points back at this instance, so all player events arrive in the callback
     * methods below.
     */
    public MediaPlayerStreamer(MediaOptions options) {

        super(options);

        MediaPlayer localPlayer = new MediaPlayer();

        // A non-negative value is applied to the new player; otherwise the player's own value is
        // written back into options.
        if (options.maxBufferBytes >= 0) {

            setAudioSession(localPlayer, options.maxBufferBytes);

        } else {

            options.maxBufferBytes = getAudioSession(localPlayer);
        }

        localPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        localPlayer.setOnInfoListener(this);
        localPlayer.setOnCompletionListener(this);
        localPlayer.setOnErrorListener(this);
        localPlayer.setOnPreparedListener(this);
        localPlayer.setOnSeekCompleteListener(this);

        lock = new Object();
        state = 0;
        player = localPlayer;
    }

    public static int rateSupport(String uri) {

        int rating = 0;

        if (Build.VERSION.SDK_INT >= 10 && uri.startsWith("file://")) {

            if (uri.endsWith(".flac") || uri.endsWith(".aac")) {

                rating = Build.VERSION.SDK_INT >= 12 ? 100 : 0;

            } else if (uri.endsWith(".mp3")  || uri.endsWith(".mpeg") || uri.endsWith(".mp4") ||
                       uri.endsWith(".3gp") || uri.endsWith(".m4a")  || uri.endsWith(".wav") || uri.endsWith(".ogg")) {

                rating = 100;
            }
        }

        return rating;
    }

    @Override
    public final int prepare() {
        // Nothing is done here; the source is read and prepared inside start().
        return 0;
    }

    @Override
    public final void release() {

        // State -1 makes the guards in the other methods and callbacks skip their work.
        synchronized (lock) {

            if (player != null) {

                state = -1;
                sourceUri = null;

                try {
                    player.release();

                } catch (NullPointerException e) {
                    Log.w("Streamer", "release()", e);
                }

                // With player null, a second release() call does nothing.
                player = null;
            }
        }
    }

    @Override
    public final void start() {

        // Stays 0 unless loading fails; any non-zero value is handled once after the branches.
        int errorCode = 0;

        synchronized (lock) {

            MediaPlayer localPlayer = player;
            MediaOptions conf = options;

            if (localPlayer != null) {

                // Replay from completion needs the same URI; if options now names a different one,
                // nothing happens, because state 1 matches no branch.
                if (1 == state && conf.info.uri.equals(sourceUri)) {

                    localPlayer.start();

                    state = 2;
                    notifyStatus(10, 0);

                } else if (state == 0 || 4 == state) {

                    Uri srcUri = Uri.parse(conf.info.uri);

                    sourceUri = conf.info.uri;
                    // Setting state 5 before the metadata read lets onPrepared() tell this load
                    // apart from a later stop().
                    state = 5;

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    try {
                        // Metadata is read from the URI's path, so only local file paths load; a
                        // failure returns to idle and reports -206 without touching the player.
                        retriever.setDataSource(srcUri.getPath());

                    } catch (RuntimeException e) {

                        e.printStackTrace();

                        try {
                            retriever.release();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                        state = 0;
                        notifyStatus(8, -206);
                        return;
                    }

                    conf.info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    conf.info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    conf.info.mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                    try {

                        // The value is converted to kilobits, for example "128000" gives 128. A
                        // missing value makes parseInt throw, which stores 0.
                        conf.info.bitrate = Integer.parseInt(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_BITRATE));

                        if (conf.info.bitrate > 0)
                            conf.info.bitrate /= 1000;

                    } catch (NumberFormatException e) {

                        Log.e("Streamer", "start() -> Unable to parse bitrate");

                        conf.info.bitrate = 0;
                    }

                    // Store metadata
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

                    // Title and artist are recorded at offset 0, the start of the track.
                    cueTracker.addSongInfo(0L, title, artist);

                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        localPlayer.setDataSource(srcUri.getPath());

                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();
                        errorCode = -206;

                    } catch (SecurityException e) {

                        e.printStackTrace();
                        errorCode = -206;

                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                        errorCode = -206;

                    } catch (IOException e) {

                        e.printStackTrace();
                        errorCode = -206;
                    }

                    // Preparation finishes on the callback thread in onPrepared(); this call
                    // returns without waiting.
                    if (errorCode == 0) {
                        localPlayer.prepareAsync();
                    }
                }

            } else {

                // start() after release() ends here and reports -206.
                errorCode = -206;
            }

            // Any load failure, or a released player, reports -206 and returns to idle so a later
            // start() can retry.
            if (errorCode != 0) {

                state = 0;
                notifyStatus(8, errorCode);
            }
        }
    }

    @Override
    public final void stop() {

        MediaPlayer localPlayer;

        synchronized (lock) {

            localPlayer = player;

            // Returns without notifying when there is nothing to stop or a stop is already under
            // way or done.
            if (localPlayer == null || state == 0 || 3 == state || 4 == state) {
                return;
            }

            // State 3 is set under lock before the slow stop and reset. This makes concurrent
            // stop() calls return early and makes error or completion callbacks during the stop be
            // ignored.
            state = 3;
            notifyStatus(7, 0);
        }

        // Runs outside the lock, so callbacks that need the lock during the stop are not held up,
        // and they see state 3.
        localPlayer.stop();
        // reset returns the player to idle, so start() can set a new data source from state 4.
        localPlayer.reset();

        synchronized (lock) {
            // Reached only by the thread that set state 3, since other callers return early while
            // it holds.
            state = 4;
            notifyStatus(8, 0);
        }
    }

    @Override
    public final void resume() {

        synchronized (lock) {

            // Only a paused player resumes; resuming from completion goes through start() instead.
            if (player != null && 6 == state) {
                player.start();
                state = 2;

                notifyStatus(10, 0);
            }
        }
    }

    @Override
    public final void pause() {

        synchronized (lock) {

            // Pausing is allowed only from state 2, so calls while preparing or stopping have no
            // effect.
            if (player != null && 2 == state) {
                player.pause();
                state = 6;

                notifyStatus(6, 0);
            }
        }
    }

    @Override
    public final boolean isPlaying() {

        synchronized (lock) {
            // True for any state except idle, stopped and completed, which includes preparing,
            // paused and stopping.
            return !(state == 0 || 4 == state || 1 == state);
        }
    }

    @Override
    public final boolean isPaused() {
        synchronized (lock) {
            return 6 == state;
        }
    }

    @Override
    public final void seekTo(int msec) {

        synchronized (lock) {

            // Seeks are dropped in idle, stopping and stopped states, where the player has no
            // prepared source.
            if (player != null && state != 0 && 3 != state && 4 != state) {
                player.seekTo(msec);
            }
        }
    }

    @Override
    public final void setVolume(float volume) {

        synchronized (lock) {

            if (player != null) {
                // The same gain goes to the left and right channels; this works in every state
                // while the player exists.
                player.setVolume(volume, volume);
            }
        }
    }

    @Override
    public final long getLastCueId() {

        synchronized (lock) {

            // Returns the player's current position in milliseconds, or 0 when no source is
            // prepared.
            if (player != null && state != 0 && 3 != state && 4 != state) {
                return player.getCurrentPosition();
            }

            return 0;
        }
    }

    @Override
    public final long getPosition() {

        synchronized (lock) {

            if (player != null && state != 0 && 3 != state && 4 != state) {
                return player.getDuration();
            }

            return 0;
        }
    }

    @Override
    public final long getDuration() {

        synchronized (lock) {

            // Milliseconds from the player, or 0 in idle, stopping and stopped states.
            if (player != null && state != 0 && 3 != state && 4 != state) {
                return player.getDuration();
            }

            return 0;
        }
    }

    //region MediaPlayer Events

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {

        // Logged before taking the lock, so the what and extra codes are kept even when the error
        // is ignored.
        Log.w("Streamer", "Mp.onError() -> what=" + what + " extra=" + extra);

        synchronized (lock) {

            // Errors after idle, stop or completion are only logged. Otherwise state 4 lets start()
            // load the source again.
            if (state != 0 && 3 != state && 4 != state && 1 != state) {

                // Reset brings the player back to idle, which start() needs from state 4 before it
                // sets a data source again.
                mp.reset();
                state = 4;
                notifyStatus(8, -209);

            } else {
                Log.w("Streamer", "Mp.onError() -> Called while on an invalid state " + state + "!");
            }
        }

        // Note: indicate we handled this error to prevent Android
        // from calling onCompletion method.

        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are accepted and dropped without changing state.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {

        synchronized (lock) {

            // If stop() ran while preparing, the state is no longer 5 and the prepared player is
            // not started.
            if (5 == state) {

                // Starting here, and not in start(), is what makes the asynchronous preparation
                // play.
                mp.start();
                // Duration is known only once prepared, so media info is sent from here.
                options.info.duration = mp.getDuration();

                notifyMediaInfo(options.info);

                state = 2;

                notifyStatus(10, 0);

            } else {
                Log.w("Streamer", "Mp.onPrepared() -> Called while on an invalid state " + state + "!");
            }
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {

        synchronized (lock) {

            // Completion during idle, stopping or stopped states is only logged, so a stop that
            // overlaps the end of the track still finishes in state 4.
            if (state != 0 && 3 != state && 4 != state) {

                // State 1 lets start() replay the same URI without preparing it again.
                state = 1;
                notifyStatus(8, -8);

            } else {
                Log.w("Streamer", "Mp.onCompletion() -> Called while on an invalid state " + state + "!");
            }
        }
    }

    //endregion
}
