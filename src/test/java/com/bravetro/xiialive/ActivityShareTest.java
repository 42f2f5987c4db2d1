/*
 * Drives ActivityShare with the station, song title and artist extras and checks the message shown
 * in its edit box and what each share button does. With no Facebook or Twitter login available,
 * the social buttons end in toasts, while the More button hands the text to the system share
 * chooser and closes the screen. The second test checks how long titles and artists are shortened,
 * that each tab keeps its own draft, and that a request with nothing to share is refused.
 */
package com.bravetro.xiialive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.share.TwitterAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityShareTest {

    /**
     * setup() runs the activity through create, start and resume, so the message is already filled
     * in when the test reads it.
     */
    private static ActivityShare share(String station, String title, String artist) {
        final Intent intent = new Intent().putExtra("station_name", station)
                .putExtra("song_title", title).putExtra("song_artist", artist);
        return Robolectric.buildActivity(ActivityShare.class, intent).setup().get();
    }

    private static String message(Activity activity) {
        return ((EditText) activity.findViewById(R.id.shareMessage)).getText().toString();
    }

    @Test
    public void songGoesToTheShareSheetWhileFacebookAndTwitterAreNotSignedIn() {
        // With no station, the message is built from the song alone.
        final ActivityShare activity = share(null, "So What", "Miles Davis");
        assertEquals("Listening to So What by Miles Davis", message(activity));

        activity.findViewById(R.id.btnShareFacebook).performClick();
        assertEquals("Error logging in to Facebook!", ShadowToast.getTextOfLatestToast());
        // A failed login leaves the Facebook button unselected, so Facebook is not a share target.
        assertFalse(activity.findViewById(R.id.btnShareFacebook).isSelected());

        activity.findViewById(R.id.btnShareTwitter).performClick();
        // Twitter sign-in goes through TwitterAuthActivity started for a result, which the test
        // answers itself below.
        final ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TwitterAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        // A cancelled result with no data stands for a sign-in the user backed out of.
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Not signed in!", ShadowToast.getTextOfLatestToast());
        // With neither network signed in, the share button stays disabled.
        assertFalse(activity.findViewById(R.id.btnShare).isEnabled());

        activity.findViewById(R.id.btnShareMore).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the subject and text
        // are read from that inner intent.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check this song out!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listening to So What by Miles Davis", send.getStringExtra(Intent.EXTRA_TEXT));
        // Handing off to the chooser also finishes the share screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagesFitTheTweetBudgetAndTabsKeepTheirDrafts() {
        final String title = "t".repeat(200);
        final String artist = "a".repeat(20);
        final ActivityShare activity = share("Jazz FM", title, artist);
        // Both tabs: the song tab is shown first; the title leaves room for 15 artist characters.
        final String song = message(activity);
        // Both parts are cut and end with a one-character ellipsis: 89 title characters plus the
        // ellipsis, and 14 artist characters plus the ellipsis (the 15 in the comment), so the
        // message is 13 + 90 + 4 + 15 = 122 characters long.
        assertEquals("Listening to " + "t".repeat(89) + "… by " + "a".repeat(14) + "…", song);

        ((EditText) activity.findViewById(R.id.shareMessage)).setText("edited song");
        activity.findViewById(R.id.tabStations).performClick();
        // The station tab shows its own text, not the edited song draft.
        assertEquals("Listening to Jazz FM", message(activity));
        activity.findViewById(R.id.tabSongs).performClick();
        // Going back to the song tab restores the typed draft rather than rebuilding the message.
        assertEquals("edited song", message(activity));

        // Neither a station nor a song: nothing to share.
        final ActivityShare empty = share("", null, "");
        assertEquals("Invalid share request!", ShadowToast.getTextOfLatestToast());
        // The refusal also finishes the activity, after the toast.
        assertTrue(empty.isFinishing());
    }
}
