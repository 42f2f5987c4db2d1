/*
 * Lays out a portrait home screen as one custom view group: a left icon and a local-stations
 * button in a top band, a grid of six item buttons, an options bar with directory and settings
 * buttons, and a centred directory logo in the strip left at the bottom. onMeasure works out the
 * grid size, the top offset menuTop and the bottom strip height from the view's height, and
 * onLayout reads those fields, so layout depends on a prior measure. setHomeItems maps a list of
 * menu items onto the buttons by storing each item's list position as the button's tag. A single
 * shared click listener reads that tag back and reports the matching item to the registered
 * listener. Three full-width horizontal divider bands are drawn behind the children.
 */
package com.bravetro.xiialive.widget.home;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.widget.DirLogoView;
import com.bravetro.xiialive.widget.GridLayout;
import com.bravetro.xiialive.widget.menubar.MenuItem;

import java.util.ArrayList;

public class HomeMenuPort extends ViewGroup implements HomeMenu {
    
    private OnHomeMenuClickListener clickListener;
    private ArrayList<MenuItem> homeItems;
    
    /**
     * Fraction of the view width that caps the grid size, and fraction of the height at which the
     * grid's vertical centre line sits.
     */
    private float widthRatio;
    private float verticalRatio;
    private int leftMargin;
    private int rightMargin;
    private int topGap;
    private int bottomGap;
    /**
     * Top edge of the first divider band, computed in onMeasure and read by onLayout; the band
     * above it holds the left icon and the local-stations button.
     */
    private int menuTop;
    private int optionsBarMaxHeight;
    private int footerGap;
    /**
     * Height of the strip left below the third divider, computed in onMeasure; the directory logo
     * is centred in it.
     */
    private int bottomPadding;

    private Drawable horizontalDivider;
    private Drawable verticalDivider;
    private int dividerSize;
    /**
     * Three rectangles reused on every layout and draw: the bands above the grid, below the grid
     * and below the options bar.
     */
    private ArrayList<Rect> dividerRects;

    private ViewGroup itemGrid;
    private View optionsBar;
    private View newDirView;
    private View dirLogo;
    private ImageButton localStationsButton;
    private ImageView leftIcon;
    private ImageView dirLogoView;
    private ImageView[] shadowViews;

    public HomeMenuPort(Context context) {
        this(context, null);
    }

