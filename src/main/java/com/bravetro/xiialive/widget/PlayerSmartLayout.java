/*
 * Stacks the player's media-info and control views vertically, placing each child by the position
 * in its layout params. TOP children stack down from the top edge, BOTTOM children stack up from
 * the bottom edge, and FLEX children sit among the top ones with the leftover height split evenly
 * above and below each. The constructor inflates both layouts and picks the action bar's action
 * array from the screen height in dp. onMeasure shrinks children that have a minHeight, or grows
 * those that have a maxHeight, toward the parent height, then stores the leftover height and flex
 * count in fields that onLayout reads. A drop shadow is drawn over the top of the children.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;

public class PlayerSmartLayout extends ViewGroup {
    
    /**
     * Painted over the children in dispatchDraw; onLayout gives it the full width and its
     * intrinsic height from the top edge.
     */
    private Drawable shadowDrawable;

    /**
     * Parent height minus the children's final measured heights. onMeasure writes it and onLayout
     * splits it among FLEX children; it is negative when the children still overflow.
     */
    private int remainingSpace;
    
    /**
     * Count of non-GONE FLEX children from the last measure; when it is zero, onLayout adds no
     * flex margins.
     */
    private int flexChildCount;

    /**
     * Whether the original controls layout was inflated.
     */
    private boolean useOriginalLayout = false;
    
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap-content params. Their position, minHeight and
        // maxHeight fields start at zero, which makes them FLEX children with no shrinking or
        // growing.
        return new SmartLayoutParams(SmartLayoutParams.WRAP_CONTENT, SmartLayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new SmartLayoutParams(getContext(), attrs);
    }
    
    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams params) {
        // Only width and height are carried over, so margins and any position or min/max values of
        // the source params are dropped and the child becomes FLEX.
        return new SmartLayoutParams(params.width, params.height);
    }

    public PlayerSmartLayout(Context context) {
        this(context, null);
    }
    
    public PlayerSmartLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.playerSmartLayoutStyle);
    }
    
    public PlayerSmartLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The media-info layout is merged first, so its views come before the controls in child
        // order, and the top-down layout pass follows that order.
        LayoutInflater.from(context).inflate(R.layout.merge_player_media_info, this, true);
        
        // Default controls layout, used unless styleable index 0 supplies another resource id.
        int smartLayout = R.layout.merge_player_controls_default;
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayerSmartLayout, defStyle, 0);
        
        for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
            int attr = a.getIndex(i);
            
            switch (attr) {
            case 0:
                smartLayout = a.getResourceId(attr, smartLayout);
                break;
            }
        }
        
        a.recycle();
        
        // Compared against the chosen id before inflating; the flag selects the action arrays
        // below.
        useOriginalLayout = (R.layout.merge_player_controls_original == smartLayout);
        
        // A non-positive id skips inflating any controls layout.
        if (smartLayout > 0) {
            LayoutInflater.from(context).inflate(smartLayout, this, true);
        }
        
        
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // Screen height in dp. For example, 800 px at density 1.5 gives about 533.3 dp and takes
        // the WVGA branch. The display height is used because this view has no size yet in the
        // constructor.
        final float dpHeight = metrics.heightPixels / metrics.density;
        
        // The cast and the calls below need the inflated layouts to contain an actionBar of type
        // PlayerActionBar; volumeControl may be absent and is null-checked.
        final PlayerActionBar actionBar = (PlayerActionBar) findViewById(R.id.actionBar);
        final View volumeControl = findViewById(R.id.volumeControl);
        
        if (427f >= dpHeight) { // Smaller than an HVGA screen
            if (useOriginalLayout) {
                actionBar.setActionsFromResources(R.array.player_actions_original, View.VISIBLE);
            } else {
                // On the smallest screens the separate volume control is hidden, and the
                // player_actions_default_vol array is shown with VISIBLE.
                if (null != volumeControl) {
                    volumeControl.setVisibility(View.GONE);
                }
                
                actionBar.setActionsFromResources(R.array.player_actions_default_vol, View.VISIBLE);
            }
            
        } else if (480f >= dpHeight) { // HVGA screens and smaller widescreens
            if (useOriginalLayout) {
                actionBar.setActionsFromResources(R.array.player_actions_original, View.VISIBLE);
            } else if (AppConfig.showVolumeActions()) {
                if (null != volumeControl) {
                    volumeControl.setVisibility(View.GONE);
                }
                
                actionBar.setActionsFromResources(R.array.player_actions_default_vol, View.INVISIBLE);
            } else {
                actionBar.setActionsFromResources(R.array.player_actions_default, View.INVISIBLE);
            }
        } else if (534f >= dpHeight) { // WVGA screens
            if (useOriginalLayout) {
                // The visibility argument follows AppConfig.showVolumeActions(): VISIBLE when it
                // is true, INVISIBLE when it is false.
                actionBar.setActionsFromResources(R.array.player_actions_original, AppConfig.showVolumeActions() ? (View.VISIBLE) : (View.INVISIBLE));
            } else {
                actionBar.setActionsFromResources(R.array.player_actions_default, View.INVISIBLE);
            }
        } else { // Anything else
            if (useOriginalLayout) {
                actionBar.setActionsFromResources(R.array.player_actions_original, View.INVISIBLE);
            } else {
                actionBar.setActionsFromResources(R.array.player_actions_default, View.INVISIBLE);
            }
        }
        
        shadowDrawable = getResources().getDrawable(R.drawable.drop_shadow_top);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the spec sizes are used. The modes are ignored, and the view always reports exactly
        // w by h at the end.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        
        final int count = getChildCount();
        
        int totalHeight = 0;
        int flexViewCount = 0;
        
        int totalHeightPreference = 0;
        int totalHeightMax = 0;
        // Both arrays are indexed by child position, so entries for GONE children and for children
        // without a min or max stay zero. minHeightPrefs holds how far each child may shrink, and
        // maxHeightPrefs how far it may grow.
        final int[] minHeightPrefs = new int[count];
        final int[] maxHeightPrefs = new int[count];
        
        // First pass, measure each view not using the
        // flex:1 property
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            
            if (View.GONE == view.getVisibility()) {
                continue;
            }
            
            // The cast holds because checkLayoutParams forces any other params type through
            // generateLayoutParams when a child is added.
            final SmartLayoutParams layoutParams = (SmartLayoutParams) view.getLayoutParams();
            
            if (SmartLayoutParams.POSITION_FLEX == layoutParams.position) {
                flexViewCount++;
            }
            
            // Passed to measureChild as the parent bound, which then applies the child's own width
            // param and this view's padding against it.
            int childWidthWithoutPadding = w - layoutParams.leftMargin - layoutParams.rightMargin;
            int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthWithoutPadding, MeasureSpec.EXACTLY);
            
            measureChild(view, childWidthSpec, heightMeasureSpec);
            
            int childHeight = view.getMeasuredHeight();
            
            if (0 < layoutParams.maxHeight) {
                // Growth room. For example, maxHeight 200 with a 150 px measurement gives 50, and
                // a child already taller than its max gives 0.
                maxHeightPrefs[i] = Math.max(0, layoutParams.maxHeight - childHeight);
                totalHeightMax += maxHeightPrefs[i];
            }
            
            if (0 < layoutParams.minHeight) {
                // Shrink slack. For example, a 150 px measurement with minHeight 100 gives 50.
                minHeightPrefs[i] = Math.max(0, (childHeight - layoutParams.minHeight)); 
                totalHeightPreference += minHeightPrefs[i];
            }
            
            totalHeight += childHeight;
        }
        
        // Overflow is split among shrinkable children in proportion to their slack. For example,
        // 30 px over with slacks 20 and 40 (total 60) takes 10 and 20. Truncation to int can leave
        // a pixel or so unremoved, and each share is capped at that child's slack so no child goes
        // below its minHeight when the overflow exceeds the combined slack.
        if ((h < totalHeight) && (0 < totalHeightPreference)) {
            // Need to shrink layout
            int heightToRemove = totalHeight - h;
            for (int i = 0; i < count; i++) {
                final View view = getChildAt(i);
                
                if (View.GONE == view.getVisibility()) {
                    continue;
                }
                
                final SmartLayoutParams layoutParams = (SmartLayoutParams) view.getLayoutParams();
                
                if (0 < layoutParams.minHeight) {
                    final int measuredHeight = view.getMeasuredHeight();
                    int childHeight = measuredHeight;
                    
                    // get the percentage of the necessary change
                    int heightToRemovePercent = Math.min(minHeightPrefs[i], (int) ((((float) minHeightPrefs[i]) / totalHeightPreference) * heightToRemove));
                    childHeight-= heightToRemovePercent;
                    
                    int childWidthWithoutPadding = w - layoutParams.leftMargin - layoutParams.rightMargin;
                    int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthWithoutPadding, MeasureSpec.EXACTLY);
                    // This spec is the parent bound for measureChild, so the child's own height
                    // param can still make it measure to a height other than childHeight.
                    int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                    
                    measureChild(view, childWidthSpec, childHeightSpec);
                    
                    // The total is corrected by the child's actual new height, not the requested
                    // one, because the remeasure may not yield exactly childHeight.
                    totalHeight -= measuredHeight;
                    totalHeight += view.getMeasuredHeight();
                }
            }
        }
        
        // Uses the total as the shrink pass left it, so this pass also runs if shrinking left the
        // stack shorter than h.
        if ((h > totalHeight) && (0 < totalHeightMax)) {
            // Need to grow layout
            int heightToAdd = h - totalHeight;
            for (int i = 0; i < count; i++) {
                final View view = getChildAt(i);
                
                if (View.GONE == view.getVisibility()) {
                    continue;
                }
                
                final SmartLayoutParams layoutParams = (SmartLayoutParams) view.getLayoutParams();
                
                if (0 < layoutParams.maxHeight) {
                    final int measuredHeight = view.getMeasuredHeight();
                    int childHeight = measuredHeight;
                    
                    // get the percentage of the necessary change
                    int heightToAddPercent = (int) ((((float) maxHeightPrefs[i]) / totalHeightMax) * heightToAdd);
                    childHeight += heightToAddPercent;
                    
                    int childWidthWithoutPadding = w - layoutParams.leftMargin - layoutParams.rightMargin;
                    int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthWithoutPadding, MeasureSpec.EXACTLY);
                    // Keeps the offered height at or below maxHeight.
                    childHeight = Math.min(layoutParams.maxHeight, childHeight);
                    int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                    
                    measureChild(view, childWidthSpec, childHeightSpec);
                    
                    totalHeight -= measuredHeight;
                    totalHeight += view.getMeasuredHeight();
                }
            }
        }
        
        // Includes any pixels left over from int truncation of the shares; onLayout hands this to
        // the flex children.
        remainingSpace = h - totalHeight;
        flexChildCount = flexViewCount;
        
        setMeasuredDimension(w, h);
    }
    
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // The shadow bounds depend only on this view's size, so they are reset only when the frame
        // changed.
        if (changed) {
            if (null != shadowDrawable) {
                shadowDrawable.setBounds(0, 0, r - l, shadowDrawable.getIntrinsicHeight());
            }
        }
        
        final int bottom = getHeight();
        
        float flexMargins = 0f;
        
        if (0 < flexChildCount) {
            // Integer division happens first, then the result is halved as a float. For example,
            // 101 px over 2 flex children gives 50, so each child gets 25 px above and 25 px
            // below.
            flexMargins = remainingSpace / flexChildCount;
            flexMargins /= 2f; 
        }
        
        int currentTop = 0;
        int currentBottom = bottom;
        
        final int count = getChildCount();
        
        // Top to Bottom
        for (int i = 0; i < count; i++) {
            // This pass places only FLEX and TOP children, in child order, advancing currentTop
            // downward.
            final View view = getChildAt(i);
            
            if (View.GONE == view.getVisibility()) {
                continue;
            }
            
            final SmartLayoutParams layoutParams = (SmartLayoutParams) view.getLayoutParams();
            
            final int left = layoutParams.leftMargin;
            // TODO: top and bottom margins.
            final int right = left + view.getMeasuredWidth();
            
            switch (layoutParams.position) {
            case SmartLayoutParams.POSITION_FLEX: {
                // Example: with flexMargins 25, currentTop 10 and a 40 px child, the child is
                // placed from 35 to 75 and currentTop moves to 100.
                int contentTop = (int) (currentTop + flexMargins);
                int contentBottom = contentTop + view.getMeasuredHeight();
                view.layout(left, contentTop, right, contentBottom);
                currentTop = (int) (contentBottom + flexMargins);
            } break;
            case SmartLayoutParams.POSITION_TOP: {
                int contentBottom = currentTop + view.getMeasuredHeight();
                view.layout(left, currentTop, right, contentBottom);
                currentTop = contentBottom;
            } break;
            // BOTTOM children, and any other position value, are skipped here.
            default: break;
            }
        }
        
        // Bottom to top
        for (int i = count - 1; i >= 0; i--) {
            // Walking the children in reverse puts the last BOTTOM child against the bottom edge
            // and stacks each earlier one above it.
            final View view = getChildAt(i);
            
            if (View.GONE == view.getVisibility()) {
                continue;
            }
            
            final SmartLayoutParams layoutParams = (SmartLayoutParams) view.getLayoutParams();
            
            final int left = layoutParams.leftMargin;
            // TODO: top and bottom margins.
            final int right = left + view.getMeasuredWidth();
            
            switch (layoutParams.position) {
            case SmartLayoutParams.POSITION_BOTTOM: {
                int contentTop = currentBottom - view.getMeasuredHeight();
                view.layout(left, contentTop, right, currentBottom);
                currentBottom = contentTop;
            } break;
            default: break;
            }
        }
    }
    
    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Children draw first, so the shadow is painted over their top edge.
        super.dispatchDraw(canvas);
        
        if (null != shadowDrawable) {
            shadowDrawable.draw(canvas);
        }
    }
    
    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // A false result makes addView convert the params through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof SmartLayoutParams;
    }
    
    /**
     * Per-child settings read by onMeasure and onLayout. position picks the layout pass, and a
     * minHeight or maxHeight above zero enables shrinking or growing.
     */
    public static final class SmartLayoutParams extends MarginLayoutParams {
        
        public static final int POSITION_FLEX = 0;
        public static final int POSITION_TOP = 1;
        public static final int POSITION_BOTTOM = 2;
        
        /**
         * One of the POSITION_ constants. Any other value leaves the child measured but never laid
         * out by either pass.
         */
        public int position;
        /**
         * In pixels; zero turns off shrinking for this child.
         */
        public int minHeight;
        /**
         * In pixels; zero turns off growing for this child.
         */
        public int maxHeight;
        
        
        public SmartLayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.PlayerSmartLayout_LayoutParams);
            
            for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
                int attr = a.getIndex(i);
                
                // Styleable indexes 0, 1 and 2 set position, minHeight and maxHeight; unset
                // attributes keep the zero field defaults, so position stays FLEX.
                switch (attr) {
                case 0:
                    position = a.getInt(attr, POSITION_FLEX);
                    break;
                case 2:
                    maxHeight = a.getDimensionPixelSize(attr, 0);
                    break;
                case 1:
                    minHeight = a.getDimensionPixelSize(attr, 0);
                    break;
                }
            }
            
            a.recycle();
        }

        public SmartLayoutParams(int width, int height) {
            super(width, height);
        }
        
    }
}
