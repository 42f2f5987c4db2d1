package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.DroidLiveLite.R;

import java.util.LinkedList;

/**
 * Horizontal seek bar. Draws a background up to the secondary progress, a ticked play area clipped
 * to the thumb, cue markers and a draggable thumb. The visible window is maxPosition positions
 * wide and ends at progress2Position, so positions below progress2Position - maxPosition scroll
 * out of view.
 */
public class SeekView extends View {
    /**
     * Pixels left free at the top and bottom for the thumb drawables and the cue triangles.
     */
    private static final int VPADDING = 2;

    /**
     * touchState records which gesture ACTION_DOWN started; later MOVE, UP and CANCEL events act
     * only on that gesture.
     */
    private static final int STATE_NONE = 0;

    private static final int STATE_THUMB = 1;

    private static final int STATE_CUE = 2;

    /**
     * Default Edge margin
     */
    private static final int DEFAULT_EDGE_MARGIN = 15;

    /**
     * Play area drawable, drawn up to the thumb position
     */
    private Drawable progressDrawable;

    /**
     * Tick mark drawable, repeated across the play area
     */
    private Drawable tickDrawable;

    /**
     * Drawn first, up to the progress position
     */
    private Drawable backgroundDrawable;

    /**
     * Drawable frame for the thumb
     */
    private Drawable trackDrawable;

    /**
     * Drawable drawn on the left side of the thumb
     */
    private Drawable startThumbDrawable;

    /**
     * Drawable drawn on the right side of the thumb
     */
    private Drawable endThumbDrawable;

    /**
     * Thumb width
     */
    private int thumbWidth;

    /**
     * Estimated thumb touch active area width
     */
    private int thumbHitWidth;

    /**
     * Amount of horizontal margin on each edge
     */
    private int edgeMargin;

    /**
     * Tolerance to receive Cue touch
     */
    private int cueTolerance;

    /**
     * Streams max position
     */
    private int maxPosition;

    /**
     * Streams current position
     */
    private int progress1Position;

    /**
     * Secondary progress position; the visible range ends here
     */
    private int progress2Position;

    /**
     * Streams selected position when thumb is pressed
     */
    private int selectedPosition;

    /**
     * Thumb Rect position.
     */
    private Rect thumbRect;

    private Rect progressRect;

    /**
     * Pixels to position ratio.
     */
    private float pxPerPosition;

    /**
     * Thumb pixels to position ratio.
     */
    private float thumbPxPerPosition;

    /**
     * Aprox X coord for graphically displaying the thumb
     */
    private int thumbLeft;

    /**
     * X coord of thumb when pressed state
     */
    private int pressedRight;

    /**
     * Right side for drawing progress only.
     */
    private int progressRight;

    /**
     * Minimum gap kept between the selected position and the progress 2 position
     */
    private int positionGap;

    /**
     * Total view width available for drawing elements.
     */
    private int viewWidth;

    /**
     * Usable width available for thumb indication. This value respects the
     * left/right margins.
     */
    private int usableWidth;

    /**
     * Tick width
     */
    private int tickWidth;

    /**
     * Scroll left/right offset
     */
    private int scrollOffset;

    /**
     * Cues width
     */
    private int cueWidth;

    /**
     * Thumb position listener
     */
    private OnSeekUpdateListener seekListener;

    /**
     * Selected Cue Point
     */
    private ListPosition selectedCue;

    /**
     * Cue marker drawer
     */
    private CueDrawer cueDrawer;

    /**
     * Seeking is enabled
     */
    private boolean enabled = true;

    /**
     * Thumb state depends on this flag
     */
    private boolean pressed;

    /**
     * Current state
     */
    private int touchState = STATE_NONE;

    /**
     * Cue point positions
     */
    private LinkedList<ListPosition> cuePoints;

    /**
     * Error cue point positions
     */
    private LinkedList<ListPosition> errorCuePoints;

