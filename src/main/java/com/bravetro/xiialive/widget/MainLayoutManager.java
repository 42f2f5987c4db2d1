/*
 * Measures and places a vertical screen built from two kinds of children. Bars, whose height is
 * not MATCH_PARENT, stack at the bottom in child order. Fill children take all the height the
 * visible bars leave, each laid over the same top area. Showing, hiding or fading a bar changes
 * whether it counts, because gone children are skipped in both measuring and layout. Swipe
 * callbacks set alpha and visibility from the swipe offset, and updateVisibility applies all three
 * bar states before asking for a new layout.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.android.DroidLiveLite.R;

/**
 * The main screen's layout (activity_main, type 0): the page pager fills the top; the mini player,
 * the menu bar and the ad banner stack under it, each shown or hidden per page and faded in or
 * out while swiping between pages that differ. Other children that match the parent's height
 * (the menu drawer, the dialog container) cover the page area.
 */
public class MainLayoutManager extends AbsLayoutManager {

    public MainLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutType() {
        return 0;
    }

    private static void show(View view, boolean value) {
        if (null != view) {
            // Resets alpha so a bar left half-faded by a swipe is fully opaque again.
            view.setAlpha(1f);
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /** offset: how much of the view is shown, 0 (gone) to 1. */
    private static boolean fade(View view, float offset) {
        if (null == view) {
            return false;
        }
        // At offset 0 the view becomes gone, so it stops taking space in the next measure pass
        // rather than leaving a blank strip.
        view.setVisibility(0f < offset ? View.VISIBLE : View.GONE);
        view.setAlpha(offset);
        return true;
    }

    @Override
    public void setMenuBarVisible(boolean value) {
        show(findViewById(R.id.menuBar), value);
    }

    @Override
    public void setMiniPlayerVisible(boolean value) {
        show(findViewById(R.id.miniPlayer), value);
    }

    @Override
    public void setBannerAdsVisible(boolean value) {
        show(adView, value);
    }

    @Override
    public void updateVisibility(boolean menubar, boolean miniPlayer, boolean banner) {
        setMenuBarVisible(menubar);
        setMiniPlayerVisible(miniPlayer);
        setBannerAdsVisible(banner);
        // Needed because a change in which bars are visible changes the height left for the pages.
        requestLayout();
    }

    @Override
    public boolean onSwipeStart(float offset, boolean dragViewTouched) {
        // Fades the menu bar by the swipe offset and reports whether that view exists.
        return fade(findViewById(R.id.menuBar), offset);
    }

    @Override
    public boolean onSwipeMove(float offset, boolean dragViewTouched) {
        return fade(findViewById(R.id.miniPlayer), offset);
    }

    @Override
    public boolean onSwipeEnd(float offset, boolean dragViewTouched) {
        return fade(adView, offset);
    }

    private static boolean isFill(View child) {
        return LayoutParams.MATCH_PARENT == child.getLayoutParams().height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int barsHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (GONE != child.getVisibility() && !isFill(child)) {
                // Bars are measured first, with the parent's own specs, so their total height is
                // known before the pages are sized.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                barsHeight += child.getMeasuredHeight();
            }
        }
        // Clamped at 0 so bars taller than the screen give an empty page area instead of a
        // negative size. Example: height 1000 with bars of 56, 48 and 50 leaves 846.
        final int pageSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - barsHeight),
                MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (GONE != child.getVisibility() && isFill(child)) {
                child.measure(widthSpec, pageSpec);
            }
        }
        // Takes the spec sizes whatever their mode, so this layout always fills what it is given.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageHeight = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (GONE != child.getVisibility() && !isFill(child)) {
                pageHeight -= child.getMeasuredHeight();
            }
        }
        // Bars start right under the page area and are stacked downward in child order; in the
        // 1000-pixel example the first bar spans 846 to 902.
        int top = pageHeight;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (GONE == child.getVisibility()) {
                continue;
            }
            if (isFill(child)) {
                // Every fill child covers the same top area, so later ones draw over earlier ones.
                child.layout(0, 0, r - l, pageHeight);
            } else {
                child.layout(0, top, r - l, top + child.getMeasuredHeight());
                top += child.getMeasuredHeight();
            }
        }
    }
}
