/*
 * A fixed-ratio player panel that sizes and places its buttons, volume control and two text views
 * as fractions of its width and height. It paints two background drawables and an optional logo
 * behind them. onFinishInflate looks up the children by id and applies cached fonts, and onMeasure
 * derives the panel height from the width and measures each child to a set ratio. onSizeChanged
 * then sets the drawable bounds and onLayout places each child. Measuring depends on the lookups
 * done in onFinishInflate.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.util2.FontCache;

public class OriginalPlayerControls extends ViewGroup {

	private View favButton;
	private View tagButton;
	private View playbackButton;
	
	private View volumeControl;
	
	private TextView playbackTimeView;
	private TextView playbackStateView;
	
	private Drawable topBackground;
	private Drawable bottomBackground;
	private Drawable overlayDrawable;
	
	public OriginalPlayerControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Setting a transparent colour still gives the view a background, so the ViewGroup draws
		// itself and onDraw runs.
		setBackgroundColor(0);
		
		final Resources resources = getResources();
		
		topBackground = resources.getDrawable(R.drawable.player_controls_top_bg);
		bottomBackground = resources.getDrawable(R.drawable.player_controls_bottom_bg);
		
		final DirectoryManager dirManager = DirectoryManager.getInstance();
		// May be null, and each use of overlayDrawable checks for that.
		overlayDrawable = dirManager.getLogoDrawable(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		favButton = findViewById(R.id.btnActionFav);
		tagButton = findViewById(R.id.btnActionTag);
		playbackButton = findViewById(R.id.btnPlayback);

		volumeControl = findViewById(R.id.volumeControl);
		
		TextView tvPlaybackTime = (TextView) findViewById(R.id.tvPlaybackTime);
		
		TextView tvPlaybackState = (TextView) findViewById(R.id.tvPlaybackState);
		
		// The two font indices select cached typefaces; a null result leaves the text view's
		// default font in place.
		Typeface tfPlaybackState = FontCache.getTypeface(getContext(), 6);
		
		if( null != tfPlaybackState ) {
			tvPlaybackState.setTypeface(tfPlaybackState);
		}

		Typeface tfPlaybackTime = FontCache.getTypeface(getContext(), 2);
		
		if( null != tfPlaybackTime ) {
			tvPlaybackTime.setTypeface(tfPlaybackTime);
		}
		
		playbackTimeView = tvPlaybackTime;
		playbackStateView = tvPlaybackState;
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
				
		// The height follows the width alone and ignores the height spec; for example, width 480
		// gives (int)(480 / 1.6326) = 294.
		final int availableHeight = (int) (availableWidth / 1.6326f);
		
		// Playback Button
		int specWidth = (int) (availableWidth * .7333f);
		// Each control keeps a fixed width-to-height ratio; at width 480 the playback button is
		// 351 wide and (int)(351 / 2.1728) = 161 high.
		int specHeight = (int) (specWidth / 2.1728f);
		
		measureChild(playbackButton, MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
		
		// Fav Button
		specWidth = (int) (availableWidth * .2583f);
		specHeight = (int) (specWidth / .9841f);
		
		measureChild(favButton, MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));

		// Tag Button
		specWidth = (int) (availableWidth * .5417f);
		specHeight = (int) (specWidth / 1.8055f);
		
		measureChild(tagButton, MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));

		// Volume Control
		specWidth = (int) (availableWidth * .4270f);
		specHeight = (int) (specWidth / 1.7521f);
		
		measureChild(volumeControl, MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
		
		// Time and state text views
		playbackTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, availableHeight * .14f);
		// Text sizes scale with the panel height; at 294 the time text above is 41.16 px and this
		// state text is 17.64 px.
		playbackStateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, availableHeight * .06f);
		
		// The text views get the parent's own specs, so they measure to their text rather than to
		// a ratio.
		measureChild(playbackTimeView, widthMeasureSpec, heightMeasureSpec);
		measureChild(playbackStateView, widthMeasureSpec, heightMeasureSpec);
		
		setMeasuredDimension(availableWidth, availableHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The top background is 47.5% of the width and half as tall, set 4.5% down; for example, w
		// 480 and h 294 give bounds (0, 13, 228, 127).
		int dw = (int) (w * .475f);
		int dh = dw / 2;
		int da = (int) (h * .045f);
		topBackground.setBounds(0, da, dw, da + dh);
		
		dw = (int) (w * .721f);
		da = (int) (h * .405f);
		dh = (int) (dw / 2.507f);
		// The bottom background is right-aligned; w 480 gives dw 346, top 119 and height 138, so
		// its bounds are (134, 119, 480, 257).
		bottomBackground.setBounds(w - dw, da, w, da + dh);
		
		if(null != overlayDrawable) {
			dw = (int) (w * .5310f);
			dh = (int) (dw / 6.892f);
			// The logo's left edge is a fraction of the width, and its bottom rests on the panel's
			// bottom edge.
			da = (int) (w * .3021f);
			final int db = h - dh;
			overlayDrawable.setBounds(da, db, da + dw, db + dh);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		final int layoutWidth = getWidth();
		final int layoutHeight = getHeight();
		
		final View playbackButton = this.playbackButton;
		
		final View favButton = this.favButton;
		final View tagButton = this.tagButton;
		
		final View volumeControl = this.volumeControl;
		
		// Playback button
		int cl = layoutWidth - playbackButton.getMeasuredWidth();
		// The playback button is flush with the right edge, with its top at 20.75% of the height,
		// for example 60 at height 294.
		int ct = (int) (layoutHeight * .2075f);
		playbackButton.layout(cl, ct, layoutWidth, ct + playbackButton.getMeasuredHeight());
		
		// Fav Button
		cl = (int) (layoutWidth * .0438f);
		int cr = cl + favButton.getMeasuredWidth();
		ct = (int) (layoutHeight * .5170f);
		favButton.layout(cl, ct, cr, ct + favButton.getMeasuredHeight());
		
		// Tag Button
		cl = 0;
		// The tag button is flush with the left edge, with its top at 19.39% of the height.
		cr = tagButton.getMeasuredWidth();
		ct = (int) (layoutHeight * .1939f);
		tagButton.layout(cl, ct, cr, ct + tagButton.getMeasuredHeight());
		
		// Volume Control
		cr = (int) (layoutWidth * .9667f);
		// The volume control hangs from the top, with its right edge at 96.67% of the width.
		cl = cr - volumeControl.getMeasuredWidth();
		volumeControl.layout(cl, 0, cr, volumeControl.getMeasuredHeight());

		// Time TextView
		final TextView playbackTimeView = this.playbackTimeView;
		
		// Both text views are right-aligned inside a margin: 6.25% of the width for the time (cr
		// 450 at width 480) and 11.04% for the state (cr 427).
		cr = (int) (layoutWidth - (layoutWidth * .0625f));
		cl = cr - playbackTimeView.getMeasuredWidth();
		
		ct = (int) (layoutHeight * .580f);
		playbackTimeView.layout(cl, ct, cr, ct + playbackTimeView.getMeasuredHeight());

		// State TextView
		final TextView playbackStateView = this.playbackStateView;
		
		cr = (int) (layoutWidth - (layoutWidth * .1104f));
		cl = cr - playbackStateView.getMeasuredWidth();
		
		ct = (int) (layoutHeight * .730f);
		playbackStateView.layout(cl, ct, cr, ct + playbackStateView.getMeasuredHeight());
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// onDraw runs before the children are drawn, so these backgrounds and the logo appear
		// behind them.
		topBackground.draw(canvas);
		bottomBackground.draw(canvas);

		if(null != overlayDrawable) {
			overlayDrawable.draw(canvas);
		}
	}

}
