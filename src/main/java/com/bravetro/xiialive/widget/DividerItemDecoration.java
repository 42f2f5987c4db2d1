package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.DroidLiveLite.R;

/**
 * A list divider item decoration implementation.
 */
public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * A single drawable is shared by every child; its bounds are reset before each draw.
     */
    private Drawable divider;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used
     * with a {@link RecyclerView}
     *
     * @param context Current context, it will be used to access resources.
     * @param orientation Not used, the divider is always drawn below each child.
     */
    public DividerItemDecoration(Context context, int orientation) {
        Resources resources = context.getResources();
        divider = ResourcesCompat.getDrawable(
                resources, R.drawable.list_divider_skin_dark, null
        );
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent) {
        // The divider spans the parent's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider starts just past the child's bottom margin and has the drawable's
            // intrinsic height. For example, bottom 120, margin 4 and height 2 give 124 to 126.
            // One is drawn below every child, including the last one.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
