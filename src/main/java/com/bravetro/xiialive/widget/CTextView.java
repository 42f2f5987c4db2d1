/*
 * A text view that applies a font chosen by id through FontCache and, when the all-caps attribute
 * is set, upper-cases every non-empty text it is given.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.platform.SdkVersion;
import com.bravetro.xiialive.util2.FontCache;

/**
 * Text view with a custom font and optional all-caps text.
 *
 */
public class CTextView extends AppCompatTextView {

	private boolean allCaps;

	public CTextView(Context context) {
		this(context, null);
	}

	public CTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		if (SdkVersion.isIceCreamSandwichMr1()) {
			ViewCompat.setLayerType(this, 1, null);
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CTextView, defStyleAttr, 0);

		int fontId = -1;

		final int attrsN = typedArray.getIndexCount();
		for (int i = 0; i < attrsN; ++i) {
			final int attr = typedArray.getIndex(i);
			// Index 1 holds the font id and index 0 the all-caps flag in R.styleable.CTextView.
			if (attr == 1) {
				fontId = typedArray.getInt(attr, -1);
			} else  if (attr == 0) {
				allCaps = typedArray.getBoolean(attr, false);
			}
		}

		typedArray.recycle();

		setFontId(fontId);

		// The super constructor already set the XML text while allCaps was still false, so the
		// text is set again to upper-case it.
		if (allCaps) {
			setText(getText());
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Upper-cases with the default locale, and converting to a String drops any spans; for
		// example "Play" becomes "PLAY". Null or empty text passes through unchanged.
		if (allCaps && text != null && text.length() > 0) {
			text = text.toString().toUpperCase();
			super.setText(text, type);
		} else {
			super.setText(text, type);
		}
	}

	public void setFontId(int fontId) {
		// A null result leaves the current typeface in place.
		Typeface typeface = FontCache.getTypeface(getContext(), fontId);
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}
