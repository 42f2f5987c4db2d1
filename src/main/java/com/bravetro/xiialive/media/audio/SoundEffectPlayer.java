/*
 * Plays short status sounds, three clips per theme taken from raw resources for themes 0 to 4,
 * through a fixed array of three MediaPlayer instances. setTheme releases the current players and
 * creates new ones for the chosen theme. setVolume stores the volume and applies it to every
 * existing player. play rewinds the clip started last and then starts the requested one. Each
 * method that touches the array holds the same lock. Until setTheme has created the players, or
 * where creating one failed, play only logs an error for that slot.
 */
package com.bravetro.xiialive.media.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.player.ErrorMessages;

public final class SoundEffectPlayer extends ErrorMessages {

    private final Object lock = new Object();

    /**
     * Slot of the clip started last, or -1 before any play and after each theme change.
     */
    private int playingIndex = -1;

    /**
     * Starts at -1, which matches no valid theme, so the first setTheme with 0 to 4 always loads
     * players.
     */
    private int theme = -1;

    /**
     * Kept in fields so that players created by a later setTheme start at the current volume.
     */
    private float leftVolume = 1;
    private float rightVolume = 1;

    /**
     * When false, play does nothing; the loaded players stay as they are.
     */
    boolean enabled = true;

    /**
     * Slots 0, 1 and 2 hold the clips that soundResourceId returns for file types 0, 1 and 2.
     */
    private final MediaPlayer[] players = new MediaPlayer[3];

    public final void releaseAll() {
        // setTheme calls this while already holding lock; Java monitors are reentrant, so the
        // nested synchronized does not block.
        synchronized (lock) {
            for (int i = 0; i < 3; i++) {
                if (players[i] != null) {
                    players[i].release();
                    players[i] = null;
                }
            }
        }
    }

    public final void setTheme(Context context, int theme) {
        final MediaPlayer[] players = this.players;
        synchronized (lock) {
            // Setting the same theme again does nothing. A value outside 0 to 4 fails every check
            // below, so the current players and theme stay.
            if (this.theme != theme) {
                boolean action = theme == 0;
                action = theme == 4 || action;
                action = theme == 3 || action;
                action = theme == 1 || action;
                action = theme == 2 || action;
                if (action) {
                    releaseAll();

                    // MediaPlayer.create returns null when the clip cannot be prepared. The slot
                    // then stays null, and play logs an error for it instead of throwing.
                    players[0] = MediaPlayer.create(context, soundResourceId(theme, 0));
                    if (players[0] != null) {
                        players[0].setVolume(leftVolume, rightVolume);
                    }
                    else {
                        Log.e("SoundFx", "setTheme() -> Failed to create sound fx!");
                    }

                    players[1] = MediaPlayer.create(context, soundResourceId(theme, 1));
                    if (players[1] != null) {
                        players[1].setVolume(leftVolume, rightVolume);
                    }
                    else {
                        Log.e("SoundFx", "setTheme() -> Failed to create sound fx!");
                    }

                    players[2] = MediaPlayer.create(context, soundResourceId(theme, 2));
                    if (players[2] != null) {
                        players[2].setVolume(leftVolume, rightVolume);
                    }
                    else {
                        Log.e("SoundFx", "setTheme() -> Failed to create sound fx!");
                    }

                    // Recorded even when some slots failed to load, so calling again with the same
                    // theme will not retry them.
                    this.theme = theme;
                    playingIndex = -1;
                }
            }
        }
    }

    public final void setVolume(float leftVolume, float rightVolume) {
        final MediaPlayer[] players = this.players;
        // The fields are written outside the lock; only the array access is guarded.
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        synchronized (lock) {
            for (int i = 0; i < 3; i++) {
                if (players[i] != null) {
                    players[i].setVolume(leftVolume, rightVolume);
                }
            }
        }
    }

    public final void play(int sfxType) {
        final MediaPlayer[] players = this.players;
        synchronized (lock) {
            if (enabled) {
                // Pausing and seeking to 0 rewinds the previous clip, so the next time its slot is
                // played it starts from the beginning. If the same slot is played again, the clip
                // restarts from the beginning.
                if (0 <= playingIndex && players[playingIndex] != null) {
                    players[playingIndex].pause();
                    players[playingIndex].seekTo(0);
                }
                // sfxType must be 0, 1 or 2, because it indexes the three-element array directly.
                if (players[sfxType] != null) {
                    players[sfxType].start();
                }
                else {
                    Log.e("SoundFx", "playFx() -> Invalid sound fx instance!");
                }
                // Recorded even if the slot is null; the null check above skips it on the next
                // call.
                playingIndex = sfxType;
            }
        }
    }

    /**
     * Returns 0 for any theme or file type that no case matches. setTheme only passes themes 0 to
     * 4 with file types 0 to 2, and every one of those pairs has a case.
     */
    private static int soundResourceId(int theme, int fileType) {
        int soundResId = 0;
        switch (theme) {
            case 0: {
                switch (fileType) {
                    case 0:
                        soundResId = R.raw.fx_connecting_original;
                        break;
                    case 1:
                        soundResId = R.raw.fx_buffering_original;
                        break;
                    case 2:
                        soundResId = R.raw.fx_disconnected_original;
                        break;
                }
                break;
            }
            case 1: {
                switch (fileType) {
                    case 0:
                        soundResId = R.raw.fx_connecting_cow_bells;
                        break;
                    case 1:
                        soundResId = R.raw.fx_buffering_cow_bells;
                        break;
                    case 2:
                        soundResId = R.raw.fx_disconnected_cow_bells;
                        break;
                }
                break;
            }
            case 2: {
                switch (fileType) {
                    case 0:
                        soundResId = R.raw.fx_connecting_bells;
                        break;
                    case 1:
                        soundResId = R.raw.fx_buffering_bells;
                        break;
                    case 2:
                        soundResId = R.raw.fx_disconnected_bells;
                        break;
                }
                break;
            }
            case 3: {
                switch (fileType) {
                    case 0:
                        soundResId = R.raw.fx_connecting_minimal;
                        break;
                    case 1:
                        soundResId = R.raw.fx_buffering_minimal;
                        break;
                    case 2:
                        soundResId = R.raw.fx_disconnected_minimal;
                        break;
                }
                break;
            }
            case 4: {
                switch (fileType) {
                    case 0:
                        soundResId = R.raw.fx_connecting_smooth;
                        break;
                    case 1:
                        soundResId = R.raw.fx_buffering_smooth;
                        break;
                    case 2:
                        soundResId = R.raw.fx_disconnected_smooth;
                        break;
                }
                break;
            }
        }
        return soundResId;
    }
}
