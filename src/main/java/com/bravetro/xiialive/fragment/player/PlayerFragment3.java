/*
 * Drives a media player screen: it shows station and track text, technical stream details,
 * playback status, position, volume and artwork, and it sends button, seek and volume input back
 * to the player methods it inherits. Playback events arrive through the on...Changed overrides,
 * which update views found in onCreateView, so onCreateView must run before any of them. Artwork
 * is fetched asynchronously with the shared ImageLoader, and two listeners pass the results to
 * showStationArt2 and showSongArt2. Those two methods share stationBitmap and artMode, which
 * decide whether station or song art is on screen. Portrait and landscape layouts have different
 * views, and isLandscape records which one was inflated.
 */
package com.bravetro.xiialive.fragment.player;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.android.DroidLiveLite.R;
import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.drawables.CenteredBitmapDrawable;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.widget.ArtworkView;
import com.bravetro.xiialive.widget.CSlidingDrawer;
import com.bravetro.xiialive.widget.ExTextView;
import com.bravetro.xiialive.widget.PlayerCollapseLayout;
import com.bravetro.xiialive.widget.Seek2View;
import com.bravetro.xiialive.widget.TickerView;
import com.bravetro.xiialive.widget.VolumeView;
import com.bravetro.xiialive.widget.menubar.MenuBar;
import com.bravetro.xiialive.widget.menubar.MenuItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Depends on inherited members such as activity, handler, page and the playback and favorite
 * actions. This class only wires them to widgets.
 */
