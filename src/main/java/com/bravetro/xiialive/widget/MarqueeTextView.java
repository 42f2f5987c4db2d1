package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import com.bravetro.xiialive.util.CsvUtil;

import java.lang.ref.WeakReference;

/**
 * A {@link View} implementation that draws a single-line marquee text with
 * a simple shadow if desired.
 */
public final class MarqueeTextView extends View {

    /** A listener interface to react with marquee events. */
    public interface OnMarqueeListener {
        /**
         * Called when the marquee has finished scrolling.
         */
        void onMarqueeFinished(MarqueeTextView view);

        /**
         * Called when the text fits the view and needs no scrolling.
         *
         * @param atBegin true if the text has no width at all.
         */
        void onMarqueeEdge(MarqueeTextView view, boolean atBegin);
    }

    /**
     * A handler implementation to help with some marquee-related tasks.
     */
    static final class MarqueeHandler extends Handler {

        /**
         * MSG_SCROLL_ADVANCE drives each scroll step. MSG_MARQUEE_FINISH reports the end of a
         * pass.
         */
        private static final int MSG_RESET_OFFSET = 1;
        private static final int MSG_SCROLL_ADVANCE = 2;
        private static final int MSG_MARQUEE_FINISH = 3;

        /* Lowest scroll offset */
        private static final float MIN_OFFSET = 0.0F;

        /**
         * The state moves from IDLE to READY in startMarquee, and from READY to PLAYING when
         * MSG_RESET_OFFSET arrives. Only resetMarquee returns it to IDLE.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_READY = 1;
        private static final int STATE_PLAYING = 2;

        private int state = STATE_IDLE;

        private float scrollSpeed;
        private final WeakReference<MarqueeTextView> viewRef;

        public MarqueeHandler(MarqueeTextView textView) {
            // This is the number of pixels moved per step, with a step roughly every 33 ms, which
            // gives about 30 dp/s. For example, density 2.0 gives about 1.82 px per step.
            scrollSpeed = textView.getContext().getResources()
                    .getDisplayMetrics().density * 30.0F / 33.0F;
            viewRef = new WeakReference<MarqueeTextView>(textView);
        }

        public void startMarquee() {
            final MarqueeTextView textView = viewRef.get();
            if ( textView != null ) {
                state = STATE_READY;

                // This is how far the text overflows the view. For example, a text width of 300, a
                // view width of 200 and padding of 5 + 5 give 110. Text that fits yields a
                // negative value, which is clamped to 0.
                final float maxOffset = textView.textWidth - textView.getWidth() +
                        textView.paddingStart + textView.paddingEnd;
                textView.maxOffset = Math.max(maxOffset, MIN_OFFSET);

                // The text fits, so it does not scroll. The state stays READY, so later touch-ups
                // do not restart the marquee until setText or a new down resets it to IDLE.
                if ( MIN_OFFSET == textView.maxOffset ) {
                    if (null != textView.marqueeListener)
                        textView.marqueeListener.onMarqueeEdge(textView,
                                MIN_OFFSET == textView.textWidth
                        );
                } else {
                    final long wait;
                    // Starting from the beginning pauses for 2.5 s first. If the text was left
                    // scrolled, for example after a drag, scrolling resumes immediately.
                    if ( MIN_OFFSET == textView.drawnOffset ) {
                        wait = 2500L;
                    } else {
                        wait = 0L;
                    }

                    // post the advance message to be handled
                    if ( wait > 0L ) {
                        sendEmptyMessageDelayed(MSG_RESET_OFFSET, wait);
                    } else {
                        sendEmptyMessage(MSG_RESET_OFFSET);
                    }
                }
            }
        }

        /**
         * Force reset the marquee.
         *
         * @param resetOffset true to reset the text scrolled offset
         */
        public void resetMarquee(boolean resetOffset) {
            // restore to idle
            state = STATE_IDLE;

            // clean queued messages
            removeMessages( MSG_RESET_OFFSET );
            removeMessages( MSG_SCROLL_ADVANCE );
            removeMessages( MSG_MARQUEE_FINISH );

            final MarqueeTextView textView;

            // reset text draw offset if they want to
            if ( resetOffset && null != (textView = this.viewRef.get()) ) {
                textView.scrollOffset = MIN_OFFSET;
                textView.invalidate();
            }
        }

