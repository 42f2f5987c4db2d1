/*
 * Draws a circular progress dial: 120 radial tick marks at the outer edge, an outer track ring
 * with a primary arc, and a smaller inner track with a secondary arc when secondaryMax is
 * positive. Callers write the public progress and max fields directly; nothing here calls
 * invalidateSelf, so the caller must request the redraw. setBounds derives the stroke widths and
 * the centre from the bound size and must run before draw. Arcs start at the top (-90 degrees) and
 * sweep clockwise.
 */
package com.bravetro.xiialive.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.android.DroidLiveLite.R;

public final class CircularProgressDrawable extends Drawable {
  private float density;
  private float strokeWidth;
  private float ringStrokeWidth;
  private float innerStrokeWidth;
  private float ringInset;
  private float centerX;
  private float centerY;

  public int primaryProgress;
  public int primaryMax;
  public int secondaryProgress;
  public int secondaryMax;

  private Paint outerRingPaint;
  private Paint secondaryRingPaint;
  private Paint tickPaint;
  private Paint progressPaint;
  private Paint secondaryProgressPaint;
  private RectF arcRect = new RectF();

  public CircularProgressDrawable(Resources res, int primaryColor, int outerRingColor, int secondaryColor,
      int secondaryRingColor, int shadowColor, float densityFactor) {
    density = res.getDisplayMetrics().density;
    float lineSize = res.getDimension(R.dimen.common_divider_line_half_size);
    // Vertical shadow offset for the ringed paints: the half divider line size scaled by
    // densityFactor.
    float tickShadowDy = res.getDimension(R.dimen.common_divider_line_half_size) * densityFactor;
    primaryProgress = 0;
    primaryMax = 0;
    secondaryProgress = 0;
    secondaryMax = 0;
    // These dp widths are only starting values; setBounds replaces both with fractions of the
    // width.
    ringStrokeWidth = 8 * density;
    innerStrokeWidth = 5 * density;
    strokeWidth = lineSize;
    // ringInset takes the 8 dp value here and keeps it when setBounds later rescales
    // ringStrokeWidth.
    ringInset = ringStrokeWidth;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(outerRingColor);
    // A near-zero blur radius makes the shadow a crisp copy offset down by tickShadowDy rather
    // than a soft glow.
    paint.setShadowLayer(0.0001f, 0, tickShadowDy, shadowColor);
    tickPaint = paint;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(outerRingColor);
    paint.setShadowLayer(0.0001f, 0, tickShadowDy, shadowColor);
    outerRingPaint = paint;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(secondaryRingColor);
    paint.setShadowLayer(0.0001f, 0, tickShadowDy, shadowColor);
    secondaryRingPaint = paint;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(primaryColor);
    progressPaint = paint;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(secondaryColor);
    secondaryProgressPaint = paint;
  }

  @Override
  public final void setBounds(int l, int t, int r, int b) {
    int w = r - l;
    // For a width of 200: ring stroke 9 px, inner stroke 5 px, centre x 100.
    ringStrokeWidth = 0.045f * w;
    innerStrokeWidth = 0.025f * w;
    // The centre is measured from the canvas origin using only width and height; l and t are not
    // added.
    centerX = w / 2.0f;
    centerY = (b - t) / 2.0f;
    outerRingPaint.setStrokeWidth(ringStrokeWidth);
    secondaryRingPaint.setStrokeWidth(innerStrokeWidth);
    progressPaint.setStrokeWidth(ringStrokeWidth);
    secondaryProgressPaint.setStrokeWidth(innerStrokeWidth);

    super.setBounds(l, t, r, b);
  }

  @Override
  public final void draw(final Canvas canvas) {
    float size = centerX;
    final RectF arcRect = this.arcRect;

    // Ticks run from radius out to size, the half width. With width 200 at density 2, each tick
    // spans 84 to 100 from the centre.
    float radius = size - ringInset;
    float len = size;
    double angle = 0.0f;

    int i = 0;
    while (i < 120) {
      // 120 ticks 3 degrees apart. i = 0 gives -90 degrees, the top, and the angle grows clockwise
      // because screen y points down.
      angle = (float) ((i * 3.0f - 90.0f) * Math.PI / 180.0);
      double dx = Math.cos(angle);
      double dy = Math.sin(angle);
      canvas.drawLine((float) (centerX + radius * dx), (float) (centerY + radius * dy),
          (float) (centerX + len * dx), (float) (centerY + len * dy), tickPaint);
      i++;
    }

    // Primary progress:
    radius = centerX - ringInset - ringStrokeWidth;
    // Track radius sits inside the ticks by one ring stroke: 100 - 16 - 9 = 75.
    canvas.drawCircle(centerX, centerY, radius, outerRingPaint);
    float cradius = radius;
    arcRect.set(centerX - radius, centerY - cradius, centerX + cradius, centerY + cradius);
    // Sweep is the progress fraction of a full turn: 30 of 120 sweeps 90 degrees.
    canvas.drawArc(arcRect, -90.0f, 360.0f * ((float) primaryProgress / primaryMax), false, progressPaint);

    // Secondary progress:
    if (0 < secondaryMax) {
      // Inner track steps in by the inner stroke plus a 5 dp gap: 75 - (5 + 10) = 60 at density 2.
      radius -= innerStrokeWidth + 5 * density;
      canvas.drawCircle(centerX, centerY, radius, secondaryRingPaint);
      cradius = radius;
      arcRect.set(centerX - cradius, centerY - cradius, centerX + cradius, centerY + cradius);
      canvas.drawArc(arcRect, -90.0f, 360.0f * ((float) secondaryProgress / secondaryMax), false,
          secondaryProgressPaint);
    }
  }

  @Override
  public final void setAlpha(int alpha) {}

  @Override
  public final void setColorFilter(ColorFilter arg0) {}

  @Override
  public final int getOpacity() {
    return 0;
  }
}
