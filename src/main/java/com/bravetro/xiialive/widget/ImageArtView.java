package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view for art loaded by the image loader: while it has no image of its own it shows the
 * default image.
 */
public class ImageArtView extends AppCompatImageView {

    private Drawable defaultImage;

    public ImageArtView(Context context) {
        this(context, null);
    }

    public ImageArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageResource(int resId) {
        defaultImage = getResources().getDrawable(resId);
        if (getDrawable() == null) {
            setImageDrawable(null);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable != null ? drawable : defaultImage);
    }
}
