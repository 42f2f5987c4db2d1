/*
 * Shows menu items as a horizontally scrolling row of MenuBarItem widgets. The widgets sit inside
 * one horizontal LinearLayout that the constructor creates and setMenuItems refills. The
 * selectedIndex field is the shared state: setSelected moves the selected flag from one child to
 * another and posts a delayed scroll runnable, while setExpandVisible and getSelectedHitRect act
 * on the child at that index. Clicks from every item go to one shared click handler. The event and
 * expand listeners are kept in package-visible fields. The divider size must be set before
 * setMenuItems, because each item's margins are fixed when the item is built.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravetro.xiialive.Styles;

import java.util.ArrayList;

public class MenuBarHorizontal
extends android.widget.HorizontalScrollView
implements MenuBarContent
{
    /**
     * The only direct child of this scroll view; every menu item widget lives inside it, and a
     * child's index equals its menu item's position in the list.
     */
    private ViewGroup container;
    private boolean animationEnabled;
    private int dividerSize;
    /**
     * Position of the selected child in container, or -1 when none is selected; reset to -1 each
     * time the items are replaced.
     */
    int selectedIndex = -1;
    
    private HorizontalItemClickHandler clickListener;
    MenuBarEventListener eventListener;
    MenuExpandListener expandListener;
    
    /**
     * Created once and reposted on each selection change; setSelected copies this view's animation
     * flag into it just before posting.
     */
    HorizontalSelectionRunnable scrollRunnable;
    
    public MenuBarHorizontal(Context context)
    {
        this(context, (AttributeSet) null);
    }
    
    private MenuBarHorizontal(Context context, AttributeSet attrs)
    {
        this(context, attrs, Styles.menuBarStyle);
    }
    
    public MenuBarHorizontal(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        LinearLayout vg = new LinearLayout(context);
        vg.setOrientation(LinearLayout.HORIZONTAL);
        vg.setFocusable(false);
        // A HorizontalScrollView may hold only one child, so the row is wrapped in this
        // LinearLayout, and all later item changes go into it rather than into this view.
        addView(vg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        container = vg;
        
        // One handler instance is shared by every item that setMenuItems creates later.
        clickListener = new HorizontalItemClickHandler(this);
        
        scrollRunnable = new HorizontalSelectionRunnable(this);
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
        ViewGroup container = this.container;
        Context context = getContext();
        // Reset before the children are removed, so no index is left pointing at a removed widget.
        selectedIndex = -1;
        container.removeAllViews();
        
        // Adds new menu items.
        final int menuItemCount = items.size();
        for(int i = 0; i < menuItemCount; i++)
        {
            final MenuItem item = items.get(i);
            final MenuBarItem widget = new MenuBarItem(context);
            widget.setMenuItem(item);
            widget.setOnMenuBarItemClickListener(clickListener);
            
            // Items take their natural width and fill the row's height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Every item gets dividerSize on its left, and only the last item also gets it on its
            // right; with 3 items and a size of 2 this leaves 2 pixels before the first, between
            // each pair and after the last.
            layoutParams.setMargins(dividerSize, 0,
                    ((menuItemCount - 1) > i ? 0 : dividerSize), 0);
            
            container.addView(widget, layoutParams);
        }
    }
    
    @Override
    public void setExpandVisible(boolean visible)
    {
        final int selectedIndex = this.selectedIndex;
        final ViewGroup container = this.container;
        
        // getChildAt returns null for an index out of range, which covers selectedIndex -1, so
        // this does nothing when no item is selected.
        View selectedWidget = container.getChildAt(selectedIndex);
        if(null != selectedWidget)
        {
            ((MenuBarItem) selectedWidget).setExpandVisible(visible);
        }
    }
    
    @Override
    public final void setItemExpandEnabled(int index, boolean enabled)
    {
        final ViewGroup container = this.container;
        View selectedWidget = container.getChildAt(index);
        if(null != selectedWidget)
        {
            ((MenuBarItem) selectedWidget).setExpandEnabled(enabled);
        }
    }
    
    @Override
    public void setSelected(int index)
    {
        // The guard below ignores reselecting the current item and any index outside the current
        // children.
        final boolean animated = this.animationEnabled;
        final int selectedIndex = this.selectedIndex;
        final ViewGroup container = this.container;
        
        // Set the new widget as active.
        if((selectedIndex != index) && (0 <= index)
                && (container.getChildCount() > index))
        {
            // Clear the old widget as active.
            View selectedWidget = container.getChildAt(selectedIndex);
            // With selectedIndex -1 the lookup returns null and there is nothing to clear.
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
                // If no child came back, the stored selection keeps its old value.
                index = selectedIndex;
            }
            
            this.selectedIndex = index;
            
            // Scroll to new position.
            scrollRunnable.animationEnabled = animated;
            // Removing any pending post first means quick successive selections leave just one
            // scroll queued, which runs 100 ms after the latest change.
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
                // Centre of the item in content coordinates; for example, left 300 and width 100
                // give 350, and in a 400-pixel-wide bar the offset is 350 - 200 = 150, which puts
                // that centre in the middle of the visible area.
                final int xCenter = (widget.getWidth() / 2) + widget.getLeft();
                int offset = xCenter - getWidth() / 2;
                
                // Keeps first item at left border if centered it not possible.
                if(offset < 0)
                    offset = 0;
                
                // Scrolls container to center selected widget.
                if(animated)
                {
                    smoothScrollTo(offset, 0);
                }
                else
                {
                    scrollTo(offset, 0);
                }
            }
        }
    }
    
    @Override
    public final void getSelectedHitRect(Rect hitRect)
    {
        // Cleared first, so callers get an empty rect whenever nothing is selected or the selected
        // item has expanding disabled.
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
                    // getHitRect gives the bounds in the container's coordinates, which move with
                    // the scrolled content, so subtracting the horizontal scroll gives the
                    // position within this visible view.
                    widget.getHitRect(hitRect);
                    
                    // In view coordinates
                    hitRect.offset(-getScrollX(), 0);
                }
            }
        }
    }
    
    public void setDividerSize(int size)
    {
        // Read only in setMenuItems, so a new size applies to the next item list, not to items
        // already shown.
        dividerSize = size;
    }
    
    @Override
    public void setAnimationEnabled(boolean enabled)
    {
        // setSelected copies this into the scroll runnable at each selection change.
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
