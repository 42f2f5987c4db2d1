/*
 * Extends the seek bar so that its progress is the play position in milliseconds and its max the
 * duration. A tracking flag, set while the user's finger holds the thumb, stops setPosition from
 * moving the bar under it, and letting go sends the chosen position to the seek listener. onDraw
 * paints a short vertical tick over the track for each cue point of type 1 or 2 that lies within
 * the range.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.bravetro.media.CuePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek bar over the play position in ms, with the stream's cue points (type 1) and error points
 * (type 2) marked on the track. The position the user lets go at is reported; a stream without
 * a length (max 0) has nothing to seek.
 */
public class Seek2View extends AppCompatSeekBar {

    public interface SeekListener {
        void onSeek(long position);
    }

    private SeekListener seekListener;
    /**
     * True between the start and the stop of a user drag.
     */
    private boolean tracking;
    private final List<CuePoint> cuePoints = new ArrayList<>();
    private final Paint cuePaint = new Paint();

    public Seek2View(Context context) {
        this(context, null);
    }

    public Seek2View(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public Seek2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cuePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // Nothing is sent when max is 0, so a stream without a length is never sought.
                if (seekListener != null && getMax() > 0) {
                    seekListener.onSeek(getProgress());
                }
            }
        });
    }

    public void setOnSeekListener(SeekListener listener) {
        seekListener = listener;
    }

    public void setMaxProgress(long durationMs) {
        setMax((int) durationMs);
    }

    /** Moves the bar to the play position, unless the user is dragging it. */
    public void setPosition(long positionMs, long durationMs) {
        // setMax is called only when the duration differs, so playback updates with an unchanged
        // length skip it.
        if (durationMs != getMax()) {
            setMax((int) durationMs);
        }
        if (!tracking) {
            setProgress((int) positionMs);
        }
    }

    public void setCuePoints(List<CuePoint> points) {
        cuePoints.clear();
        if (points != null) {
            // The points are copied into this view's own list, so later changes to the caller's
            // list do not show; null just clears the marks.
            cuePoints.addAll(points);
        }
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int max = getMax();
        if (max <= 0) {
            return;
        }
        final int left = getPaddingLeft();
        final int width = getWidth() - left - getPaddingRight();
        final int h = getHeight();
        for (CuePoint cue : cuePoints) {
            // Skips points outside 0..max and points of any other type.
            if (cue.pts >= 0 && cue.pts <= max && (cue.type == 1 || cue.type == 2)) {
                cuePaint.setColor(cue.type == 1 ? Color.YELLOW : Color.RED);
                // Example: with a 400-pixel track, max 120000 and a cue at 30000, the tick sits
                // 100 pixels right of the left padding; each tick spans the middle half of the
                // height.
                final float x = left + width * (float) cue.pts / max;
                canvas.drawLine(x, h / 4f, x, h * 3 / 4f, cuePaint);
            }
        }
    }
}
