/*
 * Shows menu items as a vertically scrolling column of MenuBarItem widgets, working like the
 * horizontal menu bar but along the y axis. Unlike that bar, it rebuilds its LinearLayout
 * container on each setMenuItems call and replaces the previous one. The container therefore
 * exists only after that first call, and the methods that read it rely on that call having run.
 * selectedIndex links setSelected, setExpandVisible and getSelectedHitRect, and each selection
 * change posts a delayed scroll runnable. The view paints an opaque black backdrop under its
 * content, and setItemExpandEnabled has no effect.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bravetro.xiialive.Styles;

import java.util.ArrayList;

public class MenuBarVertical
extends ScrollView
implements MenuBarContent
{
    private ViewGroup container;
    private boolean animationEnabled;
    private int dividerSize;
    int selectedIndex = -1;
    
    /**
     * One handler shared by every item; as a field initialiser it exists before any items are
     * added.
     */
    private VerticalItemClickHandler clickListener = new VerticalItemClickHandler(
            this);
    MenuBarEventListener eventListener;
    MenuExpandListener expandListener;
    
    /**
     * Reposted on each selection change with the current animation flag.
     */
    VerticalSelectionRunnable scrollRunnable = new VerticalSelectionRunnable(this);
    
    public MenuBarVertical(Context context)
    {
        this(context, (AttributeSet) null);
    }
    
    private MenuBarVertical(Context context, AttributeSet attrs)
    {
        this(context, attrs, Styles.menuBarStyle);
    }
    
    public MenuBarVertical(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // Force background
        canvas.drawColor(0xff000000);
        
        // The canvas is filled with opaque black before the normal drawing, so the background and
        // children paint over it and nothing behind this view shows through.
        super.draw(canvas);
    }
    
    @Override
    public View getMenuBarView()
    {
        return this;
    }
    
    @Override
    public void setMenuItems(ArrayList<MenuItem> items)
    {
        // Removes old content and set active item to none.
        Context context = getContext();
        selectedIndex = -1;
        // A ScrollView holds only one child, so the old container and all its items go before the
        // new container is added.
        removeAllViews();
        
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        // Adds new menu items.
        final int menuItemCount = items.size();
        for(int i = 0; i < menuItemCount; i++)
        {
            final MenuItem item = items.get(i);
            final MenuBarItem widget = new MenuBarItem(context);
            widget.setMenuItem(item);
            widget.setOnMenuBarItemClickListener(clickListener);
            
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each item gets dividerSize above it, and only the last item also gets it below; for
            // example, 3 items with a size of 4 leave 4 pixels at the top, between each pair and
            // at the bottom.
            layoutParams.setMargins(0, dividerSize, 0,
                    ((menuItemCount - 1) > i ? 0 : dividerSize));
            
            container.addView(widget, layoutParams);
        }
        
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Stored only after all items have been added.
        this.container = container;
    }
    
    @Override
    public void setExpandVisible(boolean visible)
    {
        final int selectedIndex = this.selectedIndex;
        final ViewGroup container = this.container;
        
        // With selectedIndex -1, getChildAt returns null, so nothing happens when no item is
        // selected.
        View selectedWidget = container.getChildAt(selectedIndex);
        if(null != selectedWidget)
        {
            ((MenuBarItem) selectedWidget).setExpandVisible(visible);
        }
    }
    
    @Override
    public final void setItemExpandEnabled(int index, boolean enabled)
    {
        // not supported.
    }
    
    @Override
    public void setSelected(int index)
    {
        final boolean animated = this.animationEnabled;
        final int selectedIndex = this.selectedIndex;
        final ViewGroup container = this.container;
        
        // Set the new widget as active.
        if((selectedIndex != index) && (0 <= index)
                && (container.getChildCount() > index))
        {
            // Clear the old widget as active.
            View selectedWidget = container.getChildAt(selectedIndex);
            if(null != selectedWidget)
            {
                ((MenuBarItem) selectedWidget).setSelected(false);
            }
            
            // Set the new widget as active.
            selectedWidget = container.getChildAt(index);
            if(null != selectedWidget)
            {
                ((MenuBarItem) selectedWidget).setSelected(true);
            }
            else
            {
                // If no child came back, the old index is kept.
                index = selectedIndex;
            }
            
            this.selectedIndex = index;
            
            // Scroll to new position.
            scrollRunnable.animationEnabled = animated;
            // Dropping any pending post first keeps a single scroll queued, which runs 100 ms
            // after the latest selection.
            removeCallbacks(scrollRunnable);
            postDelayed(scrollRunnable, 100);
        }
    }
    
    @Override
    public int getSelected()
    {
        return selectedIndex;
    }
    
    public final void scrollToItem(int index, boolean animated)
    {
        final ViewGroup container = this.container;
        if((0 <= index) && (container.getChildCount() > index))
        {
            // Gets the target widget.
            final View widget = container.getChildAt(index);
            if(null != widget)
            {
                // For example, top 500 and height 60 give a centre of 530; in a 300-pixel-high
                // view the offset is 530 - 150 = 380, which centres the item, and items near the
                // top give a negative offset that is clamped to 0.
                final int yCenter = (widget.getHeight() / 2) + widget.getTop();
                int offset = yCenter - getHeight() / 2;
                
                // Keeps first item at top border if centered it not possible.
                if(offset < 0)
                    offset = 0;
                
                // Scrolls container to center selected widget.
                if(animated)
                {
                    smoothScrollTo(0, offset);
                }
                else
                {
                    scrollTo(0, offset);
                }
            }
        }
    }
    
    @Override
    public final void getSelectedHitRect(Rect hitRect)
    {
        hitRect.setEmpty();
        
        final int selectedIndex = this.selectedIndex;
        if(-1 != selectedIndex)
        {
            final ViewGroup container = this.container;
            final View selectedWidget = container.getChildAt(selectedIndex);
            if(null != selectedWidget)
            {
                final MenuBarItem widget = (MenuBarItem) selectedWidget;
                if(widget.isExpandEnabled())
                {
                    // getHitRect gives the item's bounds in the container, which scrolls with the
                    // content, so subtracting the vertical scroll puts the rect in this view's
                    // visible coordinates; the rect stays empty when nothing is selected or
                    // expanding is disabled.
                    widget.getHitRect(hitRect);
                    
                    // In view coordinates
                    hitRect.offset(0, -getScrollY());
                }
            }
        }
    }
    
    public void setDividerSize(int size)
    {
        // Used only when items are built, so it must be set before setMenuItems.
        dividerSize = size;
    }
    
    @Override
    public void setAnimationEnabled(boolean enabled)
    {
        // setSelected copies this into the scroll runnable on each selection change.
        animationEnabled = enabled;
    }
    
    @Override
    public void setOnMenuBarEventListener(MenuBarEventListener listener)
    {
        eventListener = listener;
    }
    
    @Override
    public void setOnMenuExpandListener(MenuExpandListener listener)
    {
        expandListener = listener;
    }
}
