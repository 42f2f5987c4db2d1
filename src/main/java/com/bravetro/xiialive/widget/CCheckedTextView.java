/*
 * AppCompat checked text view whose typeface comes from an integer font id given in XML and
 * resolved through FontCache. All three constructors apply it after the superclass has finished
 * its own setup.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

public class CCheckedTextView extends AppCompatCheckedTextView {

	public CCheckedTextView(Context context) {
		super(context);
        applyCustomFont(context, null, 0);
	}

	public CCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        applyCustomFont(context, attrs, 0);
	}

	public CCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        applyCustomFont(context, attrs, defStyle);
	}

	/**
	 * Index 0 of the styleable is the font id, defaulting to -1. The font is replaced only when
	 * FontCache returns a non-null typeface; otherwise the inherited one remains.
	 */
	private void applyCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CCheckedTextView, defStyleAttr, 0);
	    int N = a.getIndexCount();

	    int fontId = -1;
	    
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (0 == attr) {
            	fontId = a.getInt(attr, -1);
            }
        }
        
        a.recycle();

        final Typeface typeface = FontCache.getTypeface(getContext(), fontId);
        if (null != typeface) {
            setTypeface(typeface);
        }
	}

}
