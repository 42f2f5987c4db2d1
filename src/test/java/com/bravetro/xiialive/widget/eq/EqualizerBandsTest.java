/*
 * Builds an EqualizerBands container with five EqualizerBand children, lays it out at a fixed size
 * and drags one band past its top. Each band reports through an inner BandListener of the
 * container that carries the band's index. The test checks the horizontal gaps the container gives
 * the bands. It also checks that the container's listener sees a touch start first and a band
 * change last, with the band index and its clamped level.
 */
package com.bravetro.xiialive.widget.eq;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EqualizerBandsTest {

    @Test
    public void bandsShareTheWidthAndReportOnlyDrags() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final List<String> events = new ArrayList<>();
        EqualizerBands bands = new EqualizerBands(activity, null);
        bands.setOnEqBandChange(new EqualizerBands.BandsListener() {
            @Override
            public void onBandChanged(int band, short newLevel) {
                events.add(band + "=" + newLevel);
            }

            @Override
            public void onTouchStarted() {
                events.add("touch");
            }
        });
        // built the way EqualizerFragment builds them
        bands.bands = new View[5];
        for (int i = 0; i < 5; i++) {
            EqualizerBand band = new EqualizerBand(activity);
            // The index i given here is the number that comes before the = in each logged change.
            band.setOnEqBandChangeListener(bands.new BandListener(i));
            band.setMin(-1500);
            band.setMax(1500);
            band.setPosition(0);
            band.setPadding(bands.bandPadding, 0, bands.bandPadding, 0);
            bands.addView(band);
            bands.bands[i] = band;
        }
        activity.setContentView(bands);
        // 5 bands of 45 px in 700 px: (700 - 225) / 10 = 47 px each side
        bands.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Laid out 695 wide, not the 700 offered: the gap is rounded down from 47.5 to 47, each
        // band takes 47 + 45 + 47 = 139 px, and 5 × 139 = 695, which the measured width confirms.
        bands.layout(0, 0, 695, 300);
        assertEquals(695, bands.getMeasuredWidth());
        assertEquals(47, bands.getChildAt(0).getLeft());
        // The second band starts after the first band's two gaps and its own left gap: 47 + 45 +
        // 47 + 47 = 186.
        assertEquals(47 + 45 + 47 + 47, bands.getChildAt(1).getLeft());

        View band = bands.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        band.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 150, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        // A y of -40 lies above the band's top edge, past the maximum, so the level clamps to the
        // band's max of 1500.
        band.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, -40, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, -40, 0));
        // Only the first and last entries are checked, because the moves in between may log other
        // levels.
        assertEquals("touch", events.get(0));
        assertEquals("2=1500", events.get(events.size() - 1));
    }
}
