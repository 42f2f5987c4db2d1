/*
 * Lays out a landscape home menu: a right-hand column, as wide as the display's height, holds a
 * six-button grid above an options bar, while the strip to its left holds a local-stations button
 * and decorative drawables. The constructor reads theme attributes and builds all children.
 * onMeasure derives the geometry fields (gridTop, sideMargin, contentLeft, indicatorY) that
 * onLayout then uses to place the children and set drawable bounds, so layout depends on a prior
 * measure pass. dispatchDraw paints dividers beneath the children and the drawables over them.
 * setHomeItems stores each item's list index as a view tag, and ButtonClickListener turns a
 * clicked view's tag back into that item for the registered listener.
 */
package com.bravetro.xiialive.widget.home;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.widget.GridLayout;
import com.bravetro.xiialive.widget.menubar.MenuItem;

import java.util.ArrayList;

public class HomeMenuLand extends ViewGroup implements HomeMenu {
    /**
     * Taken from the display metrics rather than the measure specs, so it reflects the device and
     * not the space this view is given.
     */
    private final float density;
    private ArrayList<Rect> dividerRects;
    /**
     * Width of the content column: onMeasure subtracts this display height from the view width to
     * find where the column starts.
     */
    private final int screenHeight;

    private int dividerSize;
    private int buttonPadding;
    private int gradientWidth;

    /**
     * Fractions of the measured height or width, fixed in the constructor, that onMeasure turns
     * into pixel offsets.
     */
    private float gridTopRatio;
    private float sideMarginRatio;
    private float optionsBarRatio;

    /**
     * Pixel geometry written by onMeasure and read by onLayout.
     */
    private int gridTop;
    private int contentLeft;
    private int sideMargin;
    private int indicatorY;

    private View optionsBar;
    private ImageButton localButton;
    private ViewGroup menuGrid;
    private View newDirView;
    private View logoView;

    /**
     * Six image views laid out around the grid buttons, one per button, in grid child order.
     */
    private View[] shadowViews;

    private OnHomeMenuClickListener clickListener;
    private ArrayList<MenuItem> homeItems;
    /**
     * Width, in pixels, that the left strip is compared against in onLayout to decide whether
     * decorative drawables must shrink.
     */
    private int referenceWidth;

    private Drawable verticalDividerDrawable;
    private Drawable dividerDrawable;

    private Drawable edgeDrawable;
    private Drawable shadowDrawable;
    private Drawable optionsBarDrawable;

    public HomeMenuLand(Context context) {
        this(context, null);
    }

