/*
 * Image view showing a logo picked by a type code, set from XML or later through setLogoType.
 * Types 0 to 2 fetch drawables from the DirectoryManager singleton. Type 3 maps the active
 * directory's id to a bundled landscape player drawable, and any other value clears the image.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.directory.DirectoryManager;

public class DirLogoView extends AppCompatImageView {

    private int logoType;

    public DirLogoView(Context context) {
        this(context, null);
    }

    public DirLogoView(Context context, AttributeSet attrs) {
        // Passes a default style attribute, so a theme can supply the logo type.
        this(context, attrs, R.attr.dirLogoViewStyle);
    }

    public DirLogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // -1 matches no case in setLogoType, so the view is left with no drawable unless the
        // attribute is set.
        logoType = -1;

        // Resolved through the theme so the default style's values are included along with those
        // given in XML.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DirLogoView, defStyle, 0);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == 0) {
                logoType = a.getInt(attr, -1);
            }
        }
        a.recycle();
        
        // Always called, so a drawable set through the view's own src attribute is replaced here,
        // by null when the type matches no case.
        setLogoType(logoType);
    }

    public void setLogoType(int logoType) {
        Drawable d = null;
        
        switch (logoType) {
            case 0:
                d = DirectoryManager.getInstance().getHomeDrawable(getContext());
                break;

            case 1:
                d = DirectoryManager.getInstance().getListHeaderDrawable(getContext());
                break;

            case 2:
                d = DirectoryManager.getInstance().getLogoDrawable(getContext());
                break;

            case 3: {
                // landscape player logo of the active directory
                DirectoryManager dm = DirectoryManager.getInstance();
                DirectoryManager.DirectoryInfo dir = dm.getActiveDirectory();
                
                // Stays 0 when there is no active directory or its id matches neither value,
                // leaving d null.
                int resId = 0;
                
                if (dir != null) {
                    if (100 == dir.dirId) {
                        resId = R.drawable.dir_logo_shoutcast_player_land;
                    } else if (101 == dir.dirId) {
                        resId = R.drawable.dir_logo_uberstations_player_land;
                    }
                }
                
                if (resId > 0) {
                    d = getContext().getResources().getDrawable(resId);
                }

                break;
            }
        }

        // A null drawable clears the image.
        setImageDrawable(d);
    }
}
