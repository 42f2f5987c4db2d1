/*
 * Draws a small centred bar with a hard drop shadow: a horizontal bar, plus a crossing vertical
 * bar when the type is 1, which forms a plus sign. Type -1 makes the bar 12 dp long and any other
 * type makes it 18 dp. setBounds rebuilds the path in coordinates measured from zero using only
 * the bound size, so draw must follow a setBounds call.
 */
package com.bravetro.xiialive.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.android.DroidLiveLite.R;

public final class ShadowBarDrawable extends Drawable {
  private float strokeWidth;
  private float barLength;
  private int orientation;

  private Path path;
  private Paint paint;

  public ShadowBarDrawable(Res res, int orientation, int barColor, int shadowColor, float densityFactor) {
    // Unwraps the holder's resources and delegates to the main constructor.
    this(res.resources, orientation, barColor, shadowColor, densityFactor);
  }

  private static final class Res {
    Resources resources;
  }

  public ShadowBarDrawable(Resources res, int orientation, int barColor, int shadowColor, float densityFactor) {
    float shadowDy = res.getDimension(R.dimen.common_divider_line_half_size) * densityFactor;
    this.orientation = orientation;
    // Bar thickness is 2 dp: 4 px at density 2.
    strokeWidth = res.getDisplayMetrics().density * 2;
    if (-1 == orientation) {
      barLength = res.getDisplayMetrics().density * 12;
    } else {      
      barLength = res.getDisplayMetrics().density * 18;
    }

    path = new Path();
    Paint paint = new Paint();
    paint.setColor(barColor);
    // A near-zero blur radius gives a crisp copy of the bar shifted down by shadowDy.
    paint.setShadowLayer(0.0001f, 0, shadowDy, shadowColor);
    this.paint = paint;
  }

  @Override
  public final void setBounds(final int l, final int t, final int r, final int b) {
    int w = r - l;
    int h = b - t;

    // Update path.
    Path path = this.path;
    path.reset();
    // cx is used as the top edge and cy as the left edge. For 40x20 bounds at density 2 (length
    // 36, stroke 4), cx = 8 and cy = 2, giving the rect (2, 8)-(38, 12).
    float cx = (h - strokeWidth) / 2.0f;
    float cy = (w - barLength) / 2.0f;
    path.addRect(cy, cx, cy + barLength, cx + strokeWidth, Path.Direction.CW);

    // Type 1 also gets a vertical bar across the horizontal one.
    if (1 == orientation) {
      // Same example for the vertical bar: cx = -8 and cy = 18, giving (18, -8)-(22, 28), which
      // reaches past the bounds when the height is shorter than the bar.
      cx = (h - barLength) / 2.0f;
      cy = (w - strokeWidth) / 2.0f;
      path.addRect(cy, cx, cy + strokeWidth, cx + barLength, Path.Direction.CW);
    }

    super.setBounds(l, t, r, b);
  }

  @Override
  public final void draw(final Canvas canvas) {
    canvas.drawPath(path, paint);
  }

  @Override
  public final void setAlpha(final int alpha) {}

  @Override
  public final void setColorFilter(final ColorFilter cf) {}

  @Override
  public final int getOpacity() {
    return 0;
  }
}
