/*
 * Lays out three children: controls pinned to the bottom, a shadow just above them, and an info
 * panel above that, which a vertical drag slides down by scrollOffset. scrollOffset runs from 0,
 * fully shown, to the info view's measured height, fully collapsed. During drags and animations an
 * OverScroller supplies the offset, and a Handler re-reads the scroller about every 16 ms until it
 * finishes. Releasing a drag snaps to whichever end is nearer and reports the change through
 * PlayerCollapseListener; setPlayerCollapsed and setPlayerExpanded do the same from code. The
 * children are looked up in onFinishInflate, so their ids must exist before the first measure.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.android.DroidLiveLite.R;

/**
 * This ViewGroup collapses its contents on scroll; only its info layout actually collapses.
 * Only the following children are considered and enforced:<br>
 * <ul>
 * <li>R.id.playerControls: bottom aligned, and immovable.
 * <li>R.id.playerShadow: placed right above the controls, immovable.
 * <li>R.id.playerInfo
 * </ul>
 *
 */
public class PlayerCollapseLayout extends ViewGroup {

    private View infoView;
    private View shadowView;
    private CollapseLayout controlsView;

    /**
     * Drives animation frames on the thread that created the view.
     */
    private final Handler scrollHandler = new CollapseHandler();

    private PlayerCollapseListener collapseListener;

    private OverScroller scroller;
    /**
     * The vertical travel a touch must exceed before it becomes a drag.
     */
    private int touchSlop;
    private boolean dragging = false;

    /**
     * Set when a snap to the current state must wait for measure or be redone there, as when the
     * info height is still 0 or has changed.
     */
    private boolean scrollPending;
    /**
     * True when the panel is hidden or is settling toward hidden.
     */
    private boolean collapsed = false;
    /**
     * Measured height of the info view, which is also the largest allowed offset.
     */
    private int collapsedHeight;
    /**
     * How far the info view is pushed down: 0 shows it fully, and collapsedHeight hides it.
     */
    private int scrollOffset = 0;
    private int touchStartY;
    private int lastTouchY;

    public interface PlayerCollapseListener {
        public void onCollapse(boolean animate);
        public void onExpand(boolean animate);
    }

    public PlayerCollapseLayout(Context context) {
        this(context, null);
    }

