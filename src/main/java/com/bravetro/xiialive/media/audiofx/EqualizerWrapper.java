/*
 * Wraps one Equalizer on an audio session and caches its fixed properties (band count, level
 * range, band centers, preset names) at construction. It starts on preset 0 and records the
 * resulting band levels. bandLevels holds the custom levels that AudioFxController and
 * setBandLevels replay when currentPreset is negative.
 */
package com.bravetro.xiialive.media.audiofx;

import android.media.audiofx.Equalizer;

public final class EqualizerWrapper {

    public Equalizer        equalizer;
    public final short      bandCount;
    public final int[]      bandLevels;
    public int              currentPreset;
    final int[]             levelRange;
    final int[]             bandCenters;
    final String[]          presetNames;

    public EqualizerWrapper(final int audioSessionId) {
        final Equalizer equalizer = new Equalizer(0, audioSessionId);

        this.equalizer      = equalizer;
        
        // Band count
        short bandCount = this.bandCount = equalizer.getNumberOfBands();
        
        // Band range
        short[] levelRange = equalizer.getBandLevelRange();
        // The short range is widened to ints to match AudioFxInfo's int[] fields.
        int[] iRange = new int[levelRange.length];
        for(int i = 0; i < levelRange.length; i++) {
            iRange[i] = levelRange[i];
        }
        this.levelRange = iRange;

        // Band center
        int[] bandCenters = new int[bandCount];
        for(short i = 0; i < bandCount; i++) {
            final int[] freqRange = equalizer.getBandFreqRange(i);
            // An upper bound of exactly 1 is replaced with 10000000 before averaging; otherwise
            // the center is the midpoint, e.g. {0, 60000} gives 30000.
            if (1 == freqRange[1]) {
                freqRange[1] = 10000000;
            }
            bandCenters[i] = (freqRange[0] + freqRange[1]) / 2;
        }
        this.bandCenters = bandCenters;
        
        // Preset names
        short presetCount = equalizer.getNumberOfPresets();
        String[] presetNames = new String[presetCount];
        for(short i = 0; i < presetCount; i++) {
            presetNames[i] = equalizer.getPresetName(i);
        }
        this.presetNames = presetNames;

        // start with the first preset
        this.currentPreset = 0;
        // Applying preset 0 here means the levels read on the next line are that preset's, not
        // custom ones.
        equalizer.usePreset((short)currentPreset);

        this.bandLevels = getBandLevels();
    }

    /**
     * Custom method which reads each band level
     * @return array of band levels
     */
    public final int[] getBandLevels() {
        final Equalizer equalizer = this.equalizer;
        final int bandCount = this.bandCount;
        int[] levels = new int[bandCount];
        for (short i = 0; i < bandCount; i++) {
            levels[i] = equalizer.getBandLevel(i);
        }
        return levels;
    }

    public final void setBandLevels(final int[] levels) {
        final Equalizer equalizer = this.equalizer;

        final int bandCount = this.bandCount;

        // save band levels
        for(int band = 0; band < bandCount; band++) {
            bandLevels[band] = levels[band];
        }
        
        // if custom preset, apply raw band levels
        if (currentPreset < 0) {
            for(short band = 0; band < bandCount; band++) {
                equalizer.setBandLevel(band, (short)bandLevels[band]);
            }
        }
    }

}
