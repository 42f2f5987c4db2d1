package com.bravetro.xiialive.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.DroidLiveLite.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.grandcentrix.tray.a.j;

/**
 * User settings kept in the "user_settings" module. On first creation the
 * legacy "UserSettings" shared preferences are copied over under the new keys.
 */
public final class UserSettings extends net.grandcentrix.tray.b_2 {

    public UserSettings(final Context context) {
        super(context, "user_settings", 1, j.a_2.USER);
    }
    
    @Override
    protected final void a(int initialVersion) {
        super.a(initialVersion);
        
        new StringBuilder("onCreate() -> initialVersion=").append(initialVersion);
        
        if (1 == initialVersion) {
            // migrate (if it exists) previous user settings
            final SharedPreferences prefs = r().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            final Map<String, ?> all = prefs.getAll();
            if (all != null) {
                for (final Map.Entry<String, ?> entry : all.entrySet()) {
                    if (TextUtils.equals("home_screen_shortcuts_option", entry.getKey()))
                        b("station_shortcut_action", (Integer) entry.getValue());
                    else if (TextUtils.equals("skin_theme", entry.getKey()))
                        b("app_skin_theme", (Integer) entry.getValue());
                    else if (TextUtils.equals("animation_enabled", entry.getKey()))
                        b("app_animations_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("fullscreen_enabled", entry.getKey()))
                    	b("app_fullscreen_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("screen_timeout_option", entry.getKey()))
                        b("app_screen_timeout_type", (Integer) entry.getValue());
                    else if (TextUtils.equals("notification_theme", entry.getKey()))
                        b("sound_notification_theme", (Integer) entry.getValue());
                    else if (TextUtils.equals("notification_volume", entry.getKey()))
                        b("sound_notification_volume", (Float) entry.getValue());
                    else if (TextUtils.equals("notification_recovery_volume", entry.getKey()))
                        b("sound_notification_recover_volume", (Float) entry.getValue());
                    else if (TextUtils.equals("internal_volume_control_enabled", entry.getKey()))
                        b("internal_volume_control_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("headset_unplug_stop_enabled", entry.getKey()))
                        b("headset_unplug_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("media_remote_control_enabled", entry.getKey()))
                        b("media_control_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("bt_playback_auto_start_devices", entry.getKey()))
                        b("bt_playback_auto_start_devices", (String) entry.getValue());
                    else if (TextUtils.equals("bt_playback_auto_stop_devices", entry.getKey()))
                        b("bt_playback_auto_stop_devices", (String) entry.getValue());
                    else if (TextUtils.equals("scan_preview_duration", entry.getKey()))
                        b("station_scan_duration", (Integer) entry.getValue());
                    else if (TextUtils.equals("scan_random_enabled", entry.getKey()))
                        b("station_scan_random_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("data_guard_enabled", entry.getKey()))
                    	b("stream_data_guard_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("stream_engine", entry.getKey()))
                        b("stream_engine_type", (Integer) entry.getValue());
                    else if (TextUtils.equals("playlist_preload_enabled", entry.getKey()))
                    	b("playlist_preload_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("playback_smart_recovery_enabled", entry.getKey()))
                    	b("playback_smart_recovery_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("unlimited_retries_enabled", entry.getKey()))
                    	b("unlimited_retries_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("prebuffer_length", entry.getKey()))
                        b("stream_prebuffer_length", (Integer) entry.getValue());
                    else if (TextUtils.equals("buffer_length", entry.getKey()))
                        b("stream_rebuffer_length", (Integer) entry.getValue());
                    else if (TextUtils.equals("connect_timeout", entry.getKey()))
                        b("stream_connect_timeout", (Integer) entry.getValue());
                    else if (TextUtils.equals("read_timeout", entry.getKey()))
                        b("stream_read_timeout", (Integer) entry.getValue());
                    else if (TextUtils.equals("icy_metadata_enabled", entry.getKey()))
                        b("icy_metadata_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("scrobbling_enabled", entry.getKey()))
                    	b("lastfm_scrobbling_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("stream_cache_length", entry.getKey()))
                        b("stream_cache_length", (Integer) entry.getValue());
                    else if (TextUtils.equals("player_next_prev_ctrl", entry.getKey()))
                        b("player_nextprev_ctrl_action", (Integer) entry.getValue());
                    else if (TextUtils.equals("locale", entry.getKey()))
                        b("app_language_locale_code", (String) entry.getValue());
                    else if (TextUtils.equals("ignore_audio_focus_enabled", entry.getKey()))
                    	b("ignore_audio_focus_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("mute_notifications_enabled", entry.getKey()))
                    	b("mute_app_notifications_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("alarm_volume", entry.getKey()))
                        b("alarm_volume", (Float) entry.getValue());
                    else if (TextUtils.equals("bt_avrcp_hack_enabled", entry.getKey()))
                        b("bt_metadata_hack_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("lock_screen_ctrls_enabled", entry.getKey()))
                    	b("lock_screen_ctrls_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("startup_resume_enabled", entry.getKey()))
                        b("startup_playback_resume_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("quick_play_enabled", entry.getKey()))
                        b("quick_play_enabled", (Boolean) entry.getValue());
                    else if (TextUtils.equals("album_art_enabled", entry.getKey()))
                        b("global_album_art_enabled", (Boolean) entry.getValue());
                }
            }
        }
    }
    
    @Override
    protected final void a(int oldVersion, int newVersion) {
        super.a(oldVersion, newVersion);
        
        new StringBuilder("onUpgrade() -> oldVersion=").append(oldVersion).append(" newVersion=").append(newVersion);
    }

    public float getNotificationVolume() {
        return a("sound_notification_volume", 0.7f);
    }
    
    public float getNotificationRecoverVolume() {
        return a("sound_notification_recover_volume", 0.6f);
    }
    
    public int getStreamCacheLength() {
        return a("stream_cache_length", 300000);
    }
    
    public int getStreamPrebufferLength() {
        return a("stream_prebuffer_length", 5000);
    }
    
    public int getStreamRebufferLength() {
        return a("stream_rebuffer_length", 10000);
    }
    
    public int getStreamConnectTimeout() {
        return a("stream_connect_timeout", 25000);
    }
    
    public int getStreamReadTimeout() {
        return a("stream_read_timeout", 10000);
    }
    
    public int getStationScanDuration() {
        return a("station_scan_duration", 15000);
    }
    
    public Set<String> getAutoStartDevices() {
        final Set<String> res = new HashSet<String>();
        final String addresses = a("bt_playback_auto_start_devices", null);
        if (null != addresses) {
            final StringTokenizer toker = new StringTokenizer(addresses, ",");
            while (toker.hasMoreTokens())
                res.add(toker.nextToken());
        }
        return res;
    }

    public Set<String> getAutoStopDevices() {
        final Set<String> res = new HashSet<String>();
        final String addresses = a("bt_playback_auto_stop_devices", null);
        if (null != addresses) {
            final StringTokenizer toker = new StringTokenizer(addresses, ",");
            while (toker.hasMoreTokens())
                res.add(toker.nextToken());
        }
        return res;
    }
    
    public float getAlarmVolume() {
        return a("alarm_volume", 0.75f);
    }
    
    public int getAlarmFadeDuration() {
        return a("alarm_fade_duration", 60000);
    }
    
    public int getAlarmSnoozeDuration() {
        return a("alarm_snooze_duration", 600000);
    }
    
    public int getAlarmTimeoutDuration() {
        return a("alarm_timeout_duration", 45 * 60 * 1000); // 45 minutes
    }
    
    public String getLocaleCode() {
        return a("app_language_locale_code", "");
    }
    
    public int getSkinThemeResId() {
        int res = R.style.DialogTheme_Light;
        
        final int value = a("app_skin_theme", 1);
        switch (value) {
            case 0:
            case 2:
                res = R.style.DialogTheme_Dark;
                break;
        }
        
        return res;
    }
    
    public String getUserAgent() {
        return a("stream_user_agent", System.getProperty("http.agent"));
    }

}
