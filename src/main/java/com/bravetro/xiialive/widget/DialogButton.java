/*
 * Button that reads an optional text-shadow color list, a shadow y offset, a font index and an
 * all-caps flag from XML, and keeps the shadow color in step with its drawable state. The
 * constructor applies the typeface and an initial shadow in the list's default color.
 * drawableStateChanged then picks the color for the current state and an offset for the pressed or
 * selected, disabled or normal case. setText uppercases text while allCaps is set.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

public class DialogButton extends AppCompatButton {

    private ColorStateList shadowColors;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDyNormal;
    private float shadowDyPressed;
    private float shadowDyDisabled;
    
    private boolean allCaps;
    
    public DialogButton(Context context) {
        this(context, null);
    }

    public DialogButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        ColorStateList textShadowColor = null;
        float textShadowDy = 0f;
        int fontIndex = -1;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogButton);
        int n = a.getIndexCount();
        // Only attributes actually present are visited, so missing ones keep the defaults set
        // above.
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == 1) {
                textShadowColor = a.getColorStateList(attr);
            } else if (attr == 2) {
                textShadowDy = a.getFloat(attr, 0f);
            } else if (attr == 3) { 
                fontIndex = a.getInt(attr, -1);
            } else if (attr == 0) { 
                allCaps = a.getBoolean(attr, false);
            }
        }
        a.recycle();
        
        // fontIndex stays -1 when no font attribute is given; a null typeface leaves the inherited
        // one in place.
        final Typeface typeface = FontCache.getTypeface(context, fontIndex);
        if (typeface != null) {
            setTypeface(typeface);
        }
        
        if (textShadowColor != null) {
            shadowRadius = 0.0001f;
            shadowDx = 0f;
            shadowDyNormal = textShadowDy;
            // All three offsets receive the same value, so in practice a state change alters only
            // the shadow color.
            shadowDyPressed = shadowDyNormal;
            shadowDyDisabled = shadowDyPressed;
            shadowColors = textShadowColor;
            int defaultColor = shadowColors.getDefaultColor();

            setShadowLayer(shadowRadius, shadowDx, shadowDyNormal, defaultColor);
        }

        // The superclass constructor sets the initial text before allCaps is assigned, so the text
        // is set again here to apply the uppercasing.
        if (allCaps) {
            setText(getText());
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Uses the default locale for uppercasing; null or empty text passes through unchanged.
        if (allCaps && text != null && text.length() > 0) {
            super.setText(text.toString().toUpperCase(), type);
        } else {
            super.setText(text, type);
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        // shadowColors is non-null only when XML supplied a shadow color; otherwise this only
        // defers to the superclass.
        if (shadowColors != null) {
            final float shadowDy;
            if (isPressed() || isSelected()) {
                shadowDy = shadowDyPressed;
            } else if (!isEnabled()) {
                shadowDy = shadowDyDisabled;
            } else {
                shadowDy = shadowDyNormal;
            }

            final int[] drawableState = getDrawableState();
            // Falls back to the default color when no state entry matches.
            int color = shadowColors.getColorForState(drawableState, shadowColors.getDefaultColor());

            setShadowLayer(shadowRadius, shadowDx, shadowDy, color);
        }
        super.drawableStateChanged();
    }
}
