/*
 * Launches RedirectActivity with the play-shortcut intent that CreateShortcutActivity produces and
 * checks what it starts. By default it starts a PLAYBACK_START service intent with the station's
 * title, url and split cache list, then opens ActivityMain. With station_shortcut_action set to 1
 * it starts playback alone, and any other intent only opens the main screen.
 */
package com.bravetro.xiialive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPlayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the full lifecycle in one call; the intents it starts are read from the application's
     * shadow afterwards.
     */
    private RedirectActivity launch(Intent intent) {
        return Robolectric.buildActivity(RedirectActivity.class, intent).setup().get();
    }

    /**
     * The same extras the shortcut creator writes, with playlist_cache as one comma-separated
     * string of two urls.
     */
    private static Intent shortcut() {
        return new Intent("com.bravetro.xiialive.intent.action.PLAY_SHORTCUT").putExtra("title", "Talk One")
                .putExtra("uri", "http://127.0.0.1:8000/talk.pls").putExtra("mime", "audio/x-scpls")
                .putExtra("playlist_cache", "http://127.0.0.1:8000/a,http://127.0.0.1:8000/b");
    }

    @Test
    public void shortcutPlaysItsStationAndOpensThePlayer() {
        final RedirectActivity activity = launch(shortcut());
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.bravetro.xiialive.intent.action.PLAYBACK_START", play.getAction());
        assertEquals("Talk One", play.getStringExtra("media_title"));
        assertEquals("http://127.0.0.1:8000/talk.pls", play.getStringExtra("uri"));
        // The comma-separated cache string arrives split into a two-element string array.
        assertArrayEquals(new String[] {"http://127.0.0.1:8000/a", "http://127.0.0.1:8000/b"},
                play.getStringArrayExtra("playlist_cache"));
        final Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        // request_type is 2 when a shortcut starts playback and 1 for a plain MAIN launch, as the
        // second test shows.
        assertEquals(2, main.getIntExtra("request_type", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutSettingPlaysWithoutTheMainScreenAndOtherIntentsOpenHome() {
        // With this setting at 1 the service is started but no activity is opened.
        AppConfig.getPrefs().put("station_shortcut_action", 1);
        launch(shortcut());
        assertEquals("com.bravetro.xiialive.intent.action.PLAYBACK_START", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        launch(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("request_type", 0));
    }
}
