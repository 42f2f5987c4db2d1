/*
 * AppCompat button whose typeface comes from an integer font id given in XML and resolved through
 * FontCache. Every constructor runs applyCustomFont after the superclass has set up the button.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

public class CButton extends AppCompatButton {

	public CButton(Context context) {
		super(context);
		
        applyCustomFont(context, null, 0);
	}

	public CButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        applyCustomFont(context, attrs, 0);
	}

	public CButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        applyCustomFont(context, attrs, defStyle);
	}

	/**
	 * Index 0 of the styleable holds the font id, and -1 is used when it is absent. The typeface
	 * is changed only when FontCache returns one, so otherwise the themed font stays.
	 */
	private void applyCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CButton, defStyleAttr, 0);
	    int N = a.getIndexCount();

	    int fontId = -1;
	    
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (0 == attr) {
            	fontId = a.getInt(attr, -1);
            }
        }
        
        a.recycle();

        final Typeface typeface = FontCache.getTypeface(context, fontId);
        if (null != typeface) {
            setTypeface(typeface);
        }
	}

}
