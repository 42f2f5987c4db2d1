package com.bravetro.xiialive.settings;

import com.bravetro.xiialive.AppConfig;

/**
 * The user settings the screens read at start, with the defaults the settings page shows.
 */
public final class Settings2 {

    public static String getForcedLanguage() {
        return AppConfig.getSettings().getLocaleCode();
    }

    /**
     * 0 dark, 1 light, 2 original.
     */
    public static int getSkin() {
        return AppConfig.getSettings().getInt("app_skin_theme", 1);
    }

    /**
     * 0 never, 1 while plugged in, 2 always.
     */
    public static int getScreenOnMode() {
        return AppConfig.getSettings().getInt("app_screen_timeout_type", 0);
    }

    public static boolean isFullscreen() {
        return AppConfig.getSettings().getBoolean("app_fullscreen_enabled", false);
    }

    public static boolean isStartupResume() {
        return AppConfig.getSettings().getBoolean("startup_playback_resume_enabled", false);
    }
}