    public HomeMenuPort(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.homeMenuStyle);
    }

    public HomeMenuPort(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        final Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;
        
        widthRatio = 0.7479f;
        verticalRatio = 0.477f;

        // Sizes given in density-independent pixels are scaled by the display density and
        // truncated to whole pixels.
        leftMargin = (int) (30.f * density);
        rightMargin = (int) (30.f * density);
        topGap = (int) (55.f * density);
        bottomGap =  (int) (50.f * density);
        optionsBarMaxHeight = (int) (79.f * density);
        footerGap = (int) (50.f * density);
        
        ArrayList<Rect> rects = new ArrayList<Rect>();
        for (int i = 0; i < 3; i++)
            rects.add(new Rect());
        dividerRects = rects;
        
        Drawable leftIcon = null;
        Resources.Theme theme = context.getTheme();
        // Values come from the given attribute set or the homeMenuStyle theme default; the loop
        // visits only attributes actually present, so an absent divider size leaves dividerSize at
        // 0 rather than 2.
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.HomeMenu, defStyle, 0);

        // Resource ids stay 0 when their attribute is absent, and setBackgroundResource with 0
        // removes the background.
        int shadow1Res = 0, shadow2Res = 0, shadow3Res = 0, shadow4Res = 0, shadow5Res = 0, localStationsIcon = 0;
        int count = a.getIndexCount();
        // Indices into the HomeMenu styleable
        for (int i = 0; i < count; i++) {
            final int index = a.getIndex(i);
            if (4 == index) {
                leftIcon = a.getDrawable(index);
            } else if (2 == index) {
                horizontalDivider = a.getDrawable(index);
            } else if (3 == index) {
                verticalDivider = a.getDrawable(index);
            } else if (6 == index) {
                shadow1Res = a.getResourceId(index, 0);
            } else if (7 == index) {
                shadow2Res = a.getResourceId(index, 0);
            } else if (8 == index) {
                shadow3Res = a.getResourceId(index, 0);
            } else if (9 == index) {
                shadow4Res = a.getResourceId(index, 0);
            } else if (10 == index) {
                shadow5Res = a.getResourceId(index, 0);
            } else if (0 == index) {
                dividerSize = a.getDimensionPixelSize(index, 2);
            } else if (11 == index) {
                localStationsIcon = a.getResourceId(index, 0);
            }
        }
        // Recycled once all values are read; the drawables and ids taken from it stay usable.
        a.recycle();
        
        // One listener serves every clickable view here and finds the item through the view's tag.
        final ItemClickListener onClickListener = new ItemClickListener();
        
        final ImageButton locals = new ImageButton(context);
        locals.setOnClickListener(onClickListener);
        // A 0 background resource removes the default button background, so only the icon shows.
        locals.setBackgroundResource(0);
        locals.setImageResource(localStationsIcon);
        locals.setContentDescription(res.getString(R.string.accessibility_local_stations));
        addView(locals);
        localStationsButton = locals;

        // Inflating with attachToRoot true adds the layout's views to this view group, after the
        // local-stations button.
        LayoutInflater.from(context).inflate(R.layout.merge_home_menu_items, this, true);
        // The grid must hold HomeMenuButton children at positions 0 to 5, because the shadow loop
        // and setAnimationEnabled cast them.
        GridLayout itemGrid = (GridLayout) findViewById(R.id.homeMenuItems);
        itemGrid.findViewById(R.id.button1).setOnClickListener(onClickListener);
        itemGrid.findViewById(R.id.button2).setOnClickListener(onClickListener);
        itemGrid.findViewById(R.id.button3).setOnClickListener(onClickListener);
        itemGrid.findViewById(R.id.button4).setOnClickListener(onClickListener);
        itemGrid.findViewById(R.id.button5).setOnClickListener(onClickListener);
        itemGrid.findViewById(R.id.button6).setOnClickListener(onClickListener);
        // The grid draws its own inner dividers with these drawables; this view draws only the
        // three full-width bands.
        itemGrid.setDividerSize(dividerSize);
        itemGrid.setHorizontalDividerDrawable(horizontalDivider);
        itemGrid.setVerticalDividerDrawable(verticalDivider);
        this.itemGrid = itemGrid;

        LayoutInflater.from(context).inflate(R.layout.merge_home_options_bar, this, true);
        View optionsBar = findViewById(R.id.optionsBar);
        optionsBar.findViewById(R.id.bDirPicker).setOnClickListener(onClickListener);
        optionsBar.findViewById(R.id.bSettings).setOnClickListener(onClickListener);
        this.optionsBar = optionsBar;

        // Looked up once so setNewDirAvailableEnabled can toggle them without searching again.
        newDirView = this.optionsBar.findViewById(R.id.dirNew);
        dirLogo = this.optionsBar.findViewById(R.id.dirLogo);

        // The same wrap-content params object is shared by the left icon and the logo view.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ImageView view = new ImageView(context);
        view.setImageDrawable(leftIcon);
        addView(view, lp);
        this.leftIcon = view;
        
        DirLogoView dirLogoView = new DirLogoView(context);
        dirLogoView.setLogoType(0);
        // The logo view reports at least 50dp of height, which onLayout uses to centre it in the
        // bottom strip.
        dirLogoView.setMinimumHeight((int) (50.f * density));
        addView(dirLogoView, lp);
        this.dirLogoView = dirLogoView;

        ImageView[] shadowViews = new ImageView[6];
        // One shadow view per grid button, added after the grid so each draws over it; each button
        // is handed its own shadow view.
        for (int i = 0; i < shadowViews.length; i++) {
            view = new ImageView(context);
            addView(view);
            shadowViews[i] = view;
            ((HomeMenuButton) itemGrid.getChildAt(i)).setShadowView(view);
        }
        this.shadowViews = shadowViews;
        
        shadowViews[0].setBackgroundResource(shadow1Res);
        shadowViews[1].setBackgroundResource(shadow2Res);
        shadowViews[2].setBackgroundResource(shadow3Res);
        shadowViews[3].setBackgroundResource(shadow5Res);
        shadowViews[4].setBackgroundResource(shadow4Res);
        shadowViews[5].setBackgroundResource(shadow5Res);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size offered by its parent, whatever the spec mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        
        final ViewGroup items = itemGrid;
        final ImageView bar = leftIcon;
        final View logo = dirLogoView;
        // The icon, the logo, the local-stations button and the shadows are measured with
        // unspecified specs, so they report their natural sizes.
        final int wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measureChild(bar, wrap, wrap);
        measureChild(logo, wrap, wrap);

        final int vertical = (int) (verticalRatio * height);
        final int topMargin = topGap;
        final int bottomMargin = bottomGap;
        final ImageButton locals = localStationsButton;
        measureChild(locals, wrap, wrap);
        final int itemSize = items.getChildAt(0).getMeasuredWidth();
        final ImageView[] shadows = shadowViews;
        final int shadow_mw = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.UNSPECIFIED);
        final int shadow_mh = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (ImageView view : shadows)
            measureChild(view, shadow_mw, shadow_mh);
        // Space from the grid's centre line to each usable edge, less margins and divider bands;
        // doubling the smaller side keeps the grid centred on verticalRatio. Example at density 1
        // with height 800, width 480 and dividerSize 2: vertical is 381, topSpacing 381-55-2=324,
        // bottomSpacing 800-381-50-50-2-2=315, itemsHeight 630.
        final int topSpacing = vertical - topMargin - dividerSize;
        final int bottomSpacing = (height - vertical - bottomMargin - footerGap - dividerSize - dividerSize);
        final int itemsHeight = Math.min(topSpacing, bottomSpacing) * 2;
        // The grid gets this value as its exact height while keeping the parent's width spec; in
        // the example min(480*0.7479=358.99, 630) truncates to 358.
        final int itemsWidth = (int) Math.min(width * widthRatio, itemsHeight);
        measureChild(items, widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemsWidth, MeasureSpec.EXACTLY));

        // Half the grid height above the centre line plus one divider band; in the example
        // 381-179-2=200.
        menuTop = vertical - (itemsWidth / 2) - dividerSize;
        // The options bar gets what remains below the grid after the bottom gap and three divider
        // bands, capped at 79dp; in the example min(800-200-358-50-6=186, 79)=79.
        final int options = Math.min(height - menuTop - itemsWidth - bottomMargin - dividerSize * 3, optionsBarMaxHeight);
        final int optionsH = MeasureSpec.makeMeasureSpec(options, MeasureSpec.EXACTLY);
        final View optionsBar = this.optionsBar;
        measureChild(optionsBar, widthMeasureSpec, optionsH);

        // Height left below the third divider band; in the example 800-200-358-79-6=157.
        bottomPadding = height - menuTop - itemsWidth - options - dividerSize * 3;
        
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ArrayList<Rect> dividers = dividerRects;
        final ImageView[] shadowViews = this.shadowViews;
        final ViewGroup itemGrid = this.itemGrid;
        final View optionsBar = this.optionsBar;
        final View leftIcon = this.leftIcon;
        final View localStationsButton = this.localStationsButton;
        final View dirLogoView = this.dirLogoView;
        
        // Left icon
        final int leftMargin = this.leftMargin;
        // Centred vertically in the band between the top of the view and menuTop.
        final int leftIconTop = (menuTop - leftIcon.getMeasuredHeight()) / 2;
        final int leftIconBottom =  leftIconTop + leftIcon.getMeasuredHeight();
        leftIcon.layout(leftMargin, leftIconTop, leftMargin + leftIcon.getMeasuredWidth(), leftIconBottom);

        // Local stations button
        final int localsRight = right - left - rightMargin;
        // Coordinates are relative to this view, so right-aligned children use right - left as the
        // width.
        final int localsLeft = localsRight - localStationsButton.getMeasuredWidth();
        final int localsTop = (menuTop - localStationsButton.getMeasuredHeight()) / 2;
        localStationsButton.layout(localsLeft, localsTop, localsRight, localsTop + localStationsButton.getMeasuredHeight());

        // Item grid
        final int itemGridWidth = right - left;
        // The grid sits just below the first divider band and spans the full width.
        final int itemGridStart = menuTop + dividerSize;
        final int itemGridEnd = itemGridStart + itemGrid.getMeasuredHeight();
        itemGrid.layout(0, itemGridStart, itemGridWidth, itemGridEnd);
        
        // Divider 1 rect
        dividers.get(0).set(0, itemGridStart - dividerSize, itemGridWidth, itemGridStart);
        // Divider 2 rect
        dividers.get(1).set(0, itemGridEnd, itemGridWidth, itemGridEnd + dividerSize);

        // Item shadows
        for (int i = 0; i < 6; i++) {
            int left1, top1, right1, bottom1;
            // Child positions are relative to the grid, so the grid's top offset is added; left
            // and right need no offset because the grid starts at x 0.
            View child = itemGrid.getChildAt(i);
            View shadow = shadowViews[i];
            // Buttons 1 and 4 get their shadow just above the button; every other button gets it
            // just below.
            if (1 == i || 4 == i) {
                bottom1 = itemGridStart + child.getTop();
                top1 = bottom1 - shadow.getMeasuredHeight();
            } else {
                top1 = itemGridStart + child.getBottom();
                bottom1 = top1 + shadow.getMeasuredHeight();
            }
            left1 = child.getLeft();
            right1 = child.getRight();
            shadow.layout(left1, top1, right1, bottom1);
        }
        
        // Options bar
        final int optionsBarStart = itemGridEnd + dividerSize;
        // The options bar follows the divider band below the grid and takes the height fixed in
        // onMeasure.
        final int optionsBarEnd = optionsBarStart + optionsBar.getMeasuredHeight();
        optionsBar.layout(0, optionsBarStart, itemGridWidth, optionsBarEnd);

        // Divider 3 rect
        dividers.get(2).set(0, optionsBarEnd, itemGridWidth, optionsBarEnd + dividerSize);

        // Directory logo
        final int dirLogoBottom = bottom - top - bottomPadding;
        // Centred horizontally; when the children got their measured heights, height minus
        // bottomPadding equals the bottom of the third divider band.
        final int dirLogoLeft = (itemGridWidth / 2) - (dirLogoView.getMeasuredWidth() / 2);
        // Centred vertically in the bottom strip; in the example 643 + 157/2 - 50/2 = 643+78-25 =
        // 696 for a 50px logo.
        final int dirLogoTop = dirLogoBottom + (bottomPadding / 2) - (dirLogoView.getMeasuredHeight() / 2);
        dirLogoView.layout(dirLogoLeft, dirLogoTop, dirLogoLeft + dirLogoView.getMeasuredWidth(), dirLogoTop + dirLogoView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        ArrayList<Rect> dividers = dividerRects;
        final Drawable drawable = horizontalDivider;
        // The bands are drawn only when a horizontal divider drawable was styled, and all three
        // share it.
        if (null != drawable) {
            for (Rect rect : dividers) {
                drawable.setBounds(rect);
                drawable.draw(canvas);
            }
        }
                
        // Children are drawn after the divider bands, so they paint over any overlap.
        super.dispatchDraw(canvas);
    }

    @Override
    public void setNewDirAvailableEnabled(boolean enabled) {
        // Only the new-directory indicator follows the flag; the directory logo inside the options
        // bar is made visible either way.
        newDirView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        dirLogo.setVisibility(View.VISIBLE);
    }

    @Override
    public void setHomeItems(ArrayList<MenuItem> items) {
        final View itemGrid = this.itemGrid;

        // Hidden first, so it stays hidden unless the list contains an item with id 109.
        localStationsButton.setVisibility(View.INVISIBLE);
        int idx = 0;

        // Set items to their appropriate places.
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.get(i);
            // Items with ids 103, 101 and 104 go to buttons 4, 5 and 6 whatever their order; if an
            // id repeats, the later item wins.
            if (103 == item.id) {
                final HomeMenuButton button = (HomeMenuButton) itemGrid.findViewById(R.id.button4);
                // The tag stores the item's position in the list, which ItemClickListener uses to
                // look the item up in homeItems.
                button.setTag(i);
                button.setText(item.title);
            } else if (101 == item.id) {
                final HomeMenuButton button = (HomeMenuButton) itemGrid.findViewById(R.id.button5);
                button.setTag(i);
                button.setText(item.title);
            } else if (104 == item.id) {
                final HomeMenuButton button = (HomeMenuButton) itemGrid.findViewById(R.id.button6);
                button.setTag(i);
                button.setText(item.title);
            } else if (109 == item.id) {
                localStationsButton.setTag(i);
                localStationsButton.setVisibility(View.VISIBLE);
            } else if (105 == item.id) {
                // The directory and settings buttons only receive a tag; their titles are left
                // unchanged.
                optionsBar.findViewById(R.id.bDirPicker).setTag(i);
            } else if (102 == item.id) {
                optionsBar.findViewById(R.id.bSettings).setTag(i);

            } else if (0 == idx) {
                final HomeMenuButton button = (HomeMenuButton) itemGrid.findViewById(R.id.button1);
                button.setTag(i);
                button.setText(item.title);
                idx++;
            } else if (1 == idx) {
                final HomeMenuButton button = (HomeMenuButton) itemGrid.findViewById(R.id.button2);
                button.setTag(i);
                button.setText(item.title);
                idx++;
            } else if (2 == idx) {
                final HomeMenuButton button = (HomeMenuButton) itemGrid.findViewById(R.id.button3);
                button.setTag(i);
                button.setText(item.title);
                idx++;
            }
        }
        
        // Kept so clicks can resolve a tag index back to its item.
        this.homeItems = items;
    }

    @Override
    public void setAnimationEnabled(boolean enabled) {
        final ViewGroup itemGrid = this.itemGrid; 
        final int count = itemGrid.getChildCount();
        // Every grid child is cast to HomeMenuButton, so the grid must hold only such children.
        for (int i = 0; i < count; i++) {
            ((HomeMenuButton) itemGrid.getChildAt(i)).setAnimationEnabled(enabled);
        }
    }

    @Override
    public void setOnHomeMenuClickListener(OnHomeMenuClickListener l) {
        // Replaces any earlier listener; a null listener stops click reporting.
        clickListener = l;
    }

    /**
     * Shared by all clickable views; a view whose tag was never set yields a null index and
     * produces no callback.
     */
    final class ItemClickListener implements OnClickListener {

        @Override
        public final void onClick(View v) {
            final Integer idx = (Integer) v.getTag();
            if (null != clickListener && null != idx)
                clickListener.onItemSelected(homeItems.get(idx));
        }
    }
}
