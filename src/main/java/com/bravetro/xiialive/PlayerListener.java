package com.bravetro.xiialive;

import android.os.Bundle;

import com.bravetro.xiialive.callbacks.Callback;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;

/**
 * What the player page, the equalizer and the sleep-timer dialog ask of their host activity
 * (ActivityMain), which passes each call on to the bound media service. The callbacks are
 * notified each time the service (re)connects.
 */
public interface PlayerListener {
    void setVolumeLevel(float volume);

    Bundle getSleepTimerState();

    void startSleepTimer(int timer, int fader);

    void stopSleepTimer();

    void registerSleepTimerCallback(Callback callback);

    AudioFxInfo getAudioFxInfo();

    void setEqEnabled(boolean enable);

    void setBandLevel(int band, int level);

    void usePreset(int presetIndex);

    void setBassBoostEnabled(boolean enable);

    void setBassBoostStrength(int strength);

    void setVirtualizerEnabled(boolean enable);

    void setVirtualizerStrength(int strength);

    void addAudioFxCallback(Callback callback);

    void removeAudioFxCallback(Callback callback);

    void onEqualizerClosed();
}
