/*
 * Draws a rounded seek bar: a secondary fill with a primary fill over it, each a rectangle whose
 * right edge grows with its value, clipped to a rounded rectangle by a cached alpha mask.
 * onBoundsChange recomputes the pixels-per-unit scale, rebuilds the mask and refreshes both fill
 * rects. setProgress updates only the primary rect and reports whether anything changed, so the
 * caller can decide whether to redraw. Writes to max reach the scale only in onBoundsChange;
 * writes to secondaryProgress show after updateSecondaryRect.
 */
package com.bravetro.xiialive.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.android.DroidLiveLite.R;

public class SeekProgressDrawable extends Drawable {
  public Paint primaryPaint;
  public Paint secondaryPaint;
  private Paint maskPaint;

  public long progress;
  public long secondaryProgress;
  public long max;

  private float cornerRadius;

  public float scale;
  public RectF bounds;
  private RectF progressRect;
  private RectF secondaryRect;
  private final Rect bitmapSrc = new Rect();

  private Bitmap maskBitmap;

  public SeekProgressDrawable(Resources res) {
    cornerRadius = res.getDimension(R.dimen.player_seek_progress_radius);
    progress = 0;
    secondaryProgress = 0;
    max = 100;
    bounds = new RectF();
    progressRect = new RectF();
    secondaryRect = new RectF();

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.GRAY);
    primaryPaint = paint;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.CYAN);
    secondaryPaint = paint;

    paint = new Paint();
    // DST_IN keeps the layer's pixels only where the mask is opaque, scaled by the mask's alpha,
    // so the corners outside the rounded shape are cleared.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    maskPaint = paint;
  }

  public final boolean setProgress(long value) {
    boolean changed = false;
    // An unchanged value returns false and leaves the rect untouched.
    if (progress != value) {
      progress = value;
      updateProgressRect();
      changed = true;
    }
    return changed;
  }

  public void updateProgressRect() {
    progressRect.set(bounds);
    // Right edge is proportional to progress: width 300 and max 100 give scale 3, so progress 40
    // ends 120 px from the left.
    progressRect.right = progressRect.left + scale * progress;
    // Slightly expand the rectangle to hide the rounding on the starting point.
    progressRect.left = -progressRect.height();
  }

  public void updateSecondaryRect() {
    secondaryRect.set(bounds);
    // Uses the same scale as the primary fill: a value of 70 with scale 3 ends at 210 px.
    secondaryRect.right = secondaryRect.left + scale * secondaryProgress;
    // Slightly expand the rectangle to hide the rounding on the starting point.
    secondaryRect.left = -progressRect.height();
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    this.bounds.set(bounds);

    if (0 < max) {
      // Float division of the width by max: 300 / 100 = 3.0, and 250 / 1000 = 0.25.
      scale = this.bounds.width() / max;
    } else {
      // Prevent NaN & INF in case of some invalid size.
      scale = 0;
    }

    // Size-up the bitmaps.
    int w = (int) this.bounds.width();
    int h = (int) this.bounds.height();
    // Source rect spans the whole mask, so drawBitmap maps it one-to-one onto the bounds.
    bitmapSrc.set(0, 0, w, h);

    // A zero or negative size skips rebuilding, so maskBitmap keeps its earlier value. While it is
    // null, draw leaves the fills unmasked.
    if ((0 < w) && (0 < h)) {
      // Create the bitmaps if size is valid.
      maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(maskBitmap);
      RectF rect = new RectF(0, 0, w, h);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.BLACK);
      // Only the mask's alpha matters under DST_IN; the black round rect is opaque inside the
      // shape and transparent outside it.
      canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    } else {
      Log.w(SeekProgressDrawable.class.getSimpleName(), "Invalid bounds! " + bounds.toShortString());
    }

    updateProgressRect();
    updateSecondaryRect();
  }

  @Override
  public void draw(Canvas canvas) {
    // A new sub-canvas is needed to perform the bitmap masking (PorterDuff).
    // It is needed to mask only the desired portion.
    final int flags = Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG;
    int saved = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null, flags);
    // Order matters: secondary first, primary on top, and the mask last so that it trims both
    // fills inside the layer.
    canvas.drawRoundRect(secondaryRect, cornerRadius, cornerRadius, secondaryPaint);
    canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, primaryPaint);
    if (maskBitmap != null) {
      canvas.drawBitmap(maskBitmap, bitmapSrc, bounds, maskPaint);
    }
    // Restoring composites the masked layer back onto the original canvas.
    canvas.restoreToCount(saved);
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}

  @Override
  public int getOpacity() {
    return 0;
  }
}
