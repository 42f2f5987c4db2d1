/*
 * Owns the equalizer, bass boost and virtualizer bound to one audio session and mirrors their
 * settings in a single AudioFxInfo. The constructor snapshots the effects' live state into that
 * info; loadState then replays saved preferences through the setters. Each setter compares against
 * the info first, so it touches the effect and writes its preference key only when the value
 * actually changes. getInfo hands out that same shared info object after refreshing its band
 * levels.
 */
package com.bravetro.xiialive.media.audiofx;

import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import com.bravetro.xiialive.prefs.ServicePrefs;

import java.util.StringTokenizer;

public final class AudioFxController {

    /**
     * Shared snapshot that the setters keep in step with the effects; getInfo returns this
     * instance itself rather than a copy.
     */
    private final AudioFxInfo info = new AudioFxInfo();

    public final EqualizerWrapper   equalizerWrapper;
    public final BassBoost          bassBoost;
    public final Virtualizer        virtualizer;

    public AudioFxController(final int audioSessionId) {
        // Create the audio effects for the session
        equalizerWrapper    = new EqualizerWrapper(audioSessionId);
        virtualizer         = new Virtualizer(0, audioSessionId);
        bassBoost           = new BassBoost(0, audioSessionId);

        // Starting values come from the effects, so a setter called later with the same value does
        // nothing and writes no preference.
        info.eqEnabled      = equalizerWrapper.equalizer.getEnabled();
        info.presetIndex    = equalizerWrapper.currentPreset;
        info.presetNames    = equalizerWrapper.presetNames;
        info.levelRange     = equalizerWrapper.levelRange;
        info.bandCenters    = equalizerWrapper.bandCenters;
        info.bandLevels     = equalizerWrapper.getBandLevels();

        info.virtEnabled    = virtualizer.getEnabled();
        info.virtStrength   = (int) virtualizer.getRoundedStrength();
        info.bassEnabled    = bassBoost.getEnabled();
        info.bassStrength   = (int) bassBoost.getRoundedStrength();

        // Marks the info as filled in; a freshly built AudioFxInfo has version 0.
        info.version        = 1;
    }

    /**
     * Loads AudioFX state from Shared Preferences
     */
    public final void loadState() {
        final ServicePrefs servicePrefs = ServicePrefs.getInstance();
        final SharedPreferences sp = servicePrefs.prefs;

        setVirtEnabled(sp.getBoolean("audio_virt_enabled", false));
        // A missing key yields -1, which the strength setters reject, so the effect keeps its
        // current strength.
        setVirtStrength((short)sp.getInt("audio_virt_strength", -1));

        setBassEnabled(sp.getBoolean("audio_bass_enabled", false));
        setBassStrength((short)sp.getInt("audio_bass_strength", -1));

        String customBandLevelsString;
        customBandLevelsString = sp.getString("audio_eq_custom_band_levels", null);
        if (null != customBandLevelsString) {
            // Levels are stored as comma-separated integers, e.g. "300,0,-200,0,300" becomes {300,
            // 0, -200, 0, 300}; a non-numeric token throws NumberFormatException here, and fewer
            // tokens than bands makes setBandLevels index past the array.
            final StringTokenizer st = new StringTokenizer(customBandLevelsString, ",");
            final int[] bands = new int[st.countTokens()];
            for(int i = 0; i < bands.length; i++) {
                bands[i] = Integer.parseInt(st.nextToken());
            }
            equalizerWrapper.setBandLevels(bands);
        }
        boolean eqEnabled = sp.getBoolean("audio_eq_enabled", false);
        new StringBuilder("loadEQ() -> eqEnabled=").append(eqEnabled);
        // Band levels were restored above, before the preset, so a negative (custom) preset
        // applies the saved levels.
        setEqEnabled(sp.getBoolean("audio_eq_enabled", false));
        // try to apply the preset up to 5 times
        final int preset = sp.getInt("audio_eq_preset", 0);
        // Each attempt that throws is logged and retried; success breaks out early, and after five
        // failures the saved preset is left unapplied with nothing but the log entries.
        for(int i = 0; i < 5; i++) {
            try	{
                setEqPreset((short)preset);
                break;
            } catch(UnsupportedOperationException e) {
                Log.w("AudioFx", "AudioFx.loadState() -> Unable to use preset="+preset+"! Retrying... " + i, e);
            } catch(IllegalStateException e) {
                Log.w("AudioFx", "AudioFx.loadState() -> Unable to use preset="+preset+"! Retrying... " + i, e);
            } catch(IllegalArgumentException e) {
                Log.w("AudioFx", "AudioFx.loadState() -> Unable to use preset="+preset+"! Retrying... " + i, e);
            } catch(RuntimeException e) {
                Log.w("AudioFx", "AudioFx.loadState() -> Unable to use preset="+preset+"! Retrying... " + i, e);
            }
        }
    }

