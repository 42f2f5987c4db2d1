package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

/**
 * TextView that shrinks its text in 2px steps, from the original size down to minTextSize, until
 * the wrapped text fits the view height.
 */
public class AutoScaleTextView extends ExTextView {

	// Minimum text size for this text view
	public static final float MIN_TEXT_SIZE = 18.0f;

	// Interface for resize notifications
	public static interface OnResizeListener {
	}

	// Off screen canvas for text size rendering
	private static final Canvas s_measureCanvas = new Canvas();

	// Callback when the text size has changed
	private OnResizeListener resizeListener;

	// Flag for text and/or size changes to force a resize
	private boolean needsResize = false;

	// Text size that is set from code or xml at startup, used as a max size
	private float originalTextSize;

	// Default max text size
	private float maxTextSize = 0.0f;

	// Default min text size
	private float minTextSize = MIN_TEXT_SIZE;

	// Text view line spacing multiplier
	private float lineSpacingMultiplier = 1.0f;

	// Text view additional line spacing
	private float lineSpacingExtra = 0.0f;

	// Add ellipsis to text that overflows at the smallest text size
	private boolean addEllipsis = true;

	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AutoScaleTextView,
				defStyle, 0);
	    int N = a.getIndexCount();

	    int fontId = 0;
		float maxTextSize = 0.0f;
	    float minTextSize = MIN_TEXT_SIZE;

        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            // Attribute indices: 4 font id, 3 min size, 2 max size.
            if (4 == attr) {
            	fontId = a.getInt(attr, -1);
            } else if (3 == attr) {
				minTextSize = a.getDimension(attr, MIN_TEXT_SIZE);
            } else if (2 == attr) {
            	maxTextSize = a.getDimension(attr, 0);
            }
        }

        a.recycle();

        this.minTextSize = minTextSize;
        this.maxTextSize = maxTextSize;

        final Typeface typeface = FontCache.getTypeface(context, fontId);
        if (null != typeface) {
            setTypeface(typeface);
        }
	}

	public AutoScaleTextView(Context context) {
		this(context, null);
	}

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Any typeface change takes the current size as originalTextSize, the ceiling for the next
	 * fit.
	 */
	public void setTypeface(Typeface tf) {
	    super.setTypeface(tf);
	    originalTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// Restores the unshrunk size on every text change so an earlier shrink never carries over.
		// This also replaces any max set through setMaxTextSize.
		needsResize = true;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
		maxTextSize = originalTextSize;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only a real dimension change forces a refit.
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	public void setOnResizeListener(OnResizeListener listener) {
		resizeListener = listener;
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// Stored in pixels after unit conversion, as the unshrunk reference size.
		originalTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		originalTextSize = getTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
	    super.setLineSpacing(add, mult);
	    lineSpacingMultiplier = mult;
	    lineSpacingExtra = add;
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		needsResize = true;
		requestLayout();
		invalidate();
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		needsResize = true;
		requestLayout();
		invalidate();
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	public void setAddEllipsis(boolean addEllipsis) {
		this.addEllipsis = addEllipsis;
	}

	public boolean getAddEllipsis() {
		return addEllipsis;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needsResize) {
			// Fitting is deferred to onDraw, when width and height are known. The flag stays set
			// while the size is zero or there is no text, so a later draw retries.
			final int widthLimit = (getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
			final int heightLimit = (getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
			
			if (!isInEditMode()) {
				CharSequence text = getText();
				if (null == text || 0 == text.length()) {
					// Empty text falls back to the hint, so a shown hint is fitted too.
					text = getHint();
				}
				// Do not resize if the view does not have dimensions or there is no text
				if (null != text && 0 != text.length() && 0 < heightLimit && 0 < widthLimit) {

					// Get the text view's paint object
					TextPaint textPaint = getPaint();

					// Store the current text size
					float oldTextSize = textPaint.getTextSize();

					// If there is a max text size set, use the lesser of that and the default text size
					float targetTextSize = maxTextSize > 0.0f ? Math.min(originalTextSize, maxTextSize) : originalTextSize;

					// Get the required text height
					int textHeight = measureTextHeight(text, textPaint, widthLimit, targetTextSize);

					// Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
					while (textHeight > heightLimit && targetTextSize > minTextSize) {
	                    // From 30 with min 18: 28, 26, ... 18. The clamp means the size never
	                    // drops below min, even when the text still overflows.
	                    targetTextSize = Math.max(targetTextSize - 2, minTextSize);
	                    textHeight = measureTextHeight(text, textPaint, widthLimit, targetTextSize);
	                }

					// Apply the fitted size and re-apply the line spacing
					textPaint.setTextSize(targetTextSize);
					setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
					// Reset force resize flag
					needsResize = false;
				}
			}
		}
		// Finally, draw using the size set from the previous pass (if not resizing)
		super.onDraw(canvas);
	}

	// Draws the string builder to a canvas and returns the textHeight to see if it fits
    private int measureTextHeight(final CharSequence text, final TextPaint textPaint,
            final int width, final float textSize) {

        // Side effect: leaves the paint at the size last measured, which the loop then confirms
        // with setTextSize.
        textPaint.setTextSize(textSize);

        StaticLayout layout = new StaticLayout(text, textPaint, width,
        		Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
        // Uses one off-screen canvas shared by all instances; only the layout height is used.
        layout.draw(s_measureCanvas);

        return layout.getHeight();
    }

}
