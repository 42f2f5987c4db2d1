/*
 * Hosts a ListView with a header panel (contentLayout) laid over its top, and scrolls that panel
 * in step with the list so the header can scroll away, stop at a strip, or slide back in. The list
 * gets a spacer header sized in onMeasure to the panel's height, so its first row starts below the
 * panel. onScroll turns the list's position into a pixel offset and scrolls the panel according to
 * scrollMode. In smooth mode, onScrollStateChanged compares the offset at gesture start with the
 * offset when the list stops, then posts messages to ScrollHandler, which moves the panel a few
 * pixels at a time. setListType picks the mode and adds the header view, and the adapter observer
 * resets offset tracking and toggles the empty-list message.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.DroidLiveLite.R;

import java.lang.ref.WeakReference;

/**
 * <code>SmartListLayout</code> provides an option for smart header behavior for lists.
 */
public class SmartListLayout
	extends ViewGroup
	implements AbsListView.OnScrollListener
{
	/**
	 * In FIXED mode the panel scrolls off fully with the list. In TOGGLE mode it stops once only
	 * the headerView's height is left showing. In SMOOTH mode it follows scroll deltas and is
	 * animated when the list stops. setListType maps list types to these modes.
	 */
	protected static final int
		SCROLL_MODE_FIXED	= 0,
		SCROLL_MODE_TOGGLE	= 1,
		SCROLL_MODE_SMOOTH	= 2,

		LIST_TYPE_DEFAULT	= 1,
		LIST_TYPE_SEARCH	= 2,
		LIST_TYPE_FETCH		= 3;

	protected ListView					listView;
	protected ViewGroup					contentLayout;
	/**
	 * Its height is set to the panel height in onMeasure, so the list's first row sits below the
	 * overlaid panel instead of under it.
	 */
	protected HeaderSpacerView			headerSpacer;

	/**
	 * The primary header view. This can vary by
	 * implementation type.
	 */
	protected View headerView;
	protected View separatorView;
	/**
	 * Shown only while the adapter is empty, and laid out below the panel.
	 */
	protected ListMessage messageView;

	protected int scrollMode	= SCROLL_MODE_FIXED;
	protected int listType		= LIST_TYPE_DEFAULT;

	/**
	 * The last list offset in pixels seen by onScroll in smooth mode; -1 means unknown, so the
	 * next onScroll takes its offset as a baseline with a zero delta.
	 */
	protected int scrollOffset		= -1;
	/**
	 * The offset when a touch or fling began, or -1 between gestures; at idle it is compared with
	 * scrollOffset to choose the animation direction.
	 */
	protected int touchStartOffset	= -1;
	/**
	 * The measured height of the whole panel, covering selector, separator and headerView.
	 */
	protected int headerHeight;
	protected int headerBarHeight;
	/**
	 * headerHeight minus the headerView height, which is how far TOGGLE mode scrolls the panel;
	 * for example, a 150 px panel with a 48 px header gives 102.
	 */
	protected int scrollLimit;

	protected AbsListView.OnScrollListener	scrollListener	= null;
	protected DataSetObserver				dataObserver	= null;

	protected ScrollHandler			scrollHandler = null;
	protected Adapter				adapter = null;
	private View.OnClickListener	headerClickListener;

	private Drawable shadowDrawable;

	/**
	 * Forwards clicks from the selector and the fetch-mode ListHeader to whatever listener is set
	 * later, so those views need no rewiring when the listener changes.
	 */
	protected View.OnClickListener headerClickRelay = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			if(null != headerClickListener) {
				headerClickListener.onClick(v);
			}
		}
	};

	/**
	 * True between gestures; the first TOUCH_SCROLL or FLING after idle cancels animation steps
	 * and records touchStartOffset once.
	 */
	boolean idle = true;

	public SmartListLayout(Context context) {
		this(context, null);
	}

	private SmartListLayout(Context context, AttributeSet attrs) {
		this(context, null, R.attr.smartListLayoutStyle);
	}

	/**
	 * Children are added in this order: list, message, then the panel last, so the panel draws
	 * above the list. Styled index 1 gives the separator height and index 0 gives its color.
	 */
	public SmartListLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		int list_header_size = 0,
			color = 0;

		TypedArray style = context.obtainStyledAttributes(
			attrs, R.styleable.SmartListLayout, defStyle, 0);

		list_header_size = style.getDimensionPixelSize(1, 0);
		
		color = style.getColor(0, 0);

		style.recycle();

		headerBarHeight = getResources().getDimensionPixelSize(
			R.dimen.list_header_height);

		ListView lv = new ListView(context, null, R.attr.commonListViewStyle);
		lv.setOnScrollListener(this);
		addView(lv, -1, -1);
		listView = lv;

		messageView = new ListMessage(context);
		addView(messageView, -1, -1);

		lv.addHeaderView(
			headerSpacer = new HeaderSpacerView(context));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		// Wrap-content height lets the panel's own content decide headerHeight.
		addView(content, -1, -2);
		contentLayout = content;

		ListHeaderDirSelector hd = new ListHeaderDirSelector(context);
		hd.setId(R.id.list_header_dir_selector);
		hd.setOnClickListener(headerClickRelay);
		content.addView(hd, -1, headerBarHeight);

		View sep = new View(getContext());
		sep.setBackgroundColor(color);
		sep.setVisibility(GONE);
		// The separator sits under the selector and stays hidden until a list type with a header
		// view is chosen.
		content.addView(sep, -1, list_header_size);
		separatorView = sep;

		scrollHandler = new ScrollHandler(this);

		dataObserver = new DataSetObserver() {

			@Override
			public final void onChanged() {
				updateEmptyState();
			}
		};

		shadowDrawable = getResources()
			.getDrawable(R.drawable.drop_shadow_top);
	}

	/**
	 * Runs on every data change and from setAdapter. It resets offset tracking because row
	 * positions may no longer match the old baseline, then shows the message only when the adapter
	 * is empty.
	 */
	protected final void updateEmptyState() {

		scrollOffset = -1;
		touchStartOffset = -1;

		if(listView.getAdapter().isEmpty()) {
			messageView.setVisibility(VISIBLE);
		}
		else {
			messageView.setVisibility(GONE);
		}
	}

	/**
	 * Measures the list at full size, then the panel, whose height becomes headerHeight and drives
	 * both the spacer and scrollLimit. The message view is measured to fill the space below the
	 * panel; for example, an 800 px view with a 150 px panel gives 650.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int useWidth = MeasureSpec.getSize(widthMeasureSpec);
		int useHeight = MeasureSpec.getSize(heightMeasureSpec);

		measureChild(listView, widthMeasureSpec, heightMeasureSpec);
		measureChild(contentLayout, widthMeasureSpec, heightMeasureSpec);

		headerHeight = contentLayout.getMeasuredHeight();
		scrollLimit = headerHeight;

		int heightOffset = (null == headerView)
				? 0
				: headerView.getMeasuredHeight();

		scrollLimit -= heightOffset;

		// The heights are compared first so that a stable height does not request another layout
		// on every measure pass.
		if(headerSpacer.fixedHeight != headerHeight) {
			headerSpacer.fixedHeight = headerHeight;
			headerSpacer.requestLayout();
		}

		int mHeight = MeasureSpec.makeMeasureSpec(
			useHeight - headerHeight, MeasureSpec.EXACTLY);

		measureChild(messageView, widthMeasureSpec, mHeight);
		setMeasuredDimension(useWidth, useHeight);
	}

	/**
	 * The list and panel both sit at the top-left, so the panel covers the list's spacer row,
	 * while the message starts at headerHeight. The shadow bounds change only when the size
	 * changes and span the full width at the drawable's intrinsic height.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {

		int width = right - left;

		View child;

		child = listView;
		child.layout(0, 0,
			child.getMeasuredWidth(), child.getMeasuredHeight());

		child = messageView;
		int bottomBorder = headerHeight;
		child.layout(0, bottomBorder,
			child.getMeasuredWidth(), bottomBorder + child.getMeasuredHeight());

		child = contentLayout;
		child.layout(0, 0,
			child.getMeasuredWidth(), child.getMeasuredHeight());

		if(changed && null != shadowDrawable) {
			shadowDrawable.setBounds(0, 0, width,
					shadowDrawable.getIntrinsicHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		try {
			super.dispatchDraw(canvas);
		}
		catch (CursorIndexOutOfBoundsException e) {
			// ignored, the shadow is still drawn
		}

		if(null != shadowDrawable) {
			shadowDrawable.draw(canvas);

			// Outside fixed mode a second shadow follows the panel's visible bottom edge; for
			// example, headerHeight 150 with scrollY 102 draws it at y=48.
			if(SCROLL_MODE_FIXED != scrollMode) {
				canvas.save();
				canvas.translate(0, headerHeight
					- contentLayout.getScrollY());

				shadowDrawable.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * Forwards the event to the client listener first, then estimates the list's scroll offset in
	 * pixels. The offset is the hidden part of the first row plus, once past the spacer,
	 * headerHeight and the rows above, each taken to be the first visible row's height. For
	 * example, item 3 with top -20 and 60 px rows gives 20+150+2*60 = 290.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		if(null != scrollListener) {
			scrollListener.onScroll(
				view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		int offset = 0;
		View child = view.getChildAt(0);

		// With no child views the panel is left where it is.
		if(null == child) {
			return;
		}

		offset = -child.getTop();

		if(0 < firstVisibleItem) {
			offset += headerHeight
				+ (firstVisibleItem-1) * child.getHeight();
		}

		if(SCROLL_MODE_FIXED == scrollMode) {
			contentLayout.scrollTo(0,
				Math.min(offset, headerHeight));
		}

		else if(SCROLL_MODE_TOGGLE == scrollMode) {
			contentLayout.scrollTo(0,
				Math.min(offset, scrollLimit));
		}

		else {

			// The first call after a reset takes the current offset as its baseline, so the panel
			// does not jump.
			if(-1 == scrollOffset) {
				scrollOffset = offset;
			}

			int scrollTo = 0;

			// At the very top of the list the panel is fully shown, whatever position had been
			// accumulated.
			if(0 == offset) {
				contentLayout.scrollTo(0, 0);
			}

			else {
				// The panel's scroll plus the change in list offset since the last call, so the
				// panel moves by the same amount as the list.
				int position = offset - scrollOffset
					+ contentLayout.getScrollY();

				// TOP
				if(headerHeight <= position) {
					scrollTo = headerHeight;
				}
				// BOTTOM
				else if(scrollLimit < offset) {
					// Past scrollLimit the panel stays scrolled at least that far, so only the
					// headerView strip can reappear; for example, limit 102 with position 80 gives
					// 102.
					scrollTo = (scrollLimit > position)
						? scrollLimit
						: position;
				}
				// SCROLL
				else {
					scrollTo = (position < 0)
						? 0
						: position;
				}

				contentLayout.scrollTo(0, scrollTo);
			}

			// Stored as the baseline for the next call's delta.
			scrollOffset = offset;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if(null != scrollListener) {
			scrollListener
				.onScrollStateChanged(view, scrollState);
		}

		// At idle in smooth mode, and only when the list is scrolled past the panel, a positive
		// diff hides the panel by scrolling it down to headerHeight. A negative diff reveals it by
		// scrolling up, and each case runs only when not already at that end.
		if(SCROLL_STATE_IDLE == scrollState) {
			idle = true;

			if(SCROLL_MODE_SMOOTH == scrollMode) {

				// A gesture with no recorded start yields diff 0, so no animation runs.
				if(-1 == touchStartOffset) {
					touchStartOffset = scrollOffset;
				}

				int diff = scrollOffset - touchStartOffset;
				touchStartOffset = -1;

				if(scrollOffset > headerHeight) {
					if(0 < diff) {
						if(contentLayout.getScrollY() < headerHeight) {
							scrollHandler.sendEmptyMessage(
								ScrollHandler.MESSAGE_SCROLL_DOWN);
						}
					}
					else if(0 > diff) {
						if(contentLayout.getScrollY() > 0) {
							scrollHandler.sendEmptyMessage(
								ScrollHandler.MESSAGE_SCROLL_UP);
						}
					}
				}
			}
		}

		else if(SCROLL_STATE_TOUCH_SCROLL == scrollState) {

			if(true == idle) {
				idle = false;

				if(headerView instanceof SearchView) {
					((SearchView) headerView).onListScrollStarted();
				}

				// Pending animation steps are cancelled so they do not fight the user's drag.
				scrollHandler.cancelScrollMessages();

				if(-1 == touchStartOffset) {
					touchStartOffset = scrollOffset;
				}
			}
		}

		else if(SCROLL_STATE_FLING == scrollState) {

			if(true == idle) {
				idle = false;

				scrollHandler.cancelScrollMessages();

				if(-1 == touchStartOffset) {
					touchStartOffset = scrollOffset;
				}
			}
		}
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * Repeating the current type returns early. Each change to SEARCH or FETCH adds a new header
	 * view to the panel and points headerView at it. SEARCH selects SMOOTH, FETCH selects TOGGLE,
	 * and anything else selects FIXED.
	 */
	public void setListType(int type)
	{
		if(type == listType) {
			return;
		}

		listType = type;

		if(LIST_TYPE_SEARCH == type) {
			scrollMode = SCROLL_MODE_SMOOTH;
		}
		else if(LIST_TYPE_FETCH == type) {
			scrollMode = SCROLL_MODE_TOGGLE;
		}
		else {
			scrollMode = SCROLL_MODE_FIXED;
		}

		if(LIST_TYPE_SEARCH == type) {
			separatorView.setVisibility(VISIBLE);

			int height = getResources()
					.getDimensionPixelSize(R.dimen.search_view_height);

			SearchView sb = new SearchView(getContext());
			headerView = sb;

			contentLayout.addView(sb, -1, height);
		}
		else if(LIST_TYPE_FETCH == listType) {
			separatorView.setVisibility(VISIBLE);

			ListHeader hb = new ListHeader(getContext());
			hb.setId(R.id.list_header_title);
			hb.setOnClickListener(headerClickRelay);
			headerView = hb;

			contentLayout.addView(hb, -1, headerBarHeight);
		}
		else {
			separatorView.setVisibility(GONE);
		}
	}

	public final void showMessage(int type, String message, String smallMessage) {
		messageView.showWarning(type, message, smallMessage);
	}

	public void setLoadingMessage(String message) {
		messageView.setLoadingMessage(message);
	}

	/**
	 * Moves the data observer from the old adapter to the new one, so empty-state tracking follows
	 * only the current adapter. It then updates right away because the observer fires only on
	 * later changes.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		if(null != this.adapter && null != dataObserver) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}

		if(null != adapter) {
			adapter.registerDataSetObserver(dataObserver);
		}

		listView.setAdapter(adapter);
		this.adapter = adapter;

		updateEmptyState();
	}

	/**
	 * Requires headerView to be set by an earlier setListType to SEARCH or FETCH. When shown
	 * again, any non-search type gets TOGGLE mode.
	 */
	public final void showHeaderTitle(String title)
	{
		if(headerView instanceof ListHeader) {
			ListHeader header = (ListHeader) headerView;
			header.setTitle(title);
		}

		if(View.GONE == headerView.getVisibility()) {
			scrollMode = (LIST_TYPE_SEARCH == listType)
				? SCROLL_MODE_SMOOTH
				: SCROLL_MODE_TOGGLE;

			separatorView.setVisibility(VISIBLE);
			headerView.setVisibility(VISIBLE);
		}
	}

	public final void hideHeader()
	{
		if(View.GONE != headerView.getVisibility()) {

			// In fixed mode the whole panel scrolls away with the list.
			scrollMode = SCROLL_MODE_FIXED;

			separatorView.setVisibility(GONE);

			headerView.setVisibility(GONE);
		}
	}

	public void setOnItemClickListener(
		AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setOnActionListener(ListMessage.ActionListener listener) {
		messageView.setOnActionListener(listener);
	}

	public void setOnHeaderClickListener(View.OnClickListener listener) {
		headerClickListener = listener;
	}

	public ListAdapter getAdapter() {
		return listView.getAdapter();
	}

	public void setSelection(int index) {
		listView.setSelection(index);
	}

	public int getFirstVisiblePosition() {
		return listView.getFirstVisiblePosition();
	}

	public final void restoreListState(Parcelable state) {
		
		if(null != state) {
			listView.onRestoreInstanceState(state);
		}
	}

	public final Parcelable saveListState() {
		return listView.onSaveInstanceState();
	}

	/**
	 * Sends a synthetic cancel at (0,0) so the list drops any press or drag in progress.
	 */
	@SuppressLint("Recycle")
	public final void cancelTouch() {
		
		listView.dispatchTouchEvent(MotionEvent.obtain(
			SystemClock.uptimeMillis(),
			SystemClock.uptimeMillis(),
			MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0));
	}

	public SearchView getSearchView() { 
		return (LIST_TYPE_SEARCH == listType)
			? (SearchView) headerView
			: null;
	}

	/**
	 * Takes the parent's width and fixedHeight, whatever the measure spec asks for.
	 */
	static final class HeaderSpacerView
		extends View
	{
		int fixedHeight = 0;

		public HeaderSpacerView(Context context) {
			super(context);
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int useWidth = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(useWidth, fixedHeight);
		}
	}

	/**
	 * Holds the layout through a WeakReference so that queued messages do not keep it alive. Each
	 * message moves the panel up to 5 px and reposts itself after SCROLL_DELAY ms until it reaches
	 * its target.
	 */
	static final class ScrollHandler
		extends Handler
	{
		public final static int
			MESSAGE_SCROLL_UP			= 1,
			MESSAGE_SCROLL_DOWN			= 2;

		private final static int SCROLL_DELAY = 10;
		private WeakReference<SmartListLayout> layoutRef;

		public ScrollHandler(SmartListLayout parent) {
			layoutRef = new WeakReference<>(parent);
		}

		public final void cancelScrollMessages()
		{
			removeMessages(MESSAGE_SCROLL_UP);
			removeMessages(MESSAGE_SCROLL_DOWN);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			SmartListLayout parent = layoutRef.get();
			
			if(null == parent) {
				return;
			}

			if(MESSAGE_SCROLL_UP == msg.what) {

				int offset = parent.contentLayout.getScrollY();

				// Scroll-up stops at scrollY 0, or at scrollLimit while the list is past
				// scrollLimit; for example, scrollY 150 with limit 102 leaves 48, moved in steps
				// of 5 with a final step of 3.
				if(parent.scrollLimit < parent.scrollOffset) {
					offset -= parent.scrollLimit;
				}

				if(0 < offset)
				{
					int inc = Math.max(-5, -offset);
					parent.contentLayout.scrollBy(0, inc);
					sendEmptyMessageDelayed(MESSAGE_SCROLL_UP,
						SCROLL_DELAY);
				}
			}
			else if(MESSAGE_SCROLL_DOWN == msg.what) {

				// Scroll-down stops at headerHeight, and the last step is shorter; for example, 8
				// px remaining moves 5 then 3.
				int limit = parent.headerHeight
					- parent.contentLayout.getScrollY();

				if(0 < limit) {
					int inc = Math.min(5, limit);
					parent.contentLayout.scrollBy(0, inc);
					sendEmptyMessageDelayed(MESSAGE_SCROLL_DOWN,
						SCROLL_DELAY);
				}
			}
		}
	}
}
