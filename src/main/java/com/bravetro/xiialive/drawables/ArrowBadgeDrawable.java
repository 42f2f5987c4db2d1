/*
 * Draws a dark badge whose left edge slopes in like an arrow, with an optional icon right-aligned
 * and vertically centred inside it. setBounds rebuilds the outline path and places the icon. draw
 * fills the path twice and then draws the icon on top. getPadding reports the room that content
 * must leave for the slope and the icon. setBounds must run before draw, or the path is still
 * empty.
 */
package com.bravetro.xiialive.drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.android.DroidLiveLite.R;

public final class ArrowBadgeDrawable extends Drawable {
  private int topPadding;
  private int leftPadding;
  private int rightPadding;
  private float arrowWidth;
  private Paint paint;
  private Path path;
  private Drawable icon;

  public ArrowBadgeDrawable(Context context, int type) {
    Resources res = context.getResources();
    float density = context.getResources().getDisplayMetrics().density;
    topPadding = 1;
    // Horizontal run of the sloped left edge, 13 dp: density 2 gives 26 px. topPadding is raw
    // pixels and is not scaled.
    arrowWidth = 13 * density;
    rightPadding = (int) (5 * density);
    leftPadding = rightPadding;

    // Add the badge icon.
    if (0 == type) {
      icon = res.getDrawable(R.drawable.ic_list_item_dir_update);
    } else if (1 == type) {
      icon = res.getDrawable(R.drawable.ic_list_item_dir_download);
    }

    path = new Path();
    Paint paint = new Paint(Paint.DITHER_FLAG);
    paint.setAntiAlias(true);
    this.paint = paint;
  }

  @Override
  public final void draw(final Canvas canvas) {
    Path p = path;
    Paint paint = this.paint;
    paint.setColor(0xFF323232);
    canvas.drawPath(p, paint);
    // The darker copy, shifted down one pixel, covers all but a one-pixel band of the lighter fill
    // along the top edge. The offset is undone at 54 so the next draw starts from the bounds
    // again.
    p.offset(0, 1);
    paint.setColor(0xFF1C1C1C);
    canvas.drawPath(p, paint);
    p.offset(0, -1);

    if (icon != null) {
      icon.draw(canvas);
    }
  }

  @Override
  public final boolean getPadding(final Rect padding) {
    padding.top = topPadding;
    // Clears the slope plus the margin: at density 2 this is 10 + 26 = 36 px.
    padding.left = (int) (leftPadding + arrowWidth);
    padding.right = rightPadding;
    if (icon != null) {
      // With an icon, right padding becomes margin + icon + margin, for example 10 + 24 + 10 = 44.
      padding.right += icon.getIntrinsicWidth() + rightPadding;
    }
    return true;
  }

  @Override
  public final void setBounds(final int left, final int top, final int right, final int bottom) {
    super.setBounds(left, top, right, bottom);

    // Update path.
    Path path = this.path;
    path.reset();
    // Outline runs from bottom-left up to the top at left + arrowWidth, across to the right, down,
    // and back, which gives the slanted left side.
    path.moveTo(left, bottom);
    path.lineTo(left + arrowWidth, top);
    path.lineTo(right, top);
    path.lineTo(right, bottom);
    path.lineTo(left, bottom);
    path.close();

    if (icon != null) {
      int iw = icon.getIntrinsicWidth();
      int ih = icon.getIntrinsicHeight();
      int iright = right - rightPadding;
      // Centres the icon in the space below topPadding: height 40, icon 24 and topPadding 1 give
      // top + 1 + 15/2 = top + 8.
      int itop = top + topPadding + (bottom - top - ih - topPadding) / 2;
      icon.setBounds(iright - iw, itop, iright, itop + ih);
    }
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
