/*
 * Draws a seek bar into an offscreen layer and then draws a mask drawable over it through a DST_IN
 * paint. The bar stays visible only where the mask is opaque. The mask is sized to the full view
 * in onSizeChanged, and both layers are bounded by the background's bounds.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.android.DroidLiveLite.R;

/**
 * A {@link AppCompatSeekBar} that masks its drawing with a track mask drawable.
 */
public class VolumeView extends AppCompatSeekBar {

    private Rect backgroundBounds = new Rect();
    private Drawable maskDrawable = getResources().getDrawable(R.drawable.volume_track_mask_flat_light);
    private Paint maskPaint = new Paint();

    public VolumeView(Context context) {
        this(context, null);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // DST_IN keeps the bar pixels that were already drawn, scaled by the alpha of the mask
        // drawn on top.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maskDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Rect bounds = backgroundBounds;
        Drawable backgroundDrawable = getBackground();
        // This needs a non-null background drawable, because its bounds are copied to limit both
        // layers.
        backgroundDrawable.copyBounds(bounds);

        // Masking with a drawable
        int saveCount = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // 22: clip, alpha layer and clip-to-layer save flags
        int masklayerID = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, maskPaint, 22);
        maskDrawable.draw(canvas);
        // Restoring the mask layer first blends it onto the bar through maskPaint. The outer
        // restore then puts the masked result on the canvas.
        canvas.restoreToCount(masklayerID);
        canvas.restoreToCount(saveCount);
    }
}
