/*
 * Builds one menu entry from an inflated layout that holds a text button and an expand image
 * button, styled from theme attributes for text colour, shadow colour and typeface. The selection
 * state is kept on the text view. setSelected marks it, which switches its gradient background
 * through a state list, shows the expand button only when expanding is enabled, and makes
 * drawChild paint an arrow drawable. setExpandVisible fades the expand button in or out with alpha
 * animations. Clicks on either button, and long clicks on the text, are passed with the stored
 * MenuItem to the listener set by setOnMenuBarItemClickListener.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bravetro.xiialive.DrawableIds;
import com.bravetro.xiialive.IdRes;
import com.bravetro.xiialive.LayoutRes;
import com.bravetro.xiialive.Styleable;
import com.bravetro.xiialive.Styles;
import com.bravetro.xiialive.utils.FontLoader;

@SuppressLint("NewApi")
public class MenuBarItem
extends RelativeLayout
{
    /**
     * Receiver of all clicks from this item; when it is null, clicks are ignored and long clicks
     * return false.
     */
    MenuBarItemClickListener itemClickListener;
    private Rect hitRect = new Rect();
    
    private ImageButton expandButton;
    private boolean expandEnabled;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Vertical offset that centres the arrow; recomputed on each size change.
     */
    private float arrowOffset;
    private Drawable arrowDrawable;
    
    private ExTextView textView;
    private ColorStateList textColor;
    private ColorStateList shadowColor;
    
    /**
     * Passed back to the listener on clicks, so the listener knows which entry was tapped.
     */
    MenuItem menuItem;
    
    public MenuBarItem(Context context)
    {
        this(context, (AttributeSet) null);
    }
    
    private MenuBarItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, Styles.menuBarItemStyle);
    }
    
    public MenuBarItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        Resources res = getContext().getResources();
        
        // Populates view with xml layout data.
        LayoutInflater.from(context).inflate(LayoutRes.merge_menu_bar_item, this, true);
        
        // Loads theme attributes.
        int typefaceStyle = -1;
        // Attributes come from the XML set and the default style, and only the indexes present are
        // visited, so an unset attribute keeps its default: null colours and typeface style -1.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                Styleable.MenuBarItem, defStyle, 0);
        
        final int count = a.getIndexCount();
        for(int i = 0; i < count; ++i)
        {
            int attr = a.getIndex(i);
            
            switch(attr)
            {
            case 0: // text color
                textColor = a.getColorStateList(attr);
                break;
            case 1: // shadow color
                shadowColor = a.getColorStateList(attr);
                break;
            case 2: // typeface style
                typefaceStyle = a.getInt(attr, -1);
                break;
            }
        }
        // recycle hands the TypedArray back for reuse, so it must not be read after this.
        a.recycle();
        
        // Initializes animations.
        AlphaAnimation animation = null;
        animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);
        // setFillAfter keeps the final alpha after the animation ends, so the button stays faded
        // in or out until clearAnimation is called.
        animation.setFillAfter(true);
        showAnimation = animation;
        
        animation = new AlphaAnimation(1, 0f);
        animation.setDuration(250);
        animation.setFillAfter(true);
        hideAnimation = animation;
        
        // Drawable for selected item.
        Drawable arrowDrawable = res.getDrawable(DrawableIds.menu_bar_item_selected_arrow);
        // The arrow's bounds sit at the origin at its intrinsic size; drawChild moves it down by
        // arrowOffset, so it is drawn at the item's left edge.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        this.arrowDrawable = arrowDrawable;
        
        // Configures main text button.
        ExTextView textView = (ExTextView) findViewById(IdRes.btnMainButton);
        // A new drawable is made for each item, since a drawable's current state belongs to the
        // view that shows it.
        StateListDrawable textViewBackground = getStateListDrawable();
        ViewUtils.setBackground(textView, textViewBackground);
        
        textView.applyStyle();
        textView.setShadowLayer(shadowColor);
        textView.setTextColor(textColor);
        // clickListener and longClickListener are field initialisers, which run right after the
        // super constructor, so they are already set at this point.
        textView.setOnClickListener(clickListener);
        textView.setOnLongClickListener(longClickListener);
        
        // When no typeface comes back, the text view keeps the one it already has.
        Typeface typeface = FontLoader.getTypeface(context, typefaceStyle);
        if(null != typeface)
        {
            textView.setTypeface(typeface);
        }
        
        this.textView = textView;
        
        // Configures expand button.
        ImageButton expandButton = (ImageButton) findViewById(IdRes.btnExpand);
        expandButton.setOnClickListener(clickListener);
        this.expandButton = expandButton;
        
        // expandEnabled is still false here, so every new item starts with its expand button GONE.
        setExpandEnabled(expandEnabled);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // For example, a height of 48 and an arrow 16 high give 24 - 8 = 16, which centres the
        // arrow vertically.
        arrowOffset = (h / 2f) - (arrowDrawable.getIntrinsicHeight() / 2f);
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        // Runs once per child; the arrow is painted after that child, so it appears on top of it.
        boolean retValue = super.drawChild(canvas, child, drawingTime);
        
        if(textView.isSelected())
        {
            int saveCount = canvas.save();
            canvas.translate(0, arrowOffset);
            arrowDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        
        return retValue;
    }
    
    /**
     * StateListDrawable uses the first entry whose states match, so order matters: pressed or
     * focused wins over selected, and the wildcard at the end catches everything else. For
     * example, a view that is selected and pressed matches the third entry and gets the pressed
     * gradient, not the selected one.
     */
    private static StateListDrawable getStateListDrawable()
    {
        StateListDrawable drawables = new StateListDrawable();
        GradientDrawable normalDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        0xff929292, 0xff757575
                });
        
        GradientDrawable selectedDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        0xfff36e25, 0xffdd4e00
                });
        
        GradientDrawable pressedDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        0xffc24500, 0xffdd4e00
                });
        
        // A minus sign on a state id means that state must be absent.
        drawables.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_selected },
                pressedDrawable);
        
        drawables.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_selected },
                pressedDrawable);
        
        drawables.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
                pressedDrawable);
        
        drawables.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused },
                pressedDrawable);
        
        drawables.addState(new int[] { android.R.attr.state_selected },
                selectedDrawable);
        
        drawables.addState(StateSet.WILD_CARD,
                normalDrawable);
        
        return drawables;
    }
    
    public void setMenuItem(MenuItem item)
    {
        menuItem = item;
        
        if(null != textView)
        {
            // The title is shown at once; menuItem is kept for the click callbacks.
            textView.setText(item.title);
        }
    }
    
    public final boolean isExpandEnabled()
    {
        return expandEnabled;
    }
    
    public void setExpandVisible(boolean visible)
    {
        final ImageButton button = this.expandButton;
        
        // Cancels a fade that is still running, so the new one starts from a known alpha.
        button.clearAnimation();
        
        // Nothing animates unless expanding is enabled and this item is selected, the same
        // conditions under which setSelected makes the button visible.
        if(expandEnabled
                && (textView.isSelected()))
        {
            button.startAnimation(visible ? showAnimation : hideAnimation);
        }
    }
    
    public void setExpandEnabled(boolean enabled)
    {
        expandEnabled = enabled;
        
        // clearAnimation drops any fill-after alpha left by setExpandVisible before the visibility
        // is set.
        expandButton.clearAnimation();
        expandButton.setVisibility(textView.isSelected()
                && enabled ? View.VISIBLE
                : View.GONE);
    }
    
    @Override
    public void setSelected(boolean selected)
    {
        textView.setSelected(selected);
        
        expandButton.clearAnimation();
        // The button shows only on the selected item, and only when expanding is enabled.
        expandButton.setVisibility((expandEnabled && selected) ? View.VISIBLE : View.GONE);
    }
    
    public void setOnMenuBarItemClickListener(MenuBarItemClickListener listener)
    {
        itemClickListener = listener;
    }
    
    private OnClickListener clickListener = new OnClickListener()
    {
        public final void onClick(View v)
        {
            int viewId = v.getId();
            
            if(null != itemClickListener)
            {
                // Both buttons share this listener, so the view id decides which callback runs.
                if(IdRes.btnMainButton == viewId)
                {
                    itemClickListener.onItemClick(menuItem);
                }
                else if(IdRes.btnExpand == viewId)
                {
                    itemClickListener.onExpandClick();
                }
            }
        }
    };
    
    private OnLongClickListener longClickListener = new OnLongClickListener()
    {
        public final boolean onLongClick(View v)
        {
            boolean retValue = false;
            
            if(null != itemClickListener)
            {
                retValue = itemClickListener.onItemLongClick(menuItem);
            }
            
            if(retValue)
            {
                // A long click that the listener handled asks the parents, such as the enclosing
                // scroll view of a menu bar, not to intercept the rest of this touch gesture.
                requestDisallowInterceptTouchEvent(true);
            }
            
            return retValue;
        }
    };
    
    /**
     * This setter and the two below change only the text button, replacing what the constructor
     * applied from the theme.
     */
    public void setTextSize(float textSize)
    {
        if(null != textView)
        {
            textView.setTextSize(textSize);
        }
    }
    
    public void setTypeface(Typeface typeface)
    {
        if(null != textView)
        {
            textView.setTypeface(typeface);
        }
    }
    
    public void setTextColor(ColorStateList textColor)
    {
        if(null != textView)
        {
            textView.setTextColor(textColor);
        }
    }
}
