/*
 * An overlay that shows either a loading message or a warning with an optional action button,
 * inflated from a merge layout and styled from theme attributes. The constructor reads colours, a
 * shadow offset and two text sizes, applies them, and hides both containers. setLoadingMessage and
 * showWarning each then make exactly one container visible. showWarning records an action id, and
 * the click listener on the action view passes that id to the registered ActionListener.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.TextFormat;

public class ListMessage extends FrameLayout {
	
	private View loadingContainer;
	private View warningContainer;
	private CTextView loadingTextView;
	private CTextView warnActionView;
	private CTextView warnTitleView;

	private int spanSize;
	/**
	 * Set by showWarning and reported on the next action click; it keeps its last value until
	 * showWarning runs again.
	 */
	private int actionId;
	
	private ActionListener actionListener;
	
	public static interface ActionListener {
		public void onAction(int actionId);
	}
	
	/**
	 * Reads actionListener and actionId at click time, so a listener set later or a warning shown
	 * later still takes effect; with no listener the click does nothing.
	 */
	final class ActionClickListener implements OnClickListener {

		@Override
		public final void onClick(View v) {
			if( actionListener != null ) {
				actionListener.onAction(actionId);
			}
		}
		
	}
	
	public ListMessage(Context context) {
		this(context, null);
	}
	
	public ListMessage(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.listMessageStyle);
	}
	
	public ListMessage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.merge_list_message, this, true);
		
		// Attributes are read by position in R.styleable.ListMessage; missing colours default to
		// 0, and missing sizes default to 15 and 19 pixels.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ListMessage, defStyle, 0);
		
		final int textColor = ta.getColor(0, 0);
		final int shadowColor = ta.getColor(1, 0);
		// The shadow offset is read as a whole number and then widened to float.
		final float shadowDy = ta.getInteger(2, 0);
		
		final float smallTextSize = ta.getDimension(3, 15);
		final float largeTextSize = ta.getDimension(4, 19);
		
		ta.recycle();
		
		// Pixel size of the two bracket characters in showWarning; for example, a 16 px small size
		// gives (int)(16 * 1.375) = 22 px.
		spanSize = (int)(smallTextSize * 1.375f);
		
		loadingContainer = findViewById(R.id.msgLoadingView);
		warningContainer = findViewById(R.id.msgWarningView);
		
		CTextView ctvTitle = (CTextView) findViewById(R.id.tvWarnMessageTitle);
		ctvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		ctvTitle.setTextColor(textColor);
		// The radius is tiny but not zero, because a radius of 0 removes the shadow layer; the
		// result is a hard shadow shifted down by shadowDy.
		ctvTitle.setShadowLayer(0.0001f, 0.0f, shadowDy, shadowColor);
		warnTitleView = ctvTitle;
		
		CTextView ctvLoading = (CTextView) findViewById(R.id.tvStaticLoading);
		ctvLoading.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
		ctvLoading.setTextColor(textColor);
		ctvLoading.setShadowLayer(0.0001f, 0.0f, shadowDy, shadowColor);
		loadingTextView = ctvLoading;

		CTextView ctaAction = (CTextView) findViewById(R.id.bWarnAction);
		ctaAction.setOnClickListener(new ActionClickListener());
		warnActionView = ctaAction;

		// Both containers start hidden, and nothing shows until setLoadingMessage or showWarning
		// runs.
		loadingContainer.setVisibility(View.GONE);
		warningContainer.setVisibility(View.GONE);
	}

	public void setOnActionListener(ActionListener l) {
		actionListener = l;
	}
	
	public void setLoadingMessage(String msg) {
		loadingTextView.setText(msg);
		warningContainer.setVisibility(View.GONE);
		loadingContainer.setVisibility(View.VISIBLE);
	}

	public final void showWarning(int what, String actionText, String msg) {
		actionId = what;
		
		final String capitalized = TextFormat.capitalize(msg);
		final String decorated = "[" + capitalized + "]";
		final SpannableString spannableString = new SpannableString(decorated);
		final int strLen = spannableString.length();
		
		// Only the brackets at each end are enlarged; for example, a 10-character message gives
		// strLen 12, with spans over 0..1 and 11..12.
		AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(spanSize);
		spannableString.setSpan(span1, 0, 1, 0);
		span1 = new AbsoluteSizeSpan(spanSize);
		spannableString.setSpan(span1, strLen - 1, strLen, 0);
		
		warnTitleView.setText(spannableString, TextView.BufferType.SPANNABLE);
		
		// A null actionText makes the button INVISIBLE rather than GONE, so it still takes up its
		// space in the layout.
		if( actionText != null ) {
			warnActionView.setText(actionText);
			warnActionView.setVisibility(View.VISIBLE);
		} else {
			warnActionView.setVisibility(View.INVISIBLE);
		}
		
		loadingContainer.setVisibility(View.GONE);
		warningContainer.setVisibility(View.VISIBLE);
	}

}