    /**
     * Create a new seek view.
     *
     * @param context    Context
     * @param attrs      Attribute set
     * @param defStyleId Default style resource
     */
    public SeekView(Context context, AttributeSet attrs, int defStyleId) {
        super(context, attrs, defStyleId);

        final float scale = context.getResources().getDisplayMetrics().density;

        Drawable progress = null;
        Drawable progressItem = null;
        Drawable tick = null;
        Drawable track = null;

        thumbRect = new Rect();
        progressRect = new Rect();

        // Defaults are in dp scaled to pixels, e.g. 15 at density 2.0 gives 30 px. Attributes 10
        // and 11 below override them.
        edgeMargin = (int) (DEFAULT_EDGE_MARGIN * scale);
        cueTolerance = (int) (DEFAULT_EDGE_MARGIN * scale);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SeekView, defStyleId, 0);

        final int attrCount = a.getIndexCount();

        // Indices follow the R.styleable.SeekView order. Index 0 and any other
        // unlisted index are ignored.
        for (int i = 0; i < attrCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1:
                    progressItem = a.getDrawable(attr);
                    break;
                case 2:
                    progress = a.getDrawable(attr);
                    break;
                case 3:
                    tick = a.getDrawable(attr);
                    break;
                case 4:
                    track = a.getDrawable(attr);
                    break;
                case 5:
                    startThumbDrawable = a.getDrawable(attr);
                    break;
                case 6:
                    endThumbDrawable = a.getDrawable(attr);
                    break;
                case 7:
                    thumbWidth = a.getDimensionPixelSize(attr, 0);
                    break;
                case 8:
                    thumbHitWidth = a.getDimensionPixelSize(attr, 0);
                    break;
                case 9:
                    // The 20 px fallback is used only when index 9 is present. With no such
                    // attribute, cueWidth stays 0.
                    cueWidth = a.getDimensionPixelSize(attr, 20);
                    break;
                case 10:
                    cueTolerance = a.getDimensionPixelSize(attr, cueTolerance);
                    break;
                case 11:
                    edgeMargin = a.getDimensionPixelSize(attr, edgeMargin);
                    break;
            }
        }
        a.recycle();

        if (null != track) {
            // Lets the track drawable invalidate this view when its state or animation changes.
            track.setCallback(this);
        }
        setFocusable(true);
        setClickable(true);

        cuePoints = new LinkedList<>();
        errorCuePoints = new LinkedList<>();

        // store styleable attributes
        trackDrawable = track;
        // Index 1 becomes the play-area drawable and index 2 becomes the background.
        progressDrawable = progressItem;
        backgroundDrawable = progress;
        tickDrawable = tick;
    }

    public SeekView(Context context) {
        this(context, null);
    }

    public SeekView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekViewStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {
            // The play area is one tick wider than the view. The negative scrollOffset, between
            // -tickWidth and 0, then never uncovers its right end.
            int playWidth = w;
            if (null != tickDrawable) {

                // set tick bounds
                tickWidth = tickDrawable.getIntrinsicWidth();
                tickDrawable.setBounds(0, 0, tickWidth, h);
                playWidth += tickWidth;
            }

            if (progressDrawable != null) {
                // Update the play area
                progressDrawable.setBounds(0, 0, playWidth, h);
            }

            // Pre-create cue markers
            cueDrawer = new CueDrawer(h);

            // set bounds for thumb frame buffer frame.
            final int ht = h - VPADDING;
            if (trackDrawable != null) {
                // A thumb width of 0 falls back to the track's intrinsic width. The hit width then
                // defaults to twice that, e.g. a 12 px thumb gets a 24 px touch area.
                if (0 == thumbWidth) {
                    thumbWidth = trackDrawable.getIntrinsicWidth();
                }
                trackDrawable.setBounds(0, VPADDING, thumbWidth, ht);

                if (thumbHitWidth == 0) {
                    thumbHitWidth = 2 * thumbWidth;
                }
            }

            if (null != startThumbDrawable) {
                startThumbDrawable.setBounds(0, VPADDING, startThumbDrawable.getIntrinsicWidth(), ht);
            }
            if (null != endThumbDrawable) {
                endThumbDrawable.setBounds(0, VPADDING, endThumbDrawable.getIntrinsicWidth(), ht);
            }
        }

        // Reset thumb bounds
        thumbRect.left = 0;
        thumbRect.top = 0;
        thumbRect.bottom = h;

        progressRect.left = 0;
        progressRect.top = 0;
        progressRect.bottom = h;

        // Set view size
        viewWidth = w;
        // For example, 480 px wide with 30 px margins leaves 420 px for mapping touches to
        // positions.
        usableWidth = viewWidth - 2 * edgeMargin;

        // Must run after viewWidth is set, because the pixel-per-position ratios are derived from
        // it.
        setMaxPosition(maxPosition);
    }

    @Override
    protected void drawableStateChanged() {
        // While pressed, the track gets only state_pressed, so other states such as focus are not
        // shown.
        if (null != trackDrawable && trackDrawable.isStateful()) {
            final int[] state = getDrawableState();
            if (pressed) {
                int pressedStateSet = android.R.attr.state_pressed;
                trackDrawable.setState(new int[]{pressedStateSet});

            } else {
                trackDrawable.setState(state);
            }
        }

        super.drawableStateChanged();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isInEditMode()) {
            return;
        }

        final Rect thumbRect = this.thumbRect;

        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(progressRect);
            backgroundDrawable.draw(canvas);
        }

        // PLAY AREA
        canvas.save();
        {
            // clip to the area left of the thumb
            canvas.clipRect(thumbRect);

            // initial offset.
            canvas.translate(scrollOffset, 0);

            final int w = getWidth();
            final int wt = w + tickWidth;

            if (progressDrawable != null) {
                progressDrawable.draw(canvas);
            }

            final Drawable tick = tickDrawable;
            if (null != tickDrawable && tickWidth > 0) {
                // tick marks
                canvas.save();
                {
                    // Covers w + tickWidth, e.g. 300 px with 20 px ticks draws 16 ticks. The extra
                    // tick fills the gap left by the scroll shift.
                    for (int i = 0; i < wt; i += tickWidth) {
                        tick.draw(canvas);

                        // increase offset
                        canvas.translate(tickWidth, 0);
                    }
                }
                canvas.restore();
            }
        }
        canvas.restore();

        // Cue Points
        if (progress2Position > 0 && maxPosition > 0) {
            // min is the first visible position. With progress2 1000 and max 600, min is 400, and
            // a cue at 700 lands at 300 * pxPerPosition - cueWidth / 2.
            final int min = Math.max(0, progress2Position - maxPosition);
            final int offset = cueWidth / 2;

            {
                final LinkedList<ListPosition> points = errorCuePoints;
                final CueDrawer marker = cueDrawer;
                for (ListPosition seekPoint : points) {
                    // calculate x position of the cue point
                    // also store the x location to support touch events
                    seekPoint.x = (int) ((seekPoint.position - min) * pxPerPosition) - offset;

                    canvas.save();
                    canvas.translate(seekPoint.x, 0);
                    // Error markers are always red. They are drawn before the regular cues, so
                    // regular cues paint over them.
                    marker.drawMarker(canvas, Color.RED);
                    canvas.restore();
                }
            }

            {
                final int flagColor = Color.RED;
                final CueDrawer marker = cueDrawer;
                for (ListPosition seekPoint : cuePoints) {
                    // calculate x position of the cue point
                    // also store the x location to support touch events
                    seekPoint.x = (int) ((seekPoint.position - min) * pxPerPosition) - offset;

                    canvas.save();
                    canvas.translate(seekPoint.x, 0);
                    // Flagged cues share the error red. Unflagged cues use the fixed ARGB color,
                    // and only unflagged cues can be released on; see isCueTouched.
                    if (0 != seekPoint.flag) {
                        marker.drawMarker(canvas, flagColor);

                    } else {
                        marker.drawMarker(canvas, 0xffb3f3ff);
                    }
                    canvas.restore();
                }
            }
        }

        if (null != trackDrawable) {
            canvas.save();
            {
                // set position. x coordinate is the thumbRect width since the thumb is translated
                // by it's width to properly update progress.
                canvas.translate(thumbRect.right, 0);

                trackDrawable.draw(canvas);
                if (null != startThumbDrawable) {
                    // The start drawable sits just left of the track. The next shift adds its
                    // width back plus thumbWidth, which places the end drawable just right of the
                    // track.
                    canvas.translate(-startThumbDrawable.getIntrinsicWidth(), 0);
                    startThumbDrawable.draw(canvas);
                }
                if (null != endThumbDrawable) {
                    canvas.translate((null != startThumbDrawable ? startThumbDrawable.getIntrinsicWidth() : 0) + thumbWidth, 0);
                    endThumbDrawable.draw(canvas);
                }
            }
            canvas.restore();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        // With seeking disabled, events go to the default View handling.
        if (isEnabled() && enabled) {
            final int currentX = (int) event.getX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // check for thumb press
                    final int thumb = thumbLeft - thumbHitWidth / 2;
                    boolean thumbTouched = thumb <= currentX && currentX <= thumb + thumbHitWidth;

                    if (thumbTouched) {
                        touchState = STATE_THUMB;
                        // Keeps a scrolling parent from taking over the drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        pressed = true;
                        // update thumb now to move it to the correct position and still invalidate
                        // the drawing buffer to avoid weird glitches when releasing the thumb.
                        updatePositionFromX(currentX);
                        setPressed(true);
                        return true;

                    } else {
                        ListPosition selectedPoint = null;

                        final int tolerance = cueTolerance / 2;
                        for (ListPosition point : cuePoints) {
                            // Strict comparison within cueTolerance / 2 on each side. It uses the
                            // x stored by the last draw, and list order decides ties.
                            if (currentX - tolerance < point.x && point.x < currentX + tolerance) {
                                // takes the first marker under the finger position
                                selectedPoint = point;
                                break;
                            }
                        }

                        if (selectedPoint != null) {
                            // we have a cue point, execute action when in the up state
                            touchState = STATE_CUE;
                            // store selected cue marker
                            selectedCue = selectedPoint;
                            return true;

                        } else {
                            // no marker touched and no thumb touched
                            return false;
                        }
                    }

                case MotionEvent.ACTION_MOVE:
                    if (STATE_THUMB == touchState) {
                        updatePositionFromX(currentX);
                        return true;

                    } else if (isCueTouched(currentX, selectedCue)) {
                        // Keep track of cue press states
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    result = true;
                    // Order matters. progress1 takes the final position first, and pressed is
                    // cleared before updateBounds, so the thumb is placed from progress1 rather
                    // than selectedPosition.
                    if (STATE_THUMB == touchState) {
                        updatePositionFromX(currentX);

                        // notify listener of final position
                        updateProgress1(selectedPosition);
                        notifySeek(selectedPosition);

                        pressed = false;

                        updateBounds();

                        setPressed(false);

                    } else if (STATE_CUE == touchState && isCueTouched(currentX, selectedCue)) {
                        // notify listener of final position
                        updateProgress1(selectedCue.position);
                        notifySeek(selectedCue.position);

                        selectedCue = null;

                    } else {
                        result = false;
                    }

                    touchState = STATE_NONE;
                    return result;

                case MotionEvent.ACTION_CANCEL:
                    result = true;
                    // Cancel never notifies the listener.
                    if (STATE_THUMB == touchState) {
                        pressed = false;

                        updateBounds();

                        setPressed(false);

                    } else {
                        selectedCue = null;
                        result = false;
                    }

                    touchState = STATE_NONE;
                    return result;
            }
            result = false;

        } else {
            result = super.onTouchEvent(event);
        }

        return result;

    }

    /**
     * Cues with a non-zero flag never count as touched.
     */
    private boolean isCueTouched(int currentX, ListPosition cue) {
        if (cue != null && 0 == cue.flag) {
            final int tolerance = cueTolerance / 2;
            if (currentX - tolerance < cue.x && cue.x < tolerance + currentX) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the thumb and progress edges from positions. Example: width 480, thumb 20, max
     * 600, progress2 1000, progress1 700 gives min 400, thumbX = 300 * 460/600 = 230, progressX =
     * 600 * 0.8 = 480, and leftBound 460, so thumbLeft is 230.
     */
    public void updateBounds() {
        final int min = Math.max(0, progress2Position - maxPosition);

        final int position;
        if (pressed) {
            position = selectedPosition;
        } else {
            position = progress1Position;
        }
        int thumbMax = Math.max(0, position - min);
        final int progressMax = Math.min(progress2Position, maxPosition);

        int thumbX = (int) (thumbMax * thumbPxPerPosition);
        int progressX = (int) (progressMax * pxPerPosition);

        final int leftBound = Math.max(0, progressX - thumbWidth);
        // Keeps the thumb at least one thumb width left of the progress end.
        final int newLeft = Math.min(thumbX, leftBound);

        if (newLeft != thumbLeft) {
            thumbLeft = newLeft;
            // position thumb
            thumbRect.right = thumbRect.left + (pressed ? pressedRight : newLeft);
        }

        if (progressX != progressRight) {
            progressRight = progressX;
            progressRect.right = progressRect.left + progressX;
        }

        if (maxPosition < progress2Position) {
            // Shifts the ticks by the scrolled distance modulo the tick width, so they move with
            // the content. E.g. 400 * 0.767 = 306.7, % 20 = 6.7, so the offset is -6.
            scrollOffset = -(int) ((progress2Position - maxPosition) * thumbPxPerPosition % tickWidth);
        }

        invalidate();
    }

    /**
     * x is the absolute view X coordinate
     *
     * @param x View X coordinate
     */
    private void updatePositionFromX(int x) {
        // The touch x, less the margin, is clamped to 0..usableWidth and turned into a fraction.
        // E.g. x 240, margin 30, width 420 gives 0.5, i.e. min + maxPosition / 2.
        final int mx = Math.min(x - edgeMargin, usableWidth);
        float relativeX = Math.max(0, mx) / (float) (usableWidth);

        final int min = Math.max(0, progress2Position - maxPosition);
        int newPosition = (int) (relativeX * maxPosition) + min;

        // Limits the result to min..progress2Position - positionGap. If the gap pushes the upper
        // end below min, min wins.
        newPosition = Math.max(min, Math.min(newPosition, progress2Position - positionGap));

        if (selectedPosition != newPosition) {
            // store for fetching later
            selectedPosition = newPosition;

            int thumbMax = Math.max(0, newPosition - min);
            int selectedThumbX = (int) (thumbMax * thumbPxPerPosition);
            // Stops the pressed thumb at the right edge of the view.
            pressedRight = Math.min(selectedThumbX, viewWidth - thumbWidth);

            updateBounds();
        }
    }

    /**
     * @param value stream current position.
     */
    public boolean updateProgress1(int value) {
        // Only stores the value and reports whether it changed. The thumb moves on the next
        // updateBounds.
        if (progress1Position != value) {
            // Store
            progress1Position = value;

            return true;
        }
        return false;
    }

    /**
     * @param value stream secondary progress position.
     */
    public boolean updateProgress2(int value) {
        if (progress2Position != value) {
            // Store
            progress2Position = value;

            return true;
        }
        return false;
    }

    private void notifySeek(int position) {
        if (null != seekListener) {
            seekListener.onSeekPositionChanged(position);
        }
    }

    public void setSeekEnabled(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Set timer max limit
     *
     * @param value Max value
     */
    public void setMaxPosition(int value) {
        this.maxPosition = value;
        // A value of 0 gives float division by zero, an infinite or NaN ratio rather than an
        // exception. draw skips cues while maxPosition is 0.
        pxPerPosition = viewWidth / (float) value;
        thumbPxPerPosition = Math.max(0, viewWidth - thumbWidth) / (float) value;
        updateProgress2(progress2Position);
        updateProgress1(progress1Position);
        invalidate();
    }

    /**
     * Set the minimum gap kept between the selected position and the
     * progress 2 position.
     *
     * @param value Min position gap
     */
    public void setPositionGap(int value) {
        this.positionGap = value;
    }

    public void setProgress1Position(int position) {
        if (updateProgress1(position)) {
            invalidate();
        }
    }

    public void setProgress2Position(int position) {
        if (updateProgress2(position)) {
            invalidate();
        }
    }

    /**
     * Elements are copied into this view's own list. The ListPosition objects are shared, and draw
     * overwrites their x.
     */
    public void setCuePoints(LinkedList<ListPosition> newCuePoints) {
        cuePoints.clear();
        cuePoints.addAll(newCuePoints);
        invalidate();
    }

    public void setErrorCuePoints(LinkedList<ListPosition> newLog) {
        errorCuePoints.clear();
        errorCuePoints.addAll(newLog);
        invalidate();
    }

    public int getMinPosition() {
        // Same first-visible-position formula used by draw and updateBounds.
        return Math.max(0, progress2Position - maxPosition);
    }

    public int getMaxPosition() {
        return maxPosition;
    }

    public void setOnSeekUpdateListener(OnSeekUpdateListener emitter) {
        seekListener = emitter;
    }

    /**
     * Listener for user seek events
     */
    public interface OnSeekUpdateListener {
        void onSeekPositionChanged(int position);
    }

    /**
     * Cue marker drawer.
     */
    private final class CueDrawer {

        /**
         * Draw painter.
         */
        private Paint paint;

        /**
         * Precalculated Path for the top triangle of the mark
         */
        private Path topTriangle;

        /**
         * Precalculated Path for the bottom triangle of the mark
         */
        private Path bottomTriangle;

        /**
         * Triangles are cueWidth wide and cueWidth / 2 tall, inset by VPADDING. E.g. width 20, h
         * 48: top (0,2)-(10,12)-(20,2) and bottom (0,46)-(10,36)-(20,46).
         */
        public CueDrawer(int h) {
            final int w = cueWidth;
            final int w2 = w / 2;

            {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.FILL);
                paint = p;
            }

            {
                // top triangle
                final Path top = new Path();
                top.setFillType(Path.FillType.EVEN_ODD);
                top.moveTo(0, VPADDING);
                top.lineTo(w2, w2 + VPADDING);
                top.lineTo(w, VPADDING);
                top.lineTo(0, VPADDING);
                top.close();

                topTriangle = top;
            }

            {
                // bottom triangle
                final Path bot = new Path();
                bot.setFillType(Path.FillType.EVEN_ODD);
                bot.reset();
                bot.moveTo(0, h - VPADDING);
                bot.lineTo(w2, h - w2 - VPADDING);
                bot.lineTo(w, h - VPADDING);
                bot.lineTo(0, h - VPADDING);
                bot.close();

                bottomTriangle = bot;
            }
        }

        public final void drawMarker(Canvas canvas, int color) {
            final Paint p = paint;
            // The paint is reused, so the colour is set on every call.
            p.setColor(color);

            // top tri
            canvas.drawPath(topTriangle, p);

            // bottom tri
            canvas.drawPath(bottomTriangle, p);
        }
    }
}