        final boolean isIdle() {
            return  state == STATE_IDLE;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_RESET_OFFSET:
                    // start scrolling
                    state = STATE_PLAYING;
                    advanceScroll();
                    break;

                case MSG_SCROLL_ADVANCE:
                    advanceScroll();
                    break;

                case MSG_MARQUEE_FINISH:
                    final MarqueeTextView textView = viewRef.get();
                    if (
                            textView != null
                            && textView.marqueeListener != null
                    ) {
                        textView.marqueeListener.onMarqueeFinished(textView);
                    }
                    break;
            }
        }

        private void advanceScroll() {
            if (state == STATE_PLAYING) {
                // Only one chain of advance messages may be queued at a time.
                removeMessages(MSG_SCROLL_ADVANCE);

                final MarqueeTextView textView = viewRef.get();
                if ( textView != null ) {
                    float offset = textView.scrollOffset + scrollSpeed;

                    // When a step would overshoot, the offset is pinned to maxOffset and the chain
                    // stops. The finish callback fires 2.5 s later, and the state stays PLAYING.
                    if (offset > textView.maxOffset) {
                        textView.scrollOffset = textView.maxOffset;
                        sendEmptyMessageDelayed(MSG_MARQUEE_FINISH, 2500L);
                    } else {
                        textView.scrollOffset = offset;
                        sendEmptyMessageDelayed(MSG_SCROLL_ADVANCE, 33L);
                    }

                    textView.invalidate();
                }
            }
        }
    }

    /** A listener interface to react with marquee events. */
    private OnMarqueeListener marqueeListener;

    /**
     * A handler implementation to help with some marquee-related tasks.
     */
    MarqueeHandler handler;

    private Scroller scroller;
    private GestureDetector gestureDetector;

    private String text;
    private float textBaseline, textSize, textWidth;
    private TextPaint textPaint;

    private int paddingStart, paddingEnd;
    /**
     * minOffset is never assigned in this class, so it stays 0.
     */
    private float minOffset, maxOffset,
            scrollOffset, drawnOffset;

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    private MarqueeTextView(Context context, AttributeSet attributeSet) {
        super(context, null);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        this.textPaint = textPaint;

        // The handler is bound to the looper of the thread that builds the view, so the view must
        // be created on a thread that has a looper.
        handler = new MarqueeHandler(this);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        // No long-press events are generated, so holding a finger down never fires a long-press.
        gestureDetector.setIsLongpressEnabled(false);

        // Fixed horizontal insets in pixels. They do not come from the view's padding.
        paddingStart = 5;
        paddingEnd = 5;

        textBaseline = 0.0F;
    }

    @Override
    protected final void onMeasure(int widthSpec, int heightSpec) {
        final int widthMode = MeasureSpec.getMode(widthSpec);
        final int heightMode = MeasureSpec.getMode(heightSpec);

        final int widthSize = MeasureSpec.getSize(widthSpec);
        final int heightSize = MeasureSpec.getSize(heightSpec);

        int width;
        // The desired height is textSize × 4/3 plus the vertical padding. For example, text size
        // 30 with no padding gives 40. The width is always the size offered by the parent.
        int desired = (int) (1.0F * textSize + getPaddingTop() + getPaddingBottom() + textSize / 3.0F);

        if (heightMode != MeasureSpec.EXACTLY) {
            width = desired;
        } else {
            width = heightSize;
        }

        setMeasuredDimension(widthSize, width);
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The baseline is half the height plus a third of the text size, truncated to an int. For
        // example, height 40 and size 30 give 30.
        textBaseline = (int) ((getHeight() / 2) + (textPaint.getTextSize() / 3));
    }

    /**
     * Sets the {@link OnMarqueeListener} implementation of this view to react
     * any marquee events.
     */
    public final void setOnMarqueeListener(OnMarqueeListener listener) {
        marqueeListener = listener;
    }

    /**
     * Sets the text color of this view's text paint.
     */
    @SuppressWarnings("unused")
    public final void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public final void setText(String text) {
        // Any fling and any running marquee are stopped, and the offset returns to 0, before the
        // new width is measured. The marquee is not restarted here.
        scroller.forceFinished(true);
        handler.resetMarquee(true);

        this.text = text;

        measureText();
    }

    /**
     * Measures the text with the current paint. Null or empty text counts as width 0, which
     * later reports onMarqueeEdge with atBegin true.
     */
    private void measureText() {
        if (!CsvUtil.isNullOrEmpty(text)) {
            textWidth = textPaint.measureText(text);
        } else {
            textWidth = 0.0F;
        }
    }

    /**
     * Modifies the {@link Typeface} of the text that uses this view.
     *
     * <p>If the new typeface here is the same as the text currently is using,
     * nothing happens. Otherwise the new typeface is applied to the text
     * paint and the view is invalidated.</p>
     */
    @SuppressWarnings("unused")
    public final void setTypeface(Typeface type) {
        if ( textPaint.getTypeface() != type ) {
            textPaint.setTypeface( type );
            // the text's width follows the new paint
            measureText();
            invalidate();
        }
    }

    /**
     * Modifies the text shadow of this view, the shadow is applied to the
     * text paint.
     *
     * @see TextPaint#setShadowLayer(float, float, float, int)
     */
    @SuppressWarnings("unused")
    public final void setTextShadow(float radius, float dx, float dy, int color) {
        textPaint.setShadowLayer(radius, dx, dy, color);
        invalidate();
    }

    /**
     * Sets the text size in the given {@link TypedValue} unit.
     */
    @SuppressWarnings("unused")
    public final void setTextSizeDimension(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        setRawTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    private void setRawTextSize(float size) {
        TextPaint textPaint = this.textPaint;
        if (size != textPaint.getTextSize()) {
            textPaint.setTextSize(size);
            textSize = size;
            measureText();
            // getHeight() is 0 before layout, so onSizeChanged recomputes the baseline once the
            // size is known.
            textBaseline = (int) ((getHeight() / 2) + (textSize / 3));
            invalidate();
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ( null != text ) {
            // follow the scroller while it runs
            if (scroller.computeScrollOffset()) {
                scrollOffset = scroller.getCurrX();
            }

            // check scroll offset bound values
            if (scrollOffset < minOffset) {
                scrollOffset = minOffset;
                scroller.forceFinished(true);
            }

            if (scrollOffset > maxOffset) {
                scrollOffset = maxOffset;
                scroller.forceFinished(true);
            }

            // Remembers the offset actually drawn, which startMarquee uses to choose its start
            // delay.
            drawnOffset = scrollOffset;

            canvas.save();
            canvas.translate(-drawnOffset, 0);
            canvas.drawText(text, paddingStart, textBaseline, textPaint);
            canvas.restore();

            // Keep redrawing until the fling settles.
            if (!scroller.isFinished()) {
                postInvalidate();
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = gestureDetector.onTouchEvent(event);
        final int action = event.getAction();

        // Each finished gesture restarts the marquee if it is idle. Because onDown resets the
        // state to IDLE, lifting the finger resumes scrolling.
        if (
                ( MotionEvent.ACTION_UP == action || action == MotionEvent.ACTION_CANCEL )
                && handler.isIdle()
        ) {
            handler.startMarquee();
        }

        // The event still goes to super when the detector does not consume it.
        return consumed || super.dispatchTouchEvent(event);
    }

    /** Gesture callback to drive the scroll behavior */
    private GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    if (isEnabled()) {
                        handler.resetMarquee( false );
                        scroller.forceFinished(true);
                        // Returning true from onDown is what makes the detector go on to report
                        // the scroll and fling that follow.
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return performClick();
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (isEnabled()) {
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            // This keeps the parent, for example a scrolling list, from taking
                            // over the horizontal drag.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // The velocity is negated, because a leftward swipe must increase the
                        // offset, and scaled down by 1.25. For example, -1000 px/s becomes +800.
                        // The fling stays within minOffset and maxOffset.
                        scroller.fling((int) scrollOffset, 0, -(int) (velocityX / 1.25F), 0, (int) minOffset,
                                (int) maxOffset, 0, 0);
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (isEnabled()) {
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // distanceX is positive when the finger moves left, which advances the
                        // text. onDraw applies the bounds.
                        scrollOffset += distanceX;
                        invalidate();
                        return true;
                    }

                    return false;
                }
            };
}
