/*
 * Builds, on a background thread, the list of SettingItem rows for one settings screen picked by
 * screenId, reading each row's current value from UserSettings with a default per key. The loader
 * keeps the last list it produced and hands it back when restarted, loading again only when
 * content has changed or nothing is cached. Choice rows carry inner adapter objects that convert
 * between a stored preference value and a list position and label. These adapters cover integer
 * resource arrays, percentages, second and minute steps, user agent modes and locale codes. Screen
 * ids not handled by the switch yield a null list.
 */
package com.bravetro.xiialive.fragment.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.AsyncTaskLoader;
import android.text.Html;
import android.text.TextUtils;

import com.android.DroidLiveLite.R;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.platform.SdkVersion;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.prefs.StreamStatsPrefs;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.util.TextFormat;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * AsyncTaskLoader whose results all pass through deliverList, so the field items always holds the
 * newest list, whether or not the loader was started when that list arrived.
 */
public final class SettingsListLoader extends AsyncTaskLoader<List<SettingItem>> {

    /**
     * Resource id compared against the R.id.setting_screen_* case labels in loadInBackground; any
     * other id makes the load return null.
     */
    private int screenId;
    /**
     * Cached result; null means nothing has loaded yet or the loader was reset, and that null is
     * what makes onStartLoading force a new load.
     */
    private List<SettingItem> items;
    /**
     * Fetched once from AppConfig when the loader is built; every row's starting value is read
     * from it later, inside loadInBackground on the worker thread.
     */
    private UserSettings settings;

    public SettingsListLoader(Context context, int screenId) {
        super(context);
        this.screenId = screenId;
        this.settings = AppConfig.getSettings();
    }

    /**
     * Caches first and forwards to the base class only while started; a list that arrives while
     * stopped stays in items until the next onStartLoading delivers it.
     */
    private void deliverList(List<SettingItem> items) {
        this.items = items;
        if (isStarted()) {
            super.deliverResult(items);
        }
    }

    /**
     * Results of a canceled load are ignored: nothing is cached or delivered, so items keeps
     * whatever list it held before.
     */
    @Override
    public final void onCanceled(List<SettingItem> data) {
    }

    /**
     * Routes background results through deliverList so they are cached, instead of going straight
     * to the base implementation.
     */
    @Override
    public final void deliverResult(List<SettingItem> data) {
        deliverList(data);
    }

    @Override
    protected final void onStartLoading() {
        // Hands back the cached list at once, so a returning screen shows rows without waiting for
        // a new load.
        if (items != null) {
            deliverList(this.items);
        }

        // takeContentChanged is evaluated first and also clears the changed flag; a reload happens
        // when a change was signalled while stopped or when no list is cached, which covers the
        // first start.
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        // Cancels any running background load; the cached list is kept for the next start.
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        // Cancels, then drops the cache, so the next start has to build the list again from
        // current settings.
        super.onReset();
        cancelLoad();
        if (items != null) {
            items = null;
        }
    }

