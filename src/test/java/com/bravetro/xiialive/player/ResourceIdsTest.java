/*
 * Confirms under Robolectric that the ids in ResourceIds.Strings resolve to the expected text,
 * including one with a format argument, and that its error_http_502 id yields the same string as
 * the app's own R class.
 */
package com.bravetro.xiialive.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void fixedStringIdsResolveToTheirStrings() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Connecting…", app.getString(ResourceIds.Strings.state_connecting));
        assertEquals("Buffering 40%", app.getString(ResourceIds.Strings.state_buffering_percent, 40));
        assertEquals(app.getString(com.android.DroidLiveLite.R.string.error_http_502),
                app.getString(ResourceIds.Strings.error_http_502));
    }
}
