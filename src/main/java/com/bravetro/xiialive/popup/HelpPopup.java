/*
 * Shows a scrollable help message in a popup placed against an anchor view. The frame background
 * depends on whether the window lands above or below that view. The constructor inflates the
 * layout once and converts a fixed offset to pixels. showHelp then sets the text and frame width,
 * measures the content for its height and positions the window. The background is picked last
 * because isAboveAnchor only reflects the placement just made.
 */
package com.bravetro.xiialive.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.DroidLiveLite.R;

public final class HelpPopup extends PopupWindow {
    private View contentHolder;
    private TextView messageView;

    /**
     * Set once from 15 dp and truncated, so a density of 1.5 gives 22 pixels.
     */
    private int edgeOffset;

    @SuppressLint("InflateParams")
    public HelpPopup(Context context) {
        super(context);

        // Configure the content view
        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = layoutInflater.inflate(R.layout.popup_help, null);
        this.contentHolder = contentView.findViewById(R.id.flContentHolder);
        this.messageView = (TextView) contentView.findViewById(R.id.tvMessage);
        this.messageView.setMovementMethod(new ScrollingMovementMethod());

        // ...and make it official
        this.setContentView(contentView);
        this.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setFocusable(true);

        // Scale the offset to the display density
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        this.edgeOffset = (int)(15f * metrics.density);
    }

    public final void showHelp(View anchorView, int maxWidth, int help) {
        final View contentView = getContentView();

        // Scrolling back to the top keeps a reused popup from opening partway down the new
        // message, which is passed in as a string resource id.
        this.messageView.scrollTo(0, 0);
        this.messageView.setText(help);

        // A maxWidth of 0 lets the frame wrap the text; any other value is used as a pixel width.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(maxWidth == 0 ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : maxWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        this.contentHolder.setLayoutParams(layoutParams);

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with no bounds yields the natural height that update then uses as the window
        // height.
        contentView.measure(widthSpec, heightSpec);
        final int measureHeight = contentView.getMeasuredHeight();

        this.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, 0, 0);
        // Re-anchors the shown window, raised by edgeOffset; a width of -1 keeps the current
        // width.
        this.update(anchorView, 0, -this.edgeOffset, -1, measureHeight);
        if(this.isAboveAnchor()) {
            this.contentHolder.setBackgroundResource(R.drawable.popup_bg_above_left_skin_dark);
        }
        else {
            this.contentHolder.setBackgroundResource(R.drawable.popup_bg_below_left_skin_dark);
        }
    }
}
