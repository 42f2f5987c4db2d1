/*
 * A TextSwitcher that fades between single-line TextViews built by makeView from styling read out
 * of XML attributes. setText records the lasting text, while setNotification swaps in a message
 * without animation and posts a ResetTextRunnable that restores the recorded text after 1500 ms.
 * Both cancel any pending restore first, so the latest call decides what stays on screen.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

import java.lang.ref.WeakReference;

/**
 * Lets you write a text to change w/ and without animation.
 * 
 */
public class CTextSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {

	/**
	 * Styling read once in the constructor and applied by makeView; textSize is in pixels, and
	 * fontId -1 means no font was set.
	 */
	private int textColor;
	private float textSize;
	private int shadowColor;
	private float shadowDy;
	private int fontId;
	private ResetTextRunnable resetRunnable;

	public CTextSwitcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CTextSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		final float dp = getContext().getResources().getDisplayMetrics().density;

		fontId = -1;
		// 12 dp in pixels, for example 18 px at density 1.5.
		textSize = 12 * dp;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CTextSwitcher);
		final int attrsN = a.getIndexCount();
		for (int i = 0; i < attrsN; ++i) {
			final int attr = a.getIndex(i);
			// Indexes refer to entries of R.styleable.CTextSwitcher. Unset attributes keep the
			// defaults of 12 dp text and no font (-1).
			if (attr == 3) {
				textColor = a.getColor(attr, 0);
			} else if (attr == 4) {
				textSize = a.getDimension(attr, textSize);
			} else if (attr == 1) {
				shadowColor = a.getColor(attr, 0);
			} else if (attr == 2) {
				shadowDy = a.getFloat(attr, 0);
			} else if (attr == 5) {
				fontId = a.getInt(attr, -1);
			}
		}
		a.recycle();
		
		// Must follow the attribute loop, because setFactory calls makeView to create the
		// switcher's views from these fields.
		setFactory(this);

		Animation in = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);

		setInAnimation(in);
		setOutAnimation(out);
		
		resetRunnable = new ResetTextRunnable(this);
	}

	@Override
	public View makeView() {
		// Create a new TextView
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// The tiny nonzero radius keeps the shadow layer, which a zero radius would remove, giving
		// a hard shadow shifted down by shadowDy.
		t.setShadowLayer(0.0001f, 0, shadowDy, shadowColor);
		t.setTextColor(textColor);
		t.setSingleLine();
		
		// When FontCache returns no typeface, the view keeps its default.
		Typeface font = FontCache.getTypeface(getContext(), fontId);
		if (font != null) {
			t.setTypeface(font);
		}

		t.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return t;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops a pending restore so it cannot run after detach.
		removeCallbacks(resetRunnable);
	}

	/**
	 * Changes only the existing child TextViews; the stored textColor used by makeView stays as it
	 * was.
	 */
	public void setTextColor(int color) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			TextView tView = (TextView)getChildAt(i);
			tView.setTextColor(color);
		}
	}

	public void setTypeface(Typeface typeface) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			TextView tView = (TextView)getChildAt(i);
			tView.setTypeface(typeface);
		}
	}

	@Override
	public void setText(CharSequence text) {
		// Also makes this text the one a later notification reverts to.
		removeCallbacks(resetRunnable);
		resetRunnable.text = text;
		super.setText(text);
	}

	public void setNotification(final String message) {
		removeCallbacks(resetRunnable);
		// setCurrentText swaps without the fade and leaves the recorded text unchanged.
		setCurrentText(message);
		postDelayed(resetRunnable, 1500);
	}
	
	/** Wraps the CTextSwitcher (WeakReference) to avoid possible leak. **/
	static final class ResetTextRunnable implements Runnable {
		/**
		 * Weak, so a posted callback does not keep the switcher alive; run does nothing once it is
		 * collected.
		 */
		private WeakReference<CTextSwitcher> switcherRef;
		/** The text to reset the switcher to. **/
		CharSequence text;

		public ResetTextRunnable(CTextSwitcher switcher) {
			switcherRef = new WeakReference<CTextSwitcher>(switcher);
		}

		@Override
		public final void run() {
			CTextSwitcher switcher = switcherRef.get();
			if (switcher != null) {
				// Goes through setText, which cancels this runnable and records the same text
				// again.
				switcher.setText(text);
			}
		}
	};
}
