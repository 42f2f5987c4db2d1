/*
 * Checks, under Robolectric with the app's string resources, how ErrorMessages turns player error
 * codes into user text and which integers isErrorCode accepts: some codes map to their own
 * strings, shared messages embed the code, and unknown codes fall back to the internal-error
 * string formatted with that code.
 */
package com.bravetro.xiialive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.DroidLiveLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    @Test
    public void playerCodesMapToTheUsersMessages() {
        Context c = RuntimeEnvironment.getApplication();

        assertEquals(c.getString(R.string.error_server_full), ErrorMessages.getErrorMessage(c, -41));
        assertEquals(c.getString(R.string.error_http_401), ErrorMessages.getErrorMessage(c, -46));
        // codes sharing one message show the code
        assertTrue(ErrorMessages.getErrorMessage(c, -207).contains("-207"));
        // Taking the -16 message and swapping its code for -219 must give the -219 message, so the
        // two codes share one template that differs only in the embedded number.
        assertEquals(ErrorMessages.getErrorMessage(c, -16).replace("-16", "-219"), ErrorMessages.getErrorMessage(c, -219));
        assertEquals("http 4xx", ErrorMessages.getErrorMessage(c, -59));
        // an unknown code, positive ones included, is an internal error with its code
        assertEquals(c.getString(R.string.error_internal_error, 8), ErrorMessages.getErrorMessage(c, 8));

        assertFalse(ErrorMessages.isErrorCode(0));
        assertFalse(ErrorMessages.isErrorCode(8));
        assertTrue(ErrorMessages.isErrorCode(-41));
    }
}