    public PlayerCollapseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerCollapseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setWillNotDraw(false);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        scroller = new OverScroller(context);
    }

    public void setOnPlayerCollapseListener(PlayerCollapseListener listener){
        this.collapseListener = listener;
    }

    /**
     * Calls the listener without a null check, so one must be set first; does nothing if already
     * collapsed.
     */
    public void setPlayerCollapsed(boolean animate) {
        if (!collapsed) {
            collapsed = true;
            collapseListener.onCollapse(false);
            animateToPosition(0f, animate);
        }
    }

    /**
     * Follows the same rules as setPlayerCollapsed, but moves to offset 0.
     */
    public void setPlayerExpanded(boolean animate) {
        if (collapsed) {
            collapsed = false;
            collapseListener.onExpand(false);
            animateToPosition(1f, animate);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        shadowView = findViewById(R.id.playerShadow);
        infoView = findViewById(R.id.playerInfo);
        controlsView = (CollapseLayout) findViewById(R.id.playerControls);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes queued frame messages so the handler stops re-posting after the view leaves the
        // window.
        scrollHandler.removeMessages(CollapseHandler.SCROLL_MSG);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Measure children
        measureChild(shadowView, widthMeasureSpec, heightMeasureSpec);
        measureChild(controlsView, widthMeasureSpec, heightMeasureSpec);
        measureChild(infoView, widthMeasureSpec, heightMeasureSpec);

        final int h = infoView.getMeasuredHeight();
        // A changed info height means the old offset no longer matches either end, so the position
        // is snapped again below.
        if (h != collapsedHeight) {
            collapsedHeight = h;
            scrollPending = true;
        }
        if (scrollPending) {
            final int distance = collapsed ? collapsedHeight : 0;
            // A zero-duration scroll jumps straight to 0 or to the full height, matching the
            // collapsed flag.
            scroller.startScroll(0, 0, 0, distance, 0);
            updateScrollPosition();
            scrollPending = false;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w;
        int h;
        int top;

        /*
         * Lay out fixed at bottom layout
         */
        w = controlsView.getMeasuredWidth();
        h = getMeasuredHeight();
        // The controls span from their own height above the bottom edge down to that edge.
        top = h - controlsView.getMeasuredHeight();
        controlsView.layout(0, top, w, h);

        /*
         * Always place shadowView right above controlsView
         */
        w = shadowView.getMeasuredWidth();
        // The shadow's bottom edge meets the top of the controls.
        top = controlsView.getTop();
        h = top - shadowView.getMeasuredHeight();
        shadowView.layout(0, h, w, top);

        /*
         * Now, lay out info section
         */
        w = infoView.getMeasuredWidth();
        // The info bottom rests on the controls' top when expanded and moves down by scrollOffset.
        // For example, a layout height of 800, controls of 200, info of 300 and an offset of 100
        // give a top of 400 and a bottom of 700.
        h = getMeasuredHeight() - controlsView.getMeasuredHeight();
        top = h - infoView.getMeasuredHeight();
        top = top + scrollOffset;
        h = h + scrollOffset;
        infoView.layout(0, top, w, h);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final boolean consumed;
        // Disabling the view mid-drag settles it at the nearer end instead of leaving it halfway.
        if(!isEnabled()){
            if(dragging) {
                settleScroll();
                dragging = false;
            }
            consumed = false;
        } else {
            // Intercepts only on the move that first exceeds the slop; later events go to
            // onTouchEvent, which repeats the same drag handling.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    consumed = false;
                    touchStartY = (int) ev.getY();
                    lastTouchY = touchStartY;
                    // A new press halts any running animation, so the finger takes over from the
                    // current offset.
                    scroller.forceFinished(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    consumed = false;
                    if (dragging) {
                        final int y = (int) ev.getY();
                        // Applies the last movement before settling, so the final offset reflects
                        // the release point.
                        scroller.startScroll(0, scrollOffset, 0, y - lastTouchY, 0);
                        updateScrollPosition();
                        settleScroll();
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int y = (int) ev.getY();
                    if (!dragging) {
                        if (Math.abs(y - touchStartY) > touchSlop) {
                            dragging = true;
                            final ViewParent parent = getParent();
                            if(parent != null) {
                                // Stops ancestors from intercepting the rest of the vertical drag.
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                            // Moving the finger down by 10 px raises the offset by 10, pushing the
                            // panel toward collapsed; updateScrollPosition clamps the result.
                            scroller.startScroll(0, scrollOffset, 0, y - lastTouchY, 0);
                            updateScrollPosition();
                            consumed = true;
                        } else {
                            consumed = false;
                        }
                    } else {
                        scroller.startScroll(0, scrollOffset, 0, y - lastTouchY, 0);
                        updateScrollPosition();
                        consumed = false;
                    }
                    // Updated on every move, so each step adds only the change since the previous
                    // event.
                    lastTouchY = y;
                    break;
                default:
                    consumed = false;
            }
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean consumed;
        if(!isEnabled()){
            if(dragging){
                settleScroll();
                dragging = false;
            }
            consumed = false;
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Claiming the press keeps the rest of the gesture coming to this view even
                    // when no child took it.
                    consumed = true;
                    touchStartY = (int) event.getY();
                    lastTouchY = touchStartY;
                    scroller.forceFinished(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    consumed = true;
                    if (dragging) {
                        final int y = (int) event.getY();
                        scroller.startScroll(0, scrollOffset, 0, y - lastTouchY, 0);
                        updateScrollPosition();
                        settleScroll();
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int y = (int) event.getY();
                    if (!dragging) {
                        if (Math.abs(y - touchStartY) > touchSlop) {
                            dragging = true;
                            final ViewParent parent = getParent();
                            if(parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                            scroller.startScroll(0, scrollOffset, 0, y - lastTouchY, 0);
                            updateScrollPosition();
                            consumed = true;
                        } else {
                            consumed = true;
                        }
                    } else {
                        scroller.startScroll(0, scrollOffset, 0, y - lastTouchY, 0);
                        updateScrollPosition();
                        consumed = true;
                    }
                    lastTouchY = y;
                    break;
                default:
                    consumed = true;
            }
        }
        return consumed;
    }

    /**
     * A newPos of 1 means expanded and 0 means collapsed; values outside that range are clamped.
     */
    private void animateToPosition(final float newPos, boolean animate) {
        float _newPos = newPos;
        if (0f > _newPos) {
            _newPos = 0f;
        } else if (1f < _newPos ) {
            _newPos = 1f;
        }

        scroller.forceFinished(true);

        // Before the first measure the height is still 0, so the move is deferred to onMeasure
        // through scrollPending.
        if (collapsedHeight == 0) {
            scrollPending = true;
        } else {
            final int oldScrollOffset = scrollOffset;
            // For example, a collapsedHeight of 300 with newPos 0 gives an offset of 300, and
            // newPos 1 gives 0.
            final int newScrollOffset = Math.round(collapsedHeight * (1 - _newPos));
            final int dy = newScrollOffset - oldScrollOffset;

            if (animate) {
                // A 250 ms scroll advanced by the handler's frame messages; without animation the
                // offset jumps at once.
                scroller.startScroll(0, oldScrollOffset, 0, dy, 250);
            } else {
                scroller.startScroll(0, oldScrollOffset, 0, dy, 0);
            }

            updateScrollPosition();
        }
    }

    /**
     * Picks the nearer end: with a height of 300, an offset of 150 (ratio 0.5) still expands while
     * 151 collapses. The listener hears only an actual change of state.
     */
    private void settleScroll(){
        scroller.forceFinished(true);
        if(0.5f >= (float) scrollOffset / collapsedHeight){
            if(collapsed) {
                collapsed = false;
                if(collapseListener != null) collapseListener.onExpand(true);
            }
            animateToPosition(1f, true);
        } else {
            if(!collapsed) {
                collapsed = true;
                if(collapseListener != null) collapseListener.onCollapse(true);
            }
            animateToPosition(0f, true);
        }
    }

    private void updateScrollPosition() {
        if (scroller.computeScrollOffset()) {
            // While the scroller is still running, another update is queued after (1000000000 /
            // 60) / 1000000 = 16 ms, so this method keeps re-posting itself until the animation
            // ends.
            scrollHandler.sendEmptyMessageDelayed(CollapseHandler.SCROLL_MSG, (1000000000 / 60) / 1000000);
        }

        // Clamp the scroll offset between 0 and the info height
        scrollOffset = Math.min(Math.max(0, scroller.getCurrY()), collapsedHeight);

        // Collapse position passed to the controls: 1 when expanded and 0 when collapsed.
        final float offset = 1f - (float) scrollOffset / collapsedHeight;
        controlsView.setCollapsePosition(offset);
        // The info view is hidden only at the fully collapsed offset.
        infoView.setVisibility(scrollOffset == collapsedHeight ? View.GONE : View.VISIBLE);
        // The new offset takes effect through onLayout.
        requestLayout();
    }

    @SuppressLint("HandlerLeak")
    private final class CollapseHandler extends Handler {
        public static final int SCROLL_MSG = 1000;

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case SCROLL_MSG:
                    updateScrollPosition();
                    break;
            }
        }
    }
}
