/*
 * One menu entry drawn as a RelativeLayout. It inflates a title button and an expand button,
 * styles them from theme attributes, and sends their clicks to one OnMenuBarItemClickListener.
 * Selection is stored as the title view's selected state. While selected, an arrow drawable is
 * painted over the children, vertically centered. The expand button is visible only while the item
 * is both selected and expand-enabled, and setExpandVisible fades it in or out with alpha
 * animations.
 */
package com.bravetro.xiialive.widget.menubar;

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

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;
import com.bravetro.xiialive.widget.ExTextView;
import com.bravetro.xiialive.widget.ViewBackgroundUtil;

public class MenuBarItem extends RelativeLayout {
	/**
	 * Package-private so the menu bars can check whether a selected item has an expand rect to
	 * report.
	 */
	boolean expandEnabled;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	private MenuItem menuItem;
	private Drawable arrowDrawable;
	private Rect bounds = new Rect();
	/**
	 * Vertical translation of the arrow, recomputed on each size change.
	 */
	private float arrowOffset;
	
	private ExTextView titleView; 
	private ImageButton expandButton;
	
	
	private OnMenuBarItemClickListener itemListener;
	private ColorStateList textColor;
	private ColorStateList shadowColor;

	/**
	 * One listener serves both buttons and chooses the callback by view id; clicks are dropped
	 * while no item listener is set.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			final int id = v.getId();
			if (itemListener != null) {
				if (R.id.btnMainButton == id) {
					itemListener.onItemClick(menuItem);
				} else if (R.id.btnExpand == id) {
					itemListener.onExpandClick(menuItem);
				}
			}
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(View v) {
			boolean result = false;
			if (itemListener != null) {
				result = itemListener.onItemLongClick(menuItem);
			}
			
			// When the long click is consumed, parent scroll views are told not to intercept the
			// rest of the gesture.
			if (result) {
				requestDisallowInterceptTouchEvent(true);
			}
			
			return result;
		}
	};
	
	
	
	@SuppressLint("NewApi")
	public MenuBarItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		int shadowFadeInDuration = 500;
		int shadowFadeOutDuration = 250;
		Resources res = getContext().getResources();
		
		LayoutInflater.from(context).inflate(R.layout.merge_menu_bar_item, this, true);
		
		// parse xml attrs
		int textStyle = -1;
		// Reads the styled attributes against the default style; attributes that are not present
		// keep their initial values (textStyle -1, colors null).
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MenuBarItem, defStyle, 0);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			if (attr == 2) {
				// text style
				textStyle = a.getInt(attr, -1);
			} else if (attr == 1) {
				// text color
				textColor = a.getColorStateList(attr);
			} else if (attr == 0) {
				// shadow color
				shadowColor = a.getColorStateList(attr);
			}
		}
		// The TypedArray must be recycled after its values are read.
		a.recycle();
		
		Animation a1 = new AlphaAnimation(0.0f, 1.0f);
		a1.setDuration(shadowFadeInDuration);
		// Fill-after keeps the final alpha, so the button stays hidden or shown after the
		// animation ends instead of snapping back.
		a1.setFillAfter(true);
		fadeInAnimation = a1;
		
		a1 = new AlphaAnimation(1.0f, 0.0f);
		a1.setDuration(shadowFadeOutDuration);
		a1.setFillAfter(true);
		fadeOutAnimation = a1;
		
		// arrow
		Drawable arrow = res.getDrawable(R.drawable.menu_bar_item_selected_arrow);
		// A drawable draws nothing until it has bounds; here they are its intrinsic size at the
		// origin.
		arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
		arrowDrawable = arrow;

		// title
		ExTextView title = (ExTextView) findViewById(R.id.btnMainButton);
		Drawable sld = getStateListDrawable();
		ViewBackgroundUtil.setViewBackground(title, sld);
		title.resetShadowRadii(1, -1, 1);
		title.shadowColor = shadowColor;
		// The shadow layer is set only when a shadow color was given; its color is the default
		// color of that list.
		if (shadowColor != null) {
			title.setShadowLayer(0.0001F, 0.0f, 1.0f, shadowColor.getDefaultColor());
		}
		title.setTextColor(textColor);
		title.setOnClickListener(clickListener);
		title.setOnLongClickListener(longClickListener);
		
		Typeface tf = FontCache.getTypeface(context, textStyle);
		// FontCache may return null, and then the inflated typeface stays as it is.
		if (tf != null) {
			title.setTypeface(tf);
		}
		
		titleView = title;
		
		// expand button
		ImageButton expand = (ImageButton) findViewById(R.id.btnExpand);
		expand.setOnClickListener(clickListener);
		expand.setOnLongClickListener(longClickListener);
		expandButton = expand;
		
		// The field is still false here, so the expand button starts GONE.
		setExpandEnabled(expandEnabled);
	}
	
	
	
	public MenuBarItem(Context context) {
		this(context, null);
	}

	private MenuBarItem(Context context, AttributeSet attrs) {
		this(context, null, R.attr.menuBarItemStyle);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Centers the arrow vertically, e.g. height 48 with a 20-pixel arrow gives 24 - 10 = 14.
		arrowOffset = (h / 2.0f) - (arrowDrawable.getIntrinsicHeight() / 2.0f);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Runs once per child, so while selected the arrow is drawn again after each child and
		// ends up on top of them.
		boolean result = super.drawChild(canvas, child, drawingTime);
		
		if (titleView.isSelected()) {
			canvas.save();
			canvas.translate(0, arrowOffset);
			arrowDrawable.draw(canvas);
			canvas.restore();
		}

		return result;
	}

	
	/**
	 * StateListDrawable uses the first entry that matches, so this order decides the result:
	 * pressed or focused wins over selected, and the wildcard catches everything else.
	 */
	private static StateListDrawable getStateListDrawable() {
		StateListDrawable sld = new StateListDrawable();

		GradientDrawable defaultDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF929292, 0xFF757575});
		GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFC24500, 0xFFDD4E00});
		GradientDrawable selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF36E25, 0xFFDD4E00});

		// Pressed or focused while not selected uses the pressed gradient.
		sld.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, pressedDrawable);
		sld.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_selected}, pressedDrawable);
		// Selected and also pressed or focused still uses the pressed gradient, which puts these
		// entries ahead of the plain selected one.
		sld.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, pressedDrawable);
		sld.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_focused}, pressedDrawable);
		sld.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
		sld.addState(StateSet.WILD_CARD, defaultDrawable);
		
		return sld;
	}

	public void setMenuItem(MenuItem item) {
		menuItem = item;

		ExTextView title = this.titleView;
		if (title != null) {
			// A null item throws here; the title text is read once and is not updated if the item
			// changes later.
			title.setText(item.title);
		}
	}
	
	public void setExpandVisible(boolean visible) {
		final ImageButton button = expandButton;
		// The running animation is cleared first so a new call starts from the current state
		// instead of stacking.
		button.clearAnimation();
		// Nothing animates unless expand is enabled and the item is selected, which matches when
		// the button is VISIBLE.
		if (expandEnabled && titleView.isSelected()) {
			button.startAnimation(visible ? fadeInAnimation : fadeOutAnimation);
		}
	}

	public void setExpandEnabled(boolean enabled) {
		expandEnabled = enabled;

		expandButton.clearAnimation();
		// Visibility is computed from the new enabled flag and the current selection.
		expandButton.setVisibility(titleView.isSelected() && enabled ? VISIBLE : GONE);
	}
	
	@Override
	public void setSelected(boolean selected) {
		// Only the title view takes the selected state; drawChild and the expand logic read it
		// back from there.
		titleView.setSelected(selected);

		expandButton.clearAnimation();
		// Clearing the animation also drops any fill-after alpha, so the button shows at full
		// opacity when it becomes visible.
		expandButton.setVisibility(expandEnabled && selected ? VISIBLE : GONE);
	}

	public void setOnMenuBarItemClickListener(OnMenuBarItemClickListener itemListener) {
		this.itemListener = itemListener;
	}
	
	
	public void setTextSize(float textSize) {
		final ExTextView title = this.titleView;
		if (title != null) {
			title.setTextSize(textSize);
		}
	}

	/**
	 * Set typeface for this item.
	 */
	public void setTypeface(Typeface tf) {
		final ExTextView title = this.titleView;
		if (title != null) {
			title.setTypeface(tf);
		}
	}
	
	/**
	 * Set color state list color for this item.
	 */
	public void setTextColor(ColorStateList colors) {
		final ExTextView title = this.titleView;
		if (title != null) {
			title.setTextColor(colors);
		}
	}

	
	/**
	 * Implemented by the menu bars, which forward these events to their own listeners.
	 */
	public interface OnMenuBarItemClickListener {
		void onItemClick(MenuItem item);
		boolean onItemLongClick(MenuItem item);
		void onExpandClick(MenuItem item);
	}
}
