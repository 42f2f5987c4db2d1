/*
 * Image button that reacts only to touches inside a slanted polygon rather than its whole
 * rectangle, and can switch its background back to a play image. onSizeChanged rebuilds the
 * polygon as a Region for the new size. dispatchTouchEvent tests each event against that region
 * and forwards accepted events to the button's own touch handling.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Region;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.DroidLiveLite.R;

public class PlaybackButton extends AppCompatImageButton {

    /**
     * Starts true; resetToPlay changes the background only when this is false.
     */
    public boolean playing;

    private Region touchRegion;

    public PlaybackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.playing = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skipped in the layout editor, so touchRegion stays unset there.
        if (!isInEditMode()) {
            Path path = new Path();
            path.moveTo(w, 0);
            path.lineTo(w, h * 0.3457f);
            path.lineTo(w * 0.0625f, h);
            path.lineTo(w * 0.0739f, h * 0.79f);
            path.lineTo(0, h * 0.6173f);
            path.lineTo(w * 0.3835f, h * 0.35f);
            path.lineTo(w * 0.420f, h * 0.410f);
            path.lineTo(w, 0);
            touchRegion = new Region();
            // The points are fractions of the width and height, so the shape scales with the view.
            touchRegion.setPath(path, new Region(0, 0, w, h));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final boolean handled;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the polygon returns false, so the button never enters its
                // pressed state for that gesture.
                if (isInsideTouchRegion(x, y)) {
                    super.onTouchEvent(event);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (!isInsideTouchRegion(x, y)) {
                    // user moved out of the triangle-ish
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(event);
                    handled = false;
                } else {
                    // forward the event at super impl
                    super.onTouchEvent(event);
                    handled = true;
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private boolean isInsideTouchRegion(int x, int y) {
        return touchRegion.contains(x, y);
    }

    /**
     * Acts only when not playing, and sets the flag and the play background together so they stay
     * in step.
     */
    public final void resetToPlay() {
        if (!playing) {
            playing = true;
            setBackgroundResource(R.drawable.btn_player_play_skin_orig);
        }
    }
}
