/*
 * Wraps a slider in an outside-touchable popup window and reports its value, shifted by valueBase,
 * to a single ValueListener. Every user drag reports valueBase plus progress as a changed value.
 * Every dismissal commits the slider's current value, whether or not the slider moved. The window,
 * slider, offset and listener are public fields, and the constructor builds the window without
 * showing it.
 */
package com.bravetro.xiialive.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.widget.SimpleSeekBar;

public final class SeekPopup {
    public PopupWindow window;

    public View anchorView;
    public View seekBarHolder;
    public SimpleSeekBar seekBar;

    /**
     * Added to the slider progress in both callbacks: with valueBase 10 and progress 5 the
     * listener receives 15.
     */
    public int valueBase;
    public int edgeOffset;

    /**
     * May be null, in which case both callbacks do nothing.
     */
    public ValueListener listener;

    private PopupWindow.OnDismissListener dismissListener =
            new PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    if(listener != null) {
                        listener.onValueCommitted(seekBar.getProgress() + valueBase);
                    }
                }
            };
    /**
     * Only user-driven changes are reported, so progress set from code never reaches the listener.
     */
    private SimpleSeekBar.OnSeekBarChangeListener seekListener =
            new SimpleSeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(int progress, boolean fromUser) {
                    if(fromUser && listener != null) {
                        listener.onValueChanged(valueBase + progress);
                    }
                }
            };

    @SuppressLint("InflateParams")
    public SeekPopup(Context context) {
        // Configure the content view
        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = layoutInflater.inflate(R.layout.popup_slider, null);
        this.seekBarHolder = contentView.findViewById(R.id.flSeekBarHolder);
        this.seekBar = (SimpleSeekBar)contentView.findViewById(R.id.seekBar);
        // Field initializers run before this constructor body, so seekListener and dismissListener
        // are already assigned when they are registered.
        this.seekBar.setOnSeekBarChangeListener(seekListener);

        // We'll go ahead and create the popup now...
        PopupWindow popupWindow = new PopupWindow(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // A touch outside the window dismisses it, which in turn commits the value through
        // dismissListener.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(dismissListener);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        this.window = popupWindow;

        // Scale the offset to the display density
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Truncated to whole pixels: a density of 2.0 gives 30.
        this.edgeOffset = (int)(15f * metrics.density);
    }

    public static interface ValueListener {
        public void onValueChanged(int value);
        public void onValueCommitted(int value);
    }
}
