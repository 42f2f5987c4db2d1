/*
 * Tests MenuOptions, which keeps each menu choice twice: pending values edited by the setters, and
 * applied values that commit copies over and the getters read. Settings load from a JSON string
 * and save back to one, and values that match no entry fall to unset. The bitrate filters and
 * audio quality clear one another while pending. The change listener may be null and fires only
 * when commit changes something.
 */
package com.bravetro.xiialive.widget.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list menu keeps indices, saves values, and tells its listener only about real changes. */
@RunWith(RobolectricTestRunner.class)
public class MenuOptionsTest {

    /**
     * Counts listener calls for one test; each test instance starts it at 0.
     */
    private int changes;

    @Test
    public void savedValuesComeBackAndUnknownOnesFallToUnset() throws Exception {
        MenuOptions options = MenuOptions.createFull(null);
        options.loadSettings2("{\"groupBy\":1,\"sortOrder\":0,\"sortDirection\":0,"
                + "\"audioFormat\":\"audio/aac\",\"bitrate\":128,\"minBitrate\":100}");

        assertEquals(1, options.getGroupBy());
        assertEquals(0, options.getSortOrder());
        // The saved sortOrder 0 reads back as 0 through getSortOrder while applied holds index 2,
        // so the getters map indices back to values.
        assertEquals(2, options.applied.sortOrder);
        assertEquals("audio/aac", options.getAudioFormat());
        assertEquals(128, options.getBitrate());
        // 100 matches no entry, so the minimum bitrate falls to -1 and is then left out of the
        // saved JSON.
        assertEquals(-1, options.getMinBitrate());

        JSONObject saved = new JSONObject(options.saveSettings2());
        assertEquals(0, saved.getInt("sortOrder"));
        assertEquals(128, saved.getInt("bitrate"));
        assertEquals(false, saved.has("minBitrate"));

        // Text that does not parse resets the loaded values: grouping goes back to 0 and the audio
        // format to null.
        options.loadSettings2("not json");
        assertEquals(0, options.getGroupBy());
        assertNull(options.getAudioFormat());
    }

    @Test
    public void filtersExcludeEachOtherAndCommitNotifiesOnlyOnChange() {
        MenuOptions options = MenuOptions.createFull(new MenuOptions.OnChangeListener() {
            @Override
            public void onChanged() {
                changes++;
            }
        });
        // A commit with nothing pending does not notify.
        options.commit();
        assertEquals(0, changes);

        // Setting audio quality clears the pending bitrate, and setting a minimum bitrate clears
        // the pending audio quality.
        options.setBitrate(11);
        options.setAudioQuality(1);
        assertEquals(-1, options.pending.bitrate);
        options.setMinBitrate(7);
        assertEquals(-1, options.pending.audioQuality);
        options.commit();
        assertEquals(1, changes);
        // The index 7 given to setMinBitrate reads back as the value 64 after commit.
        assertEquals(64, options.getMinBitrate());

        options.pending.groupBy = 1;
        // cancel keeps the grouping written straight into pending but drops the pending minimum
        // bitrate, so the next commit is a change that clears the applied minimum.
        options.cancel();
        assertEquals(1, options.pending.groupBy);
        assertEquals(-1, options.pending.minBitrate);
        options.commit();
        assertEquals(2, changes);
        assertEquals(-1, options.getMinBitrate());
    }

    @Test
    public void hiddenSortStaysHiddenAndCommitNeedsNoListener() {
        MenuOptions options = MenuOptions.createFull(null);
        // Sort starts hidden in a full menu, and setSortHidden switches it both ways.
        assertFalse(options.isSortVisible());
        options.setSortHidden(false);
        assertTrue(options.isSortVisible());
        options.setSortHidden(true);
        assertFalse(options.isSortVisible());

        // With a null listener, commit still applies the choice.
        options.setAudioFormat(1);
        options.commit();
        assertEquals("audio/aac", options.getAudioFormat());
    }
}
