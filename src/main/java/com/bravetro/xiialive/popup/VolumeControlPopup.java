/*
 * Holds a volume control inside a focusable popup window that fills the width and wraps its
 * height. The constructor reads the above and below frame backgrounds through the same styleable
 * and theme attribute that PlayerMorePopup uses. It then inflates the layout and converts a 5 dp
 * offset to pixels. The frame, the control, the offset and both background ids are public fields,
 * and the window is neither shown nor positioned here.
 */
package com.bravetro.xiialive.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.widget.VolumeControl;

public final class VolumeControlPopup extends PopupWindow {
    public View contentHolder;
    public VolumeControl volumeControl;

    public int edgeOffset;

    public int aboveBackground;
    public int belowBackground;

    @SuppressLint("InflateParams")
    public VolumeControlPopup(Context context) {
        super(context);

        // Load the styled attributes and set the correct layout background depending on whether
        // the popup will be above or below the anchor view
        final TypedArray styledAttrs = context.obtainStyledAttributes(null,
                R.styleable.PlayerMorePopup,
                R.attr.playerMorePopupStyle, 0);
        // Both ids default to 0 when the theme leaves the attribute unset; the typed array is
        // recycled once both are read.
        aboveBackground = styledAttrs.getResourceId(0, 0);
        belowBackground = styledAttrs.getResourceId(1, 0);
        styledAttrs.recycle();

        // Configure the content view
        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = layoutInflater.inflate(R.layout.popup_player_volume_ctrl, null);
        this.contentHolder = contentView.findViewById(R.id.flContentHolder);
        this.volumeControl = (VolumeControl)contentView.findViewById(R.id.volumeControl);

        // ...and make it official
        this.setContentView(contentView);
        this.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setFocusable(true);

        // Scale the offset to the display density
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Truncated to whole pixels: a density of 1.5 gives 7.
        this.edgeOffset = (int)(5f * metrics.density);
    }
}