public final class PlayerFragment3 extends PlayerFragment
{
    /**
     * Called when a player UI button is clicked.
     */
    private final OnClickListener buttonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Views share this one listener and are told apart by resource id, so any new button
            // must get its own branch here.
            final int id = v.getId();
            if (R.id.btnPlay == id || R.id.btnPlay2 == id) {
                // When playing, the button toggles between pause and resume. When not playing at
                // all, it always resumes, so one button serves as both play and pause.
                if (activity.isPlaying2()) {
                    if (activity.isPaused2()) {
                        resumePlayback();
                    } else {
                        pausePlayback();
                    }
                } else {
                    resumePlayback();
                }
            } else if (R.id.btnStop == id || R.id.btnStop2 == id) {
                stopPlayback(false);
            } else if (R.id.btnPrev == id) {
                skipPrevious();
            } else if (R.id.btnNext == id) {
                skipNext();
            } else if (R.id.btnCollapsePlayerControls == id) {
                // Saves the preference before changing the layout, so the collapsed state comes
                // back the next time the view is created.
                AppPrefs.setPlayerCollapsed(true);
                playerLayout.setPlayerCollapsed(true);
            } else if (R.id.btnExpandPlayerControls == id) {
                AppPrefs.setPlayerCollapsed(false);
                playerLayout.setPlayerExpanded(true);
            } else if (R.id.btnActionFavSong == id) {
                // State 0 adds a tag and state 1 removes it. Any other value, such as the -1 that
                // disables the button in onTagStateChanged, does nothing.
                final int songTagState = handler.tagState;
                if (songTagState == 0) {
                    addSongTag();
                } else if (1 == songTagState) {
                    removeSongTag();
                }
            } else if (R.id.btnActionFavStation == id) {
                // Same rule as the song tag: 0 adds the station favorite, 1 removes it, and other
                // states are ignored.
                final int favStationState = handler.favoriteState;
                if (favStationState == 0) {
                    addStationFavorite();
                } else if (1 == favStationState) {
                    removeStationFavorite();
                }
            } else if (R.id.btnActionShare == id) {
                shareStation();
            } else if (R.id.btnActionEq == id) {
                showEqualizer();
            } else if (R.id.btnActionSleepTimer == id) {
                showSleepTimer();
            } else if (R.id.btnActionAlarm == id) {
                setAlarm();
            }
        }
    };
    /**
     * Called when the volume bar's progress changes.
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // no-op
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // no-op
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only changes made by the user are forwarded. Progress set from code in
            // onVolumeChanged must not loop back into setVolumeLevel. The bar works in 0 to 100,
            // so 75 becomes 0.75.
            if (fromUser) {
                setVolumeLevel(progress / 100f);
            }
        }
    };
    /**
     * Called when playback position seek state changes.
     */
    private final Seek2View.SeekListener seekListener = new Seek2View.SeekListener()
    {
        @Override
        public void onSeek(long position)
        {
            // Narrows the long position to int. Values beyond Integer.MAX_VALUE wrap around.
            seekTo3((int) position);
        }
    };

    /**
     * Writes the collapse preference only when the change was animated. Restoring the layout in
     * onCreateView passes false to the layout calls.
     */
    private PlayerCollapseLayout.PlayerCollapseListener collapseListener = new PlayerCollapseLayout.PlayerCollapseListener()
    {
        @Override
        public void onExpand(boolean animated)
        {
            if (animated)
            {
                AppPrefs.setPlayerCollapsed(false);
            }
        }

        @Override
        public void onCollapse(boolean animated)
        {
            if (animated)
            {
                AppPrefs.setPlayerCollapsed(true);
            }
        }
    };

    /**
     * Called when a scrollable TextView enables or disable marquee effect.
     */
    ExTextView.OnMarqueeToggleListener marqueeListener = new ExTextView.OnMarqueeToggleListener()
    {
        @Override
        public void onMarqueeToggled(View v, boolean enabled)
        {
            // Stays null for views other than the two titles, so only those two save a preference
            // and show a toast.
            String msg = null;
            final int id = v.getId();
            if (R.id.songTitle1 == id) {
                // The title view's flag is stored as the title marquee preference. onCreateView
                // reads it back as the first element of getMarqueeFlags.
                AppPrefs.setTitleMarquee(enabled);
                msg = "Title text scrolling has been "
                        + (enabled ? "enabled." : "disabled.");
            } else if (R.id.mediaTitle1 == id) {
                AppPrefs.setSubTitleMarquee(enabled);
                msg = "Song text scrolling has been "
                        + (enabled ? "enabled." : "disabled.");
            }
            
            if (msg != null) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Used only in landscape, where the sliding menu bar exists.
     */
    private MenuBar.OnMenuBarEventListener menuListener = new MenuBar.OnMenuBarEventListener()
    {
        @Override
        public void onMenuItemClick(MenuItem item)
        {
            // Closes the drawer before switching pages, so it is not left open over the new page.
            menuDrawer.close();
            ActivityMain activity = (ActivityMain) getActivity();
            // getActivity can be null once the fragment is detached, and then the click only
            // closes the drawer.
            if (activity != null)
            {
                activity.showPageWithExtras(item.iconResId, item.badgeCount, true);
            }
        }
        
        @Override
        public boolean onMenuItemLongClick(MenuItem item)
        {
            return false;
        }
    };

    /**
     * Views below are assigned in onCreateView. Some exist only in one orientation and stay null
     * in the other: playerLayout, secondaryPlayButton, expandControlsButton and artworkBackground.
     */
    private CSlidingDrawer menuDrawer;
    private PlayerCollapseLayout playerLayout;
    private View expandControlsButton;
    private ImageButton playButton, secondaryPlayButton;
    private ImageView artworkBackground;
    private TickerView tickerView;
    private ArtworkView artwork;
    private TextView artistView;
    private TextView statusView, mediaSubtitleView;
    private ExTextView songTitleView, mediaTitleView;
    private View songInfoView;
    private TextView playbackTime;
    private VolumeView volumeView;
    private Seek2View seekView;
    private ImageButton favSongButton, favStationButton, shareButton, equalizerButton,
            sleepTimerButton, alarmButton;
    private String stationName;
    private String artistName;
    private String trackName;
    /**
     * The pattern forces two integer digits and one decimal, so 44100 Hz gives "44.1" and 8000 Hz
     * gives "08.0".
     */
    private DecimalFormat sampleRateFormat = new DecimalFormat("00.0");

    /**
     * The last artwork URLs requested. onTrackInfoChanged compares new URLs against them to skip
     * reloading unchanged art.
     */
    private String stationArtUrl, songArtUrl;
    /**
     * The latest station bitmap, kept so station art can come back when song art is cleared.
     */
    private Bitmap stationBitmap;
    /**
     * 0 means station art owns the artwork view and 1 means song art does. showSongArt2 sets it
     * and showStationArt2 reads it.
     */
    private int artMode;
    private boolean isLandscape;

    public PlayerFragment3()
    {
        // Images are cached in memory and on disk, so repeated URLs across track changes load
        // without a new download.
        final DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);
        // RGB_565 uses two bytes per pixel instead of four and drops the alpha channel, which
        // halves bitmap memory.
        final DisplayImageOptions.Builder configuredBuilder = displayOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        // The displayer does nothing, so loaded bitmaps reach the screen only through the two art
        // listeners.
        configuredBuilder.displayer(new EmptyLoadingListener());
        displayOptions = configuredBuilder.build();
    }

    @Override
    public void onMediaInfoChanged(MediaInfo info)
    {
        // Empty titles are stored as null so later null checks cover both cases. The ticker still
        // gets the raw value.
        stationName = CsvUtil.isNullOrEmpty(info.resolvedMediaTitle) ? null : info.resolvedMediaTitle;

        mediaTitleView.setText(stationName != null ? stationName : "");
        if (tickerView != null) {
            tickerView.setStationName(info.resolvedMediaTitle);
        }

        // Without item details, the subtitle, position and seek range are cleared, so values from
        // the previous media do not remain.
        if (info.mediaItemInfo == null) {
            mediaSubtitleView.setText("");
            seekView.setPosition(0, 0);
            seekView.setMaxProgress(0);
        } else {
            // Each unknown value becomes null. For example, bitrate 128, sampleRate 44100 and
            // channels 2 give "128kbps", "44.1kHz" and "2ch", plus a format name when a MIME type
            // is present.
            String[] subsText = {
                (info.mediaItemInfo.bitrate > 0 ? info.mediaItemInfo.bitrate + "kbps" : null),
                (CsvUtil.isNullOrEmpty(info.mediaItemInfo.mime) ? null : MediaTypes.formatName(info.mediaItemInfo.mime)),
                (info.mediaItemInfo.sampleRate > 0 ? sampleRateFormat.format(info.mediaItemInfo.sampleRate / 1000d) + "kHz" : null),
                (info.mediaItemInfo.channels > 0 ? info.mediaItemInfo.channels + "ch" : null),
            };
            mediaSubtitleView.setText(TextFormat.joinNonEmpty(subsText));
            seekView.setMaxProgress(info.mediaItemInfo.duration);
        }
    }

    @Override
    public void onTrackInfoChanged(Bundle bundle)
    {
        String track = bundle.getString("track");
        String artist = bundle.getString("artist");
        String songArtworkUrl = bundle.getString("song_artwork_url");
        String stationArtworkUrl = bundle.getString("station_artwork_url");

        // Empty strings are treated as missing, the same as null.
        artistName = CsvUtil.isNullOrEmpty(artist) ? null : artist;
        trackName = CsvUtil.isNullOrEmpty(track) ? null : track;
        
        // With no track but an artist, the artist moves into the title line and the second line is
        // hidden. With neither, the whole song block is hidden.
        if (trackName == null) {
            if (artistName == null) {
                songInfoView.setVisibility(View.GONE);
            } else {
                songTitleView.setText(artistName);
                artistView.setVisibility(View.GONE);
                songInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            songTitleView.setText(trackName);
            if (artistName == null) {
                artistView.setVisibility(View.GONE);
            } else {
                artistView.setText(artistName);
                artistView.setVisibility(View.VISIBLE);
            }
            songInfoView.setVisibility(View.VISIBLE);
        }
        
        if (tickerView != null) {
            // Built from the raw bundle values, not the normalized fields.
            tickerView.setNowPlaying(
                    TrackInfo.joinNonEmpty(artist, track, ""));
        }
        
        new StringBuilder("stationArtworkUrl=").append(stationArtworkUrl).append(" songArtworkUrl=").append(songArtworkUrl);
        
        boolean albumArtEnabled;
        ActivityMain activity = (ActivityMain) getActivity();
        if (activity == null) {
            // default to enabled when activity is not accessible.
            albumArtEnabled = true;
        } else {
            albumArtEnabled = activity.albumArtEnabled;
        }
        
        // When the URL changes, the old art is cleared at once, even if the new URL is null or
        // album art is off. A late failed load therefore never leaves stale art on screen.
        if (!CsvUtil.equalsNullSafe(stationArtUrl, stationArtworkUrl)) {
            stationArtUrl = stationArtworkUrl;
            // Clearing first also updates stationBitmap, so a later song art fallback will not
            // bring back the previous station's image.
            showStationArt2(null);
            if (albumArtEnabled) {
                if (stationArtworkUrl != null) {
                    ImageLoader.getInstance().loadImage(stationArtworkUrl, displayOptions, stationArtListener);
                }
            }
        }
        
        if (!CsvUtil.equalsNullSafe(songArtUrl, songArtworkUrl)) {
            songArtUrl = songArtworkUrl;
            // Clearing song art sets artMode back to 0 and redraws the cached station bitmap, if
            // song art was showing.
            showSongArt2(null);
            if (albumArtEnabled) {
                if (songArtworkUrl != null) {
                    ImageLoader.getInstance().loadImage(songArtworkUrl, displayOptions, songArtListener);
                }
            }
        }
    }

    @Override
    public void onPlaylistChanged(ArrayList<PlaylistItem> items)
    {
        // no-op
    }

    /**
     * Sets the list of cue points to indicate on the seek bar.
     *
     * @param points the list of {@link CuePoint}.
     */
    @Override
    public void onCuePointsChanged(List<CuePoint> points)
    {
        // Passes the list straight to the seek bar, which draws the markers.
        seekView.setCuePoints(points);
    }

    @Override
    public void onPlaybackStateChanged(int state, String message)
    {
        // States 0 and 2 both show image level 0 on the play button, and states 1 and 2 enable the
        // status, time and seek views. Unknown states leave the widgets as they are but still
        // update the message below.
        switch (state) {
            case 0:
                playbackTime.setEnabled(false);
                statusView.setEnabled(false);
                seekView.setEnabled(false);
                playButton.setImageLevel(0);
                // In landscape, the play button stays selected from onCreateView, so only portrait
                // changes its selection.
                if (!isLandscape) { playButton.setSelected(false); }
                // The secondary button exists only in portrait.
                if (secondaryPlayButton != null) { secondaryPlayButton.setImageLevel(0); }
                break;
            case 1:
                playbackTime.setEnabled(true);
                statusView.setEnabled(true);
                seekView.setEnabled(true);
                playButton.setImageLevel(1);
                if (!isLandscape) { playButton.setSelected(true); }
                if (secondaryPlayButton != null) { secondaryPlayButton.setImageLevel(1); }
                break;
            case 2:
                playbackTime.setEnabled(true);
                statusView.setEnabled(true);
                seekView.setEnabled(true);
                playButton.setImageLevel(0);
                if (!isLandscape) { playButton.setSelected(false); }
                if (secondaryPlayButton != null) { secondaryPlayButton.setImageLevel(0); }
                break;
            default:
                break;
        }
        
        if (message != null)
        {
            // Uses the device locale for upper-casing, and a null message clears the status text.
            statusView.setText(message.toUpperCase(Locale.getDefault()));
        }
        else
        {
            statusView.setText("");
        }
    }

    /**
     * The seek bar gets both values because duration can change during playback.
     */
    @Override
    public void onPositionChanged(long currentMs, long durationMs)
    {
        // seek/progress/duration
        seekView.setPosition(currentMs, durationMs);
        
        // time
        playbackTime.setText(TextFormat.formatDuration(currentMs, true));
    }

    /**
     * -1 disables the button. 0 shows it selected, and a click then adds a tag. 1 shows it
     * unselected, and a click removes the tag.
     */
    @Override
    public void onTagStateChanged(int state)
    {
        // favorite song button
        favSongButton.setEnabled(-1 != state);
        favSongButton.setSelected(0 == state);
    }

    /**
     * Uses the same -1, 0 and 1 rule as onTagStateChanged, plus the alarm indicator.
     */
    @Override
    public void onFavoriteStateChanged(int state, boolean alarmSet)
    {
        // favorite icon
        favStationButton.setEnabled(-1 != state);
        favStationButton.setSelected(0 == state);

        // alarm icon
        alarmButton.setSelected(alarmSet);
    }

    @Override
    public void onVolumeChanged(float volume)
    {
        // Rounds to the bar's 0 to 100 scale, so 0.754 gives 75.
        if (volumeView != null) {
            volumeView.setProgress(Math.round(volume * 100));
        }
    }

    @Override
    public void onSleepTimerChanged(boolean running)
    {
        sleepTimerButton.setSelected(running);
    }

    /**
     * The equalizer button's selected state follows the loading flag, not the equalizer itself.
     */
    @Override
    public void onLoadingChanged(boolean loading)
    {
        // EQ button
        equalizerButton.setSelected(loading);
    }

    /**
     * Enables or disables the share button to match availability.
     */
    @Override
    public void onInfoAvailable(boolean available)
    {
        shareButton.setEnabled(available);
    }

    private void showStationArt2(Bitmap bitmap)
    {
        new StringBuilder("showStationArt() -> bitmap=").append(bitmap);
        
        // The bitmap is stored even when song art hides it, so showSongArt2 can restore it later.
        stationBitmap = bitmap;
        
        // In song art mode, station images are only cached and not drawn.
        if (0 == artMode)
        {
            // A null bitmap clears the drawable. What the view shows then depends on the default
            // drawable set in onCreateView.
            artwork.setImageDrawable(bitmap != null ? new CenteredBitmapDrawable(getResources(), bitmap, -1) : null);
            // Fades the new artwork in over 350 ms.
            FadeInBitmapDisplayer.animate(artwork, 350);
            // The background view exists only in the landscape layout.
            if (artworkBackground != null)
                artworkBackground.setImageDrawable(bitmap != null ? new CenteredBitmapDrawable(getResources(), bitmap, -1) :
                        null);
        }
    }
    
    private void showSongArt2(Bitmap bitmap)
    {
        new StringBuilder("showSongArt() -> bitmap=").append(bitmap);
        
        // A null bitmap only matters when song art is showing. It then returns to station mode and
        // redraws the cached station bitmap.
        if (bitmap == null)
        {
            if (1 == artMode)
            {
                artMode = 0;
                showStationArt2(stationBitmap);
            }
        }
        else
        {
            // Switching to mode 1 makes later station loads update only the cache until song art
            // is cleared.
            artMode = 1;
            artwork.setImageDrawable(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
            FadeInBitmapDisplayer.animate(artwork, 350);
            if (artworkBackground != null)
                artworkBackground.setImageDrawable(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
        }
    }

    /**
     * Listeners can finish after the fragment is detached. isAdded stops them from touching
     * resources or views in that case.
     */
    final class StationArtListener extends SimpleImageLoadingListener
    {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
        {
            if (isAdded())
            {
                showStationArt2(bitmap);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            if (isAdded())
            {
                // A failed load counts as no station art and clears stationBitmap.
                showStationArt2(null);
            }
        }
    }

    final class SongArtListener extends SimpleImageLoadingListener
    {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
        {
            if (isAdded())
            {
                showSongArt2(bitmap);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            if (isAdded())
            {
                // fall back to the station art when no song art could be loaded
                if (stationBitmap == null && stationArtUrl != null)
                {
                    ImageLoader.getInstance().loadImage(stationArtUrl, displayOptions, stationArtListener);
                }
                else
                {
                    showSongArt2(null);
                }
            }
        }
    }

    /**
     * One instance of each listener is shared by every load request.
     */
    private final StationArtListener stationArtListener = new StationArtListener();
    private final SongArtListener songArtListener = new SongArtListener();

    private DisplayImageOptions displayOptions;
    /**
     * Passed as the displayer in the constructor. Its empty display method keeps the image loader
     * from drawing into any view.
     */
    public final class EmptyLoadingListener implements BitmapDisplayer
    {
        @Override
        public void display(Bitmap resBitmap, ImageAware imageAware, LoadedFrom result)
        {
            // no-op
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The same layout name serves both orientations, and the checks below assume the portrait
        // and landscape variants differ.
        View view = inflater.inflate(R.layout.frag_player_classic, container, false);

        menuDrawer = (CSlidingDrawer) view.findViewById(R.id.slidingMenuBarDrawer);

        songInfoView = view.findViewById(R.id.songInfo);
        songTitleView = (ExTextView) view.findViewById(R.id.songTitle1);
        artistView = (TextView) view.findViewById(R.id.songTitle2);
        mediaTitleView = (ExTextView) view.findViewById(R.id.mediaTitle1);
        mediaSubtitleView = (TextView) view.findViewById(R.id.mediaTitle2);
        tickerView = (TickerView) view.findViewById(R.id.tickerPlayerInfo);
        statusView = (TextView) view.findViewById(R.id.playbackStatus);
        playbackTime = (TextView) view.findViewById(R.id.playbackTime);
        volumeView = (VolumeView) view.findViewById(R.id.volume);
        seekView = (Seek2View) view.findViewById(R.id.seek);
        favSongButton = (ImageButton) view.findViewById(R.id.btnActionFavSong);
        favStationButton = (ImageButton) view.findViewById(R.id.btnActionFavStation);
        shareButton = (ImageButton) view.findViewById(R.id.btnActionShare);
        equalizerButton = (ImageButton) view.findViewById(R.id.btnActionEq);
        sleepTimerButton = (ImageButton) view.findViewById(R.id.btnActionSleepTimer);
        alarmButton = (ImageButton) view.findViewById(R.id.btnActionAlarm);
        playButton = (ImageButton) view.findViewById(R.id.btnPlay);
        artwork = (ArtworkView) view.findViewById(R.id.playerArt);
        // Sets the image the artwork view falls back to when its drawable is cleared.
        artwork.setDefaultImageDrawable(getResources().getDrawable(
                R.drawable.player_default_art_flat_light));
        View stopButton = view.findViewById(R.id.btnStop);
        View nextButton = view.findViewById(R.id.btnNext);

        // Only portrait sets up the collapsible panel, secondary controls, previous button and
        // volume listener. Landscape sets up the background art and sliding menu instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
            playerLayout = (PlayerCollapseLayout) view.findViewById(R.id.player);
            secondaryPlayButton = (ImageButton) view.findViewById(R.id.btnPlay2);
            expandControlsButton = view.findViewById(R.id.btnExpandPlayerControls);
            
            playerLayout.setOnPlayerCollapseListener(collapseListener);
            view.findViewById(R.id.btnCollapsePlayerControls).setOnClickListener(buttonClickListener);
            view.findViewById(R.id.btnPrev).setOnClickListener(buttonClickListener);
            expandControlsButton.setOnClickListener(buttonClickListener);
            
            // The secondary play and stop buttons are marked selected once here and are not
            // changed afterward.
            secondaryPlayButton.setSelected(true);
            secondaryPlayButton.setOnClickListener(buttonClickListener);
            View secondaryStopButton = view.findViewById(R.id.btnStop2);
            secondaryStopButton.setSelected(true);
            secondaryStopButton.setOnClickListener(buttonClickListener);

            volumeView.setOnSeekBarChangeListener(volumeChangeListener);

            // restore user's preference for the collapse state
            if (AppPrefs.isPlayerCollapsed()) {
                playerLayout.setPlayerCollapsed(false);
            } else {
                playerLayout.setPlayerExpanded(false);
            }
        } else {
            isLandscape = true;
            // this view is only evident in landscape orientation
            artworkBackground = (ImageView) view.findViewById(R.id.playerArtBg);
            final MenuBar menuBar = (MenuBar) view.findViewById(R.id.slidingMenuBar);
            // Assumes the hosting activity is ActivityMain. This cast throws if the fragment is
            // hosted anywhere else.
            menuBar.setMenuItems(((ActivityMain) getActivity()).getMenuItems());
            // Highlights the current page, using the page field from the superclass.
            menuBar.setSelected(page);
            menuBar.setOnMenuBarEventListener(menuListener);

            // In landscape these buttons stay selected permanently, which is why
            // onPlaybackStateChanged toggles selection only in portrait.
            stopButton.setSelected(true);
            playButton.setSelected(true);
            nextButton.setSelected(true);
        }

        // load the flag of whether the title and sub-title should be scrolled in marquee mode
        boolean[] marqueeFlags = AppPrefs.getMarqueeFlags();
        // The titles are made clickable, presumably so a tap can toggle marquee and fire
        // marqueeListener.
        songTitleView.setClickable(true);
        mediaTitleView.setClickable(true);
        songTitleView.setMarqueeEnabled(marqueeFlags[0]);
        mediaTitleView.setMarqueeEnabled(marqueeFlags[1]);
        songTitleView.setOnMarqueeToggleListener(marqueeListener);
        mediaTitleView.setOnMarqueeToggleListener(marqueeListener);

        seekView.setOnSeekListener(seekListener);

        // assign click listeners
        stopButton.setOnClickListener(buttonClickListener);
        playButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);

        favSongButton.setOnClickListener(buttonClickListener);
        favStationButton.setOnClickListener(buttonClickListener);
        shareButton.setOnClickListener(buttonClickListener);
        equalizerButton.setOnClickListener(buttonClickListener);
        sleepTimerButton.setOnClickListener(buttonClickListener);
        alarmButton.setOnClickListener(buttonClickListener);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Only delegates to the superclass and adds no behavior.
        super.setUserVisibleHint(isVisibleToUser);
    }
}
