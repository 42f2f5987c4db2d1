/*
 * AppCompat edit text with a font id resolved through FontCache and an optional hint behaviour. By
 * default the hint is cleared while the field has focus and put back when focus leaves;
 * setHintFocusEnabled(true) keeps the hint visible throughout.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.platform.SdkVersion;
import com.bravetro.xiialive.util2.FontCache;

public class CEditText extends AppCompatEditText {

	private CharSequence savedHint;
	private boolean hintFocusEnabled;

	public CEditText(Context context) {
		super(context);
        applyCustomFont(context, null, 0);
	}

	public CEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        applyCustomFont(context, attrs, 0);
	}

	public CEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        applyCustomFont(context, attrs, defStyle);
	}

	private void applyCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        // When SdkVersion.isIceCreamSandwichMr1() reports true, the view renders into a software
        // layer.
        if (SdkVersion.isIceCreamSandwichMr1()) {
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CEditText, defStyleAttr, 0);
	    int N = a.getIndexCount();
	    
	    int fontId = -1;

        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            // Styleable index 0 holds the font id; -1 is used when absent.
            if (0 == attr) {
            	fontId = a.getInt(attr, -1);
            }
        }

        a.recycle();
        
        setFontId(fontId);
	}
	
	/**
	 * Public so the font can be changed after inflation; an id for which FontCache returns null
	 * leaves the current typeface.
	 */
	public void setFontId(int id) {
        final Typeface typeface = FontCache.getTypeface(getContext(), id);
        if (null != typeface) {
            setTypeface(typeface);
        }
	}

	public void setHintFocusEnabled(boolean enabled) {
		hintFocusEnabled = enabled;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

		if(!hintFocusEnabled) {
			
			if (focused) {
				final CharSequence hint = getHint();
				// Only a non-empty hint is saved, so the empty hint set on an earlier focus does
				// not overwrite the stored one.
				if(null != hint && hint.length() > 0) {
					savedHint = hint;
				}
				setHint("");

			} else if (null != savedHint) {
				setHint(savedHint);
			}
		}

		// The hint is already updated by the time the superclass handles the focus change.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

}
