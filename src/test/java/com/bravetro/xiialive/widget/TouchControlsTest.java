/*
 * Drives a KnobView and a Seek2View through real touch dispatch and checks the values and
 * callbacks they produce. Each test builds its view and attaches a listener that appends a short
 * string to the shared events list. It then sizes the view in pixels with place and feeds it
 * synthetic down, move and up events through touch and drag. The knob test compares the whole
 * event log at the end, so the order of its setPosition calls, drags and taps is part of what is
 * checked.
 */
package com.bravetro.xiialive.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.DroidLiveLite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** KnobView and Seek2View turn touches into values. */
@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {

    private Activity activity;
    /**
     * Log of listener callbacks in the order they fire; JUnit makes a new instance for each test,
     * so the seek test's isEmpty check starts from an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.Theme_Skin_Dark);
    }

    /**
     * Measures and lays the view out at exactly w by h with its top-left at the origin, so the
     * size is in place before any event is sent and the tests' touch coordinates are view-local
     * pixels.
     */
    private View place(View view, int w, int h) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(w, h));
        activity.setContentView(root);
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the last argument is the meta state;
        // obtain takes the event from a pool, so it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * There is only one move, straight to the end point, so the result depends on where the finger
     * lands and not on the path to it.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void knobMapsTheTouchAngleAndTapsToggle() {
        KnobView knob = new KnobView(activity);
        knob.setMax(1000);
        knob.setOnKnobChangeListener(new KnobView.KnobListener() {
            @Override
            public void onKnobToggled(KnobView v, boolean enabled, boolean fromUser) {
                events.add("toggled " + enabled + " " + fromUser);
            }

            @Override
            public void onKnobChanged(KnobView v, int value, boolean byUser) {
                events.add(value + " " + byUser);
            }
        });
        // 200 x 218: the knob circle is centred at (100, 100) above the 18 px title line
        place(knob, 200, 218);

        // 5000 is above the max of 1000 and is clamped; this change from code is reported with
        // byUser false, the first entry of the log.
        knob.setPosition(5000);
        assertEquals(1000, knob.getPosition());
        drag(knob, 100, 180, 100, 0);          // straight up: half way
        assertEquals(500, knob.getPosition());
        drag(knob, 100, 0, 0, 100);            // left: 45 of 270 degrees
        // Measured from the centre, 1000 × 45 / 270 = 166.7 rounds to 167, 225 of 270 gives 833.3,
        // so 833, and straight up at 135 degrees gives exactly 500.
        assertEquals(167, knob.getPosition());
        drag(knob, 0, 100, 200, 100);          // right: 225 of 270 degrees
        assertEquals(833, knob.getPosition());
        drag(knob, 200, 100, 60, 190);         // dead zone, nearer the start
        // The point (60, 190) is 40 px left of and 90 px below the centre, in the gap at the
        // bottom of the dial; being on the start side it resolves to 0, not to the max.
        assertEquals(0, knob.getPosition());

        // A down and up at the centre with no movement is a tap, which switches the knob off and
        // is logged as toggled false with fromUser true.
        touch(knob, MotionEvent.ACTION_DOWN, 100, 100);
        touch(knob, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(knob.isEnabled());
        drag(knob, 100, 180, 100, 0);          // an effect switched off does not turn
        assertEquals(0, knob.getPosition());

        // setEnabled from code is logged with fromUser false; with knob movement switched off, the
        // next drag changes nothing even though the knob is enabled.
        knob.setEnabled(true);
        knob.setKnobMoveEnabled(false);
        drag(knob, 100, 180, 100, 0);
        assertEquals(0, knob.getPosition());
        // No value entry follows either blocked drag, so neither the disabled knob nor the
        // movement lock calls onKnobChanged.
        assertEquals("[1000 false, 500 true, 167 true, 833 true, 0 true, toggled false true, toggled true false]",
                events.toString());
    }

    @Test
    public void seekBarReportsWhereTheUserLetsGo() {
        Seek2View seek = new Seek2View(activity);
        seek.setOnSeekListener(new Seek2View.SeekListener() {
            @Override
            public void onSeek(long position) {
                events.add("seek " + position);
            }
        });
        place(seek, 400, 48);
        // Padding is cleared after layout so the whole 400 px width is the track.
        seek.setPadding(0, 0, 0, 0);

        // A max of 0 marks content with no length, so the drag that follows must send no onSeek.
        seek.setMaxProgress(0);
        drag(seek, 10, 24, 200, 24);
        assertTrue(events.isEmpty());          // a live stream has nothing to seek

        seek.setPosition(10000, 60000);
        assertEquals(10000, seek.getProgress());
        touch(seek, MotionEvent.ACTION_DOWN, 100, 24);
        touch(seek, MotionEvent.ACTION_MOVE, 200, 24);
        // This playback update comes between move and up and must not replace the dragged
        // position, so the reported seek is the finger's point and not 11000.
        seek.setPosition(11000, 60000);        // playback does not move the bar under the finger
        touch(seek, MotionEvent.ACTION_UP, 200, 24);
        assertEquals(1, events.size());
        assertEquals("seek " + seek.getProgress(), events.get(0));
        // Releasing at 200 of 400 px is half of 60000 ms, so about 30000, checked within 600.
        assertEquals(30000, seek.getProgress(), 600);
    }
}
