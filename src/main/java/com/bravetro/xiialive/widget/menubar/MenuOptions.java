/*
 * Holds a menu bar's group, sort and filter choices as two Settings objects: "applied" is the
 * committed state and "pending" is the state being edited. A Builder decides which group-by
 * values, sort orders, filters and audio formats exist, and maps them to label resources. The
 * constructor seeds the defaults into applied and copies them into pending. Setters change only
 * pending; commit copies pending into applied and notifies the listener, and cancel resets
 * pending. Settings store indexes into the Builder arrays or the static tables, with -1 meaning
 * unset, and saveSettings2 and loadSettings2 convert these indexes to and from stored values in
 * JSON.
 */
package com.bravetro.xiialive.widget.menubar;

import android.text.TextUtils;
import android.util.Log;

import com.android.DroidLiveLite.R;

import com.bravetro.dir.BaseOptions;
import com.bravetro.xiialive.mime.MediaTypes;

import org.json.JSONException;
import org.json.JSONObject;

public final class MenuOptions extends BaseOptions {

    /**
     * Indexed by group-by value, not by menu position; createFull looks up groupByLabelIds[value]
     * for each entry of Builder.groupByValues, so those values must be 0..2.
     */
    private static final int groupByLabelIds[] = {
            R.string.group_by_na,
            R.string.group_by_genre,
            R.string.group_by_folder
    };

    /**
     * Indexed by sort-order value; setSortOrders looks up sortByLabelIds[values[i]], so every
     * value it is given must be 0..3.
     */
    private static final int sortByLabelIds[] = {
            R.string.sort_by_name,
            R.string.sort_by_play_count,
            R.string.sort_by_last_played,
            R.string.sort_by_date_added
    };

    /**
     * Indexed by filter value through setFilters, so filter values must be 0..4.
     */
    private static final int filterLabelIds[] = {
            R.string.filter_audio_quality,
            R.string.filter_audio_format,
            R.string.filter_bitrate,
            R.string.filter_bitrate_min,
            R.string.filter_bitrate_max
    };

    /**
     * Parallel to audioQualityValues; a Settings.audioQuality index selects both the label and the
     * stored value.
     */
    private static final int[] audioQualityLabelIds = {
            R.string.filter_audio_quality_low,
            R.string.filter_audio_quality_med,
            R.string.filter_audio_quality_high,
    };

    /**
     * Display text in the same order and length (18 entries) as bitrateValues, so one Settings
     * bitrate index picks both the label and the number.
     */
    private static final String[] bitrateLabels = {
            "8kbps",
            "16kbps",
            "24kbps",
            "32kbps",
            "40kbps",
            "48kbps",
            "56kbps",
            "64kbps",
            "80kbps",
            "96kbps",
            "112kbps",
            "128kbps",
            "144kbps",
            "160kbps",
            "192kbps",
            "224kbps",
            "256kbps",
            "320kbps",
    };

    /**
     * Stored value for each quality index; saveSettings2 writes audioQualityValues[index], and
     * findAudioQualityIndex maps it back, e.g. stored 2 gives index 1.
     */
    private static final int audioQualityValues[] = {
            1,
            2,
            3,
    };

    /**
     * Number for each bitrate index; for example, index 11 saves as 128, and loading 128 finds
     * index 11 again, while a number not in this table loads as -1.
     */
    private static final int bitrateValues[] = {
            8,
            16,
            24,
            32,
            40,
            48,
            56,
            64,
            80,
            96,
            112,
            128,
            144,
            160,
            192,
            224,
            256,
            320
    };

    /**
     * Copied from the Builder in the constructor; filterHidden is not copied and starts false.
     */
    public boolean sortHidden;
    public boolean filterHidden;
    public Builder config;
    /**
     * Committed state, read by the value getters and by saveSettings2; pending is what the setters
     * and label getters use.
     */
    public final Settings applied;
    public final Settings pending;

    public interface OnChangeListener {
        void onChanged();
    }

    /**
     * Each values array has a parallel labels array; the setters below fill the sort, filter and
     * audio-format labels, but groupByLabelIds has to be assigned directly.
     */
    public static final class Builder {
        public int groupByValues[];
        public int groupByLabelIds[];
        public int defaultGroupBy;

        public int sortOrderValues[];
        public int sortOrderLabelIds[];
        public int defaultSortOrder;

        public int filterValues[];
        public int filterLabelIds[];

        public String audioFormats[];
        public String audioFormatLabels[];

        public boolean sortHidden;
        public boolean filterHidden;
        public boolean showScan;

        public OnChangeListener listener;