    public final AudioFxInfo getInfo() {
        // Band levels are re-read from the equalizer on each call; if that throws
        // IllegalStateException the previous levels stay in the info.
        final AudioFxInfo info = this.info;
        try {
            info.bandLevels = equalizerWrapper.getBandLevels();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return info;
    }

    public final void setEqEnabled(final boolean enable) {
        // The key is written only on a change; apply() saves it asynchronously.
        if (info.eqEnabled != enable) {
            info.eqEnabled = enable;
            equalizerWrapper.equalizer.setEnabled(enable);
            // save cmd to prefs
            final SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
            editor.putBoolean("audio_eq_enabled", enable);
            editor.apply();
        }
    }

    public final void setEqPreset(final int newPreset) {
        // Two guards: info.presetIndex decides whether anything happens at all, while
        // wrapper.currentPreset decides whether the equalizer itself must change.
        if (info.presetIndex != newPreset) {
            final EqualizerWrapper wrapper = equalizerWrapper;
            final Equalizer equalizer = wrapper.equalizer;
            if (wrapper.currentPreset != newPreset) {
                // A negative index selects the custom preset by replaying the levels stored in the
                // wrapper; e.g. -1 sets each band from wrapper.bandLevels, while 3 calls
                // usePreset(3).
                if (0 > newPreset) {
                    // custom preset
                    for (short band = 0; band < wrapper.bandCount; band++) {
                        equalizer.setBandLevel(band, (short) wrapper.bandLevels[band]);
                    }
                } else {
                    // android preset
                    equalizer.usePreset((short) newPreset);
                }
                // save new preset into memory once it is applied, so a failed one is tried again
                wrapper.currentPreset = newPreset;
            }
            // Reached only if applying did not throw, so a failed preset leaves presetIndex
            // unchanged and the next call tries it again.
            info.presetIndex = newPreset;
            // save cmd to prefs
            final SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
            editor.putInt("audio_eq_preset", newPreset);
            editor.apply();
        }
    }

    public final void setBassEnabled(final boolean enable) {
        if (info.bassEnabled != enable) {
            info.bassEnabled = enable;
            bassBoost.setEnabled(enable);
            // save cmd to prefs
            final SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
            editor.putBoolean("audio_bass_enabled", enable);
            editor.apply();
        }
    }

    public final void setBassStrength(final short strength) {
        // Negative strengths, such as the -1 default from loadState, are ignored entirely.
        if (0 <= strength) {
            if (info.bassStrength != strength) {
                info.bassStrength = strength;
                bassBoost.setStrength(strength);
                // save cmd to prefs
                final SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
                editor.putInt("audio_bass_strength", (int) strength);
                editor.apply();
            }
        }
    }

    public final void setVirtEnabled(final boolean enable) {
        if (info.virtEnabled != enable) {
            info.virtEnabled = enable;
            virtualizer.setEnabled(enable);
            // save cmd to prefs
            final SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
            editor.putBoolean("audio_virt_enabled", enable);
            editor.apply();
        }
    }

    public final void setVirtStrength(final short strength) {
        // Same rule as bass strength: negative values are skipped and an equal value writes
        // nothing.
        if (0 <= strength) {
            if (info.virtStrength != strength) {
                info.virtStrength = strength;
                virtualizer.setStrength(strength);
                // save cmd to prefs
                final SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
                editor.putInt("audio_virt_strength", (int) strength);
                editor.apply();
            }
        }
    }

}
