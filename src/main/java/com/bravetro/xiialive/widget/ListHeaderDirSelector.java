package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Bar showing the list-header logo of the active directory; a click opens the directory picker.
 */
public class ListHeaderDirSelector extends DirLogoView {

    public ListHeaderDirSelector(Context context) {
        this(context, null);
    }

    public ListHeaderDirSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLogoType(1);
        setClickable(true);
    }
}
