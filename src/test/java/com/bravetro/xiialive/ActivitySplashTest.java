/*
 * Launches ActivitySplash the way the launcher does and checks that it initialises the app
 * (config, settings and the database) and then forwards to the right next activity. The load runs
 * as an AsyncTask whose executor is made to run inline, and the main looper is idled so posted
 * work finishes before the checks. Settings and a preference set before the launch change which
 * activity comes next and which action it carries.
 */
package com.bravetro.xiialive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Before
    public void runLoadTaskInline() {
        // Runs each AsyncTask's background work on the calling thread, so the splash's load is
        // done by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static ActivitySplash launch() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivitySplash.class.getName());
        // The launcher action and category are set because the splash is expected to behave as a
        // launcher start.
        final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void launcherLoadsTheAppAndOpensTheMainScreen() {
        // The test application is MultiDexApp, not a plain Application, so the app's own setup has
        // run.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MultiDexApp);

        final ActivitySplash splash = launch();

        assertEquals("1.0", ((TextView) splash.findViewById(R.id.tvVersionName)).getText().toString());
        assertEquals(splash.getString(R.string.splash_loading_user_data), splash.messageView.getText().toString());
        assertTrue(AppConfig.isInitialized());
        assertTrue(AppConfig.isSettingsReady());
        // The database is opened at version 9, showing that creation or upgrade ran during the
        // load.
        assertEquals(9, AppConfig.getDatabase().getVersion());

        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.bravetro.xiialive.ActivityMain", next.getComponent().getClassName());
        // A plain launch forwards with no action; compare the startup resume case below.
        assertNull(next.getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void upgradeNoticeAndStartupResumeSteerTheNextScreen() {
        // A page flag of 1 sends the splash to the upgrade screen instead of the main screen.
        AppPrefs.setUberstationsPageEnabled(1);
        // With startup resume on, the next intent carries the startupresume action, whichever
        // screen it opens.
        AppConfig.getSettings().put("startup_playback_resume_enabled", true);

        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals("com.bravetro.xiialive.ActivityUberStationsUpgrade", next.getComponent().getClassName());
        assertEquals("com.bravetro.xiialive.startupresume", next.getAction());

        // Once initialised, a second start skips the splash layout and forwards at once.
        AppPrefs.setUberstationsPageEnabled(0);
        // Only create() runs here, and that is enough for the splash to forward, because the
        // config is already set up.
        final ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).create().get();
        // A null message view shows that the splash layout was never set.
        assertNull(again.messageView);
        next = shadowOf(again).getNextStartedActivity();
        assertEquals("com.bravetro.xiialive.ActivityMain", next.getComponent().getClassName());
    }
}
