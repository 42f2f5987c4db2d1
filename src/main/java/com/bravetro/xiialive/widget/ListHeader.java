package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Clickable title bar above a list. The text given in XML is the default title that
 * resetTitle() brings back.
 */
public class ListHeader extends CTextView {

    private CharSequence defaultTitle;

    public ListHeader(Context context) {
        this(context, null);
    }

    public ListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultTitle = getText();
        setClickable(true);
    }

    public void setTitle(int resId) {
        setText(resId);
    }

    public void setTitle(CharSequence title) {
        setText(title);
    }

    public void resetTitle() {
        setText(defaultTitle);
    }
}
