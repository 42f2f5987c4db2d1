/*
 * Keeps a player screen in step with the playback state that ActivityMain holds, and keeps
 * favorite-song and favorite-station status in line with a content provider. Each public update
 * method checks that the fragment is added, stores the value and calls an abstract hook that
 * subclasses implement. onStart replays the activity's current state through those methods.
 * Favorite lookups and edits are queued to PlayerHandler on a HandlerThread made in onCreate, and
 * its results are posted back through uiHandler. PositionTicker polls the position every second,
 * while a sleep-timer receiver and two content observers, live from onStart to onStop, feed
 * outside changes back in.
 */
package com.bravetro.xiialive.fragment.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.ActivityBuyTrack;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.ActivityShare;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.EditAlarmActivity;
import com.bravetro.xiialive.PlayerListener;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.dialog.SleepTimerDialog;
import com.bravetro.xiialive.fragment.EqualizerFragment;
import com.bravetro.xiialive.fragment.PageFragment;
import com.bravetro.xiialive.prefs.AnalyticsEvents;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongs;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStations;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public abstract class PlayerFragment extends PageFragment {

	private static final String TAG = "FragPlayer";

	/**
	 * Last MediaInfo accepted by updateMediaInfo; shareStation reads its resolvedMediaTitle, and
	 * that title decides hasStation.
	 */
	protected MediaInfo mediaInfo;

	/**
	 * Last non-null track Bundle; its "track" and "artist" keys are read by updateTrackInfo,
	 * shareStation and buyTrack.
	 */
	protected Bundle trackInfo;

	/**
	 * May be null; requestStation reads it on the calling thread to copy item URLs into the
	 * station's tags.
	 */
	protected ArrayList<PlaylistItem> playlist;

	/**
	 * True when the resolved media title is non-empty; ORed with hasTrack to decide info
	 * visibility.
	 */
	protected boolean hasStation;

	/**
	 * True when either the track title or the artist is non-empty.
	 */
	protected boolean hasTrack;

	/**
	 * Last value passed to onInfoAvailable; starts false, so the hook first fires when info
	 * becomes available.
	 */
	protected boolean infoVisible;

	/**
	 * Bound to the constructing thread's looper; ticker runs, observer callbacks and PlayerHandler
	 * results all run here.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Created in onCreate, so updateMediaInfo, updateTrackInfo and the favorite actions need
	 * onCreate to have run.
	 */
	PlayerHandler handler;

	private PositionTicker ticker = new PositionTicker();

	private SleepTimerReceiver sleepReceiver = new SleepTimerReceiver();

	private SongObserver songObserver = new SongObserver(uiHandler);

	private StationObserver stationObserver = new StationObserver(uiHandler);

	ActivityMain activity;

	/**
	 * Null when the host does not implement PlayerListener, and setVolumeLevel then does nothing.
	 */
	private PlayerListener listener;

	/**
	 * Acquired on the main thread in onCreate, but used and released only on the PlayerHandler
	 * thread.
	 */
	private ContentProviderClient providerClient;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not an ActivityMain.
		this.activity = (ActivityMain) activity;
		if (activity instanceof PlayerListener) { 
			listener = (PlayerListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This thread's looper serves PlayerHandler until the runnable posted in onDestroy quits
		// it.
		HandlerThread thread = new HandlerThread("ActionHandler",  
				Process.THREAD_PRIORITY_DEFAULT);
		thread.start(); 
		handler = new PlayerHandler(thread.getLooper());
		final ContentResolver resolver = getActivity().getContentResolver();  
		// Null when no provider matches the URI; the favorite helpers then receive a null client.
		providerClient = resolver.acquireContentProviderClient(UserDataContract.baseUri);
	}

	@Override
	public void onStart() {
		// The calls below replay every value the activity holds, so a restarted fragment shows
		// current state without waiting for new events.
		super.onStart();

		// update media info
		updateMediaInfo(activity.mediaInfo);
		updateTrackInfo(activity.metadata);
		updatePlaylist(activity.playlistItems);
		updateCuePoints(activity.getCuePoints2());
		updatePlaybackState(activity.playbackState, activity.playbackMessage);
		updateVolume(activity.getVolume2());
		// Shows a zero position until the ticker, possibly started by the call above, delivers its
		// first tick about a second later.
		onPositionChanged(0, 0);
		onLoadingChanged(activity.isAudioFxsEnabled2());
		onSleepTimerChanged(activity.isSleepTimerEnabled2());

		// register broadcast receiver
		sleepReceiver.register(getActivity());

		// register db observers
		final ContentResolver resolver = getActivity().getContentResolver();
		// Passing true also reports changes to URIs beneath favoritesUri; callbacks arrive on
		// uiHandler.
		resolver.registerContentObserver(
				FavoriteSongs.favoritesUri, true, songObserver);
		resolver.registerContentObserver(
				FavoriteStations.favoritesUri, true, stationObserver);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops polling while not visible; the updatePlaybackState call in the next onStart
		// restarts it when playback is active.
		ticker.stopTicking();

		// Safe to call when not registered, since unregister swallows IllegalArgumentException.
		sleepReceiver.unregister(getActivity());

		// unregister db observers
		final ContentResolver resolver = getActivity().getContentResolver();
		resolver.unregisterContentObserver(songObserver);
		resolver.unregisterContentObserver(stationObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the client and quits the looper on the background thread, after any queued
		// favorite work there has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// release db client
				if (providerClient != null) {
					providerClient.release();
					providerClient = null;
				}
				// The runnable runs on the handler thread, so this is that thread's looper;
				// quitting it ends the thread once this message is done.
				Looper.myLooper().quit();
			}
		});
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// volume keys pressed - update ui
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					updateVolume(activity.getVolume2());
				}
			});
			break;
		}
		// The super result is returned, so volume keys are not consumed here.
		return super.onKeyDown(keyCode, event);
	}

	public abstract void onVolumeChanged(float currentVolume);

	public final void updateVolume(float currentVolume) {
		// Hooks reach the subclass only while the fragment is attached.
		if (!isAdded()) { 
			return;
		}
		onVolumeChanged(currentVolume);
	}

	@SuppressWarnings("unused")
	public final void updateMediaInfo(MediaInfo info) {
		if (info == null || !isAdded()) {
			return;
		}
		mediaInfo = info;
		hasStation = !CsvUtil.isNullOrEmpty(mediaInfo.resolvedMediaTitle);
		onMediaInfoChanged(info);
		setInfoVisible(hasStation || hasTrack);
		// Builds the station on this thread from mediaInfo and playlist, then queues the favorite
		// lookup.
		handler.requestStation(mediaInfo);
	}

	public abstract void onMediaInfoChanged(MediaInfo mediaInfo);

	@SuppressWarnings("unused")
	public final void updateTrackInfo(Bundle info) {
		if (info == null || !isAdded()) {
			return;
		}
		trackInfo = info;
		// The track Bundle uses "track" for the title; checkSong re-keys it as "title".
		final String title = info.getString("track"); 
		final String artist = info.getString("artist"); 
		// For example, a null title with artist "X" still gives hasTrack true.
		hasTrack = ((!CsvUtil.isNullOrEmpty(title)) || (!CsvUtil.isNullOrEmpty(artist)));
		onTrackInfoChanged(info);
		setInfoVisible(hasStation || hasTrack);
		// Queued even when both values are null; the lookup then runs with null title and artist.
		handler.checkSong(title, artist);
	}

	public abstract void onTrackInfoChanged(Bundle info);

	public final void updatePlaylist(ArrayList<PlaylistItem> items) {
		if (!isAdded()) {
			return;
		}
		// Stored as given, including null.
		playlist = items;
		onPlaylistChanged(playlist);
	}

	public abstract void onPlaylistChanged(ArrayList<PlaylistItem> playlist);

	public final void updateCuePoints(List<CuePoint> cues) {
		if (!isAdded()) {
			return;
		}
		onCuePointsChanged(cues);
	}

	public abstract void onCuePointsChanged(List<CuePoint> cues);

	public final void updatePlaybackState(int state, String message) {
		if (!isAdded()) {
			return;
		}
		// States 1, 2, 3, 7, 10, 11 and 12 give uiState 1 and state 6 gives 2, both with ticking
		// on. States 0 and 8 stop ticking and reset the view, and any other state reports 0
		// without touching the ticker. For example, state 8 with a null message stops the ticker,
		// shows position (0,0), clears cues and reports 0 with the stopped string.
		int uiState = 0;
		switch (state) { 
		case 1:
		case 2:
		case 3:
		case 7:
		case 10:
		case 11:
		case 12:
			ticker.startTicking();
			uiState = 1;
			break;

		case 6:
			ticker.startTicking();
			uiState = 2;
			break;

		case 0:
		case 8:
			ticker.stopTicking();
			onPositionChanged(0, 0);
			onCuePointsChanged(null);
			if (message == null) {
				message = getString(R.string.state_stopped);
			}
			break;
		} 
		onPlaybackStateChanged(uiState, message);
	}

	public abstract void onPlaybackStateChanged(int state, String message);

	public final void stopPlayback(boolean userAction) {
		activity.startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYBACK_STOP");
	}

	public final void pausePlayback() {
		activity.startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYBACK_PAUSE");
	}

	public final void resumePlayback() {
		activity.startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYBACK_RESUME");
	}

	public final void seekTo3(int offset) {
		final ActivityMain activity = this.activity;
		// Runs only with a bound service; each caught failure is logged under the ActivityMain tag
		// and not reported to the caller.
		if (activity.mediaService != null && activity.serviceBound) {
			try {
				activity.mediaService.seekTo(offset);
			} catch (DeadObjectException e) {
				Log.e("ActivityMain", "seekTo()", e);
			} catch (RemoteException e) {
				Log.e("ActivityMain", "seekTo()", e);
			} catch (IllegalArgumentException e) {
				Log.e("ActivityMain", "seekTo()", e);
			} catch (NullPointerException e) {
				Log.e("ActivityMain", "seekTo()", e);
			}
		}
	}

	public final void skipNext() {
		// A nextPrevAction of 1 steps through the playlist, and any other value steps through
		// favorites.
		switch (activity.nextPrevAction) {
		case 1:
			activity.startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYLIST_NEXT");
			break;

		default:
			activity.startPlaybackAction("com.bravetro.xiialive.intent.action.FAVORITE_NEXT");
			break;
		}
	}

	public final void skipPrevious() {
		switch (activity.nextPrevAction) {
		case 1:
			activity.startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYLIST_PREV");
			break;

		default:
			activity.startPlaybackAction("com.bravetro.xiialive.intent.action.FAVORITE_PREV");
			break;
		}
	}

	public final void setVolumeLevel(float currentVolume) {
		if (listener != null ) {
			listener.setVolumeLevel(currentVolume);
		}
	}

	public final void addStationFavorite() {
		AnalyticsEvents.logAddStation(getContext(), "player");
		// Works on the station cached by the last MSG_REQUEST_STATION; the outcome arrives through
		// onFavoriteStateChanged.
		handler.sendEmptyMessage(PlayerHandler.MSG_ADD_STATION);
	}

	public final void removeStationFavorite() {
		AnalyticsEvents.logRemoveStation(getContext(), "player");
		handler.sendEmptyMessage(PlayerHandler.MSG_REMOVE_STATION);
	}

	public abstract void onFavoriteStateChanged(
			int favoriteState, boolean changed);

	public final void addSongTag() {
		AnalyticsEvents.logAddSong(getContext(), "player");
		// Adds the song cached by the last MSG_CHECK_SONG; the outcome arrives through
		// onTagStateChanged.
		handler.sendEmptyMessage(PlayerHandler.MSG_ADD_SONG);
	}

	public final void removeSongTag() {
		AnalyticsEvents.logRemoveSong(getContext(), "player");
		handler.sendEmptyMessage(PlayerHandler.MSG_REMOVE_SONG);
	}

	public abstract void onTagStateChanged(int tagState);

	public final void showEqualizer() {
		// The equalizer fragment is offered only from API 9 up; older devices get a toast instead.
		if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
			final ActivityMain activity = this.activity;
			FragmentTransaction trans = 
					activity.getSupportFragmentManager().beginTransaction();
			// drop old dialog
			Fragment old = activity.getSupportFragmentManager()
					.findFragmentById(R.id.dialog_fragment);
			if (old != null) {
				trans.remove(old);
			}
			trans.addToBackStack((String) null);
			// attach new dialog
			trans.replace(R.id.dialog_fragment, new EqualizerFragment());

			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trans.addToBackStack((String) null);
			trans.commit();
		} else {
			final Toast toast = Toast.makeText(getActivity(), 
					R.string.toast_eq_not_supported, Toast.LENGTH_SHORT); 
			toast.show();
		}
	}

	public final void showSleepTimer() {
		activity.showDialogFragment(new SleepTimerDialog());
	}

	public abstract void onSleepTimerChanged(boolean sleepTimerIsRunning);

	public final void shareStation() {
		final Intent intent = new Intent(getActivity(), ActivityShare.class);
		// Missing media or track info just leaves those extras out of the share intent.
		if (mediaInfo != null) {
			intent.putExtra("station_name", mediaInfo.resolvedMediaTitle);
		}
		if (trackInfo != null) {
			intent.putExtra("song_title", trackInfo.getString("track"));
			intent.putExtra("song_artist", trackInfo.getString("artist"));
		}
		startActivity(intent);
	}

	public final void setAlarm() {
		// While stationChanged is false, the alarm editor opens for the cached station id, which
		// is 0 when no station is cached; otherwise the settings page opens.
		if (!handler.stationChanged) {
			startActivity(EditAlarmActivity.newStationIntent(getActivity(), 
					handler.getStationId2()));
		} else {
			activity.showSettingsPage();
		}
	}

	public final void buyTrack() {
		// Does nothing until a track Bundle has been received.
		if (trackInfo != null) {
			ActivityBuyTrack.start(getActivity(), 
					trackInfo.getString("artist"),
					trackInfo.getString("track"));
		}
	}

	public abstract void onPositionChanged(long seekPosition, 
			long trackDuration);

	public abstract void onLoadingChanged(boolean isLoading);

	private void setInfoVisible(boolean visible) {
		// Fires the hook only on a change, so repeated updates with the same visibility stay
		// silent.
		if (infoVisible != visible) {
			infoVisible = visible;
			onInfoAvailable(infoVisible);
		}
	}
	public abstract void onInfoAvailable(boolean hasInfo);

	/**
	 * Runs favorite lookups and changes on a background thread.
	 */
	@SuppressLint("HandlerLeak")
	final class PlayerHandler extends Handler {

		/**
		 * Message codes handled by handleMessage; a MSG_CHECK_SONG with no obj re-checks the
		 * cached song.
		 */
		public static final int MSG_CHECK_SONG		= 0x00;
		public static final int MSG_ADD_SONG		= 0x01;
		public static final int MSG_REMOVE_SONG		= 0x02;
		public static final int MSG_REQUEST_STATION	= 0x03;
		public static final int MSG_ADD_STATION		= 0x04;
		public static final int MSG_REMOVE_STATION	= 0x05;
		public static final int MSG_NO_STATION		= 0x06;

		/** Cached station object. Used in add/remove methods */
		private Station station = null;

		/** Cached song info */
		private Bundle songInfo = new Bundle();

		/** Station has changed */
		boolean stationChanged = false;  

		/**
		 * Last tag state delivered to the UI, written on the UI thread: 1 after a successful add,
		 * 0 after a successful remove, and otherwise the looked-up or -1 value.
		 */
		int tagState;

		/**
		 * Last favorite state delivered to the UI, written on the UI thread in
		 * notifyFavoriteResult.
		 */
		int favoriteState;

		public PlayerHandler(Looper looper) {
			super(looper);
		}

		public final void requestStation(MediaInfo info) {
			// Without mediaItemInfo there is nothing to describe, so the cached station is cleared
			// through MSG_NO_STATION.
			if (info.mediaItemInfo != null) {
				// create dummy station
				final Station s = new Station();
				// The request URI is parsed as an id only for the favorites-database MIME type;
				// otherwise handleMessage finds the station by URL.
				if (MediaTypes.isDbFavMime(info.reqMime)) {
					// attempt to parse id from uri
					try {
						// For example, reqUri "42" gives id 42, while "abc" throws
						// NumberFormatException and leaves the id unset.
						s.stationId = Long.parseLong(info.reqUri);
					} catch (NumberFormatException e) {
						// id stays unset
					}
				}
				s.playlistUrl = info.playlistUri;
				s.playlistMime = info.playlistMime;
				// collect playlist item entries as tags
				final ArrayList<String> tagList = new ArrayList<String>();
				// Read on the calling thread, so the message carries a copy of the item URLs; the
				// first one later serves as the lookup name.
				final ArrayList<PlaylistItem> playlist = PlayerFragment.this.playlist;
				if (playlist != null && !playlist.isEmpty()) {
					for (PlaylistItem item : playlist) {
						tagList.add(item.url);
					}
				}
				s.setTags(tagList);
				s.title = info.resolvedMediaTitle;
				s.genre = info.mediaItemInfo.genre;
				s.folder = null;
				s.bitrate = info.mediaItemInfo.bitrate;
				s.logoUrl = info.mediaItemInfo.logoUrl;
				s.country = info.mediaItemInfo.country;
				final Message msg = obtainMessage();
				msg.what = MSG_REQUEST_STATION;
				msg.obj = s;
				sendMessage(msg);
			} else {
				sendEmptyMessage(MSG_NO_STATION);
			}
		}

		public final void checkSong(String title, String artist) {
			// A new Bundle per call, so each message carries its own song rather than a shared
			// one.
			final Bundle song = new Bundle();
			song.putString("title", title);
			song.putString("artist", artist);
			final Message msg = obtainMessage();
			msg.what = MSG_CHECK_SONG;
			msg.obj = song;
			sendMessage(msg);
		}

		/**
		 * Returns 0 when no station is cached.
		 */
		public final long getStationId2() {
			long id = 0;
			try {
				id = station != null ? station.stationId : 0;
			} catch (NullPointerException e) {
				Log.e(TAG, "getStationId()");
			}
			return id;
		}

		@Override
		public void handleMessage(Message msg) {
			ContentProviderClient pc;
			// These locals hide the fields of the same names; -1 is what gets reported whenever a
			// lookup or change fails.
			int favoriteState = -1,
					tagState = -1;
			switch (msg.what) {

			case MSG_CHECK_SONG:
				// check song favorite status
				Bundle song = (Bundle) msg.obj;
				// A null obj comes from SongObserver's empty message; the cached song is reused.
				// Before any checkSong, that cache is an empty Bundle, so the query gets null
				// title and artist.
				if (song == null) {
					song = songInfo;
				}
				// Cached so that later add and remove messages act on this song.
				this.songInfo = song;
				if (song != null) { 
					pc = providerClient;
					tagState = FavoriteSongs.getFavoriteStatus(pc, 
							song.getString("title"),
							song.getString("artist") );
				} else { 
					Log.w(TAG, "MSG_CHECK_SONG :: song=null");
				}
				notifyTagResult(MSG_CHECK_SONG, tagState);
				break;

			case MSG_ADD_SONG:
				song = songInfo;
				if (song != null) {
					pc = providerClient;
					if (FavoriteSongs.addFavorite(pc, 
							song.getString("title"),
							song.getString("artist") )) {
						tagState = 1;
					} else { 
						Log.w(TAG, "MSG_ADD_SONG :: addTag() failed!");
					}
				} else {
					Log.w(TAG, "MSG_ADD_SONG :: song=null");
				}
				notifyTagResult(MSG_ADD_SONG, tagState); 
				break;

			case MSG_REMOVE_SONG:
				song = songInfo;
				if (song != null) {
					pc = providerClient;
					if (FavoriteSongs.removeFavorite(pc, 
							song.getString("title"),
							song.getString("artist") )) {
						tagState = 0;
					} else {
						Log.w(TAG, "MSG_REMOVE_SONG :: removeTag() failed!");
					}
				} else {
					Log.w(TAG, "MSG_REMOVE_SONG :: song=null");
				}
				notifyTagResult(MSG_REMOVE_SONG, tagState);
				break;

			case MSG_REQUEST_STATION:
				// check station favorite status
				station = (Station)msg.obj;
				stationChanged = false;
				long stationId = 0;
				// A positive id allows a direct lookup; otherwise the station is searched by
				// playlist URL and first tag.
				if (station.stationId > 0) {
					// station id is set
					stationId = station.stationId; 
					favoriteState = FavoriteStations.isFavoriteStation(
							providerClient, stationId);
				} else {
					// query stations by url
					final String[] projection = { 
							"_id", 
							"typeFavorite" 
					};
					String name = null;
					if (!station.tags.isEmpty()) {
						name = station.tags.get(0);
					}
					pc = providerClient;
					Cursor cursor = FavoriteStations.findStation3(pc,
							projection, 
							station.playlistUrl,
							name
					);
					// A null cursor gives -1 and no row gives 0. A first row stores its _id into
					// the cached station for later removal and maps typeFavorite 1 to 1, anything
					// else to 0. For example, a row (17, 0) sets stationId 17 and state 0.
					if (cursor == null) {
						favoriteState = -1;
					} else if (cursor.moveToFirst()) {
						station.stationId = cursor.getLong(0);
						final int type = cursor.getInt(1);
						if (1 == type) {
							favoriteState = 1;
						} else {
							favoriteState = 0;
						}
					} else {
						// station not found
						favoriteState = 0;
					}
					if (cursor != null) {
						cursor.close();
					}
				}
				notifyFavoriteResult(MSG_REQUEST_STATION, favoriteState);
				break;

			case MSG_ADD_STATION:
				final Station s = station;
				if (s != null) {
					pc = providerClient;
					// Success means a positive row id came back from the insert.
					if (0L < FavoriteStations.addFavoriteStation(pc, s)) {
						favoriteState = 1;
					} else {
						Log.w(TAG, "MSG_ADD_STATION :: addFavorite() failed!");
					}
				} else {
					Log.w(TAG, "MSG_ADD_STATION :: station=null");
				}
				notifyFavoriteResult(MSG_ADD_STATION, favoriteState);
				break;

			case MSG_REMOVE_STATION:
				if (station != null) {
					pc = providerClient;
					if (FavoriteStations.removeFavoriteStation(
							pc, station.stationId)) {
						favoriteState = 0;
					} else {
						Log.w(TAG, "MSG_REMOVE_STATION :: removeFavorite() failed!");
					}
				} else {
					Log.w(TAG, "MSG_REMOVE_STATION :: station=null");
				}
				notifyFavoriteResult(MSG_REMOVE_STATION, favoriteState);
				break;

			case MSG_NO_STATION:
				// no station info available, clear cached station
				station = null;
				stationChanged = false;
				notifyFavoriteResult(MSG_NO_STATION, -1);
				break;
			}
		}

		private void notifyTagResult(final int msgId, final int state) {
			final Runnable run = new Runnable() {
				@Override
				public void run() {
					// The fragment may have detached between posting and running, so hooks and
					// toasts are skipped then.
					if (!isAdded()) {
						Log.w(TAG, "Frag is no longer visible!");
						return;
					}
					tagState = state;
					onTagStateChanged(state);
					// Toasts appear only for a successful add or remove, never for plain checks.
					if ((MSG_ADD_SONG == msgId) && 
							(1 == state)) {
						// quick confirmation toast
						Toast.makeText(getActivity(), R.string.toast_tag_added, 
								Toast.LENGTH_SHORT).show();
					} else if ((MSG_REMOVE_SONG == msgId) && (state == 0)) {
						// quick confirmation toast
						Toast.makeText(getActivity(), R.string.toast_tag_removed, 
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			uiHandler.post(run);
		}

		private void notifyFavoriteResult(final int msgId, final int state) {
			new StringBuilder("updateStationState() -> msgId: ").append(msgId)
					.append(", state: ").append(state);
			final Runnable run = new Runnable() {
				@Override
				public void run() {
					// Same detach check as notifyTagResult, for station results.
					if (!isAdded()) {
						Log.w(TAG, "Frag is no longer visible!");
						return;
					}
					favoriteState = state;
					onFavoriteStateChanged(state, stationChanged);
					if ((MSG_ADD_STATION == msgId) && 
							(state == 1)) {
						// quick confirmation toast
						Toast.makeText(getActivity(), R.string.toast_fav_added, 
								Toast.LENGTH_SHORT).show();
					} else if ((MSG_REMOVE_STATION == msgId) && (state == 0)) {
						// quick confirmation toast
						Toast.makeText(getActivity(), R.string.toast_fav_removed, 
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			uiHandler.post(run);
		}

	}

	/**
	 * Posts position updates every second while playback is active.
	 */
	final class PositionTicker implements Runnable {

		/**
		 * True while a tick is scheduled or being scheduled.
		 */
		boolean running = false;

		public final void startTicking() {
			if (!running) {
				running = true;
				// postDelayed returns false when the looper is quitting, which leaves running
				// false so a later start can try again.
				running = uiHandler.postDelayed(this, 1000);
			}
		}

		public final void stopTicking() {
			if (running) {
				running = false;
				// Cancels a pending tick; a run already underway sees running false and does not
				// repost.
				uiHandler.removeCallbacks(this);
			}
		}

		@Override
		public final void run() {
			// Returns without reposting, so ticks end once the fragment detaches.
			if (!isAdded()) {
				Log.w(TAG, "Frag is no longer visible!");
				return;
			}
			if (running) {
				// The buffer position is passed as the second argument of onPositionChanged.
				final long position = activity.getPlaybackPosition2();
				final long loading = activity.getBufferPosition2();
				onPositionChanged(position, loading);
				// Each tick schedules the next, one second apart.
				uiHandler.postDelayed(this, 1000);
			}
		}

	}

	/**
	 * Receives sleep timer update broadcasts.
	 */
	private final class SleepTimerReceiver extends BroadcastReceiver {

		/**
		 * Guards against registering the same receiver twice.
		 */
		boolean registered;

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (!isAdded()) {
				Log.w(TAG, "Frag is no longer visible!");
				return; 
			}
			if (intent != null) {
				final String action = intent.getAction();
				// Only this action is handled; a missing extra counts as not running.
				if ("com.bravetro.xiialive.intent.action.SLEEPTIMER_UPDATE".equals(action)) {
					final boolean running = intent.getBooleanExtra(
							"sleeptimer_running", false);
					onSleepTimerChanged(running);
				}
			}
		}

		public void register(Context context) {
			if (!registered) {
				final IntentFilter filter = new IntentFilter();
				// The category from AppConfig is added to the filter alongside the action.
				filter.addCategory(AppConfig.getIntentCategory());
				filter.addAction("com.bravetro.xiialive.intent.action.SLEEPTIMER_UPDATE");
				context.registerReceiver(this, filter);
				registered = true;
			}
		}

		public void unregister(Context context) {
			try {
				// Throws IllegalArgumentException when not registered; it is swallowed and the
				// flag reset anyway.
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// receiver was not registered
			}
			registered = false;
		}

	}

	final class SongObserver extends ContentObserver {

		public SongObserver(Handler handler) {
			super(handler);
		}

		@Override
		public final void onChange(boolean selfChange) {
			// Routes the single-argument callback into the two-argument one, so both paths behave
			// alike.
			onChange(selfChange, null);
		}

		@Override
		public final void onChange(boolean selfChange, Uri uri) {
			// Re-checks only while the inherited userVisible flag is false, using the cached song.
			if (!userVisible) {
				handler.sendEmptyMessage(PlayerHandler.MSG_CHECK_SONG);
			}
		}

	}

	final class StationObserver extends ContentObserver {

		public StationObserver(Handler handler) {
			super(handler);
		}

		@Override
		public final void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}

		@Override
		public final void onChange(boolean selfChange, Uri uri) {
			// Re-runs the station lookup for the activity's current media info, so an outside
			// favorite edit is reflected.
			if (!userVisible && activity.mediaInfo != null) {
				handler.requestStation(activity.mediaInfo);
			}
		}

	}

}
