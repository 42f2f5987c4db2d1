/*
 * Shows a popup of action buttons, four to a row, anchored to a view and skinned from the theme.
 * The constructor reads the above and below frame backgrounds from the playerMorePopupStyle theme
 * attribute, inflates the layout and converts a fixed offset to pixels. Buttons go in through
 * addButton or the public actionBar before showAnchored is called. showAnchored stretches the
 * frame to full width, measures the content for its height and places the window against the
 * anchor. It then picks the background that matches where the window landed.
 */
package com.bravetro.xiialive.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.widget.CCompoundButton;
import com.bravetro.xiialive.widget.RowLayout;

public final class PlayerMorePopup extends PopupWindow {
    private View contentHolder;
    public RowLayout actionBar;

    private int edgeOffset;

    /**
     * Drawable ids for the frame, 0 when the theme leaves the attribute unset;
     * setBackgroundResource with 0 clears the background.
     */
    private int aboveBackground;
    private int belowBackground;

    @SuppressLint("InflateParams")
    public PlayerMorePopup(Context context) {
        super(context);

        // Load the styled attributes and set the correct layout background depending on whether
        // the popup will be above or below the anchor view
        final TypedArray styledAttrs = context.obtainStyledAttributes(null,
                R.styleable.PlayerMorePopup,
                R.attr.playerMorePopupStyle, 0);
        aboveBackground = styledAttrs.getResourceId(0, 0);
        belowBackground = styledAttrs.getResourceId(1, 0);
        // Recycled as soon as both ids are read, so the array must not be used after this point.
        styledAttrs.recycle();

        // Configure the content view
        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = layoutInflater.inflate(R.layout.popup_player_more_options, null);
        this.contentHolder = contentView.findViewById(R.id.flContentHolder);
        actionBar = (RowLayout) contentView.findViewById(R.id.actionBar);
        actionBar.setViewsPerRow(4);

        // ...and make it official
        this.setContentView(contentView);
        this.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setFocusable(true);

        // Scale the offset to the display density
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // 5 dp truncated to whole pixels: a density of 1.5 gives 7.
        this.edgeOffset = (int)(5f * metrics.density);
    }

    public final void addButton(CCompoundButton button, ViewGroup.LayoutParams layoutParams) {
        actionBar.addView(button, layoutParams);
    }

    public final void showAnchored(View view) {
        final View contentView = getContentView();

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        this.contentHolder.setLayoutParams(layoutParams);

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The height comes from the buttons present now, so buttons added after this call are not
        // counted in the window height.
        contentView.measure(widthSpec, heightSpec);
        final int measureHeight = contentView.getMeasuredHeight();

        this.showAtLocation(view, (Gravity.TOP | Gravity.LEFT), 0, 0);
        // Re-anchors the shown window, raised by edgeOffset; a width of -1 keeps the current
        // width.
        this.update(view, 0, -this.edgeOffset, -1, measureHeight);
        if(this.isAboveAnchor()) {
            this.contentHolder.setBackgroundResource(aboveBackground);
        }
        else {
            this.contentHolder.setBackgroundResource(belowBackground);
        }
    }
}