    @Override
    public final List<SettingItem> loadInBackground() {
        // Stays null for any screenId without a case below.
        List<SettingItem> list = null;

        switch (screenId) {
            // Root screen: option rows whose ids are screen ids, most of which match case labels
            // of this switch, followed by two section rows. setting_screen_alarms has no case
            // here, so a loader built with that id returns null.
            case R.id.setting_screen_root: {
                list = new LinkedList<>();
                list.add(SettingItem.createOptionItem(R.id.setting_screen_alarms, 0, R.string.settings_item_alarms, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_general, 0, R.string.settings_item_general, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_sound, 0, R.string.settings_item_sound, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_app_control, 0, R.string.settings_item_app_control, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_stream, 0, R.string.settings_item_stream, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_accounts, 0, R.string.settings_item_accounts, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_backup_restore, 0, R.string.settings_item_backup_n_restore, false));
                list.add(SettingItem.createOptionItem(R.id.setting_screen_about, 0, R.string.settings_item_about, false));

                list.add(SettingItem.createSection(R.id.setting_item_how_to_videos, R.string.settings_item_how_to_videos));
                list.add(SettingItem.createSection(R.id.setting_item_rate_app, R.string.settings_item_rate_app));
            } break;

            // General screen: each row reads its stored value with the same key it passes to the
            // factory, and the literal default applies only while that key has never been saved.
            case R.id.setting_screen_general: {
                list = new LinkedList<>();
                // Checkbox arguments run: item id, a help_ string, a label string, a boolean flag,
                // the preference key, then the current value read from settings under that key.
                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_app_animation,
                        R.string.help_001_animation,
                        R.string.settings_item_animations, true,
                        "app_animations_enabled",
                        settings.getBoolean("app_animations_enabled", true))
                );

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_app_fullscreen,
                        R.string.help_002_fullscreen,
                        R.string.settings_item_fullscreen,
                        true,
                        "app_fullscreen_enabled",
                        settings.getBoolean("app_fullscreen_enabled", false)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_mute_app_notifications,
                        R.string.help_044,
                        R.string.settings_item_mute_notifications,
                        true,
                        "mute_app_notifications_enabled",
                        settings.getBoolean("mute_app_notifications_enabled", false)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_global_album_art,
                        R.string.help_album_art,
                        R.string.settings_item_album_art,
                        true,
                        "global_album_art_enabled",
                        settings.getBoolean("global_album_art_enabled", true)));

                // ValueArrayAdapter pairs a label array with an integer value array; the stored
                // int is turned into a position by linear search, so a stored value absent from
                // the array shows the first entry.
                list.add(SettingItem.createChoice(
                        R.id.setting_item_app_screen_timeout,
                        R.string.help_003_screen_timeout,
                        R.string.settings_item_screen_timeout, false,
                        new ValueArrayAdapter(getContext(), R.array.setting_screen_timeout_type_entries, R.array.setting_screen_timeout_type_values),
                        "app_screen_timeout_type",
                        settings.getInt("app_screen_timeout_type", 0)));

                // The theme default is 1, not 0; that stored value is looked up in the values
                // array, so it is not treated as a position.
                list.add(SettingItem.createChoice(
                        R.id.setting_item_app_skin_theme,
                        R.string.help_027_skin_theme,
                        R.string.settings_item_skin_theme, false,
                        new ValueArrayAdapter(getContext(), R.array.setting_app_skin_theme_entries, R.array.setting_app_skin_theme_values),
                        "app_skin_theme",
                        settings.getInt("app_skin_theme", 1)));

                // Language is stored as a locale code string whose fallback comes from
                // getLocaleCode; LocaleAdapter maps an empty or unknown code to its Default row at
                // position 0.
                list.add(SettingItem.createChoice(
                        R.id.setting_item_app_language,
                        R.string.help_042_locate,
                        R.string.settings_item_language, false,
                        new LocaleAdapter(getContext()),
                        "app_language_locale_code",
                        settings.getLocaleCode()));
            } break;

            // App control screen: playback, remote control and lock screen options, then a scan
            // group and, depending on SdkVersion, a Bluetooth group.
            case R.id.setting_screen_app_control: {
                list = new LinkedList<SettingItem>();

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_startup_resume,
                        R.string.help_049_startup_resume,
                        R.string.settings_item_startup_resume, false,
                        "startup_playback_resume_enabled",
                        settings.getBoolean("startup_playback_resume_enabled", false)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_quick_play,
                        R.string.help_quick_play,
                        R.string.settings_item_quick_play, false,
                        "quick_play_enabled",
                        settings.getBoolean("quick_play_enabled", false)));

                list.add(SettingItem.createChoice(
                        R.id.setting_item_station_shortcuts,
                        R.string.help_station_shortcuts,
                        R.string.settings_item_station_shortcuts, true,
                        new ValueArrayAdapter(getContext(), R.array.setting_station_shortcut_action_entries, R.array.setting_station_shortcut_action_values),
                        "station_shortcut_action",
                        settings.getInt("station_shortcut_action", 0)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_headset_unplug,
                        R.string.help_008_headset_unplug,
                        R.string.settings_item_headset_unplug, false,
                        "headset_unplug_enabled",
                        settings.getBoolean("headset_unplug_enabled", true)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_media_control,
                        R.string.help_009_media_remote_control,
                        R.string.settings_item_media_remote_control, false,
                        "media_control_enabled",
                        settings.getBoolean("media_control_enabled", false)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_lock_screen_controls,
                        R.string.help_lock_screen_ctrls,
                        R.string.settings_item_lock_screen_controls, false,
                        "lock_screen_ctrls_enabled",
                        settings.getBoolean("lock_screen_ctrls_enabled", true)));

                list.add(SettingItem.createChoice(
                        R.id.setting_item_player_nextprev,
                        R.string.help_036_player_next_prev_ctrls,
                        R.string.settings_item_player_next_prev_ctrl, true,
                        new ValueArrayAdapter(getContext(), R.array.setting_player_nextprev_ctrl_action_entries, R.array.setting_player_nextprev_ctrl_action_values),
                        "player_nextprev_ctrl_action",
                        settings.getInt("player_nextprev_ctrl_action", 0)));

                // Title rows only divide the list; they take no preference key and no current
                // value.
                list.add(SettingItem.createTitle(
                        R.id.setting_header_station_scan,
                        R.string.settings_divider_header_scan, false));

                // Scan duration is stored in milliseconds and shown in 5-second steps starting at
                // 5 sec: a stored 15000 gives (15 - 5) / 5 = position 2, labelled "15 sec".
                list.add(SettingItem.createChoice(
                        R.id.setting_item_station_scan_duration,
                        R.string.help_010_scan_duration,
                        R.string.settings_item_scan_duration, true,
                        new StepRangeAdapter(5, 60, 5),
                        "station_scan_duration",
                        settings.getStationScanDuration()));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_station_scan_random,
                        R.string.help_028_scan_random,
                        R.string.settings_item_scan_random, true,
                        "station_scan_random_enabled",
                        settings.getBoolean("station_scan_random_enabled", true)));

                // The Bluetooth header and both of its rows are added only when
                // SdkVersion.isEclairOrLater() returns true, so on other versions the screen ends
                // after the scan group.
                if (SdkVersion.isEclairOrLater()) {
                    list.add(SettingItem.createTitle(
                            R.id.setting_header_bluetooth,
                            R.string.settings_divider_header_bluetooth, false));

                    list.add(SettingItem.createCheckbox(
                            R.id.setting_item_avrcp_metadata_hack,
                            R.string.help_047_bt_avrcp_hack,
                            R.string.settings_item_bt_avrcp_hack, false,
                            "bt_metadata_hack_enabled",
                            settings.getBoolean("bt_metadata_hack_enabled", false)));

                    // Its id is setting_screen_bt_options, which has no case in this switch, so
                    // loading that id returns null.
                    list.add(SettingItem.createOptionItem(
                            R.id.setting_screen_bt_options,
                            R.string.help_030_bt_options,
                            R.string.settings_item_bluetooth_options, false));
                }
            } break;

            // Sound screen: volume and audio focus checkboxes, then a notification group whose two
            // volume rows use PercentAdapter.
            case R.id.setting_screen_sound: {
                list = new LinkedList<>();
                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_internal_volume,
                        R.string.help_004_internal_volume,
                        R.string.settings_item_internal_volume, false,
                        "internal_volume_control_enabled",
                        settings.getBoolean("internal_volume_control_enabled", false)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_ignore_audio_focus,
                        R.string.help_043_audio_focus,
                        R.string.settings_item_audio_focus, true,
                        "ignore_audio_focus_enabled",
                        settings.getBoolean("ignore_audio_focus_enabled", false)));

                list.add(SettingItem.createTitle(
                        R.id.setting_header_sound_notifications,
                        R.string.settings_divider_header_notifications, false));

                list.add(SettingItem.createChoice(
                        R.id.setting_item_sound_notification_theme,
                        R.string.help_005_notification_theme,
                        R.string.settings_item_notification_theme, true,
                        new ValueArrayAdapter(getContext(), R.array.setting_sound_notification_theme_entries, R.array.setting_sound_notification_theme_values),
                        "sound_notification_theme",
                        settings.getInt("sound_notification_theme", 0)));

                // Notification volumes are stored as floats; PercentAdapter turns 0.25f into
                // position 25, shown as "25%", and 0f into position 0, shown with the OFF string.
                list.add(SettingItem.createChoice(
                        R.id.setting_item_sound_notification_volume,
                        R.string.help_006_notification_volume,
                        R.string.settings_item_notification_volume, false,
                        new PercentAdapter(getContext()),
                        "sound_notification_volume",
                        settings.getNotificationVolume()));

                list.add(SettingItem.createChoice(
                        R.id.setting_item_sound_notification_recover_volume,
                        R.string.help_007_notification_recover_volume,
                        R.string.settings_item_notification_recover_volume, false,
                        new PercentAdapter(getContext()),
                        "sound_notification_recover_volume",
                        settings.getNotificationRecoverVolume()));
            } break;

            // Stream screen: retry and recovery toggles, then an advanced group of engine, buffer,
            // timeout and user agent choices.
            case R.id.setting_screen_stream: {

                list = new LinkedList<>();
                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_unlimited_retries,
                        R.string.help_011_unlimited_retries,
                        R.string.settings_item_unlimited_retries, true,
                        "unlimited_retries_enabled",
                        settings.getBoolean("unlimited_retries_enabled", false)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_playlist_preload,
                        R.string.help_013_playlist_preload,
                        R.string.settings_item_playlist_preload, false,
                        "playlist_preload_enabled",
                        settings.getBoolean("playlist_preload_enabled", true)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_smart_recovery,
                        R.string.help_014_smart_recover,
                        R.string.settings_item_smart_recovery, false,
                        "playback_smart_recovery_enabled",
                        settings.getBoolean("playback_smart_recovery_enabled", true)));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_data_guard,
                        R.string.help_012_data_guard,
                        R.string.settings_item_data_guard, false,
                        "stream_data_guard_enabled",
                        settings.getBoolean("stream_data_guard_enabled", false)));

                list.add(SettingItem.createTitle(
                        R.id.setting_header_advanced,
                        R.string.common_advanced, false));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_icy_metadata,
                        R.string.help_015_icy_metadata,
                        R.string.settings_item_icy_metadata, true,
                        "icy_metadata_enabled",
                        settings.getBoolean("icy_metadata_enabled", true)));

                // Engine default is 1, looked up as a value in the engine values array rather than
                // used as a position.
                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_engine,
                        R.string.help_017_stream_engine,
                        R.string.settings_item_stream_engine, false,
                        new ValueArrayAdapter(getContext(), R.array.setting_stream_engine_type_entries, R.array.setting_stream_engine_type_values),
                        "stream_engine_type",
                        settings.getInt("stream_engine_type", 1)));

                // Cache length is stored in milliseconds; MinuteStepAdapter maps 600000 (10 min)
                // to 600000 / 300000 = position 2, labelled "10 min".
                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_cache_duration,
                        R.string.help_029_stream_cache_length,
                        R.string.settings_item_stream_cache_length, true,
                        new MinuteStepAdapter(),
                        "stream_cache_length",
                        settings.getStreamCacheLength()));

                // Prebuffer and rebuffer use 1-second steps starting at 1 sec: a stored 3000 gives
                // (3 - 1) / 1 = position 2, labelled "3 sec".
                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_prebuffer,
                        R.string.help_prebuffer_length,
                        R.string.settings_item_prebuffer_length, true,
                        new StepRangeAdapter(1, 120, 1),
                        "stream_prebuffer_length",
                        settings.getStreamPrebufferLength()));

                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_rebuffer,
                        R.string.help_rebuffer_length,
                        R.string.settings_item_rebuffer_length, true,
                        new StepRangeAdapter(1, 120, 1),
                        "stream_rebuffer_length",
                        settings.getStreamRebufferLength()));

                // Both timeouts use the same millisecond scheme as the buffer rows, with 1-second
                // steps from 1 sec; a stored 10000 lands on position 9, labelled "10 sec".
                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_connect_timeout,
                        R.string.help_020_connect_timeout,
                        R.string.settings_item_connect_timeout, true,
                        new StepRangeAdapter(1, 60, 1),
                        "stream_connect_timeout",
                        settings.getStreamConnectTimeout()));

                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_read_timeout,
                        R.string.help_021_read_timeout,
                        R.string.settings_item_read_timeout, true,
                        new StepRangeAdapter(1, 60, 1),
                        "stream_read_timeout",
                        settings.getStreamReadTimeout()));

                // The user agent is stored as a string; UserAgentAdapter sorts it into the system
                // default, empty or custom mode.
                list.add(SettingItem.createChoice(
                        R.id.setting_item_stream_user_agent,
                        R.string.help_user_agent,
                        R.string.settings_item_user_agent, true,
                        new UserAgentAdapter(getContext()),
                        "stream_user_agent",
                        settings.getUserAgent()));
            } break;

            // Backup and restore screen: two option rows with no stored value.
            case R.id.setting_screen_backup_restore: {
                list = new LinkedList<>();
                list.add(SettingItem.createOptionItem(
                        R.id.setting_item_backup,
                        R.string.help_backup,
                        R.string.settings_item_backup_xml, false));

                list.add(SettingItem.createOptionItem(
                        R.id.setting_item_restore,
                        R.string.help_restore_xml,
                        R.string.settings_item_restore_xml, true));
            } break;

            // Accounts screen: a Facebook row whose visibility depends on sign-in state, a Twitter
            // option row and a scrobbling checkbox.
            case R.id.setting_screen_accounts: {
                list = new LinkedList<>();

                Profile fbProfile = Profile.getCurrentProfile();
                // Counts as signed out when the Facebook SDK has no current profile or no current
                // access token; either one missing is enough.
                boolean signedOut = fbProfile == null || AccessToken.getCurrentAccessToken() == null;

                // Built by hand, not with a factory, so visible can be set: the row is always
                // disabled and shown only while signed out.
                SettingItem item = new SettingItem();
                item.type = 0;
                item.id = R.id.setting_item_facebook_account;
                item.titleRes = R.string.help_025_facebook_account;
                item.summaryRes = R.string.settings_item_account_facebook;
                item.enabled = false;
                item.visible = signedOut;
                list.add(item);

                list.add(SettingItem.createOptionItem(
                        R.id.setting_item_twitter_account,
                        R.string.help_024_twitter_account,
                        R.string.settings_item_account_twitter, false));

                list.add(SettingItem.createCheckbox(
                        R.id.setting_item_scrobble,
                        R.string.help_022_scrobble,
                        R.string.settings_item_scrobble, false,
                        "lastfm_scrobbling_enabled",
                        settings.getBoolean("lastfm_scrobbling_enabled", false)));
            } break;

            // About screen: read-only usage totals, then privacy, translation and version groups
            // made of titles, buttons and text links.
            case R.id.setting_screen_about: {
                list = new LinkedList<>();

                long download = StreamStatsPrefs.getDownloadedBytes();
                // The cast to double keeps the fraction that integer division would drop:
                // 5,767,168 bytes / 1,048,576 = 5.5, formatted by "#0.00" as "5.50MB".
                String dayDownloadValue = new DecimalFormat("#0.00").format((double) download / 1048576) + "MB";
                list.add(SettingItem.createLink(
                        R.id.setting_item_total_stream_downloaded,
                        R.string.settings_item_total_stream_data_used,
                        dayDownloadValue, false));

                // Total played time from StreamStatsPrefs, turned into text by
                // TextFormat.formatDuration.
                String dayListenValue = TextFormat.formatDuration(StreamStatsPrefs.getPlayedTime(), false);
                list.add(SettingItem.createLink(
                        R.id.setting_item_total_playback_time,
                        R.string.settings_item_total_playback_time,
                        dayListenValue, false));

                // Each group opens with a title row; createAddButton gets 0 for its third argument
                // here and for all of its later calls.
                list.add(SettingItem.createTitle(R.id.setting_header_privacy, R.string.settings_item_privacy, false));
                list.add(SettingItem.createAddButton(R.id.setting_item_privacy_policy, R.string.settings_item_privacy_policy, 0, true));
                list.add(SettingItem.createLink(R.id.setting_item_dir_shoutcast, R.string.settings_item_dir_shoutcast, "SHOUTcast Radio Terms / Disclaimer / Contact Us", true));
                list.add(SettingItem.createLink(R.id.setting_item_dir_radioreference, R.string.settings_item_dir_radioreference, "RadioReference.com Privacy Policy", true));

                list.add(SettingItem.createTitle(R.id.setting_header_translations, R.string.settings_divider_header_translations, false));
                list.add(SettingItem.createAddButton(R.id.setting_item_help_translate, R.string.settings_item_help_translate, 0, true));
                // The translators text is an HTML string resource; Html.fromHtml parses it and
                // toString drops the markup, so the row shows plain text.
                list.add(SettingItem.createLink(R.id.setting_item_translators,
                                R.string.settings_item_translators,
                                Html.fromHtml(getContext().getString(R.string.html_translation_message)).toString(),
                                false));

                list.add(SettingItem.createTitle(R.id.setting_header_version, R.string.settings_item_version, false));
                list.add(SettingItem.createAddButton(R.id.setting_item_help_and_feedback, R.string.settings_item_help_and_feedback, 0, true));
                list.add(SettingItem.createAddButton(R.id.setting_item_bug_report, R.string.settings_item_bug_report, 0, true));
                // Version and library rows show fixed strings written in this method, not values
                // read from resources or settings.
                list.add(SettingItem.createLink(R.id.setting_item_app_version, R.string.settings_item_app_version, "3.3.3.0-30063", true));
                list.add(SettingItem.createLink(R.id.setting_item_open_source, R.string.settings_item_open_source,
                        "FFmpeg 2.8.5\nSDL 2.0.4\nOpenSSL 1.0.1s\nTwitter4J 4.0.2\nUniversal image loader 1.9.3", true));
            } break;
            // Unhandled screen ids fall through with list still null.
            default:
                break;
        }

        // The result reaches the caller through deliverResult, which caches it in items.
        return list;
    }

    /**
     * Inner (non-static) class, so each instance keeps a reference to its loader; entry i of names
     * labels entry i of values, so the two resource arrays must line up index by index.
     */
    final class ValueArrayAdapter implements SettingItem.ChoiceModel {

        int[] values;
        String[] names;

        public ValueArrayAdapter(Context context, int namesRes, int valuesRes) {
            Resources res = context.getResources();
            names = res.getStringArray(namesRes);
            values = res.getIntArray(valuesRes);
        }

        @Override
        public int indexOf(Object value) {
            // Linear search where the first match wins; a value that is not found returns 0, so
            // unknown values show the first entry. The argument must be a non-null Integer, since
            // the cast and unboxing throw otherwise.
            int index = 0;
            int current = (Integer)value;
            for (int i = 0; i < values.length; i++) {
                if (values[i] == current) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        @Override
        public Object getItem(int index) {
            // Returns the raw int from the values array, boxed as an Integer.
            return values[index];
        }

        @Override
        public void setItem(int index, Object value) {
            // not enabled
        }

        @Override
        public String getLabel(int index) {
            return names[index];
        }

        @Override
        public String[] getKeys() {
            // Returns the names array field itself, so changes made by a caller show up in this
            // adapter's labels.
            return names;
        }

        /**
         * Returns false for every index.
         */
        @Override
        public boolean isEnabled(int index) {
            return false;
        }
    }

    /**
     * Maps positions 0 to 99 to the floats position / 100, with position 0 labelled off.
     */
    final class PercentAdapter implements SettingItem.OptionRange {

        private final String offLabel;

        public PercentAdapter(Context context) {
            offLabel = context.getString(R.string.OFF);
        }

        @Override
        public int getCount() {
            // 100 positions, 0 through 99, so the top value offered is 0.99f.
            return 100;
        }

        @Override
        public String getLabel(int position) {
            // Position 0 shows the OFF string resource instead of "0%".
            return position == 0 ? offLabel : String.valueOf(position) + "%";
        }

        @Override
        public Object getValue(int position) {
            // Position 42 gives 42 / 100 = 0.42f.
            return (float)position / 100F;
        }

        @Override
        public int indexOf(Object obj) {
            // Inverse of getValue by truncation: 0.5f gives (int)(100 * 0.5) = 50. The argument
            // must be a non-null Float.
            float fValue = (Float)obj;
            return (int)(100 * fValue);
        }
    }

    /**
     * Positions stand for seconds minValue + step * position; values go in and out in milliseconds
     * while labels show seconds.
     */
    final class StepRangeAdapter implements SettingItem.OptionRange {

        private int step;
        private int minValue;
        private int maxValue;

        public StepRangeAdapter(int min, int max, int s) {
            minValue = min;
            maxValue = max;
            step = s;
        }

        @Override
        public int getCount() {
            // (60 - 5) / 5 = 11 positions for (5, 60, 5), labelled 5 through 55 sec; (1, 120, 1)
            // gives 119 positions, labelled 1 through 119 sec.
            return (maxValue - minValue) / step;
        }

        @Override
        public String getLabel(int position) {
            return String.valueOf(minValue + (step * position)) + " sec";
        }

        @Override
        public Object getValue(int position) {
            // Seconds times 1000: position 3 with (5, 60, 5) gives 5 + 15 = 20 sec, returned as
            // 20000.
            return (minValue + (step * position)) * 1000;
        }

        @Override
        public int indexOf(Object obj) {
            final int cms = (Integer)obj;
            // Integer steps: milliseconds to whole seconds, minus minValue, divided by step. A
            // value between steps truncates, so 17000 with (5, 60, 5) gives (17 - 5) / 5 = 2, the
            // "15 sec" row.
            return ((cms / 1000) - minValue) / step;
        }
    }

    /**
     * Twelve positions: the first is 1 minute, the rest are multiples of 5 minutes, all stored as
     * milliseconds.
     */
    final class MinuteStepAdapter implements SettingItem.OptionRange {

        public MinuteStepAdapter() {
        }

        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public String getLabel(int position) {
            // Position 0 shows "1 min"; positions 1 to 11 show 5 to 55 min.
            return position == 0 ? "1 min" : String.valueOf(position * 5) + " min";
        }

        @Override
        public Object getValue(int position) {
            // 60000 for position 0, otherwise 300000 times position; position 11 gives 3,300,000.
            return position == 0 ? 1000 * 60 : 1000 * 60 * 5 * position;
        }

        @Override
        public int indexOf(Object obj) {
            final int cms = (Integer)obj;
            // Anything up to one minute maps to position 0; longer values are floored to 5-minute
            // blocks, so 900000 gives 3 ("15 min") and 420000 (7 min) gives 1 ("5 min").
            return 1000 * 60 >= cms ? 0 : cms / (1000 * 60 * 5);
        }
    }

    /**
     * Three fixed modes by index: 0 is the system agent, 1 is an empty string, 2 is a custom agent
     * saved in AppPrefs. Labels come from the entries resource array.
     */
    final class UserAgentAdapter implements SettingItem.ChoiceModel {

        final String defaultUserAgent;

        String[] agentNames;
        int[] agentValues;

        String userAgent;

        public UserAgentAdapter(Context context) {
            // Read from the http.agent system property, which is null when the property is unset.
            defaultUserAgent = System.getProperty("http.agent");
            // Loads the saved custom agent so that getItem(2) can return it; it may be null when
            // none was saved.
            userAgent = AppPrefs.getCustomUserAgent();

            Resources res = context.getResources();
            agentNames = res.getStringArray(R.array.setting_stream_user_agent_entries);
            agentValues = res.getIntArray(R.array.setting_stream_user_agent_values);
        }

        @Override
        public int indexOf(Object value) {
            String sVal = (String)value;
            // A value equal to the system agent gives 0, a null or empty value gives 1, and any
            // other string counts as custom and gives 2.
            return TextUtils.equals(defaultUserAgent, sVal) ? 0 : (TextUtils.isEmpty(sVal) ? 1 : 2);
        }

        @Override
        public Object getItem(int index) {
            if (0 == index) {
                return defaultUserAgent;
            }
            if (1 == index) {
                return "";
            }
            // Custom mode returns the saved agent, or an empty string when none is saved.
            return userAgent == null ? "" : userAgent;
        }

        @Override
        public void setItem(int index, Object value) {
            // Only the custom index is writable: the value is kept in memory and persisted through
            // AppPrefs, so a later getItem(2) returns it. Writes to other indexes are ignored.
            if (2 == index) {
                userAgent = (String)value;
                AppPrefs.setCustomUserAgent(userAgent);
            }
        }

        @Override
        public String getLabel(int index) {
            return agentNames[index];
        }

        @Override
        public String[] getKeys() {
            return agentNames;
        }

        @Override
        public boolean isEnabled(int index) {
            // Only the custom entry is enabled, which matches setItem accepting writes for index 2
            // alone.
            return 2 == index;
        }
    }

    /**
     * Codes come from a string array resource, and each code at index 1 and above is shown as its
     * locale's own display name; index 0 is labelled Default.
     */
    final class LocaleAdapter implements SettingItem.ChoiceModel {

        private String[] localeCodes;
        private String[] localeNames;

        public LocaleAdapter(Context context) {
            Resources localRes = context.getResources();
            localeCodes = localRes.getStringArray(R.array.setting_app_locale_code_values);
            // names runs parallel to codes; slot 0 is always set to "Default" whatever codes[0]
            // holds, so the codes array needs at least one entry.
            localeNames = new String[localeCodes.length];

            localeNames[0] = "Default";

            for (int i = 1; i < localeCodes.length; i++) {
                String localeCode = localeCodes[i];

                // Splits on underscore: "pt_BR" gives language "pt" and country "BR"; a code with
                // no underscore gives only a language, and any tokens after the second are
                // ignored.
                StringTokenizer st = new StringTokenizer(localeCode, "_");
                String language = null;
                String country = null;
                if (st.hasMoreTokens()) {
                    language = st.nextToken();
                    if (st.hasMoreTokens()) {
                        country = st.nextToken();
                    }
                }

                final Locale locale;
                if (language != null) {
                    if (country != null) {
                        locale = new Locale(language, country);
                    } else {
                        locale = new Locale(language);
                    }
                } else {
                    // A code with no tokens, such as an empty string, falls back to the device
                    // default locale.
                    locale = Locale.getDefault();
                }

                // Each name is written in its own language, so speakers can find theirs; the first
                // character is then upper-cased so every entry starts with a capital letter.
                String displayName = locale.getDisplayName(locale);
                displayName = Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1);

                localeNames[i] = displayName;
            }
        }

        @Override
        public int indexOf(Object value) {
            int index = 0;
            String localeCode = (String)value;
            // A null or empty code means the default, so the result is 0; the search starts at 1
            // because slot 0 is the Default row, and an unknown code also gives 0.
            if (!TextUtils.isEmpty(localeCode)) {
                for (int i = 1; i < localeCodes.length; i++) {
                    if (TextUtils.equals(localeCode, localeCodes[i])) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        @Override
        public Object getItem(int index) {
            // getItem(0) returns codes[0], the raw code behind the Default label.
            return localeCodes[index];
        }

        @Override
        public void setItem(int index, Object value) {
            // not supported
        }

        @Override
        public String getLabel(int index) {
            return localeNames[index];
        }

        @Override
        public String[] getKeys() {
            return localeNames;
        }

        @Override
        public boolean isEnabled(int index) {
            // Returns false for every index.
            return false;
        }
    }

}