        /**
         * The default is a position in values, not a value itself; e.g. {3, 2, 0, 1} with 2 makes
         * sort value 0 the default. Null values leave no labels.
         */
        public void setSortOrders(int[] values, int defaultValueIdx) {
            sortOrderValues = values;
            defaultSortOrder = defaultValueIdx;

            sortOrderLabelIds = null;
            if (values != null) {
                sortOrderLabelIds = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    sortOrderLabelIds[i] = sortByLabelIds[values[i]];
                }
            }
        }

        public void setFilters(int[] filterValues) {
            this.filterValues = filterValues;

            filterLabelIds = null;
            if (filterValues != null) {
                filterLabelIds = new int[filterValues.length];

                for (int i = 0, l = filterValues.length; i < l; i++) {
                    filterLabelIds[i] = MenuOptions.filterLabelIds[filterValues[i]];
                }
            }
        }

        /**
         * Labels come from MediaTypes.formatName in the same order as formats, so one index serves
         * both arrays.
         */
        public void setAudioFormats(String[] formats) {
            audioFormats = formats;

            audioFormatLabels = null;
            if (formats != null) {
                audioFormatLabels = new String[formats.length];

                for (int i = 0, l = formats.length; i < l; i++) {
                    audioFormatLabels[i] = MediaTypes.formatName(formats[i]);
                }
            }
        }

