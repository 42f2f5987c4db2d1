/*
 * Keeps the app's user settings in a Tray preferences module named "user_settings" at version 1,
 * and offers typed getters that return a fixed default when a key is unset. When the module is
 * created at version 1, onCreate reads the legacy private SharedPreferences file "UserSettings"
 * and copies the values it recognises under new key names, which the getters then read. The
 * receivers in this document also read some of these keys, such as media_control_enabled and
 * player_nextprev_ctrl_action, by name through AppConfig.getUserSettings(), so renaming a key here
 * also breaks those lookups.
 */
package com.bravetro.xiialive.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.DroidLiveLite.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.grandcentrix.tray.core.TrayStorage;

/**
 * User settings kept in the "user_settings" module. On first creation the
 * legacy "UserSettings" shared preferences are copied over under the new keys.
 */
public final class UserSettings extends net.grandcentrix.tray.TrayPreferences {

    /**
     * Passes the module name, version 1 and the USER storage type to Tray; onCreate below only
     * migrates when the initialVersion it receives is 1.
     */
    public UserSettings(final Context context) {
        super(context, "user_settings", 1, TrayStorage.Type.USER);
    }
    
    @Override
    protected final void onCreate(int initialVersion) {
        // Super runs first so the module is set up before any put calls are made.
        super.onCreate(initialVersion);
        
        new StringBuilder("onCreate() -> initialVersion=").append(initialVersion);
        
        // Legacy values are copied only for a version-1 creation; any other initialVersion leaves
        // the module without migrated values.
        if (1 == initialVersion) {
            // migrate (if it exists) previous user settings
            final SharedPreferences prefs = getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            // If the legacy file does not exist, getAll gives an empty map and the loop copies
            // nothing.
            final Map<String, ?> all = prefs.getAll();
            if (all != null) {
                // Each legacy key is matched by exact name and put under its new key, and keys
                // with no branch are not copied. Every cast assumes the legacy value has that
                // type; for example, notification_volume must be a Float, and a value stored as
                // another type throws ClassCastException out of onCreate.
                for (final Map.Entry<String, ?> entry : all.entrySet()) {
                    // TextUtils.equals compares by content and tolerates null. Several keys, such
                    // as icy_metadata_enabled, keep the same name and are copied unchanged.
                    if (TextUtils.equals("home_screen_shortcuts_option", entry.getKey()))
                        put("station_shortcut_action", (Integer) entry.getValue());
                    else if (TextUtils.equals("skin_theme", entry.getKey()))
                        put("app_skin_theme", (Integer) entry.getValue());
                    else if (TextUtils.equals("animation_enabled", entry.getKey()))
                        put("app_animations_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("fullscreen_enabled", entry.getKey()))
                    	put("app_fullscreen_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("screen_timeout_option", entry.getKey()))
                        put("app_screen_timeout_type", (Integer) entry.getValue());
                    else if (TextUtils.equals("notification_theme", entry.getKey()))
                        put("sound_notification_theme", (Integer) entry.getValue());
                    else if (TextUtils.equals("notification_volume", entry.getKey()))
                        put("sound_notification_volume", (Float) entry.getValue());
                    else if (TextUtils.equals("notification_recovery_volume", entry.getKey()))
                        put("sound_notification_recover_volume", (Float) entry.getValue());
                    else if (TextUtils.equals("internal_volume_control_enabled", entry.getKey()))
                        put("internal_volume_control_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("headset_unplug_stop_enabled", entry.getKey()))
                        put("headset_unplug_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("media_remote_control_enabled", entry.getKey()))
                        put("media_control_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("bt_playback_auto_start_devices", entry.getKey()))
                        put("bt_playback_auto_start_devices", (String) entry.getValue());
                    else if (TextUtils.equals("bt_playback_auto_stop_devices", entry.getKey()))
                        put("bt_playback_auto_stop_devices", (String) entry.getValue());
                    else if (TextUtils.equals("scan_preview_duration", entry.getKey()))
                        put("station_scan_duration", (Integer) entry.getValue());
                    else if (TextUtils.equals("scan_random_enabled", entry.getKey()))
                        put("station_scan_random_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("data_guard_enabled", entry.getKey()))
                    	put("stream_data_guard_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("stream_engine", entry.getKey()))
                        put("stream_engine_type", (Integer) entry.getValue());
                    else if (TextUtils.equals("playlist_preload_enabled", entry.getKey()))
                    	put("playlist_preload_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("playback_smart_recovery_enabled", entry.getKey()))
                    	put("playback_smart_recovery_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("unlimited_retries_enabled", entry.getKey()))
                    	put("unlimited_retries_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("prebuffer_length", entry.getKey()))
                        put("stream_prebuffer_length", (Integer) entry.getValue());
                    else if (TextUtils.equals("buffer_length", entry.getKey()))
                        put("stream_rebuffer_length", (Integer) entry.getValue());
                    else if (TextUtils.equals("connect_timeout", entry.getKey()))
                        put("stream_connect_timeout", (Integer) entry.getValue());
                    else if (TextUtils.equals("read_timeout", entry.getKey()))
                        put("stream_read_timeout", (Integer) entry.getValue());
                    else if (TextUtils.equals("icy_metadata_enabled", entry.getKey()))
                        put("icy_metadata_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("scrobbling_enabled", entry.getKey()))
                    	put("lastfm_scrobbling_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("stream_cache_length", entry.getKey()))
                        put("stream_cache_length", (Integer) entry.getValue());
                    else if (TextUtils.equals("player_next_prev_ctrl", entry.getKey()))
                        put("player_nextprev_ctrl_action", (Integer) entry.getValue());
                    else if (TextUtils.equals("locale", entry.getKey()))
                        put("app_language_locale_code", (String) entry.getValue());
                    else if (TextUtils.equals("ignore_audio_focus_enabled", entry.getKey()))
                    	put("ignore_audio_focus_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("mute_notifications_enabled", entry.getKey()))
                    	put("mute_app_notifications_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("alarm_volume", entry.getKey()))
                        put("alarm_volume", (Float) entry.getValue());
                    else if (TextUtils.equals("bt_avrcp_hack_enabled", entry.getKey()))
                        put("bt_metadata_hack_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("lock_screen_ctrls_enabled", entry.getKey()))
                    	put("lock_screen_ctrls_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("startup_resume_enabled", entry.getKey()))
                        put("startup_playback_resume_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("quick_play_enabled", entry.getKey()))
                        put("quick_play_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("album_art_enabled", entry.getKey()))
                        put("global_album_art_enabled", (Boolean) entry.getValue());
                }
            }
        }
    }
    
    @Override
    protected final void onUpgrade(int oldVersion, int newVersion) {
        // Only delegates to super and converts no keys, so any future version change needs its own
        // mapping here.
        super.onUpgrade(oldVersion, newVersion);
        
        new StringBuilder("onUpgrade() -> oldVersion=").append(oldVersion).append(" newVersion=").append(newVersion);
    }

    /**
     * Unset volumes default to 0.7 here and 0.6 in the recover getter; the migration fills both
     * from the legacy Float values notification_volume and notification_recovery_volume.
     */
    public float getNotificationVolume() {
        return getFloat("sound_notification_volume", 0.7f);
    }
    
    public float getNotificationRecoverVolume() {
        return getFloat("sound_notification_recover_volume", 0.6f);
    }
    
    /**
     * Stream defaults are cache 300000, prebuffer 5000, rebuffer 10000, connect timeout 25000 and
     * read timeout 10000, each used until a value is stored.
     */
    public int getStreamCacheLength() {
        return getInt("stream_cache_length", 300000);
    }
    
    public int getStreamPrebufferLength() {
        return getInt("stream_prebuffer_length", 5000);
    }
    
    /**
     * Reads the key migrated from legacy buffer_length, not from prebuffer_length, which feeds the
     * getter above.
     */
    public int getStreamRebufferLength() {
        return getInt("stream_rebuffer_length", 10000);
    }
    
    public int getStreamConnectTimeout() {
        return getInt("stream_connect_timeout", 25000);
    }
    
    public int getStreamReadTimeout() {
        return getInt("stream_read_timeout", 10000);
    }
    
    /**
     * Defaults to 15000; the stored value comes from legacy scan_preview_duration.
     */
    public int getStationScanDuration() {
        return getInt("station_scan_duration", 15000);
    }
    
    /**
     * Splits the stored string on commas into a new set on each call; an unset key gives an empty
     * set. StringTokenizer skips empty tokens and does not trim, so "a,,b, c" yields "a", "b" and
     * " c", and repeated entries collapse into one.
     */
    public Set<String> getAutoStartDevices() {
        final Set<String> res = new HashSet<String>();
        final String addresses = getString("bt_playback_auto_start_devices", null);
        if (null != addresses) {
            final StringTokenizer toker = new StringTokenizer(addresses, ",");
            while (toker.hasMoreTokens())
                res.add(toker.nextToken());
        }
        return res;
    }

    /**
     * Same parsing as getAutoStartDevices, applied to the auto-stop list.
     */
    public Set<String> getAutoStopDevices() {
        final Set<String> res = new HashSet<String>();
        final String addresses = getString("bt_playback_auto_stop_devices", null);
        if (null != addresses) {
            final StringTokenizer toker = new StringTokenizer(addresses, ",");
            while (toker.hasMoreTokens())
                res.add(toker.nextToken());
        }
        return res;
    }
    
    /**
     * Defaults to 0.75 when unset; migrated from the legacy alarm_volume Float.
     */
    public float getAlarmVolume() {
        return getFloat("alarm_volume", 0.75f);
    }
    
    /**
     * The fade, snooze and timeout keys are not part of the migration, so they return their
     * defaults until they are written elsewhere. Fade is 60000 (one minute), snooze is 600000 (ten
     * minutes) and timeout is 2700000.
     */
    public int getAlarmFadeDuration() {
        return getInt("alarm_fade_duration", 60000);
    }
    
    public int getAlarmSnoozeDuration() {
        return getInt("alarm_snooze_duration", 600000);
    }
    
    public int getAlarmTimeoutDuration() {
        return getInt("alarm_timeout_duration", 45 * 60 * 1000); // 45 minutes
    }
    
    /**
     * Filled from the legacy locale key during migration.
     */
    public String getLocaleCode() {
        return getString("app_language_locale_code", "");
    }
    
    /**
     * Maps the stored theme number to a dialog style: 0 or 2 gives DialogTheme_Dark, while 1 (the
     * default) or any other value keeps DialogTheme_Light. For example, a stored 2 returns
     * R.style.DialogTheme_Dark.
     */
    public int getSkinThemeResId() {
        int res = R.style.DialogTheme_Light;
        
        final int value = getInt("app_skin_theme", 1);
        switch (value) {
            case 0:
            case 2:
                res = R.style.DialogTheme_Dark;
                break;
        }
        
        return res;
    }
    
    /**
     * stream_user_agent is not migrated. When it is unset, the value of the system property
     * http.agent is used instead, which may itself be null.
     */
    public String getUserAgent() {
        return getString("stream_user_agent", System.getProperty("http.agent"));
    }

}
