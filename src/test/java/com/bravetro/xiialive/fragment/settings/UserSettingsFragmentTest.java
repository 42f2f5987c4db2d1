/*
 * A Robolectric test that opens the settings page of the main activity and moves through its
 * screens by clicking rows of one RecyclerView, found by item id. screen waits until the item at
 * position 0 has a given id, which tells which screen is shown, and row lays the list out and
 * returns the row for an id. The test edits a switch and a choice, reopens the screen to read the
 * choice back, opens the alarms and Bluetooth child screens, and presses back until the root
 * refuses it.
 */
package com.bravetro.xiialive.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.fragment.UserDataFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings page of the main screen: each screen lists its items and an edit is kept. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsFragmentTest {

    private UserSettingsFragment page;
    private RecyclerView list;

    /** Waits until the list shows the screen whose first item is firstId. */
    private void screen(int firstId) {
        // The root screen's first item is the alarms row, so waiting for that id means the root is
        // shown.
        UserDataFragmentTest.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemId(0) == firstId);
    }

    /** The laid-out row of the item with that id. */
    private View row(int itemId) {
        // Items are matched by stable id, not position, so a screen whose rows move still
        // resolves.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == itemId) {
                // Exact measure and layout at 480 by 8000 bind the rows;
                // findViewHolderForAdapterPosition only finds a holder for a row that is laid out.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 8000);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Reached when no item on the current screen has that id.
        throw new AssertionError("no item " + itemId);
    }

    @Test
    public void screensListTheirItemsAndEditedValuesAreSavedAndReadBack() {
        ActivityMain activity = UserDataFragmentTest.launch();
        int index = activity.pagerAdapter.registry.indexOf(102);
        activity.showPage(index, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        page = (UserSettingsFragment) activity.pagerAdapter.getCachedFragment(index);
        list = page.getView().findViewById(R.id.list);
        screen(R.id.setting_screen_alarms);

        row(R.id.setting_screen_general).performClick();
        screen(R.id.setting_item_app_animation);
        assertEquals(activity.getString(R.string.settings_item_general),
                ((TextView) page.getView().findViewById(R.id.header)).getText().toString());
        // The saved value is read with the same default of true before the click, so the check
        // works whichever way it starts.
        boolean animations = AppConfig.getSettings().getBoolean("app_animations_enabled", true);
        ViewGroup animationRow = (ViewGroup) row(R.id.setting_item_app_animation).findViewById(R.id.title).getParent();
        // The fourth child of the view holding the title is clicked, and the saved value must
        // flip.
        animationRow.getChildAt(3).performClick();
        assertEquals(!animations, AppConfig.getSettings().getBoolean("app_animations_enabled", true));

        row(R.id.setting_item_app_screen_timeout).findViewById(R.id.selector).performClick();
        // The selector opens a dialog whose list holds the choices; picking position 2 saves 2
        // under app_screen_timeout_type.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(choices).performItemClick(2);
        assertEquals(2, AppConfig.getSettings().getInt("app_screen_timeout_type", 0));

        // Back from a screen returns true and shows the root again.
        assertTrue(page.onBackPressed());
        screen(R.id.setting_screen_alarms);
        row(R.id.setting_screen_general).performClick();
        screen(R.id.setting_item_app_animation);
        // Reopening the screen shows entry 2 of the choices array, so the saved value is read
        // back, not just kept in the view.
        assertEquals(activity.getResources().getStringArray(R.array.setting_screen_timeout_type_entries)[2],
                ((TextView) row(R.id.setting_item_app_screen_timeout).findViewById(R.id.selector)).getText().toString());

        assertTrue(page.onBackPressed());
        screen(R.id.setting_screen_alarms);
        row(R.id.setting_screen_alarms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Alarms open as a child fragment tagged fragment_setting_screen whose view is itself a
        // RecyclerView.
        AlarmSettingsFragment alarms = (AlarmSettingsFragment) page.getChildFragmentManager()
                .findFragmentByTag("fragment_setting_screen");
        RecyclerView alarmList = (RecyclerView) alarms.getView();
        UserDataFragmentTest.waitFor(() -> alarmList.getAdapter().getItemCount() > 0);
        assertTrue(page.onBackPressed());
        screen(R.id.setting_screen_alarms);

        row(R.id.setting_screen_app_control).performClick();
        // The app control screen fills its items later, so the wait looks for the Bluetooth row at
        // any position.
        UserDataFragmentTest.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (list.getAdapter().getItemId(i) == R.id.setting_screen_bt_options) return true;
            }
            return false;
        });
        row(R.id.setting_screen_bt_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Bluetooth screen replaces the child fragment under the same tag.
        assertTrue(page.getChildFragmentManager().findFragmentByTag("fragment_setting_screen")
                instanceof BluetoothSettingsFragment);
        // The first back closes the Bluetooth screen.
        assertTrue(page.onBackPressed());
        // the app control screen's load ends (and drops the options) before the next back
        UserDataFragmentTest.waitFor(() -> page.getChildFragmentManager()
                .findFragmentByTag("fragment_setting_screen") == null);
        // The second back returns to the root, and a third at the root returns false.
        assertTrue(page.onBackPressed());
        screen(R.id.setting_screen_alarms);
        assertFalse(page.onBackPressed());
    }
}