        public MenuOptions build() {
            return new MenuOptions(this);
        }
    }

    /**
     * Each selection is an index into a Builder array or static table, and -1 means none; the
     * default fields hold what reset restores.
     */
    public static final class Settings {
        public int defaultGroupBy = -1;
        public int groupBy;
        public int defaultSortOrder = -1;
        public int defaultSortDirection = -1;
        public int sortOrder;
        public int sortDirection;
        public int audioFormat;
        public int audioQuality;
        public int bitrate;
        public int minBitrate;
        public int maxBitrate;

        /**
         * groupBy is restored only when all is true, so cancel keeps pending's grouping while
         * every sort and filter field goes back to its default or -1.
         */
        public void reset(boolean all) {
            if (all) {
                groupBy       = defaultGroupBy;
            }
            sortOrder         = defaultSortOrder;
            sortDirection     = defaultSortDirection;
            audioFormat       = -1;
            audioQuality      = -1;
            bitrate           = -1;
            minBitrate        = -1;
            maxBitrate        = -1;
        }

        /**
         * Defaults are copied along with the current values so that a later reset on the copy
         * restores the same defaults.
         */
        public void copyFrom(Settings source) {
            this.groupBy           = source.groupBy;
            this.sortOrder         = source.sortOrder;
            this.sortDirection     = source.sortDirection;
            this.audioFormat       = source.audioFormat;
            this.audioQuality      = source.audioQuality;
            this.bitrate           = source.bitrate;
            this.minBitrate        = source.minBitrate;
            this.maxBitrate        = source.maxBitrate;

            this.defaultGroupBy    = source.defaultGroupBy;
            this.defaultSortOrder  = source.defaultSortOrder;
            this.defaultSortDirection = source.defaultSortDirection;
        }
    }

    /**
     * Defaults stay -1 when the matching Builder array is null. For createFull, default position 2
     * holds sort value 0, which gives direction 0; reset(true) then applies the defaults, and
     * pending takes a copy.
     */
    MenuOptions(Builder config) {
        this.config = config;
        sortHidden = config.sortHidden;
        applied = new Settings();
        pending = new Settings();

        if (config.groupByValues != null) {
            applied.defaultGroupBy = config.defaultGroupBy;
        }

        if (config.sortOrderValues != null) {
            applied.defaultSortOrder = config.defaultSortOrder;
            applied.defaultSortDirection =
                    toSortDirection(config.sortOrderValues[config.defaultSortOrder]);
        }

        applied.reset(true);
        pending.copyFrom(applied);
    }

    /**
     * Writes applied as stored values, never as indexes, and omits any field at -1. On
     * JSONException, the keys put so far are still returned.
     */
    public String saveSettings2() {
        JSONObject json = new JSONObject();

        final Builder b = config;
        final Settings s = applied;

        try {
            if (s.groupBy >= 0) {
                json.put("groupBy", b.groupByValues[s.groupBy]);
            }

            if (s.sortOrder >= 0) {
                json.put("sortOrder", b.sortOrderValues[s.sortOrder]);
                // Direction is saved only together with a sort order.
                json.put("sortDirection", s.sortDirection);
            }

            if (s.audioFormat >= 0) {
                json.put("audioFormat", b.audioFormats[s.audioFormat]);
            }

            if (s.audioQuality >= 0) {
                json.put("audioQuality", audioQualityValues[s.audioQuality]);
            }

            if (s.bitrate >= 0) {
                json.put("bitrate", bitrateValues[s.bitrate]);
            }

            if (s.minBitrate >= 0) {
                json.put("minBitrate", bitrateValues[s.minBitrate]);
            }

            if (s.maxBitrate >= 0) {
                json.put("maxBitrate", bitrateValues[s.maxBitrate]);
            }
        } catch (JSONException e) {
            Log.e("MenuOptions", "saveSettings()", e);
        }

        return json.toString();
    }

    /**
     * applied is reset first, so a missing key, a null or empty string, or a parse error leaves
     * the defaults in place, and an unknown value loads as -1.
     */
    public void loadSettings2(String strJson) {
        final Settings s = applied;

        s.reset(true);

        if (!TextUtils.isEmpty(strJson)) {
            try {
                JSONObject json = new JSONObject(strJson);

                if (json.has("groupBy")) s.groupBy = json.getInt("groupBy");
                if (json.has("sortOrder")) s.sortOrder = findSortOrderIndex(json.getInt("sortOrder"));
                if (json.has("sortDirection")) s.sortDirection = json.getInt("sortDirection");
                if (json.has("audioFormat")) s.audioFormat = findAudioFormatIndex(json.getString("audioFormat"));
                if (json.has("audioQuality")) s.audioQuality = findAudioQualityIndex(json.getInt("audioQuality"));
                if (json.has("bitrate")) s.bitrate = findBitrateIndex(json.getInt("bitrate"));
                if (json.has("minBitrate")) s.minBitrate = findBitrateIndex(json.getInt("minBitrate"));
                if (json.has("maxBitrate")) s.maxBitrate = findBitrateIndex(json.getInt("maxBitrate"));
            } catch (JSONException e) {
                // Keys read before the failing one keep their loaded values.
                Log.e("MenuOptions", "loadSettings()", e);
            }
        }

        // After loading, pending matches applied, so edits start from the loaded state.
        pending.copyFrom(applied);
    }

    /**
     * groupBy is not among the compared fields, so a change in groupBy alone copies nothing and
     * fires no listener. The listener runs after the copy, so the getters already return the new
     * values.
     */
    public void commit() {
        if (!(applied.sortOrder == pending.sortOrder &&
                applied.sortDirection == pending.sortDirection &&
                applied.audioFormat == pending.audioFormat &&
                applied.audioQuality == pending.audioQuality &&
                applied.bitrate == pending.bitrate &&
                applied.minBitrate == pending.minBitrate &&
                applied.maxBitrate == pending.maxBitrate)) {
            applied.copyFrom(pending);
            if (config.listener != null) {
                config.listener.onChanged();
            }
        }
    }

    /**
     * pending goes back to the defaults, not to applied's values, and its groupBy is kept.
     */
    public void cancel() {
        pending.reset(false);
    }

    public void setSortHidden(boolean hide) {
        sortHidden = hide;
    }

    /**
     * The label getters index pending without a -1 check, so when a label array is present the
     * pending index must be valid.
     */
    public int getGroupByLabelId() {
        return (config.groupByLabelIds != null) ?
                config.groupByLabelIds[pending.groupBy] : 0;
    }

    public int getSortLabelId() {
        return (config.sortOrderLabelIds != null) ?
                config.sortOrderLabelIds[pending.sortOrder] : 0;
    }

    public String getAudioFormatName() {
        return (config.audioFormatLabels != null) ?
                config.audioFormatLabels[pending.audioFormat] : null;
    }

    public void setAudioFormat(int index) {
        pending.audioFormat = index;
    }

    /**
     * Quality excludes the bitrate filters: choosing a quality clears bitrate, min and max, while
     * -1 clears only the quality.
     */
    public void setAudioQuality(int index) {
        pending.audioQuality = index;

        // Clear bitrates
        if (index >= 0) {
            pending.bitrate = -1;
            pending.minBitrate = -1;
            pending.maxBitrate = -1;
        }
    }

    public int getAudioQualityLabelId() {
        return (pending.audioQuality >= 0) ?
                audioQualityLabelIds[pending.audioQuality] : 0;
    }

    public static String getBitrateLabel(int index) {
        return bitrateLabels[index];
    }

    /**
     * An exact bitrate clears the quality and the min/max range.
     */
    public void setBitrate(int index) {
        pending.bitrate = index;

        // Clear audio quality
        if (index >= 0) {
            pending.audioQuality = -1;
            pending.minBitrate = -1;
            pending.maxBitrate = -1;
        }
    }

    /**
     * Min and max can be set together; each one clears the quality and the exact bitrate.
     */
    public void setMinBitrate(int index) {
        pending.minBitrate = index;

        // Clear audio quality and bitrate
        if (index >= 0) {
            pending.audioQuality = -1;
            pending.bitrate = -1;
        }
    }

    public void setMaxBitrate(int index) {
        pending.maxBitrate = index;

        // Clear audio quality and bitrate
        if (index >= 0) {
            pending.audioQuality = -1;
            pending.bitrate = -1;
        }
    }

    /**
     * Sort value 0 maps to direction 0 and any other value to 1; e.g. value 3 gives 1.
     */
    static int toSortDirection(int order) {
        return (order == 0 ? 0 : 1);
    }

    public boolean isSortVisible() {
        return (!sortHidden) && (config.sortOrderValues != null);
    }

    /**
     * Linear search from a stored value to its menu position; returns -1 if there is no match or
     * no sort orders are configured.
     */
    private int findSortOrderIndex(int value) {
        int idx = -1;

        if (config.sortOrderValues != null) {
            for (int i = 0, l = config.sortOrderValues.length; i < l; i++) {
                if (config.sortOrderValues[i] == value) {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null entry matches a null value.
     */
    private int findAudioFormatIndex(String value) {
        int idx = -1;

        if (config.audioFormats != null) {
            for (int i = 0, l = config.audioFormats.length; i < l; i++) {
                if (TextUtils.equals(config.audioFormats[i], value)) {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

    private static int findAudioQualityIndex(int value) {
        int idx = -1;

        for (int i = 0, l = audioQualityValues.length; i < l; i++) {
            if (audioQualityValues[i] == value) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    private static int findBitrateIndex(int value) {
        int idx = -1;

        for (int i = 0, l = bitrateValues.length; i < l; i++) {
            if (bitrateValues[i] == value) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    public boolean isFilterVisible() {
        return (!filterHidden) &&
                (config.filterValues != null) && (config.filterValues.length > 0);
    }

    /**
     * Value getters read applied and return stored values; group and sort give 0 when unset, while
     * the others give -1 or null.
     */
    public int getGroupBy() {
        return (-1 == applied.groupBy) ?
                0 : config.groupByValues[applied.groupBy];
    }

    public int getSortOrder() {
        return (-1 == applied.sortOrder) ?
                0 : config.sortOrderValues[applied.sortOrder];
    }

    public String getAudioFormat() {
        return ((config.audioFormats != null) && (-1 != applied.audioFormat)) ?
                config.audioFormats[applied.audioFormat] : null;
    }

    public int getAudioQuality() {
        return (-1 != applied.audioQuality) ?
                audioQualityValues[applied.audioQuality] : -1;
    }

    public int getBitrate() {
        return (-1 != applied.bitrate) ?
                bitrateValues[applied.bitrate] : -1;
    }

    public int getMinBitrate() {
        return (-1 != applied.minBitrate) ?
                bitrateValues[applied.minBitrate] : -1;
    }

    public int getMaxBitrate() {
        return (-1 != applied.maxBitrate) ?
                bitrateValues[applied.maxBitrate] : -1;
    }

    /**
     * Sort starts hidden and scan is shown, with groups 0 and 1, four sort orders whose default
     * position 2 holds value 0, all five filters and two MIME formats.
     */
    public static MenuOptions createFull(OnChangeListener listener) {
        Builder builder = new Builder();
        builder.sortHidden = true;
        builder.showScan = true;

        // Add group by 'Genre'
        builder.groupByValues = new int[]{ 0, 1 };
        builder.defaultGroupBy = 0;

        builder.groupByLabelIds = null;
        if (builder.groupByValues != null) {
            builder.groupByLabelIds = new int[builder.groupByValues.length];

            for (int i = 0, l = builder.groupByValues.length; i < l; i++) {
                builder.groupByLabelIds[i] = groupByLabelIds[builder.groupByValues[i]];
            }
        }

        builder.setSortOrders(new int[]{ 3, 2, 0, 1 }, 2);
        builder.setFilters(new int[]{ 0, 1, 2, 3, 4 });
        builder.setAudioFormats(new String[]{
                "audio/mpeg", "audio/aac"
        });

        if (listener != null) {
            builder.listener = listener;
        }

        return builder.build();
    }

    /**
     * No groups, filters or formats are set, so isFilterVisible is false; default position 0 holds
     * value 3, which gives direction 1.
     */
    public static MenuOptions createSortOnly(OnChangeListener l) {
        Builder builder = new Builder();
        builder.setSortOrders(new int[]{ 3, 2, 0 }, 0);

        if (l != null) {
            builder.listener = l;
        }

        return builder.build();
    }

    /**
     * Returns the static array itself, so a caller writing into it changes the shared table.
     */
    public static int[] getAudioQualityLabelIds() {
        return audioQualityLabelIds;
    }

    public static String[] getBitrateLabels() {
        return bitrateLabels;
    }
}
