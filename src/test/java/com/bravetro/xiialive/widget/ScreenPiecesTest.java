/*
 * Smoke-tests the app's custom views and layouts under the dark skin theme, then checks a few
 * specific behaviours. draw() measures each view at exactly 480 px wide and at most 320 px high,
 * lays it out and draws it to a bitmap, so any exception thrown during measure, layout or draw
 * fails the test. The remaining tests check text caps and fonts, skin colours, SeekView cue
 * positions, rebuilding the action bar, HeaderTab callbacks and a marquee tap.
 */
package com.bravetro.xiialive.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.popup.HelpPopup;
import com.bravetro.xiialive.popup.PlayerMorePopup;
import com.bravetro.xiialive.popup.SeekPopup;
import com.bravetro.xiialive.popup.VolumeControlPopup;
import com.bravetro.xiialive.util2.FontCache;
import com.bravetro.xiialive.widget.menubar.MenuBarItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The screen pieces inflate in a skinned activity, take their styled attributes and draw. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPiecesTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // The theme is set before any view is built, so every view below takes the skin's
        // attributes from it.
        activity.setTheme(R.style.Theme_Skin_Dark);
    }

    private static void draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST));
        // The height is kept at least 1 so that a view measuring zero high still gets a non-empty
        // frame to draw into.
        view.layout(0, 0, 480, Math.max(1, view.getMeasuredHeight()));
        view.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void layoutsInflateAndDraw() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        int[] layouts = {R.layout.list_item_search_history, R.layout.mb_drawer_item_options,
                R.layout.mb_drawer_item_scan, R.layout.mb_drawer_item_selector, R.layout.mb_drawer_item_sort,
                R.layout.popup_help, R.layout.popup_player_more_options, R.layout.popup_player_volume_ctrl,
                R.layout.popup_slider, R.layout.dialog_list, R.layout.select_dialog_item,
                R.layout.select_dialog_singlechoice};
        for (int layout : layouts) {
            // With attachToRoot false, the parent only supplies layout params, and each inflated
            // root is drawn on its own.
            draw(inflater.inflate(layout, parent, false));
        }
        for (int merge : new int[] {R.layout.merge_home_menu_items, R.layout.merge_home_options_bar,
                R.layout.merge_player_controls_original}) {
            FrameLayout host = new FrameLayout(activity);
            // Merge layouts need a root and attachToRoot true, or LayoutInflater throws, so each
            // one is inflated into its own host, which is then drawn.
            inflater.inflate(merge, host, true);
            draw(host);
        }
        List<View> views = new ArrayList<>();
        views.add(new MiniPlayer(activity));
        views.add(new ListItemLoader(activity));
        views.add(new MenuBarItem(activity));
        MediaControls controls = new MediaControls(activity, null);
        views.add(controls);
        ListItemView item = new ListItemView(activity);
        // Clicking the expand button must leave the buy action button findable in the item.
        item.findViewById(R.id.expandButton).performClick();
        assertNotNull(item.findViewById(R.id.btnActionBuy));
        views.add(item);
        PlayerSmartLayout smart = new PlayerSmartLayout(activity);
        views.add(smart);
        for (View v : views) {
            draw(v);
        }
        assertNotNull(new HelpPopup(activity).getContentView());
        assertNotNull(new PlayerMorePopup(activity).getContentView());
        assertNotNull(new VolumeControlPopup(activity).volumeControl);
        assertNotNull(new SeekPopup(activity).seekBar);

        // the player actions take their icons and labels from the skin
        PlayerActionBar actionBar = smart.findViewById(R.id.actionBar);
        assertTrue(actionBar.getChildCount() > 0);
        for (int i = 0; i < actionBar.getChildCount(); i++) {
            // The cast fails the test if any action bar child is not a CCompoundButton.
            CCompoundButton button = (CCompoundButton) actionBar.getChildAt(i);
            assertNotNull(button.getDrawable());
            assertNotNull(button.getContentDescription());
        }
    }

    @Test
    public void styledAttributesReachTheirViews() {
        CTextView text = new CTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.allCaps, "true").addAttribute(R.attr.fontId, "2").build());
        text.setText("abc");
        assertEquals("ABC", text.getText().toString());
        // assertSame requires the very typeface instance that FontCache returns for id 2, not just
        // an equal one.
        assertSame(FontCache.getTypeface(activity, 2), text.getTypeface());

        ListMessage message = new ListMessage(activity);
        TextView title = message.findViewById(R.id.tvWarnMessageTitle);
        assertEquals(activity.getResources().getColor(R.color.skin_dark_text), title.getCurrentTextColor());

        SeekView seek = new SeekView(activity);
        LinkedList<ListPosition> cues = new LinkedList<>();
        cues.add(new ListPosition(0, 250, 0));
        seek.setCuePoints(cues);
        // The first draw runs before any maximum is set; the cue's x is only asserted after the
        // maximum, progress and bounds are set and the view is drawn again.
        draw(seek);
        seek.setMaxPosition(1000);
        seek.updateProgress2(1000);
        seek.updateProgress1(500);
        seek.updateBounds();
        draw(seek);
        // 250 of 1000 across 480 px, less half the skin's 2dp cue width
        assertEquals(120 - 1, cues.get(0).x);
        for (View v : new View[] {new TickerView(activity, null), new TimerView(activity, null),
                new LoadingView(activity, null), new ActivePageView(activity, null), new VolumeControl(activity, null),
                new PlayerStatusBar(activity), new SwitchView(activity, null), new SimpleSeekBar(activity, null)}) {
            draw(v);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void marqueeScrollsTextThatGrewPastTheView() {
        // Runs with native graphics so that text measurement uses real font metrics.
        MarqueeTextView text = new MarqueeTextView(activity);
        text.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, 4);
        text.setText("A station with a long name");
        text.layout(0, 0, 200, 60);
        // The text is laid out 200 px wide at 4 px, then grows to 40 px, so it no longer fits the
        // width it was laid out with.
        text.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, 40);
        final boolean[] fits = {false};
        text.setOnMarqueeListener(new MarqueeTextView.OnMarqueeListener() {
            public void onMarqueeFinished(MarqueeTextView view) { }
            public void onMarqueeEdge(MarqueeTextView view, boolean atBegin) { fits[0] = true; }
        });
        // a finished tap starts the marquee
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // onMarqueeEdge sets the flag, so this requires that no edge is reported while the tap is
        // handled.
        assertFalse(fits[0]);
    }

    /**
     * The timeout fails the test if drawing with these attributes does not finish within a minute.
     */
    @Test(timeout = 60000)
    public void seekViewDrawsWithoutStartThumbAndWithUnsizedTicks() {
        // The tick comes from a colour with no intrinsic size, and the start thumb is null.
        SeekView seek = new SeekView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.seekTick, "@android:color/black")
                .addAttribute(R.attr.seekStartThumb, "@null").build());
        seek.setMaxPosition(1000);
        seek.updateProgress2(1000);
        seek.updateProgress1(500);
        draw(seek);
        seek.updateBounds();
        draw(seek);
    }

    @Test
    public void actionBarRebuildsItsButtonsWithoutDuplicates() {
        PlayerActionBar bar = new PlayerActionBar(activity);
        bar.setMaxVisibleItems(4);
        bar.setActionsFromResources(R.array.player_actions_default, 4);
        assertEquals(4, bar.getChildCount());
        // Loading the same array a second time must replace the buttons, not add to them, so the
        // count stays at 4.
        bar.setActionsFromResources(R.array.player_actions_default, 4);
        assertEquals(4, bar.getChildCount());
    }

    @Test
    public void headerTabReportsUserClicksOnly() {
        HeaderTab tabs = new HeaderTab(activity);
        tabs.setTabs(new int[] {R.string.search_hint, R.string.home_settings}, new int[] {R.id.button1, R.id.button2});
        final List<String> calls = new ArrayList<>();
        tabs.setTabSelectionListener(new HeaderTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, boolean changed) {
                calls.add(index + ":" + changed);
            }
        });
        // Setting the tab from code reports nothing, so only the two clicks below appear in calls.
        tabs.setCurrentTab(0);
        tabs.findViewById(R.id.button2).performClick();
        tabs.findViewById(R.id.button2).performClick();
        // The first click moves to tab 1 and reports changed=true; clicking the same tab again
        // still reports, but with changed=false.
        assertEquals("[1:true, 1:false]", calls.toString());
        assertEquals(1, tabs.getCurrentTab());
        assertTrue(tabs.getChildAt(1).isSelected());
    }
}
