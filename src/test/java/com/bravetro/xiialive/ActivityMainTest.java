package com.bravetro.xiialive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.IContentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.dialog.DirPickerDialog;
import com.bravetro.xiialive.dialog.UnlockDialog;
import com.bravetro.xiialive.fragment.HomeFragment;
import com.bravetro.xiialive.fragment.UserDataFragment;
import com.bravetro.xiialive.fragment.dir.BrowseDirFragment;
import com.bravetro.xiialive.fragment.dir.DirSearchFragment;
import com.bravetro.xiialive.fragment.player.PlayerFragment3;
import com.bravetro.xiialive.fragment.settings.UserSettingsFragment;
import com.bravetro.xiialive.widget.CSlidingDrawer;
import com.bravetro.xiialive.widget.menubar.MenuBarDrawer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private ActivityController<ActivityMain> controller;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the lists watch the sync status, which Robolectric's content resolver has no service for
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", new IContentService.Default());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does: the splash loads it and opens the main screen. */
    private ActivityMain launch() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivitySplash.class.getName());
        final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        idle();
        controller = Robolectric.buildActivity(ActivityMain.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        return controller.get();
    }

    /** The command the activity sent to the media service (binding may send a bare start too). */
    private static Intent command(ShadowApplication app, String action) {
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static Class<?> pageClass(int menuId) {
        switch (menuId) {
            case 100: return HomeFragment.class;
            case 101: return PlayerFragment3.class;
            case 102: return UserSettingsFragment.class;
            case 110: return DirSearchFragment.class;
            case 106: case 109: case 111: return BrowseDirFragment.class;
            default: return UserDataFragment.class; // 103 favorites, 104 history
        }
    }

    @Test
    public void opensOnHomeAndTheMenuBarAndDrawerMoveBetweenPages() {
        final ActivityMain main = launch();
        final MainPagerAdapter pages = main.pagerAdapter;

        assertEquals(0, main.activePage);
        assertTrue(pages.getCachedFragment(0) instanceof HomeFragment);
        assertEquals(View.GONE, main.menuBar.getVisibility());

        // the home menu's player button
        main.findViewById(R.id.button5).performClick();
        idle();
        assertEquals(pages.getPlayerIndex(), main.activePage);
        assertEquals(View.VISIBLE, main.menuBar.getVisibility());

        // the menu bar reaches every page: home, the directory's pages (music, talk, local, search),
        // favorites, player, history and settings
        final ViewGroup items = (ViewGroup) ((ViewGroup) main.menuBar.menuBar.getMenuBarView()).getChildAt(0);
        assertEquals(9, pages.getCount());
        assertEquals(pages.getCount(), items.getChildCount());
        final MenuBarDrawer drawer = main.findViewById(R.id.menuBarDrawer);
        final View handle = main.findViewById(R.id.handle);
        for (int i = pages.getCount() - 1; i >= 0; i--) {
            items.getChildAt(i).findViewById(R.id.btnMainButton).performClick();
            idle();
            assertEquals(i, main.activePage);
            assertEquals(i, main.menuBar.getSelected());
            final int id = pages.getItemConfig(i).id;
            final Fragment page = pages.getCachedFragment(i);
            assertTrue(id + " -> " + page, pageClass(id).isInstance(page));
            // the drawer takes the favorites' sort and filter options and closes to history
            if (103 == id) {
                assertTrue(handle.isClickable());
                assertNotNull(drawer.filterModel);
            } else if (104 == id) {
                assertFalse(handle.isClickable());
            }
        }

        // on favorites the drawer opens from its handle, and back closes it before leaving the page
        final int favorites = pages.registry.indexOf(103);
        items.getChildAt(favorites).findViewById(R.id.btnMainButton).performClick();
        idle();
        final CSlidingDrawer sliding = main.findViewById(R.id.slidingDrawer);
        handle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sliding.opened);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(sliding.opened);
        assertEquals(favorites, main.activePage);
        // then back goes to the page shown before
        main.onBackPressed();
        idle();
        assertEquals(0, main.activePage);
    }

    @Test
    public void intentsPlayResumePickADirectoryAndOfferTheImportBehindThePurchase() {
        final ActivityMain main = launch();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // a playlist URL to view: the media service is asked to play it, the player page shows
        controller.newIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("http://127.0.0.1:8000/radio.pls"), "audio/x-scpls"));
        idle();
        final Intent command = command(app, "com.bravetro.xiialive.intent.action.PLAYBACK_START");
        assertEquals("http://127.0.0.1:8000/radio.pls", command.getStringExtra("uri"));
        assertEquals("audio/x-scpls", command.getStringExtra("mime"));
        assertEquals(main.pagerAdapter.getPlayerIndex(), main.viewPager.getCurrentItem());

        // the splash's startup resume
        main.viewPager.setCurrentItem(0);
        idle();
        controller.newIntent(new Intent("com.bravetro.xiialive.startupresume"));
        idle();
        assertNotNull(command(app, "com.bravetro.xiialive.intent.action.PLAYBACK_RESUME"));
        assertEquals(main.pagerAdapter.getPlayerIndex(), main.viewPager.getCurrentItem());

        controller.newIntent(new Intent("com.bravetro.xiialive.showdirpicker"));
        idle();
        final DirPickerDialog picker = (DirPickerDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // a tap on the list's header row is no directory and changes nothing
        ((ListView) picker.getView().findViewById(R.id.list)).performItemClick(null, 0, -1);
        assertTrue(picker.isAdded());

        // an .xl backup file: the import needs the full version, so the lite build offers the unlock
        controller.newIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///sdcard/favorites.xl"), null));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UnlockDialog);
        assertNull(command(app, "com.bravetro.xiialive.intent.action.PLAYBACK_START"));
    }
}
