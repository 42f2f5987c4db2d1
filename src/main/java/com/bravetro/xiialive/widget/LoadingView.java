/*
 * A spinner that draws two stacked drawables from its style, the bottom one first and then the top
 * one, both turned by a 500 ms linear RotateAnimation that repeats forever. onMeasure sizes the
 * view from the top drawable's intrinsic size, sets both drawables' bounds and the centring
 * offsets, and initialises the animation. draw then samples the animation at the current time,
 * applies its matrix, and calls invalidate so the next frame follows.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import com.android.DroidLiveLite.R;

public class LoadingView extends View {

	/**
	 * Reused on every frame to receive the animation's matrix, so draw allocates nothing per
	 * frame.
	 */
	private Transformation transformation = new Transformation();

	private Drawable topDrawable;
	private Drawable bottomDrawable;

	private Animation spinAnimation;
	
	private int offsetX;
	private int offsetY;
	
	public LoadingView(Context context) {
		this(context, null);
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.loadingViewStyle);
	}
	
	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, defStyle, 0);
		
		// Styleable index 1 supplies the top (front) drawable and index 0 the bottom one.
		topDrawable = ta.getDrawable(1);
		bottomDrawable = ta.getDrawable(0);
		
		ta.recycle();
		
		// The pivot is at half the size passed to initialize in onMeasure, which is the drawable's
		// centre.
		spinAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setDuration(500);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setInterpolator(new LinearInterpolator());
		spinAnimation.start();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		final Drawable topDrawable = this.topDrawable;
		final Drawable bottomDrawable = this.bottomDrawable;
		
		// If either drawable is missing, the spec sizes are used as they are and both offsets stay
		// 0.
		if( topDrawable != null && bottomDrawable != null ) {
			final int w = topDrawable.getIntrinsicWidth();
			final int h = topDrawable.getIntrinsicHeight();
			
			// AT_MOST takes exactly the drawable's size; any other mode keeps the spec size unless
			// the drawable is larger.
			if( specWidthMode == MeasureSpec.AT_MOST ) {
				width = w;
			} else {
				width = Math.max(w, width);
			}
			
			if( specHeightMode == MeasureSpec.AT_MOST ) {
				height = h;
			} else {
				height = Math.max(h, height);
			}
			
			// Centres the drawable in the view; for example, a 48 px drawable under an EXACTLY 100
			// spec gives width 100 and offsetX 50 - 24 = 26.
			offsetX = (width / 2) - (w / 2);
			offsetY = (height / 2) - (h / 2);
			
			topDrawable.setBounds(0, 0, w, h);
			bottomDrawable.setBounds(0, 0, w, h);
			
			// The animation is sized to the drawable, not the view, so after the translate in draw
			// it turns about the drawable's centre.
			spinAnimation.initialize(w, h, w, h);
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		canvas.save();
		
		canvas.translate(offsetX, offsetY);
		 
		final Animation animation = spinAnimation;
		
		if( animation != null ) {
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
			canvas.concat(transformation.getMatrix());
		}
		
		final Drawable topDrawable = this.topDrawable;
		final Drawable bottomDrawable = this.bottomDrawable;
		
		if( topDrawable != null && bottomDrawable != null ) {
			bottomDrawable.draw(canvas);
			topDrawable.draw(canvas);
		}
		
		canvas.restore();
		
		// Asks for another frame at once, which keeps the rotation moving; the animation never
		// ends.
		invalidate();
	}
	
}
