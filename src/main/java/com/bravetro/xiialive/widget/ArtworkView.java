/*
 * Shows an image, or a fallback default image while none is set, scaled to cover a square whose
 * side is the view width and centred in it. reflectionMode 1 (the default) forces a square
 * measurement. Mode 2 draws a mirrored copy of the image below the square with a translucent dark
 * gradient over it. Drawable bounds are fitted whenever a drawable is set and again on every size
 * change, because they depend on the width.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.DroidLiveLite.R;

public class ArtworkView extends View {
	
	/**
	 * Takes precedence over defaultImageDrawable in onDraw whenever it is non-null.
	 */
	private Drawable imageDrawable;
	private Drawable defaultImageDrawable;
	
	private final Paint gradientPaint;
	private final Rect reflectionRect;

	/**
	 * 1 squares the view in onMeasure and 2 enables the reflection; any other value does neither.
	 */
	private int reflectionMode;
	
	public ArtworkView(Context context) {
		this(context, null);
	}

	public ArtworkView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArtworkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gradientPaint.setStyle(Paint.Style.FILL);
		
		reflectionRect = new Rect();
		
		// Default that applies when the attribute is absent.
		reflectionMode = 1;
		
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ArtworkView, defStyle, 0);
        
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            switch (attr) {            
	            case 0:
	            	// Styleable index 0 is the reflection mode.
	            	reflectionMode = a.getInt(attr, 1);
	            	break;
            }
        }
        
        a.recycle();
	}
	
	public void setDefaultImageDrawable(Drawable drawable) {
		
		if (null != drawable) {
            // Before the first measure this width is 0, which gives empty bounds; onSizeChanged
            // refits the drawable once the real width is known.
            final int w = getMeasuredWidth();
            getMeasuredHeight();
            fitDrawableBounds(drawable, w);
		}
		
		defaultImageDrawable = drawable;
		invalidate();
	}

	public void setImageDrawable(Drawable drawable) {
		
		if (null != drawable) {
            final int w = getMeasuredWidth();
            getMeasuredHeight();
            fitDrawableBounds(drawable, w);
		}
		
		imageDrawable = drawable;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Only mode 1 rewrites the specs; other modes measure as a plain View.
		if (1 == reflectionMode) {
			
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			
			final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			
			// keep the view square, using the spec of the smaller side where both are bounded
			if (MeasureSpec.AT_MOST == widthMode) {
				
				if (MeasureSpec.AT_MOST == heightMode) {
					// Both sides are bounded, so the spec of the smaller side is copied to both.
					// For example, width at most 300 and height at most 200 makes both at most
					// 200.
					if (widthSize > heightSize) {
						widthMeasureSpec = heightMeasureSpec;
					} else {
						heightMeasureSpec = widthMeasureSpec;
					}
					
				} else if (MeasureSpec.EXACTLY == heightMode) {
					// If the exact height is the smaller side, both become exactly that height;
					// otherwise both use the width's AT_MOST limit.
					if (widthSize > heightSize) {
						widthMeasureSpec = heightMeasureSpec;
					} else {
						heightMeasureSpec = widthMeasureSpec;
					}
					
				} else {
					// The height is unspecified, so it follows the width limit.
					heightMeasureSpec = widthMeasureSpec;
				}
				
			} else if (MeasureSpec.EXACTLY == widthMode) {
				// An exact width wins over any height spec.
				heightMeasureSpec = widthMeasureSpec;
				
			} else if (MeasureSpec.AT_MOST == heightMode) {
				// The width is unspecified here, so it follows the height spec.
				widthMeasureSpec = heightMeasureSpec;
				
			} else if (MeasureSpec.EXACTLY == heightMode) {
				widthMeasureSpec = heightMeasureSpec;
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Both drawables are refitted because their bounds are derived from the view width.
		if (null != defaultImageDrawable) {
			fitDrawableBounds(defaultImageDrawable, w);
		}
		if (null != imageDrawable) {
			fitDrawableBounds(imageDrawable, w);
		}
		
		// The reflection area runs from y = w to the bottom, below the square image. It is empty
		// when h <= w, and onDraw then skips the reflection.
		if (2 == reflectionMode) {
			
			reflectionRect.left = 0;
			reflectionRect.right = w;
			
			reflectionRect.top = w;
			reflectionRect.bottom = h;
	
			// Vertical gradient between two translucent black colours, spanning only the
			// reflection area.
			gradientPaint.setShader(new LinearGradient(0, reflectionRect.top,
					0, reflectionRect.bottom, 0x48000000, 0x38000000,
					Shader.TileMode.MIRROR));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The real image is drawn when present; otherwise the default image is drawn below.
		if (null != imageDrawable) {
			imageDrawable.draw(canvas);
			
			if (2 == reflectionMode && !reflectionRect.isEmpty()) {
				
				final int c = canvas.save();

				// flip around top of print/bitmap
				canvas.scale(1, -1);
				// scale(1,-1) then translate(0,-2*top) maps y to 2*top - y, which mirrors the
				// image about the line y = top. With w = 100, the image row at y = 90 lands at y =
				// 110.
				canvas.translate(0, -reflectionRect.top
						* 2);

				imageDrawable.draw(canvas);

				// restore to the pre-flip state
				canvas.restoreToCount(c);
				
				// draw the reflection gradient
				canvas.drawRect(reflectionRect, gradientPaint);
			}
			
		} else if (null != defaultImageDrawable) {
			defaultImageDrawable.draw(canvas);
			
			if (2 == reflectionMode && !reflectionRect.isEmpty()) {
				
				final int c = canvas.save();

				// flip around top of print/bitmap
				canvas.scale(1, -1);
				// Same mirroring as for the main image: row y is drawn at 2*top - y.
				canvas.translate(0, -reflectionRect.top
						* 2);

				defaultImageDrawable.draw(canvas);

				// restore to the pre-flip state
				canvas.restoreToCount(c);
				
				// draw the reflection gradient
				canvas.drawRect(reflectionRect, gradientPaint);
			}
		}
	}

	/**
	 * Scales the drawable so its shorter side equals dw and centres it in a dw x dw square, so the
	 * longer side overflows equally on both ends. For 200x100 intrinsic and dw 100: aspect 2, h
	 * 100, w 200, offx -50, giving bounds (-50,0,150,100). The drawable needs positive intrinsic
	 * width and height for the aspect to be meaningful.
	 */
	private static void fitDrawableBounds(Drawable d, int dw) {
		
		final float aspect = 
				(float)d.getIntrinsicWidth() / d.getIntrinsicHeight();
		
		int h, w;
		
		// Portrait example: 100x200 with dw 100 gives aspect 0.5, w 100, h 200 and offy -50.
		if (1f > aspect) { //portrait
			w = dw;
			h = (int)(w / aspect);
		} else { //landscape or 1:1
			h = dw;
			w = (int)(aspect * h);
		}
		
		final int offx = (dw - w) / 2;
		final int offy = (dw - h) / 2;

		d.setBounds(offx, offy, offx + w, offy + h);
	}

}
