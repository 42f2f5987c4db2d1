/*
 * Hosts one menu-bar child, horizontal or vertical according to the styled menu type attribute,
 * and paints a two-layer decoration over it. The constructor reads the divider size and the type,
 * then builds the child and the decoration. It also sets a divider background for the same type.
 * Measuring and layout size the child to this view's area and give the decoration the same
 * rectangle. Every public method forwards to the child through the menuBar field, so the
 * constructor's branch must have run first.
 */
package com.bravetro.xiialive.widget.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.drawables.DividerDrawable;
import com.bravetro.xiialive.widget.ViewBackgroundUtil;

import java.util.ArrayList;

public class MenuBar extends ViewGroup {

    public interface OnMenuExpandListener {
        void onMenuExpand();
    }

    public interface OnMenuBarEventListener {
        void onMenuItemClick(MenuItem menuItem);
        boolean onMenuItemLongClick(MenuItem menuItem);
    }

    /**
     * Public and non-final, so outside code can reach or replace the implementation; every
     * delegating method reads it again on each call.
     */
    public MenuBarView menuBar;
    private LayerDrawable decorationDrawable;

    public MenuBar(Context context) {
        this(context, null);
    }

    public MenuBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.menuBarStyle);
    }

    @SuppressLint("NewApi")
    public MenuBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        final Resources res = context.getResources();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuBar, defStyle, 0);

        // Index 0 of the styled array is the divider size in pixels, and 0 when the attribute is
        // absent. Index 1 is the bar type: 0 selects the horizontal bar and any other value the
        // vertical one.
        final int dividerSize = a.getDimensionPixelSize(0, 0);
        int mbType = a.getInt(1, 0);

        // Both values are copied into locals before recycle, because the TypedArray must not be
        // read after it is recycled.
        a.recycle();

        Drawable[] layers = {
            res.getDrawable(R.drawable.menu_bar_static_reflection),
            res.getDrawable(R.drawable.menu_bar_edge_shadows)
        };

        // A LayerDrawable draws its layers in array order, so the edge shadows paint over the
        // static reflection.
        decorationDrawable = new LayerDrawable(layers);
        if (mbType == 0) {
            MenuBarHorizontal menuBarHorizontal = new MenuBarHorizontal(context);
            menuBarHorizontal.setDividerSize(dividerSize);
            this.addView(menuBarHorizontal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            menuBar = menuBarHorizontal;
        } else {
            MenuBarVertical menuBarVertical = new MenuBarVertical(context);
            menuBarVertical.setDividerSize(dividerSize);
            this.addView(menuBarVertical, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            menuBar = menuBarVertical;
        }

        // The background drawable receives the same type value as the branch above, so its
        // dividers follow the chosen orientation.
        ViewBackgroundUtil.setViewBackground(this, new DividerDrawable(getResources(), mbType));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used and the modes are ignored, so this view always takes
        // exactly the size it is offered; an UNSPECIFIED spec of size 0 yields 0.
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthSpec = MeasureSpec.makeMeasureSpec(specWidthSize, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(specHeightSize, MeasureSpec.EXACTLY);

        // measureChild subtracts this view's padding from the exact specs before applying the
        // child's MATCH_PARENT params, so the child is measured to the padded area.
        measureChild(this.menuBar.getMenuBarView(), widthSpec, heightSpec);

        setMeasuredDimension(specWidthSize, specHeightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final View menuBarView = this.menuBar.getMenuBarView();
        final int mbLeft = getPaddingLeft();
        final int mbTop = getPaddingTop();
        // Right and bottom are derived from the child's measured size, not from r and b, so the
        // child and the decoration share one rectangle starting at the padding offset.
        final int mbRight = mbLeft + menuBarView.getMeasuredWidth();
        final int mbBottom = mbTop + menuBarView.getMeasuredHeight();

        menuBarView.layout(mbLeft, mbTop, mbRight, mbBottom);

        // The decoration covers the same area as the menu bar view.
        decorationDrawable.setBounds(mbLeft, mbTop, mbRight, mbBottom);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, which leaves the decoration on top of the menu bar content.
        super.dispatchDraw(canvas);

        decorationDrawable.draw(canvas);
    }

    public void setMenuItems(ArrayList<MenuItem> items) {
        this.menuBar.setMenuItems(items);
    }

    /**
     * Set the state of the associated menu drawer.
     *
     * @param opened
     *            The drawer state. {@code true} opened, {@code false} closed.
     */
    public void setDrawerStateOpen(boolean opened) {
        // The expand button is only visible while the drawer is closed.
        setExpandVisible(!opened);
    }

    public void setExpandVisible(boolean show) {
        this.menuBar.setExpandVisible(show);
    }

    public final void setItemActive(int itemID, boolean enabled) {
        this.menuBar.setItemExpandEnabled(itemID, enabled);
    }

    public void setSelected(int viewId) {
        MenuBarView mbv = this.menuBar;
        mbv.setSelected(viewId);
    }

    public int getSelected() {
        return this.menuBar.getSelected();
    }

    public void setAnimationEnabled(boolean enabled) {
        this.menuBar.setAnimationEnabled(enabled);
    }

    /**
     * Neither listener is stored here; the child keeps it, so it applies to whichever
     * implementation the constructor created.
     */
    public void setOnMenuBarEventListener(OnMenuBarEventListener listener) {
        this.menuBar.setOnMenuBarEventListener(listener);
    }

    public void setOnMenuExpandListener(OnMenuExpandListener listener) {
        this.menuBar.setOnMenuExpandListener(listener);
    }

}
