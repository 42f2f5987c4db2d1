/*
 * Exercises the add-filter dialog of MenuBarDrawer against a full MenuOptions model. The test puts
 * the model and its config arrays into the drawer's fields and rebuilds the rows. It opens the
 * dialog by clicking the add button and picks entries by list position through the latest dialog's
 * shadow. Picks only change options.pending; the model's listener hears of them only when commit
 * runs.
 */
package com.bravetro.xiialive.widget.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.android.DroidLiveLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The drawer offers only the filters not shown yet; quality and bitrate ranges need the full version. */
@RunWith(RobolectricTestRunner.class)
public class MenuBarDrawerTest {

    /**
     * Holds the drawer's onPremiumRequired calls and the model's change callback in the order they
     * fire.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each click opens a new dialog, so the list is looked up in the most recent one every time.
     */
    private static ListView addFilterChoices(MenuBarDrawer drawer) {
        drawer.findViewById(R.id.menubar_add_filter).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    @Test
    public void addingFiltersExcludesShownOnesAndThePremiumOnesAskForThePurchase() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_Skin_Dark);
        MenuBarDrawer drawer = new MenuBarDrawer(activity);
        drawer.setOnDrawerListener(new MenuBarDrawer.MenuBarDrawerListener() {
            @Override
            public void onScanRequested(int mediaType) {
            }

            @Override
            public void onPremiumRequired() {
                events.add("premium");
            }
        });
        MenuOptions options = MenuOptions.createFull(() -> events.add("changed"));
        drawer.filterModel = options;
        // Filter ids and label ids come from the model's config, so positions in the drawer's list
        // line up with MenuOptions indices.
        drawer.filterOptions.optionIds = options.config.filterValues;
        drawer.filterOptions.optionValues = options.config.filterLabelIds;
        drawer.rebuildItems();
        assertNull(drawer.findViewById(R.id.menubar_filter_audio_format));

        ListView choices = addFilterChoices(drawer);
        // With no filter row shown yet, all five filters are offered.
        assertEquals(5, choices.getAdapter().getCount());
        shadowOf(choices).performItemClick(0);
        // Choice 0 needs the full version: it only raises onPremiumRequired and leaves
        // audioQuality unset at -1.
        assertEquals(List.of("premium"), events);
        assertEquals(-1, options.pending.audioQuality);

        shadowOf(addFilterChoices(drawer)).performItemClick(1);
        // Choice 1 sets the audio format filter to index 0 and adds a row for it, after which the
        // dialog offers one choice fewer.
        assertEquals(0, options.pending.audioFormat);
        assertNotNull(drawer.findViewById(R.id.menubar_filter_audio_format));
        assertEquals(4, addFilterChoices(drawer).getAdapter().getCount());

        drawer.findViewById(R.id.menubar_filter_audio_format).performClick();
        // A click on the new row opens its value list; item 1 selects the format whose config
        // entry is audio/aac.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(1);
        assertEquals("audio/aac", options.config.audioFormats[options.pending.audioFormat]);
        // Only commit reaches the model's listener, so changed is logged once, after premium.
        options.commit();
        assertEquals(List.of("premium", "changed"), events);
        assertEquals("audio/aac", options.getAudioFormat());
    }
}
