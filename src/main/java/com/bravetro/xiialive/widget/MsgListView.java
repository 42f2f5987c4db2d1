/*
 * Stacks a ListView and a ListMessage overlay, both filling the frame, and draws a top drop shadow
 * over them. Most methods forward straight to the list or the message view, so callers can treat
 * it as a list that can also show a loading text or a warning. The shadow's bounds are set in
 * onLayout, and it is drawn in dispatchDraw after the children, so it sits on top.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.DroidLiveLite.R;

public class MsgListView extends FrameLayout {

	private ListView listView;
	private ListMessage messageView;
	
	private Drawable shadowDrawable;
	
	public MsgListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MsgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final ListView listView = new ListView(context, null, R.attr.commonListViewStyle);
		// -1 is MATCH_PARENT for both sizes; the list is added first, so the message view added
		// next draws above it.
		addView(listView, -1, -1);
		this.listView = listView;
		
		final ListMessage listMessage = new ListMessage(context);
		addView(listMessage, -1, -1);
		this.messageView = listMessage;
		
		shadowDrawable = getResources().getDrawable(R.drawable.drop_shadow_top);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The bounds are reset only when the frame changed; the shadow spans the full width at the
		// top, at the drawable's intrinsic height.
		if( true == changed ) {
			final Drawable shadowDrawable = this.shadowDrawable;
			if( null != shadowDrawable) {
				shadowDrawable.setBounds(0, 0, right - left, shadowDrawable.getIntrinsicHeight());
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the shadow covers the top of the list.
		super.dispatchDraw(canvas);
		
		final Drawable shadowDrawable = this.shadowDrawable;
		if( shadowDrawable != null ) {
			shadowDrawable.draw(canvas);
		}
	}

	public void setOnActionListener(ListMessage.ActionListener l) {
		messageView.setOnActionListener(l);
	}
	
	public void setLoadingMessage(String msg) {
		messageView.setLoadingMessage(msg);
	}
	
	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}
	
	public ListAdapter getAdapter() {
		return listView.getAdapter();
	}

	public void setSelection(int position) {
		listView.setSelection(position);
	}

	public int getFirstVisiblePosition() {
		return listView.getFirstVisiblePosition();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		listView.setOnItemClickListener(l);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		listView.setOnItemLongClickListener(l);
	}
	
	public ListView getListView() {
		return listView;
	}

	/** Shows msg over the list, with an action button labelled actionText unless it is null. */
	public void showMessage(String actionText, String msg) {
		// Action id 0 is always passed, so an ActionListener sees the same id for every message
		// shown through this method.
		messageView.showWarning(0, actionText, msg);
		messageView.setVisibility(VISIBLE);
	}

	public void hideMessage() {
		// Hides the whole overlay; after this, setLoadingMessage updates the hidden overlay, and
		// only showMessage sets it back to VISIBLE.
		messageView.setVisibility(GONE);
	}

	/**
	 * Returns the ListView's own saved state, such as its scroll position, for restoreState to
	 * apply later.
	 */
	public Parcelable saveState() {
		return listView.onSaveInstanceState();
	}

	public void restoreState(Parcelable state) {
		listView.onRestoreInstanceState(state);
	}
	
}
