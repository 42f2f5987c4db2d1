/*
 * Classic-layout player screen that inflates one layout and adapts to whichever widgets it
 * contains. An action bar with the inline or popup volume control, or separate share and more
 * buttons with a popup of extra buttons; a single playback button, or a seek bar with separate
 * transport buttons. Fields stay null for absent widgets, so every later callback null-checks
 * them. A two-page pager shows a media info card and a playlist card. Player callbacks from the
 * base class update these views, while listeners turn user input into base-class actions such as
 * pausePlayback or seekTo3. onCreateView must run before any callback, since it creates both
 * cards.
 */
package com.bravetro.xiialive.fragment.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.MediaInfoCard;
import com.bravetro.xiialive.PlaylistCard;
import com.bravetro.xiialive.popup.PlayerMorePopup;
import com.bravetro.xiialive.popup.VolumeControlPopup;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.service.MediaService;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.widget.ActivePageView;
import com.bravetro.xiialive.widget.AutoScaleTextView;
import com.bravetro.xiialive.widget.CCompoundButton;
import com.bravetro.xiialive.widget.CSlidingDrawer;
import com.bravetro.xiialive.widget.ListPosition;
import com.bravetro.xiialive.widget.PlaybackButton;
import com.bravetro.xiialive.widget.PlayerActionBar;
import com.bravetro.xiialive.widget.PlayerStatusBar;
import com.bravetro.xiialive.widget.PlayerViewPager;
import com.bravetro.xiialive.widget.SeekView;
import com.bravetro.xiialive.widget.TickerView;
import com.bravetro.xiialive.widget.VolumeControlInf;
import com.bravetro.xiialive.widget.menubar.MenuBar;
import com.bravetro.xiialive.widget.menubar.MenuItem;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Suppresses the lint warning for the locale-less toUpperCase and String.format calls used below
 * for the status and volume text.
 */
@SuppressLint("DefaultLocale")
public final class PlayerFragment2 extends PlayerFragment {

	/**
	 * Pads to at least three integer digits without truncating: 7 becomes "007", 1234 stays
	 * "1234".
	 */
	private static final NumberFormat TIME_FORMAT = new DecimalFormat("000");
	
	/**
	 * Indexed by pager page, so it needs one entry per card type added in CardsAdapter; both have
	 * two.
	 */
	private static final String[] PAGE_TITLES = new String[] { "PLAYER", 
															   "PLAYLIST" }; 
	
	/**
	 * PlayerViewPager adapter
	 */
	private final class CardsAdapter extends PagerAdapter {

		/**
		 * Maps each pager position to a card type: 0 is the media info card, 1 the playlist card;
		 * getCount and instantiateItem both read it.
		 */
		private ArrayList<Integer> cardTypes = new ArrayList<Integer>(5);
		
		private LayoutInflater inflater;

		private ViewGroup container;
		
		/**
		 * Needs the fragment attached (getActivity) and pageSelector already assigned, because the
		 * selector's item count is set here.
		 */
		public CardsAdapter(ViewGroup container) {
			this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.container = container; 
			
			cardTypes.add(0);
			cardTypes.add(1);
			
			/* Set page max items */
			pageSelector.setMaxItems(2);
		}
		
		@Override
		public int getCount() {
			return cardTypes.size();
		}
		
		/**
		 * Inflates the card for the position's type and wires its views into the shared card
		 * objects. It adds the view to the pager and returns the view itself as the page key,
		 * which isViewFromObject relies on.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			View card;
			switch (cardTypes.get(position)) {
			case 0:
				card = inflater.inflate(R.layout.player_card_media_info, container, false);
				// A weak reference so the card object does not keep the card's context alive after
				// the page is gone.
				mediaInfoCard.contextRef = new WeakReference<Context>(card.getContext());
				mediaInfoCard.tickerView = (TickerView) card.findViewById(R.id.tickerView);
				// With a ticker in the layout the title views are left unset and only the ticker
				// shows titles.
				if (null == mediaInfoCard.tickerView) {
					/* No ticker in this layout, use the marquee title views */
					mediaInfoCard.titleView = (AutoScaleTextView) card.findViewById(R.id.tvTitle);
					mediaInfoCard.subTitleView = (AutoScaleTextView) card.findViewById(R.id.tvSubTitle);
					mediaInfoCard.titleView.setMarqueeTouchToggleEnabled(true);
					mediaInfoCard.subTitleView.setMarqueeTouchToggleEnabled(true);
					// Index 0 of the flags applies to the title line and index 1 to the subtitle
					// line.
					final boolean[] marqueeEnabled = AppPrefs.getMarqueeFlags();
					mediaInfoCard.titleView.setMarqueeEnabled(marqueeEnabled[0]);
					mediaInfoCard.subTitleView.setMarqueeEnabled(marqueeEnabled[1]);
					mediaInfoCard.titleView.setOnMarqueeToggleListener(mediaInfoCard.marqueeToggleListener);
					mediaInfoCard.subTitleView.setOnMarqueeToggleListener(mediaInfoCard.marqueeToggleListener);
				}
				mediaInfoCard.mediaInfoView = (TextView) card.findViewById(R.id.tvMediaInfo);
				
