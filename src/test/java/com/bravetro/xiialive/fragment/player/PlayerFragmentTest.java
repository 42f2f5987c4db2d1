/*
 * Robolectric tests that launch the main activity, show the player page and call its update
 * methods directly, checking the status text, the play button's drawable level, whether the seek
 * bar is enabled, and the song title lines. A second test hides the player, clears the activity's
 * media info and adds a favorite station through the content resolver, checking the fragment is
 * still added after the change is delivered.
 */
package com.bravetro.xiialive.fragment.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.fragment.UserDataFragmentTest;
import com.bravetro.xiialive.provider.UserDataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the player page turns the engine's states and the song metadata into what it shows. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    /**
     * Page 101 is the player; idling the main looper lets the fragment and its view be created
     * before the cast.
     */
    private static PlayerFragment showPlayer(ActivityMain activity) {
        int index = activity.pagerAdapter.registry.indexOf(101);
        activity.showPage(index, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (PlayerFragment) activity.pagerAdapter.getCachedFragment(index);
    }

    @Test
    public void engineStatesMapToPlayingPausedAndStoppedAndAnArtistAloneTakesTheTitleLine() {
        ActivityMain activity = UserDataFragmentTest.launch();
        PlayerFragment player = showPlayer(activity);
        View page = player.getView();
        TextView status = page.findViewById(R.id.playbackStatus);
        ImageButton play = page.findViewById(R.id.btnPlay);
        View seek = page.findViewById(R.id.seek);

        // A message shows upper-cased as the status; state 3 sets the play button's level to 1 and
        // leaves seek enabled.
        player.updatePlaybackState(3, "Buffering 40%");
        assertEquals("BUFFERING 40%", status.getText().toString());
        assertEquals(1, play.getDrawable().getLevel());
        assertTrue(seek.isEnabled());

        player.updatePlaybackState(6, "Paused");
        assertEquals(0, play.getDrawable().getLevel());
        assertTrue(seek.isEnabled());

        // With a null message, state 8 shows the stopped text upper-cased and disables seek.
        player.updatePlaybackState(8, null);
        assertEquals(activity.getString(R.string.state_stopped).toUpperCase(), status.getText().toString());
        assertFalse(seek.isEnabled());

        player.updatePlaybackState(5, null);
        // State 5 with no message leaves the status empty.
        assertEquals("", status.getText().toString());

        Bundle song = new Bundle();
        song.putString("artist", "Miles Davis");
        // A bundle with only an artist puts it on the first title line and hides the second.
        player.updateTrackInfo(song);
        assertEquals("Miles Davis", ((TextView) page.findViewById(R.id.songTitle1)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.songTitle2).getVisibility());
    }

    @Test
    public void aFavoriteChangeWhileTheHiddenPlayerHasNoMediaDoesNotCrash() {
        ActivityMain activity = UserDataFragmentTest.launch();
        PlayerFragment player = showPlayer(activity);
        // The player is marked hidden and the activity holds no media info when the favorites
        // change.
        player.setUserVisibleHint(false);
        activity.mediaInfo = null;

        Station station = new Station();
        station.title = "Jazz FM";
        station.playlistUrl = "http://127.0.0.1:8000/jazz";
        assertTrue(UserDataContract.FavoriteStations.addFavoriteStation(activity.getContentResolver(), station) > 0);
        // Idling delivers the change made through the content resolver to the page.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isAdded());
    }
}