    public HomeMenuLand(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.homeMenuStyle);
    }

    public HomeMenuLand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Resources res = context.getResources();

        final DisplayMetrics metrics = res.getDisplayMetrics();
        density = metrics.density;
        screenHeight = metrics.heightPixels;

        int backgroundColor = 0;
        Drawable dividerDrawableOne = null;

        int shadowGrid1 = 0;
        int shadowGrid2 = 0;
        int shadowGrid3 = 0;
        int shadowGrid4 = 0;
        int shadowOptionsL = 0;

        dividerSize = 10;
        optionsBarRatio = 0.1917f;
        gridTopRatio = 0.05833f;
        sideMarginRatio = 0.02619f;
        // Raw pixel defaults, with dp values multiplied by density; dividerSize stays 10 px unless
        // the theme overrides it.
        gradientWidth = (int) (32f * density);
        referenceWidth = (int) (225f * density);
        buttonPadding = (int) (30f * density);
        int localButtonIcon = 0;

        // Three rects are allocated once and reused on every layout so drawing allocates nothing;
        // onLayout positions the first two.
        dividerRects = new ArrayList<Rect>();
        for (int i = 0; i < 3; i++) {
            dividerRects.add(new Rect());
        }

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.HomeMenu, defStyle, 0);
        final int length = attributes.getIndexCount();
        // attribute indices within the HomeMenu styleable
        for (int i = 0; i < length; i++) {
            final int attr = attributes.getIndex(i);
            if (attr == 1) {
                backgroundColor = attributes.getColor(attr, 0);
            } else if (attr == 4) {
                shadowDrawable = attributes.getDrawable(attr);
            } else if (attr == 5) {
                edgeDrawable = attributes.getDrawable(attr);
            } else if (attr == 2) {
                dividerDrawableOne = attributes.getDrawable(attr);
            } else if (attr == 3) {
                verticalDividerDrawable = attributes.getDrawable(attr);
            } else if (attr == 6) {
                shadowGrid1 = attributes.getResourceId(attr, 0);
            } else if (attr == 7) {
                shadowGrid2 = attributes.getResourceId(attr, 0);
            } else if (attr == 8) {
                shadowGrid3 = attributes.getResourceId(attr, 0);
            } else if (attr == 9) {
                shadowGrid4 = attributes.getResourceId(attr, 0);
            } else if (attr == 10) {
                shadowOptionsL = attributes.getResourceId(attr, 0);
            } else if (attr == 0) {
                dividerSize = attributes.getDimensionPixelSize(attr, 2);
            } else if (attr == 11) {
                localButtonIcon = attributes.getResourceId(attr, 0);
            }
        }
        // Recycled only after every index has been read; the drawables and ids taken from it stay
        // valid.
        attributes.recycle();

        optionsBarDrawable = DirectoryManager.getInstance().getHomeDrawable(context);
       
        // The divider is layered with an EdgeDrawable in the background color, so the gradient's
        // opaque ends cover the divider at both sides, making it fade out toward the grid edges.
        if (dividerDrawableOne != null) {
            Drawable[] dividerDrawables = new Drawable[2];
            dividerDrawables[0] = dividerDrawableOne;
            dividerDrawables[1] = new EdgeDrawable(backgroundColor, gradientWidth);
            dividerDrawable = new LayerDrawable(dividerDrawables);
        }

        // One listener instance serves the local button, all six grid buttons and both options-bar
        // buttons; it tells them apart only by view tag.
        ButtonClickListener clickListener = new ButtonClickListener();

        ImageButton iButton = new ImageButton(context);
        iButton.setOnClickListener(clickListener);
        iButton.setBackgroundResource(0);
        iButton.setImageResource(localButtonIcon);
        iButton.setContentDescription(res.getString(R.string.accessibility_local_stations));
        addView(iButton);
        localButton = iButton;

        // Inflated with attachToRoot true, so the grid becomes a direct child of this view and is
        // then found by id.
        LayoutInflater.from(context).inflate(R.layout.merge_home_menu_items, this, true);

        GridLayout gLayout = (GridLayout) findViewById(R.id.homeMenuItems);

        gLayout.findViewById(R.id.button1).setOnClickListener(clickListener);
        gLayout.findViewById(R.id.button2).setOnClickListener(clickListener);
        gLayout.findViewById(R.id.button3).setOnClickListener(clickListener);

        gLayout.findViewById(R.id.button4).setOnClickListener(clickListener);
        gLayout.findViewById(R.id.button5).setOnClickListener(clickListener);
        gLayout.findViewById(R.id.button6).setOnClickListener(clickListener);
        
        gLayout.setDividerSize(dividerSize);
        gLayout.setHorizontalDividerDrawable(dividerDrawable);
        gLayout.setVerticalDividerDrawable(verticalDividerDrawable);
        menuGrid = gLayout;

        LayoutInflater.from(context).inflate(R.layout.merge_home_options_bar, this, true);

        final View optionsBar = findViewById(R.id.optionsBar);
        optionsBar.findViewById(R.id.bDirPicker).setOnClickListener(clickListener);
        optionsBar.findViewById(R.id.bSettings).setOnClickListener(clickListener);
        this.optionsBar = optionsBar;

        newDirView = optionsBar.findViewById(R.id.dirNew);
        logoView = optionsBar.findViewById(R.id.dirLogo);

        int gridIndex = 0;
        HomeMenuButton button;
        ImageView[] indicatorViews = new ImageView[6];
        ImageView shadowView;
        // Expects the grid's first six children to be HomeMenuButtons; each gets its own shadow
        // view added directly to this view group so it can be drawn outside the grid's bounds.
        for (int i = 0; i < 6; i++) {
            shadowView = new ImageView(context);
            addView(shadowView);
            indicatorViews[i] = shadowView;
            button = (HomeMenuButton) gLayout.getChildAt(gridIndex++);
            button.setShadowView(shadowView);
        }
        shadowViews = indicatorViews;

        ((ImageView) shadowViews[0]).setBackgroundResource(shadowGrid1);
        ((ImageView) shadowViews[1]).setBackgroundResource(shadowGrid2);
        ((ImageView) shadowViews[2]).setBackgroundResource(shadowGrid3);
        ((ImageView) shadowViews[3]).setBackgroundResource(shadowOptionsL);
        ((ImageView) shadowViews[4]).setBackgroundResource(shadowGrid4);
        ((ImageView) shadowViews[5]).setBackgroundResource(shadowOptionsL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final ViewGroup gLayout = menuGrid;
        final View optionsBar = this.optionsBar;
        final View[] shadowViews = this.shadowViews;

        gridTop = (int) (height * gridTopRatio);
        sideMargin = (int) (width * sideMarginRatio);
        contentLeft = width - screenHeight - sideMargin;

        final int contentWidth = width - contentLeft - sideMargin;

        // Unspecified in both directions, so the local button takes its natural image size.
        measureChild(localButton, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Options bar height is a fixed fraction of the height: 720 * 0.1917 gives 138.
        int childH = (int) (height * optionsBarRatio);
        measureChild(optionsBar, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));

        // The grid gets whatever height remains after the top offset, two dividers and the options
        // bar: 720 - 41 - 20 - 138 = 521.
        childH = height - gridTop - (dividerSize * 2) - childH;

        measureChild(gLayout, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));

        // Shadows take the exact width of the first grid button, so all six assume equal button
        // widths; their height comes from their background.
        int childW = gLayout.getChildAt(0).getMeasuredWidth();
        for (int i = 0; i < shadowViews.length; i++) {
            measureChild(shadowViews[i], MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Vertical middle of the grid, below the top divider: 41 + 10 + 260 = 311; onLayout hangs
        // the shadow drawable from it.
        indicatorY = gridTop + dividerSize + childH / 2;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Compares the left strip with the reference width, e.g. 527 / (225 * 3) ≈ 0.78 at density
        // 3; decorative drawables shrink only when this is below 1, never grow.
        final float textScale = (float) contentLeft / referenceWidth;

        final ArrayList<Rect> dividerRects = this.dividerRects;
        final ViewGroup gLayout = menuGrid;
        final View optionsBar = this.optionsBar;
        final View[] shadowViews = this.shadowViews;
        final ImageButton localButton = this.localButton;

        final Drawable shadowDrawable = this.shadowDrawable;
        final Drawable optionsBarDrawable = this.optionsBarDrawable;
        final Drawable edgeDrawable = this.edgeDrawable;

        final int buttonPadding = this.buttonPadding;
        final int dividerSize = this.dividerSize;

        int childW = localButton.getMeasuredWidth();
        int childH = localButton.getMeasuredHeight();
        // Pinned at a fixed padding from the top-left corner, inside the left strip.
        localButton.layout(buttonPadding, buttonPadding, buttonPadding + childW, buttonPadding + childH);

        final int gridTop = this.gridTop;
        final int gridBottom = gridTop + gLayout.getMeasuredHeight();
        final int gridLeft = contentLeft;
        final int gridRight = gridLeft + gLayout.getMeasuredWidth();
        gLayout.layout(gridLeft, gridTop, gridRight, gridBottom);

        final Rect dividerTop = dividerRects.get(0);
        // The top divider sits in the gap between gridTop and the top edge of the grid; the bottom
        // divider sits in the gap just below the grid.
        dividerTop.set(gridLeft, gridTop - dividerSize, gridRight, gridTop);
        final Rect dividerBottom = dividerRects.get(1);
        dividerBottom.set(gridLeft, gridBottom, gridRight, gridBottom + dividerSize);

        View child;
        View shadowView;

        // Grid child coordinates are relative to the grid, so contentLeft and gridTop are added to
        // place shadows in this view's coordinates.
        int leftOffset = contentLeft;
        for (int i = 0; i < 6; i++) {
            child = gLayout.getChildAt(i);
            shadowView = shadowViews[i];

            // The shadows for children 1 and 4 end at their button's top edge; every other shadow
            // starts at its button's bottom edge.
            if (1 == i || 4 == i) {
                childH = gridTop + child.getTop() - shadowView.getMeasuredHeight();
                shadowView.layout(leftOffset + child.getLeft(), childH, leftOffset + child.getRight(), childH + shadowView.getMeasuredHeight());
            } else {
                childH = gridTop + child.getBottom();
                shadowView.layout(leftOffset + child.getLeft(), childH, leftOffset + child.getRight(), childH + shadowView.getMeasuredHeight());
            }
        }
        childW = optionsBar.getMeasuredWidth();
        childH = gridBottom + dividerSize + optionsBar.getMeasuredHeight();

        // Placed one divider below the grid, which leaves room for the bottom divider rect.
        optionsBar.layout(contentLeft, gridBottom + dividerSize, contentLeft + childW, childH);

        int width;
        int height;
        int centerX;
        int boundsTop;

        if (shadowDrawable != null) {
            width = shadowDrawable.getIntrinsicWidth();
            height = shadowDrawable.getIntrinsicHeight();

            // The int fields are multiplied by a float and truncated back, so scaled sizes round
            // down.
            if (1f > textScale) {
                width *= textScale;
                height *= textScale;
            }

            // Centers the drawable horizontally in the left strip; its top is 90% of its height
            // above indicatorY, so only the lowest tenth hangs below the grid's middle.
            centerX = (contentLeft - width) / 2;
            boundsTop = indicatorY - (int) (height * 0.9f);
            shadowDrawable.setBounds(centerX, boundsTop, centerX + width, boundsTop + height);
        }

        if (optionsBarDrawable != null) {
            width = optionsBarDrawable.getIntrinsicWidth();
            height = optionsBarDrawable.getIntrinsicHeight();
            if (1f > textScale) {
                width *= textScale;
                height *= textScale;
            }
            
            centerX = (contentLeft - width) / 2;
            // Reads the options bar's top and height, so it must follow optionsBar.layout above;
            // the drawable is centered vertically on the bar.
            boundsTop = optionsBar.getTop();
            boundsTop += (optionsBar.getHeight() - height) / 2;
            optionsBarDrawable.setBounds(centerX, boundsTop, centerX + width, boundsTop + height);
        }

        if (edgeDrawable != null) {
            width = edgeDrawable.getIntrinsicWidth();
            height = edgeDrawable.getIntrinsicHeight();

            if (1f > textScale) {
                width *= textScale;
                height *= textScale;
            }

            // Anchored at the left edge with two thirds of its height above the grid's bottom and
            // one third below.
            boundsTop = gLayout.getBottom() - (int) (height * 0.6667f);
            edgeDrawable.setBounds(0, boundsTop, width, boundsTop + height);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final ArrayList<Rect> dividerRects = this.dividerRects;
        final Drawable dividerDrawable = this.dividerDrawable;

        // Dividers are drawn before the children so buttons paint over them; one drawable is
        // reused by moving its bounds for each rect.
        if (dividerDrawable != null) {
            for (Rect r : dividerRects) {
                dividerDrawable.setBounds(r);
                dividerDrawable.draw(canvas);
            }
        }

        // The remaining drawables are drawn after the children so they overlay them, using bounds
        // set in onLayout.
        super.dispatchDraw(canvas);

        if (shadowDrawable != null) {
            shadowDrawable.draw(canvas);
        }

        if (optionsBarDrawable != null) {
            optionsBarDrawable.draw(canvas);
        }

        if (edgeDrawable != null) {
            edgeDrawable.draw(canvas);
        }
    }

    @Override
    public void setNewDirAvailableEnabled(boolean enabled) {
        // GONE rather than INVISIBLE, so the indicator takes no room in the options bar when
        // disabled; the logo is shown either way.
        newDirView.setVisibility(enabled ? View.VISIBLE : View.GONE);

        logoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setHomeItems(ArrayList<MenuItem> items) {
        final ViewGroup gLayout = menuGrid;
        // Hidden first so the local button only shows when the list holds an item with id 109.
        localButton.setVisibility(View.INVISIBLE);

        int buttonId = 0;
        HomeMenuButton button;
        for (int i = 0; i < items.size(); i++) {
            MenuItem menuItem = items.get(i);
            if (103 == menuItem.id) {
                button = (HomeMenuButton) gLayout.findViewById(R.id.button4);
                button.setTag (i);
                button.setText (menuItem.title);
            } else if (101 == menuItem.id) {
                button = (HomeMenuButton) gLayout.findViewById(R.id.button5);
                button.setTag (i);
                button.setText (menuItem.title);
            } else if (104 == menuItem.id) {
                button = (HomeMenuButton) gLayout.findViewById(R.id.button6);
                button.setTag (i);
                button.setText (menuItem.title);
            } else if (109 == menuItem.id) {
                localButton.setTag(i);
                localButton.setVisibility(View.VISIBLE);
            } else if (105 == menuItem.id) {
                optionsBar.findViewById(R.id.bDirPicker).setTag(i);
            } else if (102 == menuItem.id) {
                optionsBar.findViewById(R.id.bSettings).setTag(i);
            } else {
                // remaining items fill the first three grid buttons in order
                if (0 == buttonId) {
                    button = (HomeMenuButton) gLayout.findViewById(R.id.button1);
                    button.setTag (i);
                    button.setText (menuItem.title);
                } else if (1 == buttonId) {
                    button = (HomeMenuButton) gLayout.findViewById(R.id.button2);
                    button.setTag (i);
                    button.setText (menuItem.title);
                } else if (2 == buttonId) {
                    button = (HomeMenuButton) gLayout.findViewById(R.id.button3);
                    button.setTag (i);
                    button.setText (menuItem.title);
                }
                // Counts every unmatched item, so a fourth or later one changes no button.
                buttonId++;
            }
        }

        // Stored after tagging so clicks resolve tags against this same list; clicks can only be
        // forwarded after this has run.
        this.homeItems = items;
    }

    @Override
    public void setAnimationEnabled(boolean enabled) {
        final ViewGroup gLayout = menuGrid;

        final int count = gLayout.getChildCount();
        // Casts every grid child to HomeMenuButton, so the grid must hold only those.
        for (int i = 0; i < count; i++) {
            ((HomeMenuButton) gLayout.getChildAt(i)).setAnimationEnabled(enabled);
        }
    }

    @Override
    public void setOnHomeMenuClickListener(OnHomeMenuClickListener listener) {
        // May be null; clicks are then ignored.
        clickListener = listener;
    }

    /** Draws a fading gradient of the given width at the left and right edges of its bounds. */
    private static final class EdgeDrawable extends Drawable {
        /**
         * Width in pixels of each faded edge; the area between the two edges is left unpainted.
         */
        private int edgeWidth;

        private Paint paint;
        private Matrix matrix;
        private LinearGradient gradient;

        public EdgeDrawable(int color, int width) {
            // Forces full alpha, so maxColor is the opaque color and minColor is the same RGB with
            // zero alpha.
            color |= 0xFF << 24;
            int maxColor = color | Color.BLACK;
            int minColor = color & 0xFFFFFF;

            matrix = new Matrix();
            // Defined over x 0 to 1; draw rescales it with the local matrix, and CLAMP keeps
            // pixels outside that span at the end colors.
            gradient = new LinearGradient(0f, 0f, 1f, 0f, maxColor, minColor, Shader.TileMode.CLAMP);
            final Paint paint = new Paint();
            paint.setShader(gradient);
            this.paint = paint;
            edgeWidth = width;
        }

        @Override
        public final void draw(Canvas canvas) {
            final Rect b = getBounds();
            final int l = b.left;
            final int t = b.top;
            final int r = b.right;
            final int bm = b.bottom;
            final Paint paint = this.paint;
            final Matrix matrix = this.matrix;
            final LinearGradient gradient = this.gradient;
            final int edgeWidth = this.edgeWidth;

            int left = l;
            int right = left + edgeWidth;
            // Scaling by edgeWidth and shifting to the left bound makes the gradient run from
            // opaque at the left edge to transparent edgeWidth pixels inward.
            matrix.setScale(edgeWidth, 1f);
            matrix.postTranslate(left, 0f);
            gradient.setLocalMatrix(matrix);
            canvas.drawRect(left, t, right, bm, paint);

            right = r;
            left = right - edgeWidth;
            // A negative scale mirrors the gradient, and the translate to the right bound puts its
            // opaque end at the right edge, fading inward.
            matrix.setScale(-edgeWidth, 1f);
            matrix.postTranslate(left + edgeWidth, 0f);
            gradient.setLocalMatrix(matrix);
            canvas.drawRect(left, t, right, bm, paint);
        }

        @Override
        public final void setAlpha(int alpha) {
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    final class ButtonClickListener implements OnClickListener {
        @Override
        public final void onClick(View v) {
            // The tag is the item's index in homeItems, set by setHomeItems.
            Integer i = (Integer) v.getTag();
            if (clickListener != null) {
                clickListener.onItemSelected(homeItems.get(i));
            }
        }
    }
}