				/* Push the cached values into the new views */
				mediaInfoCard.setMediaTitle(mediaInfoCard.mediaTitle);
				// Replays the values cached on the card, so a page re-created after being scrolled
				// away shows what arrived while it had no views.
				mediaInfoCard.setTrackInfo(mediaInfoCard.artist, mediaInfoCard.track);
				mediaInfoCard.setContentDetail(mediaInfoCard.contentFormat, mediaInfoCard.contentBitrate,
						mediaInfoCard.contentSampleRate, mediaInfoCard.contentChannels);
				break;
			case 1:
				card = inflater.inflate(R.layout.player_card_playlist, container, false);
				playlistCard.listView = (ListView) card.findViewById(R.id.lvPlaylist);
				playlistCard.listView.setOnItemClickListener(playlistCard.itemClickListener);
				// The adapter is shared across re-creations; its rows come from
				// playlistCard.items, which onPlaylistChanged fills.
				playlistCard.listView.setAdapter(playlistCard.adapter);
				break;
			// Unreachable with the two type codes above; a null card is neither added nor usable
			// as a page.
			default:
				card = null;
				break;
			}
			
			if (null != card) {
				((ViewPager) collection).addView(card);
			}
			
			return card;
		}

		@Override
		public void startUpdate(View arg0) {}
		
		@Override
		public void finishUpdate(View arg0) {}

		/**
		 * Only detaches the view; the card objects keep pointing at it until instantiateItem
		 * replaces their views.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view as its key.
			return view == object;
		}
		
		@Override
		public void restoreState(Parcelable bundle, ClassLoader loader) {}

		/**
		 * No pager state is saved, and restoreState ignores its input, so the pager starts fresh
		 * each time.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	
	
	/**
	 * Created only when there is an action bar and no visible inline volume control.
	 */
	private VolumeControlPopup volumePopup;
	
	/**
	 * Created only when the layout has no action bar; it holds the sleep timer, alarm, equalizer
	 * and buy buttons.
	 */
	private PlayerMorePopup actionPopup;
	
	/**
	 * Either the inline control or the popup's control; both get a maximum of 100, so volumes are
	 * percentages.
	 */
	private VolumeControlInf volumeControl;
	
	
	private ImageButton playButton; 
	
	private CCompoundButton favButton;
	
	private CCompoundButton tagButton;
	
	private CCompoundButton shareButton;
	
	private CCompoundButton sleepTimerButton;
	
	private CCompoundButton eqButton;
	
	private CCompoundButton alarmButton;
	
	private CCompoundButton buyButton;
	
	private PlayerStatusBar statusBar;
	
	private SeekView seekView;
	
	private PlaybackButton playbackButton;
	
	private ImageView liveIndicator;
	
	private ActivePageView pageSelector;
	
	private CSlidingDrawer menuDrawer;
	
	private TextView titleView;
	
	
	private MediaInfoCard mediaInfoCard;
	
	private PlaylistCard playlistCard;

	private PlayerActionBar actionBar;
	
	/**
	 * Format string loaded in onAttach and filled with an integer percentage in the volume
	 * listener.
	 */
	private String volumeLevelFormat;

	
	/**
	 * Set only in the playback-button layout; written to when there is no status bar.
	 */
	private TextView timeView;
	
	private TextView stateView;
	
	
	/**
	 * A tap closes the drawer and asks the main activity to show the page for the item's icon and
	 * badge; long taps return false and so are not consumed.
	 */
	private MenuBar.OnMenuBarEventListener menuListener = new MenuBar.OnMenuBarEventListener() {
		
		@Override
		public boolean onMenuItemLongClick(MenuItem menuItem) {
			return false;
		}
		
		@Override
		public void onMenuItemClick(MenuItem menuItem) {
			menuDrawer.close();
			
			ActivityMain a = (ActivityMain) getActivity();
			if (null != a) {
				a.showPageWithExtras(menuItem.iconResId, menuItem.badgeCount, true);
			}
		}
	};
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final int id = view.getId();
			if (view.getId() == R.id.btnPlayerStop) {
				stopPlayback(false);
			
			} else if (id == R.id.btnPlayerPlay) {
				// Play toggles three ways: playing and paused resumes, playing and not paused
				// pauses, and not playing starts through resumePlayback.
				if (activity.isPlaying2()) {
					if (activity.isPaused2()) {
						resumePlayback();
					
					} else {
						pausePlayback();
					}
				
				} else {
					resumePlayback();
				}
				
			} else if (id == R.id.btnPlayback) {
				// The single playback button has no pause: it stops when playing and resumes
				// otherwise.
				if (activity.isPlaying2()) {
					stopPlayback(false);
				
				} else {
					resumePlayback();
				}
				
			} else if (id == R.id.btnPlayerPrev) {
				skipPrevious();
			
			} else if (id == R.id.btnPlayerNext) {
				skipNext();
				
			} else if (id == R.id.btnPlayerRec) {
				// Recording has no action; only a short toast is shown.
				final String message = "Recording is currently disabled.\n" +
										"We are working hard to bring this new feature!";
								
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	/**
	 * Acts only on user-set changes. So the setChecked calls made by setActionChecked for player
	 * callbacks never re-add or remove favorites or tags; it always returns false.
	 */
	private CCompoundButton.OnCheckedChangeListener actionCheckListener = new CCompoundButton.OnCheckedChangeListener() {
		
		@Override
		public boolean onCheckedChanged(CCompoundButton buttonView, boolean checked, boolean userSet) {
			final int id = buttonView.getId();
			if (userSet) {
				if (R.id.btnActionFav == id) {
					if (checked) {
						addStationFavorite();
					} else {
						removeStationFavorite();
					}
					
				} else if (R.id.btnActionTag == id) {
					if (checked) {
						addSongTag();
					} else {
						removeSongTag();
					}
				
				} else if (R.id.btnActionEq == id) {
					// Equalizer and sleep timer dismiss the more popup after opening, as alarm and
					// buy do before theirs.
					showEqualizer();
					if (null != actionPopup) {
						actionPopup.dismiss();
					}
				
				} else if (R.id.btnActionSleepTimer == id) {
					showSleepTimer();
					if (null != actionPopup) {
						actionPopup.dismiss();
					}
					
				} else if (R.id.btnActionShare == id) {
					shareStation();
					
				} else if (R.id.btnActionVol == id) {
					// The popup content is measured with unconstrained specs to learn its natural
					// height. The popup is then shown at the action bar and updated with an offset
					// of minus edgeOffset and that height. The background is chosen only after the
					// update, because isAboveAnchor reflects where it ended up.
					if (null != volumePopup) {
						/* Show the volume popup anchored to the action bar */
						final View contentView = volumePopup.getContentView();
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.LEFT;
						volumePopup.contentHolder.setLayoutParams(lp);
						contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						final int popupHeight = contentView.getMeasuredHeight();
						volumePopup.showAtLocation(actionBar, Gravity.TOP | Gravity.LEFT, 0, 0);
						volumePopup.update(actionBar, 0, -volumePopup.edgeOffset, -1, popupHeight);
						volumePopup.contentHolder.setBackgroundResource(volumePopup.isAboveAnchor()
								? volumePopup.aboveBackground : volumePopup.belowBackground);
					
					} else if (null != volumeControl) {
						volumeControl.setAutoHideEnabled(true);
						if (volumeControl.getVisibility() == View.VISIBLE) {
							volumeControl.hideWithFade();
						} else {
							/* Fade in and schedule the auto hide */
							volumeControl.clearAnimation();
							volumeControl.startAnimation(volumeControl.fadeInAnimation);
							volumeControl.postDelayed(volumeControl.hideRunnable, 3000L);
							volumeControl.hidden = false;
						}						
					}
				
				} else if (R.id.btnActionMore == id) {
					if (null != actionPopup) {
						actionPopup.showAnchored(buttonView);
					}
					
				} else if (R.id.btnActionAlarm == id) {
					if (null != actionPopup) {
						actionPopup.dismiss();
					}
					
					setAlarm();
					
				} else if (R.id.btnActionBuy == id) {
					if (null != actionPopup) {
						actionPopup.dismiss();
					}
					
					buyTrack();
				}
			}
		
			return false;
		}
	};
	
	
	/**
	 * Only user changes are forwarded. With the maximum of 100, a slider value of 37 gives 0.37,
	 * which is shown as 37 in the status notification and passed to setVolumeLevel.
	 */
	private VolumeControlInf.OnVolumeControlListener volumeListener = new VolumeControlInf.OnVolumeControlListener() {
		
		@Override
		public void onVolumeChange(int volume, boolean fromUser) {
			if (fromUser) {
				final float volumeLevel = (float)volume / (float) volumeControl.getMaxVolume();
				
				if (null != statusBar) {
					statusBar.setNotification(
							String.format(volumeLevelFormat, (int)(100 * volumeLevel)).toUpperCase());
				}
				
				setVolumeLevel(volumeLevel);
			}
		}
		
	};
	
	
	private SeekView.OnSeekUpdateListener seekListener = new SeekView.OnSeekUpdateListener() {
		
		@Override
		public void onSeekPositionChanged(int positionMillis) {
			// Seek positions from the bar are in milliseconds and go straight to the base class.
			seekTo3(positionMillis);
		}
		
	};
	
	
	/**
	 * Starts MediaService with the playlist-play action and the tapped row index as
	 * "playlist_position", then records the call through traceCall. It uses the base class's
	 * activity field.
	 */
	private AdapterView.OnItemClickListener playlistItemClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final ActivityMain main = activity;
			Intent intent = new Intent(main, MediaService.class);
			intent.setAction("com.bravetro.xiialive.intent.action.PLAYLIST_PLAY");
			intent.putExtra("playlist_position", position);
			main.startService(intent);
			main.traceCall("playPlaylistItem()");
		};
	};
	
	
	/**
	 * Keeps the card title and the page dots in step with the page; onPageSelected indexes
	 * PAGE_TITLES, so page indexes must stay below its length.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int pageIndex) {
			if (null != titleView) {
				titleView.setText(PAGE_TITLES[pageIndex]);
			}
			
			pageSelector.setSelectedItem(pageIndex);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
	};
	
	
	
	/**
	 * Loading the format here makes it available before any view or volume event can use it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.volumeLevelFormat = getString(R.string.player_vol_level);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_player_classic_legacy, container, false);

		// With ads enabled the logo bar is hidden when the layout has one.
		if (AppConfig.isAdsEnabled()) {
			View logoBar = v.findViewById(R.id.logoBar);
			if (null != logoBar) {
				logoBar.setVisibility(View.GONE);
			}
		}
				
		/* Keep reference to page selector and drawer */
		pageSelector = (ActivePageView) v.findViewById(R.id.activePageSelector);
		menuDrawer = (CSlidingDrawer) v.findViewById(R.id.slidingMenuBarDrawer);

		
		final MenuBar menuBar = (MenuBar) v.findViewById(R.id.slidingMenuBar);
		if (null != menuBar) {
			// Menu items come from the main activity, and the base class's page field marks the
			// current one as selected.
			menuBar.setMenuItems(((ActivityMain) getActivity()).getMenuItems());
			menuBar.setSelected(page);
			menuBar.setOnMenuBarEventListener(menuListener);
		}
		
		
		liveIndicator = (ImageView) v.findViewById(R.id.tbLive);
		titleView = (TextView) v.findViewById(R.id.tvCardTitle);
		statusBar = (PlayerStatusBar) v.findViewById(R.id.statusBar);
		
		
		// Starts at volume 0; the real level arrives later through onVolumeChanged.
		VolumeControlInf volumeCtrl = (VolumeControlInf) v.findViewById(R.id.volumeControl);
		if (null != volumeCtrl) {
			volumeCtrl.setOnVolumeControlListener(volumeListener);
			volumeCtrl.setMaxVolume(100);
			volumeCtrl.setVolume(0);
			
			this.volumeControl = volumeCtrl;
		}
		
	
		CCompoundButton favCheck = (CCompoundButton) v.findViewById(R.id.btnActionFav);
		if (null != favCheck) {
			favCheck.setOnCheckedChangeListener(actionCheckListener);
			
			this.favButton = favCheck;
		}
		
		CCompoundButton tagCheck = (CCompoundButton) v.findViewById(R.id.btnActionTag);
		if (null != tagCheck) {
			tagCheck.setOnCheckedChangeListener(actionCheckListener);
			
			this.tagButton = tagCheck;
		}

		
		CCompoundButton volCheck = (CCompoundButton) v.findViewById(R.id.btnActionVol);
		if (null != volCheck) {
			volCheck.setOnCheckedChangeListener(actionCheckListener);
		}
		
		
		// Two layout variants follow. With an action bar, its listener covers its buttons. Without
		// one, the share and more buttons must exist (they are not null-checked) and the overflow
		// popup is built.
		PlayerActionBar actionBar = (PlayerActionBar) v.findViewById(R.id.actionBar);
		if (null != actionBar) {
			actionBar.setOnCheckedChangeListener(actionCheckListener);
			
			this.actionBar = actionBar;
			
			// A missing or GONE inline control means volume is adjusted through a popup built
			// here.
			if (null == volumeCtrl || View.GONE == volumeCtrl.getVisibility()) {
				/* No inline volume control, fall back to the volume popup */
				volumePopup = new VolumeControlPopup(getActivity());
				
				volumeCtrl = volumePopup.volumeControl;
				volumeCtrl.setOnVolumeControlListener(volumeListener);
				volumeCtrl.setMaxVolume(100);
				volumeCtrl.setVolume(0);
				
				this.volumeControl = volumeCtrl;
			}
			
		} else {
			CCompoundButton shareCheck = (CCompoundButton) v.findViewById(R.id.btnActionShare);
			shareCheck.setOnCheckedChangeListener(actionCheckListener);
			this.shareButton = shareCheck;

			
			CCompoundButton moreCheck = (CCompoundButton) v.findViewById(R.id.btnActionMore);
			moreCheck.setOnCheckedChangeListener(actionCheckListener);
			
			
			final Resources r = getResources();
			// Every popup row gets the action bar's item height and full width.
			final int itemHeight = r.getDimensionPixelSize(R.dimen.player_action_bar_item_height);
			
			actionPopup = new PlayerMorePopup(getActivity());
			// These four buttons exist only in this branch; setActionChecked and setActionEnabled
			// use them directly whenever actionBar is null.
			sleepTimerButton = PlayerActionBar.createActionButton(getActivity(), R.id.btnActionSleepTimer, actionCheckListener);
			alarmButton = PlayerActionBar.createActionButton(getActivity(), R.id.btnActionAlarm, actionCheckListener);
			eqButton = PlayerActionBar.createActionButton(getActivity(), R.id.btnActionEq, actionCheckListener);
			buyButton = PlayerActionBar.createActionButton(getActivity(), R.id.btnActionBuy, actionCheckListener);
			
			actionPopup.addButton(sleepTimerButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			actionPopup.addButton(alarmButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			actionPopup.addButton(eqButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			actionPopup.addButton(buyButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
		}
		
		
		// The playback-button variant needs the time and state text views. The other variant
		// requires a seek view plus play, stop, previous and next buttons, none of which are
		// null-checked.
		PlaybackButton playback = (PlaybackButton) v.findViewById(R.id.btnPlayback);
		if (null != playback) {
			timeView = (TextView) v.findViewById(R.id.tvPlaybackTime);
			stateView = (TextView) v.findViewById(R.id.tvPlaybackState);
			
			playback.setOnClickListener(clickListener);
			playback.resetToPlay();
			
			this.playbackButton = playback;
			
		} else {
			SeekView seek = (SeekView) v.findViewById(R.id.seekView);
			// Passes a position gap of zero to the seek view.
			seek.setPositionGap(0);
			seek.setOnSeekUpdateListener(seekListener);
			this.seekView = seek;
			
			
			ImageButton playBtn = (ImageButton) v.findViewById(R.id.btnPlayerPlay);
			playBtn.setOnClickListener(clickListener);
			this.playButton = playBtn;
			
			v.findViewById(R.id.btnPlayerStop).setOnClickListener(clickListener);
			v.findViewById(R.id.btnPlayerPrev).setOnClickListener(clickListener);
			v.findViewById(R.id.btnPlayerNext).setOnClickListener(clickListener);
			
		}
		
	
		// Every layout must have the live indicator; onPlaybackStateChanged toggles its selected
		// state.
		liveIndicator.setClickable(false);
		liveIndicator.setSelected(false);
		
		
		mediaInfoCard = new MediaInfoCard();
		playlistCard = new PlaylistCard(getActivity().getApplicationContext());
		// Stored on the card so instantiateItem can attach it when the playlist page is built.
		playlistCard.itemClickListener = playlistItemClickListener;
		if (null != playlistCard.listView) {
			playlistCard.listView.setOnItemClickListener(playlistItemClickListener);
		}
		
		final PlayerViewPager playerPager = (PlayerViewPager) v.findViewById(R.id.vpSmartPlayer);
		// Must come after pageSelector is assigned, because the adapter constructor sets its item
		// count.
		playerPager.setAdapter(new CardsAdapter(playerPager));
		playerPager.setOnPageChangeListener(pageChangeListener);
		
		if (null != titleView) {
			titleView.setText(PAGE_TITLES[0]);
		}
		
		// Initialises the time display; with 0 ms the text view variant reads "000S".
		onPositionChanged(0, 0);
		
		// Disable the FAV, TAG, SHARE and BUY buttons by default
		setActionEnabled(R.id.btnActionFav, false);
		setActionEnabled(R.id.btnActionTag, false);
		setActionEnabled(R.id.btnActionShare, false);
		setActionEnabled(R.id.btnActionBuy, false);
		
		return v;
	}

	
	@Override
	public void onStop() {
		super.onStop();
		
		if (null != volumePopup) {
			volumePopup.dismiss();
		}
		
		if (null != actionPopup) {
			actionPopup.dismiss();
		}
	}
	
	
	/**
	 * Ignored while the fragment is detached. Unlike setActionEnabled, the direct fav and tag
	 * buttons do not return early, so the action bar's state map is updated for them too.
	 */
	private void setActionChecked(final int action, final boolean isChecked) {
		if (!isAdded()) {
			return;
		}
		
		if (R.id.btnActionFav == action) {
			if (null != favButton) {
				favButton.setChecked(isChecked);
			}
		} else if (R.id.btnActionTag == action) {
			if (null != tagButton) {
				tagButton.setChecked(isChecked);
			}
		}
		
		if (null != actionBar) {
			/* Remember the state so buttons created later pick it up */
			PlayerActionBar.ActionState state = actionBar.actionStates.get(action);
			// An existing entry updates its button if one is bound; otherwise a new entry is
			// stored so the value is not lost.
			if (null != state) {
				if (null != state.button) {
					state.button.setChecked(isChecked);
				}
			} else {
				state = new PlayerActionBar.ActionState();
				actionBar.actionStates.put(action, state);
			}
			state.checked = isChecked;
			
		} else if (R.id.btnActionSleepTimer == action) {
			sleepTimerButton.setChecked(isChecked);
			
		} else if (R.id.btnActionAlarm == action) {
			alarmButton.setChecked(isChecked);
			
		} else if (R.id.btnActionEq == action) {
			eqButton.setChecked(isChecked);
			
		} else if (R.id.btnActionBuy == action) {
			buyButton.setChecked(isChecked);
		}
	}
	
	
	/**
	 * No attach check here. The direct fav and tag buttons return early, so the action bar's map
	 * is not touched for them when those buttons exist.
	 */
	private void setActionEnabled(final int action, final boolean isEnabled) {
		if (R.id.btnActionFav == action) {
			if (null != favButton) {
				favButton.setEnabled(isEnabled);
				return;
			}
			
		} else if (R.id.btnActionTag == action) {
			if (null != tagButton) {
				tagButton.setEnabled(isEnabled);
				return;
			}
		}
		
		if (null != actionBar) {
			/* Remember the state so buttons created later pick it up */
			PlayerActionBar.ActionState state = actionBar.actionStates.get(action);
			if (null != state) {
				if (null != state.button) {
					state.button.setEnabled(isEnabled);
				}
			} else {
				state = new PlayerActionBar.ActionState();
				actionBar.actionStates.put(action, state);
			}
			state.enabled = isEnabled;
			
		} else if (R.id.btnActionShare == action) {
			// The share button exists only in the layout without an action bar, which is the only
			// way to reach this branch.
			shareButton.setEnabled(isEnabled);
			
		} else if (R.id.btnActionSleepTimer == action) {
			sleepTimerButton.setEnabled(isEnabled);
			
		} else if (R.id.btnActionAlarm == action) {
			alarmButton.setEnabled(isEnabled);
			
		} else if (R.id.btnActionEq == action) {
			eqButton.setEnabled(isEnabled);
			
		} else if (R.id.btnActionBuy == action) {
			buyButton.setEnabled(isEnabled);
		}
	}
	
	
	/**
	 * Switches the play button's drawable level between 1 and 0; only the seek-bar layout has this
	 * button.
	 */
	private void setInfoVisible(boolean visible) {
		if (null != playButton) {
			playButton.setImageLevel(visible ? 1 : 0);
		}
	}

	
	/**
	 * Missing item info clears the content detail to null and zeros and sets the seek maximum to
	 * 0. The long duration is cast to int milliseconds, and the playlist is redrawn only when its
	 * list view exists.
	 */
	@Override
	public void onMediaInfoChanged(MediaInfo mediaInfo) {
		mediaInfoCard.setMediaTitle(mediaInfo.resolvedMediaTitle);
		
		if (null != mediaInfo.mediaItemInfo) {			
			mediaInfoCard.setContentDetail(mediaInfo.mediaItemInfo.mime, mediaInfo.mediaItemInfo.bitrate,
					mediaInfo.mediaItemInfo.sampleRate, mediaInfo.mediaItemInfo.channels);
			
		} else {
			mediaInfoCard.setContentDetail(null, 0, 0, 0);
		}
		
		if (null != seekView) {
			seekView.setMaxPosition((int) (null != mediaInfo.mediaItemInfo ?  mediaInfo.mediaItemInfo.duration : 0));
		}
		
		playlistCard.currentPosition = mediaInfo.playlistPosition;
		if (null != playlistCard.listView) {
			playlistCard.adapter.notifyDataSetChanged();
		}
	}

	
	@Override
	public void onTrackInfoChanged(Bundle trackInfo) {
		final String title = trackInfo.getString("track");
		final String artist = trackInfo.getString("artist");
		
		mediaInfoCard.setTrackInfo(artist, title);
		
		// Buy is enabled from the base class's hasTrack field as it stands at this call.
		setActionEnabled(R.id.btnActionBuy, hasTrack);
	}

	
	/**
	 * The list contents are replaced, not merged; a null playlist leaves it empty.
	 */
	@Override
	public void onPlaylistChanged(ArrayList<PlaylistItem> playlist) {
		playlistCard.items.clear();
		if (null != playlist) {
			playlistCard.items.addAll(playlist);
		}
		playlistCard.adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Type 1 cue points become normal markers and type 2 become error markers; other types are
	 * dropped. For example, a type 2 point at pts 90000 becomes an error marker at 90000. Both
	 * lists are always passed, so old markers are replaced.
	 */
	@Override
	public void onCuePointsChanged(List<CuePoint> cuePoints) {
		LinkedList<ListPosition> cues = new LinkedList<ListPosition>();
		LinkedList<ListPosition> errors = new LinkedList<ListPosition>();
		
		if (null != cuePoints) {
			for (CuePoint cuePoint : cuePoints) {
				if (1 == cuePoint.type) {
					cues.add(new ListPosition(0, (int) cuePoint.pts, 0));
					
				} else if (2 == cuePoint.type) {
					errors.add(new ListPosition(0, (int) cuePoint.pts, 0));
				}
			}
		}
		
		if (null != seekView) {
			seekView.setCuePoints(cues);
			seekView.setErrorCuePoints(errors);
		}
	}

	
	@Override
	public void onPlaybackStateChanged(int stateCode, String stateLabel) {
		// State 1: the playback button, if marked playing, is cleared and given the stop skin; the
		// play-button layout shows info and selects play. State 2 hides info but keeps play
		// selected. Any other code resets to the play look, and the live indicator is lit only for
		// 1 and 2.
		if (1 == stateCode) { 
			if (null != playbackButton) {
				if (playbackButton.playing) {
					playbackButton.playing = false;
					playbackButton.setBackgroundResource(R.drawable.btn_player_stop_skin_orig);
				}
			} else {
				setInfoVisible(true);
				if (null != playButton) {
					playButton.setSelected(true);
				}
			}
			
			liveIndicator.setSelected(true);
			
		} else if (2 == stateCode) {
			setInfoVisible(false);
			if (null != playButton) {
				playButton.setSelected(true);
			}
			
			liveIndicator.setSelected(true);
			
		} else {
			if (null != playbackButton) {
				playbackButton.resetToPlay();
			} else {
				setInfoVisible(false);
				if (null != playButton) {
					playButton.setSelected(false);
				}
			}
			
			liveIndicator.setSelected(false);
		}
		
		// Uppercased with the default locale; a null label stays null.
		final String status = null != stateLabel ? stateLabel.toUpperCase() : null;
		
		if (null != statusBar) {
			statusBar.setStatus(status);
		} else {
			// Without a status bar the state text view from the playback-button layout must exist.
			stateView.setText(status);
		}
	}

	
	@Override
	public void onPositionChanged(long millis, long duration) {
		if (null != seekView) {
			boolean shouldUpdate = false;
			// The non-short-circuit |= makes both progress values update even when the first
			// reports a change; bounds are recomputed only if either changed.
			shouldUpdate |= seekView.updateProgress2((int) duration);
			shouldUpdate |= seekView.updateProgress1((int) millis);
			if (shouldUpdate) {
				seekView.updateBounds();
			}
		}
		
		if (null != statusBar) {
			statusBar.positionView.setText(TextFormat.formatDuration(millis, true));
			
		} else {
			// Under a minute shows seconds, otherwise whole minutes: 45000 ms gives "045S", 125000
			// ms gives 125 s, 2 min, "002M". A value of -1 shows "000S".
			String unit = "S";
			String label = "000";
	
			if (-1 != millis) {
				final long seconds = (millis / 1000);
				if (60 > seconds) {
					label = TIME_FORMAT.format(seconds);
					
				} else {
					label = TIME_FORMAT.format(seconds / 60);
					unit = "M";
				}
			}
				
			final SpannableString timespan = new SpannableString(label + unit);
			
			int len = timespan.length();
			// Halves the size of the last character only, which is the unit letter.
			timespan.setSpan(new AbsoluteSizeSpan((int)timeView.getTextSize() / 2), len -1, len, 0);
			timeView.setText(timespan, TextView.BufferType.SPANNABLE);
		}
	}
	
	
	@Override
	public void onTagStateChanged(int state) {
		// State 1 checks the tag button, -1 disables it, and any other value leaves it enabled and
		// unchecked.
		final boolean tagState = 1 == state;
		
		setActionChecked(R.id.btnActionTag, tagState);
		setActionEnabled(R.id.btnActionTag, -1 != state);
	}

	
	@Override
	public void onFavoriteStateChanged(int state, boolean hasAlarm) {
		final boolean favState = 1 == state;
		final boolean enabled = -1 != state;
		
		// The alarm button follows the favorite's enabled state and is checked from hasAlarm; the
		// favorite uses the same 1 and -1 codes as the tag.
		setActionChecked(R.id.btnActionAlarm, hasAlarm);
		setActionEnabled(R.id.btnActionAlarm, enabled);
		
		setActionChecked(R.id.btnActionFav, favState);
		setActionEnabled(R.id.btnActionFav, enabled);
	}

	
	@Override
	public void onVolumeChanged(float volume) {
		if (null != volumeControl) {
			// Converts the 0 to 1 fraction to the control's 0 to 100 scale with truncation, so 0.5
			// gives 50 and 0.999 gives 99.
			volumeControl.setVolume((int)(volume * 100));
		}
	}

	
	@Override
	public void onSleepTimerChanged(boolean enabled) {
		setActionChecked(R.id.btnActionSleepTimer, enabled);
	}
	
	
	@Override
	public void onLoadingChanged(boolean loading) {
		// The equalizer button's checked state follows the loading flag.
		setActionChecked(R.id.btnActionEq, loading);
	}

	
	@Override
	public void onInfoAvailable(boolean available) {
		// Share is usable only while the player reports info as available.
		setActionEnabled(R.id.btnActionShare, available);
	}
}
