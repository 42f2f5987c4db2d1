/*
 * A compact player bar with a play/pause toggle and a ticker, inflated from a merge layout and
 * styled from theme attributes. The constructor reads the button background, play and pause icons,
 * text colour, shadow and size, and applies them to the two children. It gives both children click
 * listeners of one kind, which route clicks by view id to PlayerActionListener. The text setters
 * forward to the ticker, and the icons and accessibility descriptions are public so callers can
 * swap them when playback state changes.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.DroidLiveLite.R;

public class MiniPlayer extends RelativeLayout {

	/**
	 * Public so callers can change the toggle image; the constructor shows playIcon at first.
	 */
	public Drawable playIcon;
	public Drawable pauseIcon;

	public CharSequence startDescription;
	public CharSequence stopDescription;
	
	public ImageButton toggleButton;
	private TickerView tickerView;
		
	public interface PlayerActionListener {
		public void onToggleClick();
		public void onTickerClick();
	}
	
	/**
	 * Chooses the callback by the clicked view's id, so one class serves both the toggle and the
	 * ticker; clicks made before a listener is set are ignored.
	 */
	final class ControlClickListener implements OnClickListener {

		@Override
		public final void onClick(View v) {
			final int id = v.getId();
			if( R.id.btnPlaybackToggle == id ) {
				if( playerActionListener != null ) {
					playerActionListener.onToggleClick();
				}
			} else if( R.id.tickerText == id ) {
				if( playerActionListener != null ) {
					playerActionListener.onTickerClick();
				}
			}
		}
		
	}

	private PlayerActionListener playerActionListener;
	
	public MiniPlayer(Context context) {
		this(context, null);
	}
	
	public MiniPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.miniPlayerStyle);
	}
	
	public MiniPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
				
		LayoutInflater.from(context).inflate(R.layout.merge_mini_player, this, true);
	
		Drawable buttonBg = null;
		int textColor = 0;
		int textShadowColor = 0;
		float textShadowDy = 0;
		float textSize = 15;

		// getIndex visits only the attributes actually present, so missing ones keep the defaults
		// above: no background, colour 0, 15 px text and no shadow.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MiniPlayer, defStyle, 0);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int index = a.getIndex(i);
			if(index == 5) {
				buttonBg = a.getDrawable(index);
			} else if(index == 6) {
				playIcon = a.getDrawable(index);
			} else if(index == 7) {
				pauseIcon = a.getDrawable(index);
			} else if(index == 3) {
				textColor = a.getColor(index, 0);
			} else if(index == 1) {
				textShadowColor = a.getColor(index, 0);
			} else if(index == 4) {
				textSize = a.getDimension(index, textSize);
			} else if(index == 2) {
				textShadowDy = a.getFloat(index, 0);
			}
		}
		a.recycle();
		
		stopDescription = getResources().getString(R.string.accessibility_stop_playback);
		startDescription = getResources().getString(R.string.accessibility_start_playback);
		
		ImageButton ibToggle = (ImageButton) findViewById(R.id.btnPlaybackToggle);
		// setBackground exists only from API 16, so older releases use setBackgroundDrawable.
		if( 16 > Build.VERSION.SDK_INT ) {
			ibToggle.setBackgroundDrawable(buttonBg);
		} else {
			ibToggle.setBackground(buttonBg);
		}
		
		ibToggle.setImageDrawable(playIcon);
		ibToggle.setOnClickListener(new ControlClickListener());
		toggleButton = ibToggle;
		
		TickerView tvText = (TickerView) findViewById(R.id.tickerText);
		tvText.setTextColor(textColor);
		tvText.setChildTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// An offset of zero means no shadow is set; 0.0001f is a near-zero blur radius, not zero.
		if( 0.0f != textShadowDy ) {
			tvText.setChildShadow(0.0001f, 0.0f, textShadowDy, textShadowColor);
		}
		tvText.setOnClickListener(new ControlClickListener());
		tickerView = tvText;
	}

	/**
	 * Forwards to the ticker, which decides how the station name, now-playing text and persistent
	 * text are shown.
	 */
	public void setStationName(String name) {
		tickerView.setStationName(name);
	}
	
	public void setNowPlaying(String nowPlaying) {
		tickerView.setNowPlaying(nowPlaying);
	}

	public void setPersistentText(String text) {
		tickerView.setPersistentText(text);
	}

	public void setOnPlayerActionListener(PlayerActionListener l) {
		playerActionListener = l;
	}

}
