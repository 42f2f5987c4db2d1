/*
 * Checks that launching ActivitySplash starts ConfigService, which fetches the app config from a
 * local SyncServer stub built from an accounts file. The service saves the result into the
 * app_config preferences and then stops itself. Later ConfigService.start calls are throttled by
 * FetchThrottle's last fetch time: no start within a day, and a new one once that time is more
 * than a day old.
 */
package com.bravetro.xiialive.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bravetro.xiialive.ActivitySplash;
import com.bravetro.xiialive.common.FetchThrottle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    @Test
    public void appStartFetchesTheConfigWhenDueAndNotAgainWithinADay() throws Exception {
        // AsyncTasks run inline, so the fetch completes inside startCommand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final SyncServer server = new SyncServer(new File("stubs/syncserver/accounts.txt"));
        server.use();
        final Application app = RuntimeEnvironment.getApplication();

        final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Idling runs the splash's posted work, which starts the config service.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ConfigService.class.getName(), start.getComponent().getClassName());
        // The service is run by hand with the intent the splash started, flags 0 and start id 1.
        final ConfigService service = Robolectric.buildService(ConfigService.class, start).create().startCommand(0, 1).get();
        server.stop();

        final SharedPreferences config = app.getSharedPreferences("app_config", 0);
        assertEquals("7", config.getString("rate_prompt_days", null));
        assertFalse(config.contains("promo"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Not again before the day is over; then again.
        ConfigService.start(splash);
        assertNull(shadowOf(app).getNextStartedService());
        // One millisecond more than a day back makes the throttle let the next start through.
        FetchThrottle.setLastFetchTime(System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1);
        ConfigService.start(splash);
        assertEquals(ConfigService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
