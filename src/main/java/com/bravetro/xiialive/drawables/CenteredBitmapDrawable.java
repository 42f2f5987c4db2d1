/*
 * Shows a bitmap fitted inside its bounds with its aspect ratio kept, centred over a white
 * background with a density-scaled margin. The intrinsic size is a square whose side is the
 * bitmap's longer edge, so a layout that honours it leaves room for either orientation.
 * onBoundsChange sizes and places the inner BitmapDrawable; draw fills the bounds white and then
 * draws the image.
 */
package com.bravetro.xiialive.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class CenteredBitmapDrawable extends Drawable {
  private Drawable drawable;
  private Resources resources;
  private int intrinsicWidth;
  private int intrinsicHeight;
  private int padding;
  private int tint;
  private Paint backgroundPaint;

  public CenteredBitmapDrawable(Resources res, Bitmap source, int tintColor) {
    this.resources = res;
    this.drawable = new BitmapDrawable(res, source);
    this.tint = 0xFFFFFFFF;
    // Minimum margin on each side, 10 dp: density 1.5 gives 15 px.
    this.padding = (int) (10 * res.getDisplayMetrics().density);
    backgroundPaint = new Paint();
    backgroundPaint.setColor(0xFFFFFFFF);
    
    // Square intrinsic size: a 160x80 source reports 160x160.
    intrinsicHeight = Math.max(source.getWidth(), source.getHeight());
    intrinsicWidth = intrinsicHeight;
  }

  @Override
  public final int getIntrinsicWidth() {
    return intrinsicWidth;
  }

  @Override
  public final int getIntrinsicHeight() {
    return intrinsicHeight;
  }

  @Override
  protected final void onBoundsChange(Rect bounds) {
    int sizeX = bounds.width() - padding - padding;
    int sizeY = bounds.height() - padding - padding;
    float aspect = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    // An image wider than the padded area fills the width and its height follows. Example: 100x100
    // bounds and a 160x80 source give 80x40 at (10, 30).
    if (sizeX <= aspect * sizeY) {
      sizeY = (int) (((float) sizeX) / aspect);
    } else {
      // Taller case fills the height and the width follows. For 100x100 bounds and an 80x160
      // source, aspect is 0.5 and 80 > 0.5 * 80, so sizeX = 40, giving 40x80 at (30, 10).
      sizeX = (int) (((float) sizeY) * aspect);
    }

    // Leftover space is split evenly using the full bounds, so the margin is only a lower limit on
    // one axis.
    int left = bounds.left + (bounds.width() - sizeX) / 2;
    int top = bounds.top + (bounds.height() - sizeY) / 2;
    drawable.setBounds(left, top, left + sizeX, top + sizeY);
  }

  @Override
  public final void draw(Canvas canvas) {
    // The white fill covers the whole bounds, margin included.
    canvas.drawRect(getBounds(), backgroundPaint);
    drawable.draw(canvas);
  }

  @Override
  public final int getOpacity() {
    return 0;
  }

  @Override
  public final void setAlpha(int arg0) {}

  @Override
  public final void setColorFilter(ColorFilter arg0) {}
}
