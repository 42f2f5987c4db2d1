/*
 * A horizontal row, inflated from a merge layout, that holds a title, subtitle, spinner and retry
 * icon as public fields for callers to fill in. While consumeTouches is set, the row swallows
 * every touch event before it reaches the row or its children.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.DroidLiveLite.R;

public class ListItemLoader extends LinearLayout {
	
	public TextView titleView;
	public TextView subtitleView;
	public LoadingView loadingView;
	public ImageView retryIcon;
	
	/**
	 * When true, dispatchTouchEvent returns true without forwarding the event, so neither this row
	 * nor any child reacts to touches.
	 */
	public boolean consumeTouches;
	
	public ListItemLoader(Context context) {
		this(context, null);
	}
	
	private ListItemLoader(Context context, AttributeSet attrs) {
		this(context, null, R.attr.listItemLoaderStyle);
	}
	
	public ListItemLoader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setOrientation(HORIZONTAL);
		
		// With attachToRoot true, the merge layout's views go straight into this LinearLayout, so
		// the findViewById lookups below must come after this call.
		LayoutInflater.from(context).inflate(R.layout.merge_list_item_loader, this, true);
		
		titleView = (TextView) findViewById(R.id.tvTitle);
		subtitleView = (TextView) findViewById(R.id.tvSubTitle);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		retryIcon = (ImageView) findViewById(R.id.ivRetry);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if( consumeTouches ) return true;
		return super.dispatchTouchEvent(ev);
	}

}
