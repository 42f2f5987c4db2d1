/*
 * Lays out a row of band views side by side across the full height and relays their drag events to
 * one BandsListener. The bands array is public and stays null until assigned from outside; while
 * it is null, nothing is measured or placed. onMeasure picks a spacing that fills the offered
 * width when it can, and onLayout reuses that stored spacing, so it relies on a measure pass
 * having run. BandListener tags each callback with a band index so changes can be reported per
 * band.
 */
package com.bravetro.xiialive.widget.eq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("DefaultLocale")
public class EqualizerBands extends ViewGroup {

    public static interface BandsListener {
        void onBandChanged(int band, short newLevel);
        void onTouchStarted();
    }

    private BandsListener listener;
    public int bandPadding;

    public View[] bands;

    private int minSpacing;
    private int spacing;

    private int bandWidth;

    /**
     * Bridges one band's callbacks to the group's listener; it reads that listener at call time,
     * so a later setOnEqBandChange still takes effect.
     */
    public final class BandListener implements EqualizerBand.EqualizerBandListener {

        private int bandIndex;

        public BandListener(int bandIndex) {
            this.bandIndex = bandIndex;
        }

        @Override
        public final void onDragStarted() {
            if(null != listener) {
                listener.onTouchStarted();
            }
        }

        @Override
        public final void onPositionChanged(int position, boolean dragging) {

            // Only drag changes are forwarded; values set through setPosition stop here.
            if(!dragging) {
                return;
            }

            if(null != listener) {
                // The cast to short keeps the low 16 bits, so values outside the short range wrap.
                listener.onBandChanged(bandIndex, (short) position);
            }
        }

        @Override
        public final void onDragStopped() {
            if(null != listener) {
            }
        }

    }

    public EqualizerBands(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EqualizerBands(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        setBackgroundColor(0xff393939);

        final float density = getResources().getDisplayMetrics().density;

        bandPadding = (int) (5 * density);
        minSpacing = (int) (5 * density);
        // Fixed band width and minimum side spacing, scaled from dp; e.g. at density 2 these are
        // 90 and 10 pixels.
        bandWidth = (int) (45 * density);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        new StringBuilder("onMeasure() -> widthSpecMode: ").append(widthSpecMode)
            .append(", widthSpecSize: ").append(widthSpecSize);

        final View[] bands = this.bands;
        int width = widthSpecSize;

        if(null != bands) {

            final int bandCount = bands.length;

            int spacing = minSpacing;

            // The minimum width puts minSpacing on each side of every band; 5 bands at density 1
            // need 5 * 10 + 5 * 45 = 275.
            width = (bandCount * minSpacing*2) + (bandCount * bandWidth);

            // When more room is offered, spacing grows by integer division to fill it; e.g. 400
            // gives (400 - 225) / 10 = 17 and a width of 395. A narrower spec keeps 275, wider
            // than what was offered.
            if(width < widthSpecSize) {
                spacing = (widthSpecSize - (bandCount * bandWidth))/(bandCount * 2);
                width = (bandCount * spacing*2) + (bandCount * bandWidth);
            }

            for(int i=0; i<bandCount; i++) {
                View band = bands[i];
                measureChild(band,
                        MeasureSpec.makeMeasureSpec(bandWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));

            }

            // Stored for onLayout, which places the bands with it.
            this.spacing = spacing;
        }

        setMeasuredDimension(width, heightSpecSize);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final View[] bands = this.bands;

        if(null != bands) {
            final int bandCount = bands.length;
            int left = 0;

            final int height = getHeight();

            for(int i=0; i<bandCount; i++) {
                View band = bands[i];

                // Each band has spacing on both sides, so neighbours end up 2 * spacing apart.
                int bandLeft = left + spacing;
                int bandRight = bandLeft + bandWidth;

                band.layout(bandLeft, 0, bandRight, height);

                left = bandRight + spacing;
            }
        }

    }

    public static String formatFrequency(int mHz) {

        String result;

        // Input is in millihertz. Below 1 kHz it is shown as whole hertz, truncated, e.g. 60000
        // gives 60Hz; from 1 kHz up it is shown in kilohertz with one decimal, e.g. 14000000 gives
        // 14.0kHz. String.format uses the default locale, so the decimal separator can differ.
        if (1000000 > mHz) {
            result = (mHz / 1000) + "Hz";
        }
        else {
            result = String.format("%.1fkHz", mHz / 1000000f);
        }

        return result;
    }

    public void setOnEqBandChange(BandsListener listener) {
        this.listener = listener;
    }

}
