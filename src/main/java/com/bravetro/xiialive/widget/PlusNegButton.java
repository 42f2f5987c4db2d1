/*
 * An image button whose background is a ShadowBarDrawable built once in the constructor from four
 * themed attributes.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.drawables.ShadowBarDrawable;

public class PlusNegButton extends AppCompatImageButton {

    public PlusNegButton(Context context) {
        this(context, null);
    }

    public PlusNegButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.plugNegButtonStyle);
    }
    
    public PlusNegButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        int shadowColor = 0x00000000;
        int plusColor = 0x00000000;
        float shadowSize = 0f;
        
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlusNegButton, defStyle, 0);
        
        int orientation = 0;
        
        for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
            int attr = a.getIndex(i);
            
            // Styleable indexes: 2 is shadow color, 0 plus color, 1 shadow size as a float, and 3
            // orientation. Unset attributes keep the zero defaults above, so both colors stay
            // fully transparent.
            switch (attr) {
            case 2:
                shadowColor = a.getColor(attr, shadowColor);
                break;
            case 0:
                plusColor = a.getColor(attr, plusColor);
                break;
            case 1:
                shadowSize = a.getFloat(attr, shadowSize);
                break;
            case 3:
                orientation = a.getInt(attr, orientation);
                break;
            }
        }
        
        a.recycle();
        
        // Replaces any background the style set.
        setBackgroundDrawable(new ShadowBarDrawable(getResources(), orientation, shadowColor, plusColor, shadowSize));
    }
}
