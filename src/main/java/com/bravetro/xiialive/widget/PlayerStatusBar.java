/*
 * Builds a horizontal bar with a TextSwitcher filling the spare width on the left and a
 * right-aligned positionView sized to its text, both styled from the same themed attributes.
 * setStatus shows lasting text with the switcher's change animation. setNotification shows text at
 * once and posts a StatusRunnable that brings back the last status after 1500 ms. The runnable and
 * the view factory reach their targets only through weak references.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

import java.lang.ref.WeakReference;

public class PlayerStatusBar extends LinearLayout {

    private TextSwitcher statusSwitcher;
    public TextView positionView;
    
    /**
     * A single reusable task. Both setters remove it before acting, so only the latest
     * notification's restore stays pending.
     */
    private StatusRunnable notificationTask;
    
    public PlayerStatusBar(Context context) {
        this(context, null);
    }
    
    public PlayerStatusBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.playerStatusBarStyle);
    }
    
    public PlayerStatusBar(final Context context, final AttributeSet attrs, final int defStyle) {
        // defStyle is used only for obtainStyledAttributes below, not passed to the LinearLayout
        // constructor.
        super(context, attrs);
        
        setOrientation(LinearLayout.HORIZONTAL);
        
        final float density = context.getResources().getDisplayMetrics().density;
        
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerStatusBar, defStyle, 0);
        
        int textShadowColor = 0;
        // 12 dp converted to pixels; used when no size attribute is set.
        float defaultTextSize = 12f * density;
        float textShadowDy = 0;
        float textSize = defaultTextSize;
        int textColor = 0;
        int fontId = -1;
        
        for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
            int attr = a.getIndex(i);
            
            // Styleable indexes: 3 is text size, 2 text color, 0 shadow color, 1 shadow dy, 4 the
            // font id for FontCache, and 5 a background resource.
            switch (attr) {
            case 3:
                textSize = a.getDimension(attr, defaultTextSize);
                break;
            case 2:
                textColor = a.getColor(attr, textColor);
                break;
            case 0:
                textShadowColor = a.getColor(attr, textShadowColor);
                break;
            case 1:
                textShadowDy = a.getFloat(attr, textShadowDy);
                break;
            case 4:
                fontId = a.getInt(attr, -1);
                break;
            case 5:
                int background = a.getResourceId(attr, 0);
                setBackgroundResource(background);
                break;
            }
        }
        
        a.recycle();
        
        final TextViewFactory textFactory = new TextViewFactory(context);
        textFactory.fontId = fontId;
        textFactory.textColor = textColor;
        textFactory.textSize = textSize;
        // Shadow settings are passed on only for a non-zero dy; otherwise the factory's shadow
        // fields stay zero.
        if (0f != textShadowDy) {
            textFactory.shadowColor = textShadowColor;
            textFactory.shadowDy = textShadowDy;
        }
        
        final TextSwitcher switcher = new TextSwitcher(context);
        // ViewSwitcher.setFactory builds both child views immediately, so the factory fields must
        // be set before this call.
        switcher.setFactory(textFactory);
        
        statusSwitcher = switcher; 
        
        // Zero width with weight 1 gives the switcher whatever width positionView leaves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = (int) (4 * density);
        lp.rightMargin = lp.leftMargin;
        lp.topMargin = (int) (1 * density);
        lp.bottomMargin = lp.topMargin;
        
        addView(statusSwitcher, lp);
        
        TextView tv = new TextView(context);
        tv.setTextColor(textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (0f != textShadowDy) {
            tv.setShadowLayer(0.0001f, 0f, textShadowDy, textShadowColor);
        }
        
        final Typeface typeface = FontCache.getTypeface(context, fontId);
        if (null != typeface) {
            tv.setTypeface(typeface);
        }
        
        positionView = tv;
        
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.rightMargin = (int) (4 * density);
        
        addView(tv, lp);
        
        // Created after statusSwitcher is assigned, because the task captures that switcher.
        notificationTask = new StatusRunnable(statusSwitcher);
    }
    
    public void setStatus(String text) {
        if (null != text) {
            // Cancels any pending restore so it cannot overwrite this new status.
            removeCallbacks(notificationTask);
            
            // Remembered as the text that a later notification restores.
            notificationTask.text = (text);
            statusSwitcher.setText(text);
        }
    }
    
    public void setNotification(String text) {
        if (null != text) {
            removeCallbacks(notificationTask);
            
            // setCurrentText replaces the shown text without the switch animation.
            statusSwitcher.setCurrentText(text);
            // After 1500 ms the task sets the last status back; that text is null if setStatus was
            // never called with text.
            postDelayed(notificationTask, 1500);
        }
    }
    
    static final class TextViewFactory implements ViewSwitcher.ViewFactory {
        
        private WeakReference<Context> contextRef;
        
        int textColor;
        int shadowColor;
        float textSize;
        float shadowDy;
        int fontId = -1;

        public TextViewFactory(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public final View makeView() {
            // Stays null if the context has been collected.
            View view = null;
            
            final Context context = contextRef.get();
            
            if (null != context) {
                final TextView tv = new TextView(context);
                tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // When the bar found no shadow dy, both values here are zero, which gives a
                // transparent shadow with no offset.
                tv.setShadowLayer(0.0001f, 0f, shadowDy, shadowColor);
                tv.setTextColor(textColor);
                tv.setSingleLine();
                
                final Typeface tf = FontCache.getTypeface(context, fontId);
                if (null != tf) {
                    tv.setTypeface(tf);
                }
                
                view = tv;
            }
            
            return view;
        }
    }
    
    static final class StatusRunnable implements Runnable {
        
        private WeakReference<TextSwitcher> switcherRef;
        
        /**
         * Status text to restore; set by setStatus and read when the task runs.
         */
        CharSequence text;

        public StatusRunnable(TextSwitcher switcher) {
            switcherRef = new WeakReference<TextSwitcher>(switcher);
        }

        @Override
        public final void run() {
            // Does nothing once the switcher has been collected.
            final TextSwitcher switcher = switcherRef.get();
            
            if (null != switcher) {
                switcher.setText(text);
            }
        }
    }
}
