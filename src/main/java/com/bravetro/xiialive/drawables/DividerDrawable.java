/*
 * Paints a menu-bar divider: a black fill, a gray bevel stripe near one edge and a dark-gray
 * terminal line at the opposite edge, in horizontal or vertical layout. getPadding reserves
 * exactly the room draw uses for those stripes, so hosted content does not cover them. setBounds
 * copies the bounds into dividerRect. draw then rewrites only the two sides that vary by
 * orientation before each stripe, so repeated draws stay consistent while the other two sides keep
 * the full bounds extent.
 */
package com.bravetro.xiialive.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import com.android.DroidLiveLite.R;

public final class DividerDrawable extends Drawable {
  private int orientation;
  private int dividerSize;
  private int contentLineSize;

  private Rect dividerRect;
  private Paint paint;

  /**
   * Creates new divider drawable.
   * 
   * @param res Resources used to read the divider sizes.
   * @param orientation Divider line orientation (one of {@link LinearLayout#HORIZONTAL}
   *          {@link LinearLayout#VERTICAL}).
   */
  public DividerDrawable(Resources res, int orientation) {
    this.orientation = orientation;
    dividerRect = new Rect();
    paint = new Paint();
    dividerSize = res.getDimensionPixelSize(R.dimen.menu_bar_divider_size);
    contentLineSize = res.getDimensionPixelSize(R.dimen.menu_bar_content_divider_line_size);
  }

  @Override
  public final boolean getPadding(Rect padding) {
    // Use padding to advance and manually draw the terminal line.
    // The padding left & top determine the divider line placement.
    if (orientation == LinearLayout.HORIZONTAL) {
      padding.left = 0;
      padding.top = dividerSize * 2;
      padding.right = 0;
      padding.bottom = contentLineSize + dividerSize;
    } else {
      // Vertical mirrors this, with the terminal line on the left and the stripe near the right.
      padding.left = contentLineSize + dividerSize;
      padding.top = 0;
      padding.right = dividerSize * 2;
      padding.bottom = 0;
    }
    return true;
  }

  @Override
  public final void setBounds(int l, int t, int r, int b) {
    // Scratch rect reused by draw; it starts each frame from these bounds.
    Rect area = dividerRect;
    area.left = l;
    area.right = r;
    area.top = t;
    area.bottom = b;
    super.setBounds(l, t, r, b);
  }

  @Override
  public final void draw(Canvas canvas) {
    // Static colors.
    final int GRAY = 0xFF797979;
    final int DARK_GRAY = 0xFF393939;
    final int BLACK = 0xFF000000;

    Rect bounds = getBounds();
    Rect ir = dividerRect;
    Paint paint = this.paint;

    // Beveled edge display.
    canvas.drawColor(BLACK);
    if (orientation == LinearLayout.HORIZONTAL) {
      // Horizontal stripe leaves one dividerSize of black above it and spans the full width.
      ir.top = dividerSize;
      ir.bottom = dividerSize * 2;
    } else {
      // Vertical stripe ends dividerSize before the right edge: right 100 and size 2 give 96 to
      // 98.
      ir.left = bounds.right - dividerSize * 2;
      ir.right = ir.left + dividerSize;
    }

    paint.setColor(GRAY);
    canvas.drawRect(ir, paint);

    // Terminal line.
    if (orientation == LinearLayout.HORIZONTAL) {
      // Horizontal terminal line covers the bottom contentLineSize rows.
      ir.top = bounds.bottom - contentLineSize;
      ir.bottom = bounds.bottom;
    } else {
      // Vertical terminal line is placed from canvas x 0, not from bounds.left.
      ir.left = 0;
      ir.right = contentLineSize;
    }

    paint.setColor(DARK_GRAY);
    canvas.drawRect(ir, paint);
  }

  @Override
  public final void setAlpha(int alpha) {}

  @Override
  public final void setColorFilter(ColorFilter cf) {}

  @Override
  public final int getOpacity() {
    return 0;
  }
}
