/*
 * Seeds the legacy UserSettings shared-preferences file before anything reads settings, then
 * checks that Settings2 and AppConfig report the migrated values. It also checks that skin value 0
 * selects the dark app and dialog themes, and that keys absent from the old file keep their
 * defaults.
 */
package com.bravetro.xiialive.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.settings.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void legacySettingsMoveToTheNewKeysOnFirstUseAndSteerTheSkin() {
        // commit rather than apply writes synchronously, so the legacy values are on disk before
        // the first Settings2 read moves them to the new keys.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putInt("skin_theme", 0)
                .putBoolean("startup_resume_enabled", true)
                .putString("locale", "pt_BR")
                .putInt("scan_preview_duration", 20000)
                .commit();

        assertEquals(0, Settings2.getSkin());
        assertTrue(Settings2.isStartupResume());
        assertEquals("pt_BR", Settings2.getForcedLanguage());
        assertEquals(20000, AppConfig.getInstance().getScanTimeoutMs());
        assertEquals(R.style.Theme_Skin_Dark, AppConfig.getInstance().getThemeResId());
        assertEquals(R.style.DialogTheme_Dark, AppConfig.getInstance().getDialogTheme());
        // Keys the old store never had keep their defaults.
        assertEquals(600000, AppConfig.getInstance().getSnoozeMillis());
        assertEquals(0, Settings2.getScreenOnMode());
    }
}
