/*
 * A drawer view group with two children found by id, a handle and a content view. Dragging or
 * clicking the handle slides the content in from the right edge, or from the bottom when vertical
 * is set. onInterceptTouchEvent starts a drag on the handle, onTouchEvent follows it through
 * moveHandle, and on release it hands a position and velocity to animateWithVelocity, which picks
 * a direction and starts a timed frame loop in AnimationHandler. Each frame moves the handle under
 * constant acceleration until it crosses either end, where closeInstantly or openInstantly settles
 * the state. While dragging or animating, the content is drawn from a bitmap cache built by
 * prepareContent, so prepareContent must run before prepareTracking.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.android.DroidLiveLite.R;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CSlidingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public interface OnDrawerScrollListener {
	}

	// Child ids resolved in onFinishInflate; inflation throws unless both children exist.
	private final int handleId;
	private final int contentId;

	/**
	 * Callback invoked when the drawer is opened.
	 */
	private OnDrawerOpenListener openListener;

	/**
	 * Callback invoked when the drawer is closed.
	 */
	private OnDrawerCloseListener closeListener;

	/**
	 * Callback invoked when the drawer is scrolled.
	 */
	private OnDrawerScrollListener scrollListener;

	View handle;
	private View content;

	// Reused scratch rectangles: handleHitRect serves hit tests and invalidation, and dirtyRect
	// holds the area repainted in moveHandle, so touch and frame paths do not allocate.
	private final Rect handleHitRect = new Rect();
	private final Rect dirtyRect = new Rect();

	// snapMargin is how close to a resting edge a slow release counts as a tap; flingThreshold is
	// the speed above which a release is always treated as a fling.
	private final int snapMargin;
	private final int flingThreshold;

	// maxVelocity caps the cross-axis speed before it joins the fling speed, slideThreshold is the
	// speed that forces a direction in animateWithVelocity, animationVelocity is both the
	// acceleration and the toggle speed, and velocityUnits is passed to computeCurrentVelocity.
	private final int maxVelocity;
	private final int slideThreshold;
	private final int animationVelocity;
	private final int velocityUnits;

	// opened is the settled state; animating means a frame loop may run, tracking that a drag or a
	// prepared animation owns the handle, and interceptingClick that the rest of a gesture is
	// swallowed after a tap beside the open content.
	public boolean opened;
	private boolean animating;
	private boolean tracking;
	private boolean interceptingClick;

	private boolean locked;

	private VelocityTracker velocityTracker;

	private int handleHeight;
	private int handleWidth;

	// Distance from the handle's leading edge to the finger on ACTION_DOWN, subtracted on each
	// move so the handle does not jump under the finger.
	private int touchOffset;

	// Animation state along the sliding axis in pixels, pixels per second and pixels per second
	// squared; larger positions lie toward the closed end.
	private float position;
	private float velocity;

	private float acceleration;
	// lastFrameTime gives the real elapsed time of each step, while nextFrameTime advances by a
	// fixed 16 ms so the schedule keeps a steady cadence even if a frame runs late.
	private long lastFrameTime;
	private long nextFrameTime;
	
	private final Handler animationHandler = new AnimationHandler();

	boolean vertical = false;

	// topOffset shifts the closed rest position; minOffset is the handle's open coordinate,
	// derived in horizontal onMeasure from the space the content leaves free.
	private int topOffset = 0;
	private int minOffset = 0;

	private boolean soundEnabled = true;
	// animated chooses between animated and instant toggling on a handle click; soundEnabled
	// decides whether a slow release near an edge plays a click and toggles at full speed.
	private boolean animated = true;

	public CSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		handleId = R.id.handle;
		contentId = R.id.slidingMenuBar;

		final float density = getResources().getDisplayMetrics().density;

		// Each value is dp times density rounded to the nearest pixel; at density 2.0, snapMargin
		// is (int)(12 + 0.5) = 12 and flingThreshold is 200.
		snapMargin = (int) (6.0f * density + 0.5f);
		flingThreshold = (int) (100.0f * density + 0.5f);
		maxVelocity = (int) (150.0f * density + 0.5f);
		slideThreshold = (int) (200.0f * density + 0.5f);
		animationVelocity = (int) (2000.0f * density + 0.5f);
		velocityUnits = (int) (1000.0f * density + 0.5f);

		setAlwaysDrawnWithCacheEnabled(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		handle = findViewById(handleId);
		if (handle == null) {
			throw new IllegalArgumentException(
					"The handle attribute is must refer to an"
							+ " existing child.");
		}
		handle.setOnClickListener(new HandleClickListener());

		content = findViewById(contentId);
		if (content == null) {
			throw new IllegalArgumentException(
					"The content attribute is must refer to an"
							+ " existing child.");
		}
		// The drawer starts closed with its content hidden; dispatchDraw paints the content only
		// while opened, tracking or animating.
		content.setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final View handle = this.handle;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// The sizes below subtract the handle from the spec size, which needs a real bound.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException(
					"SlidingDrawer cannot have UNSPECIFIED dimensions");
		}

		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// Vertical mode gives the content the full width and, exactly, the height left below the
		// handle and minOffset.
		if (vertical) {
			int height = heightSpecSize - handle.getMeasuredHeight()
					- minOffset;
			content.measure(
					MeasureSpec.makeMeasureSpec(widthSpecSize,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else {
			// Horizontal mode lets the content take at most the width beside the handle and sets
			// minOffset to the unused remainder. With spec width 480 and a 40 px handle, 440 is
			// left; content measuring 300 gives minOffset 140, so when open the handle sits at 140
			// and the content spans 180 to 480.
			int width = widthSpecSize - handle.getMeasuredWidth();
			measureChild(
					content,
					MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(heightSpecSize,
							MeasureSpec.EXACTLY));
			minOffset = width - content.getMeasuredWidth();
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final long drawingTime = getDrawingTime();
		final View handle = this.handle;
		final boolean isVertical = vertical;

		drawChild(canvas, handle, drawingTime);

		// While the handle moves, the content follows it. The drawing cache is drawn just past the
		// handle; without a cache, the canvas is shifted by the handle's distance from minOffset,
		// because the content is always laid out at its open position.
		if (tracking || animating) {
			final Bitmap cache = content.getDrawingCache();
			if (cache != null) {
				if (isVertical) {
					canvas.drawBitmap(cache, 0, handle.getBottom(), null);
				} else {
					canvas.drawBitmap(cache, handle.getRight(), 0, null);
				}
			} else {
				canvas.save();
				canvas.translate(isVertical ? 0 : handle.getLeft() - minOffset,
						isVertical ? handle.getTop() - minOffset : 0);
				drawChild(canvas, content, drawingTime);
				canvas.restore();
			}
		} else if (opened) {
			drawChild(canvas, content, drawingTime);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout is skipped mid-drag so a layout pass cannot snap the handle back from under the
		// finger.
		if (!tracking) {
			final int width = r - l;
			final int height = b - t;

			final View handle = this.handle;

			int childWidth = handle.getMeasuredWidth();
			int childHeight = handle.getMeasuredHeight();

			int childLeft;
			int childTop;

			final View content = this.content;

			// The handle sits at minOffset when open and at the far edge plus topOffset when
			// closed, centred on the other axis; the content is always placed beside the open
			// handle position.
			if (vertical) {
				childLeft = (width - childWidth) / 2;
				childTop = opened ? minOffset : height - childHeight
						+ topOffset;

				content.layout(0, minOffset + childHeight, content
						.getMeasuredWidth(), minOffset + childHeight
						+ content.getMeasuredHeight());
			} else {
				childLeft = opened ? minOffset : width - childWidth
						+ topOffset;
				childTop = (height - childHeight) / 2;

				content.layout(minOffset + childWidth, 0, minOffset + childWidth
						+ content.getMeasuredWidth(), content.getMeasuredHeight());
			}
			handle.layout(childLeft, childTop, childLeft + childWidth,
					childTop + childHeight);

			// Cached handle size used by moveHandle, prepareTracking and the snap checks between
			// layouts.
			handleHeight = handle.getHeight();
			handleWidth = handle.getWidth();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (locked) {
			return false;
		}

		final int action = event.getAction();

		float x = event.getX();
		float y = event.getY();

		final Rect handleHitRect = this.handleHitRect;

		final View handle = this.handle;

		// Coordinate along the sliding axis, compared with minOffset to find touches in the
		// uncovered strip in front of the open content.
		float trackedScale = vertical ? y : x;

		// For any action, a touch in that strip while open toggles the drawer, and onTouchEvent
		// then swallows the rest of the gesture until UP or CANCEL.
		if (trackedScale < minOffset && opened) {
			// we are intercepting the click
			toggleWithAnimation();
			interceptingClick = true;
			return true;
		}

		handle.getHitRect(handleHitRect);

		// When the touch is outside the handle and no drag is under way, events reach the children
		// as usual.
		if (!tracking && !handleHitRect.contains((int) x, (int) y)) {
			return false;
		}

		// A press on the handle starts a drag. The content is cached first, then prepareTracking
		// places the handle and creates the VelocityTracker that receives this first event.
		if (action == MotionEvent.ACTION_DOWN) {
			tracking = true;

			handle.setPressed(true);
			// Must be called before prepareTracking()
			prepareContent();

			// Must be called after prepareContent()
			if (vertical) {
				int top = handle.getTop();
				touchOffset = (int) y - top;
				prepareTracking(top);
			} else {
				int left = handle.getLeft();
				touchOffset = (int) x - left;
				prepareTracking(left);
			}

			this.velocityTracker.addMovement(event);
		}

		// Every event inside the handle, or during a drag, is claimed by the drawer.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (locked) {
			return true;
		}

		// During a drag, each event feeds the tracker; moves follow the finger minus touchOffset,
		// and moveHandle clamps the result.
		if (tracking) {
			velocityTracker.addMovement(event);
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				moveHandle((int) (vertical ? event.getY() : event.getX())
						- touchOffset);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				final VelocityTracker velocityTracker = this.velocityTracker;
				// The cross-axis component is made positive and capped at maxVelocity, then
				// combined with the main axis by Math.hypot and given the main axis's sign.
				// Vertical example at density 1: y of -300 and x of 500 become 150 and -300, hypot
				// gives about 335, so velocity is -335, past flingThreshold 100, and the drawer
				// heads toward open.
				velocityTracker.computeCurrentVelocity(velocityUnits);

				float yVelocity = velocityTracker.getYVelocity();
				float xVelocity = velocityTracker.getXVelocity();
				boolean negative;

				final boolean isVertical = vertical;
				if (isVertical) {
					negative = yVelocity < 0;
					if (xVelocity < 0) {
						xVelocity = -xVelocity;
					}
					if (xVelocity > maxVelocity) {
						xVelocity = maxVelocity;
					}
				} else {
					negative = xVelocity < 0;
					if (yVelocity < 0) {
						yVelocity = -yVelocity;
					}
					if (yVelocity > maxVelocity) {
						yVelocity = maxVelocity;
					}
				}

				float velocity = (float) Math.hypot(xVelocity, yVelocity);
				if (negative) {
					velocity = -velocity;
				}

				final int handleTop = handle.getTop();
				final int handleLeft = handle.getLeft();

				// A slow release within snapMargin of the resting edge counts as a tap: either
				// open with the handle above minOffset + snapMargin, or closed with it past the
				// closed rest position minus snapMargin.
				if (Math.abs(velocity) < flingThreshold) {
					if (isVertical ? opened && handleTop < minOffset
							+ snapMargin
							|| !opened
							&& handleTop > topOffset + getBottom() - getTop()
									- handleHeight - snapMargin
							: opened && handleLeft < minOffset + snapMargin
							|| !opened
							&& handleLeft > topOffset + getRight() - getLeft()
									- handleWidth - snapMargin) {
						// With sound on, the tap clicks and toggles at full animation speed;
						// otherwise it follows the velocity rule like any other release.
						if (soundEnabled) {
							playSoundEffect(SoundEffectConstants.CLICK);
							if (opened) {
								animateClose(isVertical ? handleTop
										: handleLeft);
							} else {
								animateOpen(isVertical ? handleTop : handleLeft);
							}
						} else {
							animateWithVelocity(isVertical ? handleTop
									: handleLeft, velocity, false);
						}
					} else {
						animateWithVelocity(isVertical ? handleTop
								: handleLeft, velocity, false);
					}
				} else {
					animateWithVelocity(isVertical ? handleTop : handleLeft,
							velocity, false);
				}
			}
				break;
			}
		} else if (interceptingClick) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				interceptingClick = false;
			}
				break;
			}
			return true;
		}

		// Keeps receiving the gesture while a drag or an animation is under way.
		return tracking || animating || super.onTouchEvent(event);
	}

	// animateClose and animateOpen pass true as the third argument, so animateWithVelocity
	// reverses the current state whatever the sign of the starting velocity.
	private void animateClose(int position) {
		prepareTracking(position);
		animateWithVelocity(position, animationVelocity, true);
	}

	void animateOpen(int position) {
		prepareTracking(position);
		animateWithVelocity(position, -animationVelocity, true);
	}

	// Chooses the sign of the acceleration, where positive drives toward the closed end and
	// negative toward minOffset, then starts the frame loop and ends tracking.
	private void animateWithVelocity(int position, float velocity,
			boolean opening) {
		this.position = position;
		this.velocity = velocity;

		// An open drawer closes when forced, when flung toward closed faster than slideThreshold,
		// or when dragged more than one handle length past minOffset without a strong fling back;
		// otherwise it reopens. A starting velocity against the chosen direction is zeroed, so the
		// handle never first moves the wrong way.
		if (opened) {
			if (opening
					|| velocity > slideThreshold
					|| (position > minOffset + (vertical ? handleHeight
							: handleWidth) && velocity > -slideThreshold)) {
				acceleration = animationVelocity;
				if (velocity < 0) {
					this.velocity = 0;
				}
			} else {
				acceleration = -animationVelocity;
				if (velocity > 0) {
					this.velocity = 0;
				}
			}
		} else {
			// A closed drawer always opens in the forced case; otherwise it closes only on a
			// strong fling toward closed, or when past half the view without a strong fling toward
			// open.
			if (!opening
					&& (velocity > slideThreshold || (position > (vertical ? getHeight()
							: getWidth()) / 2 && velocity > -slideThreshold))) {
				acceleration = animationVelocity;
				if (velocity < 0) {
					this.velocity = 0;
				}
			} else {
				acceleration = -animationVelocity;
				if (velocity > 0) {
					this.velocity = 0;
				}
			}
		}

		// The first frame is due 16 ms from now; any queued frame is dropped so only one loop
		// runs.
		long now = SystemClock.uptimeMillis();
		lastFrameTime = now;
		nextFrameTime = now + 16;
		animating = true;
		animationHandler.removeMessages(MSG_ANIMATE);
		animationHandler.sendMessageAtTime(
				animationHandler.obtainMessage(MSG_ANIMATE), nextFrameTime);

		handle.setPressed(false);
		tracking = false;

		// The drag is over, so the tracker is released; prepareTracking obtains a fresh one.
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	// Sets up a drag or animation starting from position. A closed drawer is parked at its closed
	// rest coordinate with animation state seeded and animating set, but no frame is queued until
	// animateWithVelocity sends one. An open drawer stops any running animation and moves the
	// handle to position.
	private void prepareTracking(int position) {
		tracking = true;
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = VelocityTracker.obtain();
		boolean opening = !opened;
		if (opening) {
			acceleration = animationVelocity;
			velocity = slideThreshold;
			this.position = topOffset
					+ (vertical ? getHeight() - handleHeight : getWidth()
							- handleWidth);

			moveHandle((int) this.position);
			animating = true;
			animationHandler.removeMessages(MSG_ANIMATE);
			long now = SystemClock.uptimeMillis();
			lastFrameTime = now;
			nextFrameTime = now + 16;
			animating = true;
		} else {
			if (animating) {
				animating = false;
				animationHandler.removeMessages(MSG_ANIMATE);
			}
			moveHandle(position);
		}
	}

	// Positions the handle on the sliding axis. -10001 snaps it to minOffset and -10002 to the
	// closed rest coordinate, each with a full invalidate; other values are clamped to that range,
	// and only the dirty region is redrawn.
	private void moveHandle(int position) {
		final View handle = this.handle;

		if (vertical) {
			if (position == -10001) {
				handle.offsetTopAndBottom((minOffset) - handle.getTop());
				invalidate();
			} else if (position == -10002) {
				handle.offsetTopAndBottom((topOffset) + getBottom()
						- getTop() - handleHeight - handle.getTop());
				invalidate();
			} else {
				final Rect handleHitRect = this.handleHitRect;
				final int top = handle.getTop();

				int deltaY = position - top;

				// Clamp example with top 500, minOffset 0 and rest 700: position 450 gives deltaY
				// -50, position -20 gives -500, and position 900 is limited to 200.
				if (position < minOffset) {
					deltaY = (minOffset) - top;
				} else if (deltaY > (topOffset) + getBottom() - getTop()
						- handleHeight - top) {
					deltaY = (topOffset) + getBottom() - getTop()
							- handleHeight - top;
				}
				handle.offsetTopAndBottom(deltaY);

				// The dirty region covers the handle's new and old hit rects plus a full-width
				// strip, as tall as the content, below the handle's old bottom edge.
				final Rect dirty = this.dirtyRect;
				handle.getHitRect(handleHitRect);
				dirty.set(handleHitRect);
				dirty.union(handleHitRect.left, handleHitRect.top - deltaY,
						handleHitRect.right, handleHitRect.bottom - deltaY);
				dirty.union(0, handleHitRect.bottom - deltaY, getWidth(),
						handleHitRect.bottom - deltaY + content.getHeight());

				invalidate(dirty);
			}
		} else {
			if (position == -10001) {
				handle.offsetLeftAndRight((minOffset) - handle.getLeft());
				invalidate();
			} else if (position == -10002) {
				handle.offsetLeftAndRight((topOffset) + getRight()
						- getLeft() - handleWidth - handle.getLeft());
				invalidate();
			} else {
				final Rect handleHitRect = this.handleHitRect;
				final int left = handle.getLeft();

				int deltaX = position - left;

				if (position < minOffset) {
					deltaX = (minOffset) - left;
				} else if (deltaX > (topOffset) + getRight() - getLeft()
						- handleWidth - left) {
					deltaX = (topOffset) + getRight() - getLeft()
							- handleWidth - left;
				}
				handle.offsetLeftAndRight(deltaX);

				// Same region as the vertical case, with the content strip to the right of the
				// handle's former right edge.
				final Rect dirty = this.dirtyRect;
				handle.getHitRect(handleHitRect);
				dirty.set(handleHitRect);
				dirty.union(handleHitRect.left - deltaX, handleHitRect.top,
						handleHitRect.right - deltaX, handleHitRect.bottom);
				dirty.union(handleHitRect.right - deltaX, 0,
						handleHitRect.right - deltaX + content.getWidth(),
						getHeight());

				invalidate(dirty);
			}
		}
	}

	// Builds the content's drawing cache for dispatchDraw; it returns early while animating, so a
	// running animation keeps its current cache.
	void prepareContent() {
		if (animating) {
			return;
		}

		// Something changed in the content, we need to honor the layout request
		// before creating the cached bitmap
		final View content = this.content;
		// A pending layout request is honoured before caching, with sizes computed from the
		// drawer's current bounds.
		if (content.isLayoutRequested()) {
			if (vertical) {
				final int handleHeight = this.handleHeight;
				int height = getBottom() - getTop() - handleHeight
						- minOffset;
				content.measure(MeasureSpec.makeMeasureSpec(getRight()
						- getLeft(), MeasureSpec.EXACTLY), MeasureSpec
						.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				content.layout(0, minOffset + handleHeight, content
						.getMeasuredWidth(), handleHeight + minOffset
						+ content.getMeasuredHeight());
			} else {
				final int handleWidth = handle.getWidth();
				int width = getRight() - getLeft() - handleWidth
						- minOffset;
				content.measure(MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						getBottom() - getTop(), MeasureSpec.EXACTLY));
				content.layout(handleWidth + minOffset, 0, handleWidth
						+ minOffset + content.getMeasuredWidth(), content
						.getMeasuredHeight());
			}
		}
		// A pre-draw pass runs before the cache is built. The content is then hidden, because
		// dispatchDraw paints it itself during the motion.
		content.getViewTreeObserver().dispatchOnPreDraw();
		content.buildDrawingCache();

		content.setVisibility(View.GONE);
	}

	/**
	 * Closes the "drawer" immediately, without animation. The content
	 * visibility is set to {@link View#GONE}.
	 */
	public final void close() {
		closeInstantly();
		invalidate();
		// Lets onLayout place the handle for the now-closed state.
		requestLayout();
	}

	/**
	 * Reverses the current state of the "drawer", with the same kind of
	 * animation that would be displayed had the user touched the handle. If the
	 * "drawer" is opened, it will be closed and its content's visibility will
	 * be set to {@link View#GONE}. If the "drawer" is closed, the content's
	 * visibility will change to {@link View#VISIBLE}, become visible, and then
	 * opened.
	 */
	public final void toggleWithAnimation() {
		// Works from both states, because animateClose forces a reversal: an open drawer closes
		// and a closed one opens.
		prepareContent();
		animateClose(vertical ? handle.getTop() : handle.getLeft());
	}

	// Settles the closed state; the close listener fires only when the drawer was open, so
	// repeated calls notify once.
	void closeInstantly() {
		moveHandle(-10002);
		content.setVisibility(View.GONE);
		content.destroyDrawingCache();

		if (opened) {
			opened = false;
			if (closeListener != null) {
				closeListener.onDrawerClosed();
			}
		}
	}

	// Settles the open state by snapping the handle to minOffset and showing the content; no
	// listener is called.
	void openInstantly() {
		moveHandle(-10001);
		content.setVisibility(View.VISIBLE);

		if (!opened) {
			opened = true;
		}
	}

	/**
	 * Sets the listener that receives a notification when the "drawer" becomes
	 * open.
	 * 
	 * @param onDrawerOpenListener
	 *            The listener to be notified when the "drawer" is opened.
	 */
	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		openListener = onDrawerOpenListener;
	}

	/**
	 * Sets the listener that receives a notification when the "drawer" becomes
	 * close.
	 * 
	 * @param onDrawerCloseListener
	 *            The listener to be notified when the "drawer" is closed.
	 */
	public void setOnDrawerCloseListener(
			OnDrawerCloseListener onDrawerCloseListener) {
		closeListener = onDrawerCloseListener;
	}

	/**
	 * Sets the listener that receives a notification when the "drawer"
	 * scrolling process starts or stops.
	 * 
	 * @param onDrawerScrollListener
	 *            The listener to be notified when the "drawer"'s scrolling
	 *            starts or stops.
	 */
	public void setOnDrawerScrollListener(
			OnDrawerScrollListener onDrawerScrollListener) {
		scrollListener = onDrawerScrollListener;
	}

	/**
	 * Returns the handle of the drawer.
	 * 
	 * @return The View reprenseting the handle of the "drawer", identified by
	 *         the "handle" id in XML.
	 */
	public View getHandle() {
		return handle;
	}

	/**
	 * Returns the content of the drawer.
	 * 
	 * @return The View reprenseting the content of the "drawer", identified by
	 *         the "slidingMenuBar" id in XML.
	 */
	public View getContent() {
		return content;
	}

	private static final int MSG_ANIMATE = 1000;

	// Runs the frame loop posted by animateWithVelocity, one message per frame.
	private final class AnimationHandler extends Handler {
		public final void handleMessage(Message m) {
			switch (m.what) {
			case MSG_ANIMATE:
				if (animating) {
					final long now = SystemClock.uptimeMillis();
					// Each step applies constant acceleration over the real elapsed time: with v
					// 0, a 2000 and t 0.016, position grows by 0.256 px and velocity becomes 32.
					final float t = (now - lastFrameTime) / 1000.0f; // ms
																		// ->
																		// s

					final float position = CSlidingDrawer.this.position;
					final float v = CSlidingDrawer.this.velocity;
					final float a = acceleration;

					CSlidingDrawer.this.position = position + (v * t) + (0.5f * a * t * t);
					CSlidingDrawer.this.velocity = v + (a * t);
					lastFrameTime = now;

					// Crossing the closed end or passing minOffset ends the loop and settles the
					// state; no further frame is posted.
					if (CSlidingDrawer.this.position >= topOffset + (vertical? getHeight() : getWidth()) - 1) {
						animating = false;
						closeInstantly();
						return;
					} else if (CSlidingDrawer.this.position < minOffset) {
						animating = false;
						openInstantly();
						return;
					}

					moveHandle((int) CSlidingDrawer.this.position);
					nextFrameTime = nextFrameTime + 16;
					animationHandler.sendMessageAtTime(animationHandler
							.obtainMessage(MSG_ANIMATE), nextFrameTime);
				}
				break;
			}
		}
	}

	private final class HandleClickListener implements View.OnClickListener {

		/**
		 * Clicks are ignored when locked. Animated mode opens by caching the content and animating
		 * from the handle's position, sending a window state change for accessibility. Instant
		 * mode toggles and requests layout so onLayout places the handle for the new state.
		 */
		public final void onClick(View v) {

			if (!locked) {
				if (animated) {
					if (!opened) {
						prepareContent();
						animateOpen(vertical ? handle.getTop() : handle.getLeft());
						sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
					} else {
						toggleWithAnimation();
					}
				} else {
					if (!opened) {
						openInstantly();
					} else {
						closeInstantly();
					}
					invalidate();
					requestLayout();
				}
			}
		}
	}
}
