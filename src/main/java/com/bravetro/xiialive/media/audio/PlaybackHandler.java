/*
 * Plays streams and tracks now-playing data, with a worker HandlerThread that resolves each play
 * request and this Handler, on the Looper of the thread that builds it, that acts on the results.
 * A request is resolved on the worker through database lookups and id-to-address resolvers, then
 * posted back tagged with a requestId. It starts only if that id is still current; stop and
 * favorite skips raise the id, so older results are dropped. Player callbacks are copied into
 * messages and handled here, which notifies the PlaybackListener, plays mixer sound effects and
 * starts threads that save history and restore data to preferences, which restoreState reads back
 * whenever a player is created.
 */
package com.bravetro.xiialive.media.audio;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.bravetro.dir.shoutcast.ShoutcastResolver;
import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.media.CuePoint;
import com.bravetro.media.Credentials;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.MediaPlayer;
import com.bravetro.media.PlayerControl;
import com.bravetro.media.PlaylistItem;
import com.bravetro.media.StreamMediaPlayer;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.db.type.LicenseToken;
import com.bravetro.xiialive.media.audiofx.AudioFxController;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;
import com.bravetro.xiialive.media.mixer.Mixer;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.prefs.ServicePrefs;
import com.bravetro.xiialive.prefs.StreamStatsPrefs;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Handler without passing a Looper, so handleMessage runs on the thread that constructs
 * the instance, while RequestHandler runs on its own worker thread.
 */
public final class PlaybackHandler extends Handler implements
		MediaPlayer.PlayerListener, Mixer.VolumeListener {

	// main thread messages
	private static final int MSG_MAIN_STATE_EVENT = 100;
	
	/**
	 * obj is a PendingUpdate built by onMediaInfo.
	 */
	private static final int MSG_MAIN_MEDIA_INFO_UPDATE = 101;
	
	/**
	 * arg1 holds the stats id and obj the boxed long value.
	 */
	private static final int MSG_MAIN_STATS_EVENT = 102;
	
	/**
	 * arg1 is the request id, arg2 the start delay and obj the resolved PlaybackRequest; a
	 * positive delay makes the handler repost the same request to itself with delay 0.
	 */
	private static final int MSG_MAIN_START_PLAYBACK = 103;
	
	/**
	 * arg1 carries the request id and arg2 the nonzero code from resolution or favorite
	 * navigation.
	 */
	private static final int MSG_MAIN_START_PLAYBACK_REQUEST_FAILED = 104;
	
	// internal
	private static final int MSG_BG_START_PLAYBACK_REQUEST = 1;
	
	/**
	 * arg1 is the request id and arg2 the direction; any positive value selects the next favorite.
	 */
	private static final int MSG_BG_PLAY_FAV = 2;

	private static final int DIRECTION_PREVIOUS = -1;
	
	private static final int DIRECTION_NEXT = 1;

	/**
	 * True while a delayed start is waiting and after a failed request; state events and media
	 * info updates are dropped until a start, stop or play clears it.
	 */
	private boolean updateBlocked;
	/**
	 * Runs on the BackgroundHandler thread, resolves requests there and always reports back
	 * through sendMessage on this handler.
	 */
	public RequestHandler bgHandler;
	
	// player helper data
	public int requestId = 1;
	/**
	 * Request owned by the player: replaced through copyTo when a start is accepted, refined by
	 * player media info and filled by restoreState.
	 */
	public final PlaybackRequest requestInfo = new PlaybackRequest();
	/**
	 * Song details restored from preferences under track, artist and favtrack, where favtrack -1
	 * matches the unknown value of onSongUpdated.
	 */
	public final Bundle extras = new Bundle();
	
	// client data
	public final PlaybackSettings settings;
	/**
	 * Callbacks are made from handleMessage, except onSongUpdated after a cue point, which is
	 * called on the song update thread.
	 */
	public PlaybackHandler.PlaybackListener listener;
	public interface PlaybackListener {
		/**
		 * Called on player state events.
		 * @param status Status ID.
		 * @param data Status data.
		 */
		void onStatus(int status, int data);
		/**
		 * Called when the now playing media info changes.
		 * @param mediaInfo
		 */
		void onMediaInfo(MediaInfo mediaInfo);
		/**
		 * Called when the stream asks for credentials, with the user name of the current stream
		 * credentials, or null if there are none.
		 * @param userName Stream user name.
		 */
		void onAuthenticationRequired(String userName);
		/**
		 * Called when a new song is playing.
		 * @param songTitle Song Title.
		 * @param songArtist Song Artist.
		 * @param songArtwork Artwork (album art) for current song.
		 * @param isFavorite Favorite status of the song, -1 when unknown.
		 */
		void onSongUpdated(String songTitle, String songArtist, String songArtwork,
				int isFavorite);
		/** Called when the cue point list changes. */
		void onCuePointsChanged();
		/** Called when the playlist changes. */
		void onPlaylistChanged();
	}

	// AudioFx data
	public AudioFxController audioFx;
	/**
	 * Used here for its audio session id, given to the AudioFx controller and to each stream
	 * player through setAndroidAudioSessionId.
	 */
	public android.media.MediaPlayer mediaPlayer;
	
	// Mixer data
	public SoundEffectPlayer primaryFade;
	public SoundEffectPlayer secondaryFade;
	/**
	 * Reports volume changes through onChannelVolume; channel 4 drives primaryFade, 5 drives
	 * secondaryFade and 6 the stream player.
	 */
	public Mixer volumeMixer;
	
	// Audio stream player data
	public PlayerControl player;
	
	// Favorites and stats
	public ContentProviderClient providerClient;
	
	// Data
	public static final class PlaybackSettings {
		/**
		 * Each value is applied to a player by setPlayerType, so a later change takes effect only
		 * when a new player is built. A type of 0 selects StreamMediaPlayer directly; any other
		 * type tries MediaPlayer first.
		 */
		public int playerType = 1;
		public boolean icyEnabled = true;
		public boolean repeatEnabled = false;
		public boolean smartRecover = true;
		public int cacheLength = 5 * 60 * 1000;
		public int prebufferLength = 6 * 1000;
		public int rebufferLength = 10 * 1000;
		public int connectTimeout = 18 * 1000;
		public int readTimeout = 16 * 1000;
		public String userAgent = "";
		public boolean dataGuardEnabled = false;
		public boolean playlistPreloadEnabled = true;
		/**
		 * Passed to setTheme of both sound effect players, in the constructor only.
		 */
		public int soundTheme = 0;
	}
	
	/**
	 * Mutable description of one play request: the caller's title, uri, mime, charset and content,
	 * the playlist source found in the database, and the resolved values the player is started
	 * with. nowPlaying is rebuilt from these by refreshNowPlaying.
	 */
	public static final class PlaybackRequest {

		String title;
		String uri;
		String mime;

		String charset;
		String[] sourceContent;

		String playlistUri;
		String playlistMime;

		String resolvedTitle;

		String resolvedUri;
		String resolvedMime;
		String resolvedCharset;
		String[] resolvedContent;

		/**
		 * Set during resolution from a favorite's auth info, or in restoreState from preferences;
		 * configure clears it.
		 */
		public Credentials streamCredentials;

		// updated
		MediaInfo requestMedia;
		/**
		 * Playlist entry addresses reported by the player, kept so the history thread can save
		 * them.
		 */
		ArrayList<String> playlistUris;

		// cached
		final MediaInfo nowPlaying = new MediaInfo();

		/**
		 * Resets all fields and fills in the request data.
		 */
		public final void configure(String title, String uri, String mime,
				String charset, String[] sourceContent) {

			// zero out the fields
			this.title = null;
			this.uri = null;
			this.mime = null;
			this.charset = null;
			this.sourceContent = null;
			this.playlistUri = null;
			this.playlistMime = null;
			this.resolvedTitle = null;
			this.resolvedUri = null;
			this.resolvedMime = null;
			this.resolvedCharset = null;
			this.resolvedContent = null;
			this.streamCredentials = null;
			// Cleared in place because the field is final, so any reference returned by
			// getMediaInfo sees the reset.
			this.nowPlaying.clear();
			this.requestMedia = null;
			this.playlistUris = null;
			
			// fill request data
			this.title = title;
			this.uri = uri;
			// A null or empty mime is guessed from the uri; a non-empty mime is kept exactly as
			// given.
			this.mime = TextUtils.isEmpty(mime) ? MediaTypes.guessMimeType(
					uri, mime) : mime;
			this.charset = charset;
			this.sourceContent = sourceContent;
			// requestMedia is null at this point, so nowPlaying carries only the title, uri and
			// mime plus any playlist taken from the request mime.
			refreshNowPlaying();
		}
		
		/**
		 * Does not call refreshNowPlaying, so nowPlaying shows this playlist only after the next
		 * setMediaInfo.
		 */
		public final void setPlaylist(String playlistUri, String playlistMime) {
			this.playlistUri = playlistUri;
			this.playlistMime = playlistMime;
		}
		
		public final void setMediaInfo(MediaInfo mediaInfo) {
			this.requestMedia = mediaInfo;
			refreshNowPlaying();
		}

		/**
		 * Copies into an existing request: requestMedia and playlistUris get fresh copies, the
		 * content arrays and credentials are shared by reference, and out.nowPlaying is left
		 * untouched.
		 */
		public final void copyTo(PlaybackRequest out) {
			out.title = this.title;
			out.uri = this.uri;
			out.mime = this.mime;
			
			out.charset = this.charset;
			out.sourceContent = this.sourceContent;
			
			out.playlistUri = this.playlistUri;
			out.playlistMime = this.playlistMime;
			
			out.resolvedTitle = this.resolvedTitle;
			out.resolvedUri = this.resolvedUri;
			out.resolvedMime = this.resolvedMime;
			out.resolvedCharset = this.resolvedCharset;
			out.resolvedContent = this.resolvedContent;
			
			out.streamCredentials = this.streamCredentials;
			
			if (null != this.requestMedia) {
				out.requestMedia = new MediaInfo();
				out.requestMedia.copyFrom(this.requestMedia);
			} else {
				out.requestMedia = null;
			}
			
			if (null != this.playlistUris) {
				out.playlistUris = new ArrayList<String>(playlistUris);
			} else {
				out.playlistUris = null;
			}
		}

		/**
		 * With no media info, nowPlaying holds only the request title; otherwise it starts as a
		 * copy of requestMedia. In both cases the request's own uri and mime then overwrite reqUri
		 * and reqMime.
		 */
		private final void refreshNowPlaying() {
			if (null == this.requestMedia) {
				// no external info
				this.nowPlaying.clear();
				this.nowPlaying.reqTitle = this.title;
				this.nowPlaying.resolvedMediaTitle = this.title;
			} else {
				// copy the data from the media info
				this.nowPlaying.copyFrom(this.requestMedia);
			}

			// Example: media info whose resolved title is empty still shows the request title.
			if (TextUtils.isEmpty(this.nowPlaying.resolvedMediaTitle)) {
				// fallback to incoming title
				this.nowPlaying.resolvedMediaTitle = this.title;
			}
			this.nowPlaying.reqUri = this.uri;
			this.nowPlaying.reqMime = this.mime;

			// The request mime wins when it is a playlist type; otherwise the stored database
			// playlist is used if it is one. If neither is, the playlist fields keep whatever the
			// clear or the copy left there.
			if (MediaTypes.isDarfmMime(this.mime) || MediaTypes.isPlsMime(this.mime)) {
				// set playlist info from the request
				this.nowPlaying.playlistUri = this.uri;
				this.nowPlaying.playlistMime = this.mime;
			} else if (MediaTypes.isDarfmMime(this.playlistMime) || MediaTypes.isPlsMime(this.playlistMime)) {
				// set playlist info from the stored playlist
				this.nowPlaying.playlistUri = this.playlistUri;
				this.nowPlaying.playlistMime = this.playlistMime;
			}
		}
	}

	/**
	 * Keeps database queries and resolver calls on the worker thread. Each outcome is either a
	 * MSG_MAIN_START_PLAYBACK carrying the resolved request or a failure message with the same
	 * request id.
	 */
	public final class RequestHandler extends Handler {

		// request data
		String stationId;
		/**
		 * Hold the uri and mime of the last request resolved or restored; MSG_BG_PLAY_FAV reads
		 * them to find the current favorite.
		 */
		String stationMime;

		public RequestHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_BG_START_PLAYBACK_REQUEST: {
				final int requestId = msg.arg1;
				final int resCode = resolveRequest(requestId,
						(PlaybackRequest) msg.obj, 0);
				// On success resolveRequest has already posted the start, so only a nonzero code
				// needs a message here.
				if (resCode != 0) {
					PlaybackHandler.this.sendMessage(PlaybackHandler.this.obtainMessage(
							MSG_MAIN_START_PLAYBACK_REQUEST_FAILED, requestId,
							resCode));
				}
				break;
			}
			case MSG_BG_PLAY_FAV: {
				final int requestId = msg.arg1;
				final int diff = msg.arg2;
				Log.v("MediaPlayerHelper", "MSG_BG_PLAY_FAV :: requestId=" + requestId);
				// reqId stays 0 when the current station is not a database favorite or its id
				// fails to parse, and the navigator receives it as it is.
				long reqId = 0;
				String reqTitle = null;
				if (MediaTypes.isDbFavMime(stationMime)) {
					try {
						reqId = Long.parseLong(stationId);
					} catch (NumberFormatException e) {
						Log.e("MediaPlayerHelper", "Parse station id failed!", e);
					}
				}
				// Without a stored preference, favorites are ordered by title, ignoring case.
				String sortOrder = AppPrefs.getPrefs().getString("favorite_order_by",
						null);
				PlaylistNavigator nav = new PlaylistNavigator(AppConfig.getInstance());
				if (sortOrder == null) {
					sortOrder = "title COLLATE NOCASE";
				}
				nav.sortOrder = sortOrder;
				int res = diff > 0 ? nav.selectNext(
						providerClient, reqId) : nav.selectPrevious(providerClient,
						reqId);
				// A zero result means the navigator set currentId and currentTitle. A fresh
				// request for that favorite is then resolved with a start delay of 2000, which the
				// main handler waits out before playing.
				if (0 == res) {
					reqId = nav.currentId;
					reqTitle = nav.currentTitle;
					final PlaybackRequest pr = new PlaybackRequest();
					pr.configure(reqTitle, reqId+"", "application/db-fav", null, null);
					// start delayed
					res = resolveRequest(requestId, pr, 2000);
				}
				// A nonzero navigator or resolution code is forwarded as a failure under the same
				// request id.
				final int resCode = res;
				if (resCode != 0) {
					PlaybackHandler.this.sendMessage(PlaybackHandler.this.obtainMessage(
							MSG_MAIN_START_PLAYBACK_REQUEST_FAILED, requestId,
							resCode));
				}
				break;
			}
			}

		}

		/**
		 * Process requested playback. On success send MSG_MAIN_START_PLAYBACK.
		 * @return 0 on success, otherwise an error code.
		 */
		private final int resolveRequest(final int requestId,
				final PlaybackRequest request,
				final int startDelay) {
			// Works on local copies so the request keeps its original uri, mime, charset and
			// content; resolved fields are written only on success.
			String uri = request.uri;
			String reqMime = request.mime;
			Credentials cr = null;
			String response = request.title;
			String charset = request.charset;
			String[] sourceContent = request.sourceContent;
			int result = 0;

			// cache params
			stationId = uri;
			// Cached before resolution, so even a failed lookup changes what the favorite
			// navigator treats as current.
			stationMime = reqMime;
			
			Log.v("MediaPlayerHelper",
					"MSG_BG_START_PLAYBACK_REQUEST :: requestId="
							+ requestId);
			
			// A null mime skips every resolution step, and the uri is played unchanged.
			if (reqMime != null) {
				// resolve uri and mime
				if (MediaTypes.isDbFavMime(reqMime)) {
					// Get resolved stream Uri from database
					long reqId = 0;
					try {
						reqId = Long.parseLong(uri);
					} catch (NumberFormatException e) {
						Log.e("MediaPlayerHelper", "Parse station id failed!", e);
					}
					// An id of 0 or less, including one that failed to parse, gives -10 without
					// any query.
					if (0 < reqId) {
						// The getString indexes below follow this projection order: 0 title, 1
						// authInfo, 2 encoding, 3 sourceUrl, 4 sourceMime, 5 sourceContent.
						final String[] favorite = { "title",
								"authInfo",
								"encoding", "sourceUrl",
								"sourceMime", "sourceContent" };
						final Uri itemUri = ContentUris.withAppendedId(
								UserDataContract.Stations.stationsUri, reqId);
						Cursor c = null;
						try {
							c = providerClient.query(itemUri, favorite, null, null, null);
						} catch (RemoteException e) {
							Log.e("MediaPlayerHelper", "RequestHandler()", e);
						}
						if (null != c) {
							// With no row nothing is replaced, so the request resolves to its own
							// id and db-fav mime with result 0.
							if (c.moveToFirst()) {
								// get resolved station asset info
								String val;
								// auth info
								val = c.getString(1);
								// Credentials are set only when the stored auth info decodes to a
								// token.
								LicenseToken tmp = LicenseToken.decodeToken(val);
								if (null != tmp) {
									cr = new Credentials(tmp.keyPart, tmp.valuePart);
								}
								response = c.getString(0);
								// charset
								if (charset == null) {
									// A charset given with the request takes precedence over the
									// stored encoding.
									charset = c.getString(2);
								}
								// resolved uri
								uri = c.getString(3);
								reqMime = c.getString(4);
								
								// The stored source is recorded before any id resolution; this
								// unresolved form is what the history update saves for a favorite.
								request.setPlaylist(uri, reqMime);
								
								// Stored id-type sources become playable addresses by the same
								// three mime rules used for direct requests further down.
								if ("application/pls-id".equals(reqMime)) {
									// Resolve PLS MS id to uri
									uri = ShoutcastResolver.resolveAsync(uri);
									reqMime = "audio/x-scpls";
								} else if ("application/darfm-station-id".equals(reqMime)) {
									uri = DarFmUrls.stationUrlById(uri);
									reqMime = "application/darfm";
								} else if ("application/darfm-id".equals(reqMime)) {
									try {
										uri = DarFmUrls.stationUrlByCallsign(uri);
										reqMime = "application/darfm";
									} catch (UnsupportedEncodingException e) {
										result = -206;
									}
								}

								// resolved content
								final ArrayList<String> res = CsvUtil.splitCsv(c
										.getString(5));
								// Example: stored content that splits into two entries gives a
								// two-element array, while an empty split also drops any content
								// passed with the request.
								if (res.isEmpty()) {
									// nothing received
									sourceContent = null;
								} else {
									sourceContent = new String[res.size()];
									res.toArray(sourceContent);
								}
							}
							c.close();
						} else {
							// A null cursor, such as after a RemoteException, gives -201.
							result = -201;
						}
					} else {
						result = -10;
					}
				} else if ("application/pls-id".equals(reqMime)) {
					// Resolve PLS MS id to uri
					uri = ShoutcastResolver.resolveAsync(uri);
					reqMime = "audio/x-scpls";
				} else if ("application/darfm-station-id".equals(reqMime)) {
					uri = DarFmUrls.stationUrlById(uri);
					reqMime = "application/darfm";
				} else if ("application/darfm-id".equals(reqMime)) {
					try {
						uri = DarFmUrls.stationUrlByCallsign(uri);
						reqMime = "application/darfm";
					} catch (UnsupportedEncodingException e) {
						result = -10;
					}
				}
			}

			// The resolved values are written into the same request object that is posted, so the
			// main handler reads them from msg.obj.
			if (0 == result) {
				// emit start playback on main thread
				request.resolvedTitle = response;
				request.resolvedUri = uri;
				request.resolvedMime = reqMime;
				request.resolvedCharset = charset;
				request.resolvedContent = sourceContent;
				request.streamCredentials = cr;
				// startDelay travels in arg2: MSG_BG_PLAY_FAV passes 2000, a direct request 0.
				PlaybackHandler.this.sendMessage(PlaybackHandler.this.obtainMessage(
						MSG_MAIN_START_PLAYBACK,
						requestId, startDelay, request));
			}

			return result;
		}
		
	}

	// Stream update data
	private final class PendingUpdate {

		/**
		 * Copy of the player's media info, plus the playlist urls only when it has mediaItemInfo.
		 * A null playlist tells handleMessage to skip the history and preferences write.
		 */
		MediaInfo info;
		ArrayList<String> playlist;

	}

	// Player listener
	@Override
	public final void onStateEvent(int stateCode, int playerStatus) {
		// Posted rather than handled at once, so all state handling runs on this handler's thread,
		// in arrival order.
		sendMessage(obtainMessage(MSG_MAIN_STATE_EVENT, stateCode, playerStatus));
	}

	@Override
	public final void onMediaInfo(MediaInfo mediaInfo) {
		// The info is copied before posting, so changes to the passed object after this call
		// cannot alter the queued update.
		final PendingUpdate update = new PendingUpdate();
		update.info = new MediaInfo();
		update.info.copyFrom(mediaInfo);
		if (null != update.info.mediaItemInfo) {
			update.playlist = new ArrayList<String>();
			// Playlist urls are read at callback time, not when the message is handled.
			final ArrayList<PlaylistItem> items = player.getPlaylistItems();
			if (!items.isEmpty()) {
				for (PlaylistItem item : items) {
					update.playlist.add(item.url);
				}
			}
		}
		sendMessage(obtainMessage(MSG_MAIN_MEDIA_INFO_UPDATE, update));
	}

	@Override
	public final void onStatsEvent(int statsCode, long value) {
		// The long goes into obj as a boxed Long because arg1 and arg2 are ints;
		// MSG_MAIN_STATS_EVENT unboxes it.
		sendMessage(obtainMessage(MSG_MAIN_STATS_EVENT, statsCode, 0, value));
	}

	// Mixer change listener
	@Override
	public final void onChannelVolume(int channelId, float volumeLeft,
			float volumeRight) {

		// Channels 4, 5 and 6 map to the two sound effect players and the stream player, which
		// takes only the left value. Other channel ids make no call here.
		if (4 == channelId) {
			primaryFade.setVolume(volumeLeft, volumeRight);
		} else if (5 == channelId) {
			secondaryFade.setVolume(volumeLeft, volumeRight);
		} else if (6 == channelId) {
			player.setVolume(volumeLeft);
		}
		
	}

	/**
	 * Builds the worker, provider client, effects, mixer and player in that order. setPlayerType
	 * comes last because it applies settings to the new player, and its restoreState writes to
	 * bgHandler.
	 */
	public PlaybackHandler(Context context, PlaybackSettings settings) {
		
		// save settings data
		this.settings = settings;
		
		final HandlerThread worker = new HandlerThread(
				"BackgroundHandler",
				Process.THREAD_PRIORITY_DEFAULT);
		worker.setDaemon(false);
		// Started before getLooper is called below; HandlerThread.getLooper waits until the thread
		// has prepared its Looper.
		worker.start();
		// init bg handler
		this.bgHandler = new RequestHandler(worker.getLooper());
		
		// One client is shared by the worker and by the history and song threads this handler
		// starts.
		providerClient =
				context.getContentResolver().acquireContentProviderClient(UserDataContract.baseUri);
		
		// init AudioFx
		this.mediaPlayer = new android.media.MediaPlayer();
		try {
			// If the controller constructor throws, audioFx stays null and getAudioFxInfo returns
			// an empty AudioFxInfo. A failure in loadState leaves the controller assigned.
			audioFx = new AudioFxController(mediaPlayer.getAudioSessionId());
			audioFx.loadState();
		} catch (IllegalArgumentException e) {
			Log.e("MediaPlayerHelper", "MediaPlayerHelper()", e);
		} catch (UnsupportedOperationException e) {
			Log.e("MediaPlayerHelper", "MediaPlayerHelper()", e);
		} catch (IllegalStateException e) {
			Log.e("MediaPlayerHelper", "MediaPlayerHelper()", e);
		} catch (RuntimeException e) {
			Log.e("MediaPlayerHelper", "MediaPlayerHelper()", e);
		} catch (Exception e) {
			Log.e("MediaPlayerHelper", "MediaPlayerHelper()", e);
		}
		
		// initialize mixer players
		primaryFade = new SoundEffectPlayer();
		secondaryFade = new SoundEffectPlayer();
		
		// Init sound effects
		primaryFade.setTheme(AppConfig.getInstance(), settings.soundTheme);
		secondaryFade.setTheme(AppConfig.getInstance(), settings.soundTheme);
		
		// The second argument of each channel is either 0xffffff, the id setMasterVolume targets,
		// or the id of a channel added before it.
		Mixer m = new Mixer();
		m.listener = this;
		
		// add channels
		m.addChannel(0, 0xffffff);
		m.addChannel(1, 0);
		m.addChannel(2, 1);
		m.addChannel(3, 2);
		m.addChannel(4, 3);
		m.addChannel(5, 3);
		m.addChannel(6, 3);
		
		volumeMixer = m;
		
		// Init player
		setPlayerType(settings.playerType);
		
	}

	public final void setPlayerType(int type) {
		// Rebuilds only when the type changes or no player exists; in the constructor player is
		// null, so the first call always builds one.
		if (settings.playerType != type || null == player) {
			
			// handle current unused player
			if (player != null) {
				// The old player is released before its replacement is created.
				player.release();
			}

			// Goes through the normal event path, so it is delivered later on this handler's
			// thread; with data 0 the event-8 branch plays no error sound.
			onStateEvent(8, 0);

			PlayerControl p = null;
			
			// init new required player
			if (0 != type) {
				// An UnsatisfiedLinkError from a missing native library leaves p null, and the
				// legacy player is used below.
				try {
					p = new MediaPlayer();
				} catch (UnsatisfiedLinkError e) {
					Log.w("MediaPlayerHelper",
							"Unabled to init the MediaPlayer! Using MediaPlayerLegacy!",
							e);
				}
			}
			if (null == p) {
				// fallback to the legacy player
				p = new StreamMediaPlayer();
			}
			
			// register internal listener
			if (null != mediaPlayer) {
				p.setAndroidAudioSessionId(this.mediaPlayer.getAudioSessionId());
			}
			p.setOnMediaPlayerListener(this);
			
			// update settings
			p.setUserAgent(settings.userAgent);
			p.setIcyEnabled(settings.icyEnabled);
			p.setRepeatCount(settings.repeatEnabled ? 0 : 5);
			// Smart recover on gives 10 retries, off gives 0.
			p.setSmartRecoverRetries(settings.smartRecover ? 10 : 0);
			p.setCacheLength(settings.cacheLength);
			p.setPrebufferLength(settings.prebufferLength);
			p.setRebufferLength(settings.rebufferLength);
			p.setConnectTimeout(settings.connectTimeout);
			p.setReadTimeout(settings.readTimeout);
			p.setDataGuardEnabled(settings.dataGuardEnabled);
			p.setPlaylistPreloadEnabled(settings.playlistPreloadEnabled);
			
			// save new selected player type
			settings.playerType = type;
			player = p;
			
			// The new player starts from the last saved request, playlist and credentials instead
			// of empty.
			restoreState();
		}
	}
	
	/**
	 * Reads back the keys saved by the history and song threads and pushes them into extras,
	 * requestInfo, the worker cache and the player.
	 */
	private final void restoreState() {
		final ServicePrefs prefs = ServicePrefs.getInstance();
		final SharedPreferences sp = prefs.prefs;
		final ArrayList<String> playlist = new ArrayList<String>();
		final MediaInfo restoreMediaInfo;
		
		// restore external data
		extras.putString("track", sp.getString("mp_song_title", null));
		extras.putString("artist", sp.getString("mp_song_artist", null));
		extras.putInt("favtrack", -1); // restore uncertain status
		
		// restore state
		requestInfo.configure(
				sp.getString("mp_org_req_title", null),
				sp.getString("mp_org_req_uri",
						null),
				sp.getString("mp_org_req_mime", null),
				sp.getString("mp_org_req_charset", null),
				null);
		
		// cache params
		bgHandler.stationId = sp.getString("mp_org_req_uri", null);
		bgHandler.stationMime = sp.getString("mp_org_req_mime", null);

		// Must follow configure, which clears the playlist and credential fields.
		requestInfo.setPlaylist(sp.getString("db_playlist_uri", null), sp.getString("db_playlist_mime", null));
		
		// mp_cr holds the credentials the history thread encodes; missing or undecodable data
		// leaves credentials null.
		final LicenseToken tmp = LicenseToken.decodeToken(sp.getString("mp_cr", null));
		if (null != tmp) {
			requestInfo.streamCredentials = new Credentials(
					tmp.keyPart,
					tmp.valuePart);
		}
		restoreMediaInfo = prefs.getMediaInfo(false);
		
		if (sp.contains("mp_playlist_uris")) {
			playlist.addAll(CsvUtil.splitCsv(sp
					.getString("mp_playlist_uris", "")));
		}
		
		// restore player state
		player.restore(restoreMediaInfo, requestInfo.charset, playlist, requestInfo.streamCredentials);
		
		// Runs after player.restore, so nowPlaying reflects the restored media info with the
		// request uri and mime laid over it.
		requestInfo.setMediaInfo(restoreMediaInfo);
		// The same list object given to the player is kept as the request playlist.
		requestInfo.playlistUris = playlist;
	}
	
	public final void stop() {
		// Raising the id drops any resolution still running on the worker, or any delayed start,
		// once it reaches handleMessage.
		requestId++;
		updateBlocked = false;
		player.stop();
	}

	public final void play() {
		// Clears a block left by a failure or a delayed start, so events from the resumed player
		// reach the listener.
		updateBlocked = false;
		player.resume();
	}

	public final void pause() {
		player.pause();
	}

	public final boolean isPlaying() {
		return player.isPlaying();
	}
	
	public final boolean isPaused() {
		return player.isPaused();
	}
	
	/**
	 * Request to play the previous favorite station.
	 */
	public final void playPrevFavorite() {
		// Each skip takes a new id, so of two quick presses only the second favorite can start.
		requestId++;
		bgHandler.sendMessage(bgHandler.obtainMessage(
				MSG_BG_PLAY_FAV,
				requestId, DIRECTION_PREVIOUS));
	}

	/**
	 * Request to play the next favorite station.
	 */
	public final void playNextFavorite() {
		requestId++;
		bgHandler.sendMessage(bgHandler.obtainMessage(
				MSG_BG_PLAY_FAV,
				requestId, DIRECTION_NEXT));
	}
	
	/**
	 * Returns the live object that refreshNowPlaying rewrites, not a copy.
	 */
	public final MediaInfo getMediaInfo() {
		return requestInfo.nowPlaying;
	}

	public final long getPlaybackPosition() {
		return player.getPlaybackPosition();
	}

	public final long getDownloadedLength() {
		return player.getBufferPosition();
	}

	public final List<PlaylistItem> getPlaylistItems() {
		return player.getPlaylistItems();
	}
	
	public final List<CuePoint> getCuePoints() {
		return player.getCuePoints();
	}

	public final void setMasterVolume(float vol) {
		volumeMixer.setChannelVolume2(0xffffff, vol);
	}
	
	public final float getMasterVolume() {
		return volumeMixer.master.volume;
	}
	
	public final void setPrimaryVolume(float vol) {
		// The effect player is enabled only for a volume above zero.
		primaryFade.enabled = 0.0f < vol;
		volumeMixer.setChannelVolume2(4, vol);
		boolean mute = volumeMixer.master.mute;
		// force listener notification
		volumeMixer.setMasterMute(!mute);
		// Restores the original mute state, so the net result is only the volume change.
		volumeMixer.setMasterMute(mute);
	}
	
	public final void setSecondaryVolume(float vol) {
		secondaryFade.enabled = 0.0f < vol;
		volumeMixer.setChannelVolume2(5, vol);
		boolean mute = volumeMixer.master.mute;
		// force listener notification
		volumeMixer.setMasterMute(!mute);
		// Same as setPrimaryVolume: mute ends where it started.
		volumeMixer.setMasterMute(mute);
	}

	public final void setChannelTwoVolume(float volume) {
		volumeMixer.setChannelVolume2(2, volume);
	}

	public final void setChannelOneVolume(float volume) {
		volumeMixer.setChannelVolume2(1, volume);
	}

	/**
	 * Smooth muting fades channel 3 to 0 with 250 and back to 1 with 1000 as fadeChannelVolume's
	 * duration argument; otherwise the value is set at once.
	 */
	public final void setMuted(boolean muted, boolean smooth) {
		if (smooth) {
			if (muted) {
				volumeMixer.fadeChannelVolume(3, 0.0f,
						250);
			} else {
				volumeMixer.fadeChannelVolume(3, 1.0f,
						1000);
			}
		} else {
			if (muted) {
				volumeMixer.setChannelVolume2(3, 0.0f);
			} else {
				volumeMixer.setChannelVolume2(3, 1.0f);
			}
		}
	}

	public final AudioFxInfo getAudioFxInfo() {
		if (null != audioFx) {
			return audioFx.getInfo();
		} else {
			return new AudioFxInfo();
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		
		switch (msg.what) {
		
		case MSG_MAIN_START_PLAYBACK: {
			final int requestId = msg.arg1;
			final int startDelay = msg.arg2;
			final PlaybackRequest request = (PlaybackRequest) msg.obj;
			Log.v("MediaPlayerHelper", "MSG_MAIN_START_PLAYBACK :: requestId=" + requestId);
			// Only the newest request may start playback: stop and the favorite skips bump
			// requestId, so a start still queued or delayed under an older id is dropped here.
			if (requestId == this.requestId) {
				// The listener gets nowPlaying on every accepted delivery, so a delayed start
				// notifies it twice: once now and again when the repost arrives.
				if (null != listener) {
					listener.onMediaInfo(request.nowPlaying);
				}

				if (0 >= startDelay) {
					// start now!
					request.copyTo(requestInfo);
					// The accepted request replaces requestInfo before start, and later media info
					// updates refine it.
					player.start(
							request.resolvedTitle, request.resolvedUri,
							request.resolvedMime, request.resolvedCharset,
							request.resolvedContent, request.streamCredentials);
					updateBlocked = false;
				} else {
					// Events from the stream still playing are dropped during the wait. Example: a
					// favorite skip posts 2000, so the same request is reposted with delay 0 and
					// runs 2000 later if its id is still current.
					updateBlocked = true;
					sendMessageDelayed(
							obtainMessage(MSG_MAIN_START_PLAYBACK, requestId, 0,
									request), startDelay);
				}
			} else {
				Log.w("MediaPlayerHelper", "MSG_MAIN_START_PLAYBACK :: No longer own the request!");
			}
			break;
		}
		case MSG_MAIN_START_PLAYBACK_REQUEST_FAILED: {
			final int reqId = msg.arg1;
			final int resCode = msg.arg2;
			Log.v("MediaPlayerHelper", "MSG_MAIN_START_PLAYBACK_REQUEST_FAILED :: requestId=" + reqId);
			// Only the current request may report a failure; a stale id is logged and ignored.
			if (reqId == requestId) {
				// Stays set after a failure until stop or play clears it.
				updateBlocked = true;
				player.start(null, null, null, null, null, null);
				player.stop(); // stop() here to fire state change event
				
				// Codes 0 and -8 play no sound; any other code plays effect 2, matching state
				// event 8.
				if (resCode != 0 && -8 != resCode) {
					primaryFade.play(2);
				}
				
				if (null != listener) {
					listener.onStatus(8, resCode);
				}
			} else {
				Log.w("MediaPlayerHelper", "MSG_MAIN_START_PLAYBACK_REQUEST :: No longer own the request!");
			}
			break;
		}
		case MSG_MAIN_MEDIA_INFO_UPDATE: {
			final PendingUpdate item = (PendingUpdate) msg.obj;
			
			Log.w("MediaPlayerHelper", "MSG_MAIN_MEDIA_INFO_UPDATE");
			
			// While blocked, neither requestInfo nor the listener sees the update.
			if (updateBlocked) {
				Log.w("MediaPlayerHelper", "MSG_MAIN_MEDIA_INFO_UPDATE :: Update blocked!");
				break;
			}
			requestInfo.setMediaInfo(item.info);
			requestInfo.playlistUris = item.playlist;
			
			// The history and preferences write starts only when the player reported
			// mediaItemInfo, the case in which onMediaInfo built a playlist.
			if (null != item.playlist) {
				// The thread reads this snapshot, so later changes to requestInfo on this thread
				// cannot affect it; requestMedia is not null because setMediaInfo just stored
				// item.info.
				final PlaybackRequest snapshot = new PlaybackRequest();
				requestInfo.copyTo(snapshot);
				
				Runnable update = new Runnable() {
					@Override
					public void run() {
						// station data
						long favId = 0;
						ArrayList<String> sourceContent = snapshot.playlistUris;
						String stationTitle = snapshot.requestMedia.resolvedMediaTitle;
						String sourceUrl;
						String sourceMime;
						String contentMime = null;
						String musicGenre = null;
						int bitrate = 0;
						String lpUrl = null;
						// The saved source depends on how the request began: a favorite keeps its
						// stored source, a directory id keeps its id form, and any other request
						// uses the playlist from the player's media info.
						if ("application/db-fav".equals(snapshot.mime)) {
							// from favorites - save favId and source info
							try {
								favId = Long.parseLong(snapshot.uri);
							} catch (NumberFormatException e) {
							}
							sourceUrl = snapshot.playlistUri;
							sourceMime = snapshot.playlistMime;
						} else if ("application/pls-id".equals(snapshot.mime) ||
								MediaTypes.isDarfmMime(snapshot.mime)) {
							// from directories - save source info
							sourceUrl = snapshot.uri;
							sourceMime = snapshot.mime;
						} else {
							sourceUrl = snapshot.requestMedia.playlistUri;
							sourceMime = snapshot.requestMedia.playlistMime;
							// For a flat playlist, the url itself is split into content when the
							// player's list is empty, and no source url is stored; a null list
							// stays null.
							if (MediaTypes.isFlatPlaylistMime(sourceMime)) {
								// has playlist content
								if (sourceContent != null &&
										sourceContent.isEmpty()) {
									sourceContent = CsvUtil.splitCsv(sourceUrl);
								}
								sourceUrl = null;
								sourceMime = null;
							}
						}

						// media info data
						if (null != snapshot.requestMedia.mediaItemInfo) {
							musicGenre = snapshot.requestMedia.mediaItemInfo.genre;
							contentMime = snapshot.requestMedia.mediaItemInfo.mime;
							// Negative bitrates become 0, and a bitrate of 0 is left out of the
							// row.
							bitrate = Math.max(0,
									snapshot.requestMedia.mediaItemInfo.bitrate);
							lpUrl = snapshot.requestMedia.mediaItemInfo.uri;
						}
						
						ContentValues vals = new ContentValues();
						// _id is set only for a favorite whose id parsed to a positive value.
						if (0 < favId) {
							vals.put("_id", favId);
						}
						
						if (null != stationTitle) {
							vals.put("title", stationTitle);
						}
						if (null != musicGenre) {
							vals.put("genre", musicGenre);
						}
						// sourceMime is stored only together with a non-empty sourceUrl.
						if (!TextUtils.isEmpty(sourceUrl)) {
							vals.put("sourceUrl", sourceUrl);
							vals.put("sourceMime", sourceMime);
						}
						if (null != sourceContent && !sourceContent.isEmpty()) {
							vals.put("sourceContent",
									CsvUtil.joinWithComma(sourceContent));
						}
						if (null != contentMime) {
							vals.put("sourceContentMime", contentMime);
						}
						if (0 < bitrate) {
							vals.put("sourceContentBr", bitrate);
						}
						if (null != lpUrl) {
							vals.put("lpUrl", lpUrl);
						}
						UserDataContract.StationHistory.addToHistory(providerClient, vals);
						
						// save requests to prefs
						final SharedPreferences.Editor editor =
								ServicePrefs.getInstance().getEditor();
						editor.putString("mp_org_req_title",
								snapshot.title);
						editor.putString("mp_org_req_uri", snapshot.uri);
						editor.putString("mp_org_req_mime",
								snapshot.mime);
						editor.putString("mp_org_req_charset",
								snapshot.charset);
						
						// save database playlist data
						editor.putString("db_playlist_uri", snapshot.playlistUri);
						editor.putString("db_playlist_mime", snapshot.playlistMime);
						
						// Credentials are written only when present; otherwise the existing mp_cr
						// value stays as it is.
						if (null != snapshot.streamCredentials) {
							editor.putString("mp_cr", LicenseToken.encodeToken(
									snapshot.streamCredentials.username,
									snapshot.streamCredentials.password));
						}
						
						// save resolved data
						editor.putString("mp_req_uri", snapshot.requestMedia.reqUri);
						editor.putString("mp_req_mime", snapshot.requestMedia.reqMime);
						editor.putString("mp_resolved_title", snapshot.requestMedia.resolvedMediaTitle);
						editor.putString("mp_playlist_uri", snapshot.requestMedia.playlistUri);
						editor.putString("mp_playlist_mime", snapshot.requestMedia.playlistMime);
						editor.putInt("mp_playlist_pos", snapshot.requestMedia.playlistPosition);
						// The media item keys are either all written or all removed together.
						if (null != snapshot.requestMedia.mediaItemInfo) {
							editor.putInt("mp_has_media_data", 1);
							editor.putString("mp_media_uri",
									snapshot.requestMedia.mediaItemInfo.uri);
							editor.putString("mp_media_mime",
									snapshot.requestMedia.mediaItemInfo.mime);
							editor.putString("mp_media_title",
									snapshot.requestMedia.mediaItemInfo.title);
							editor.putString("mp_media_genre",
									snapshot.requestMedia.mediaItemInfo.genre);
							editor.putInt("mp_media_br",
									snapshot.requestMedia.mediaItemInfo.bitrate);
							editor.putInt("mp_media_sr",
									snapshot.requestMedia.mediaItemInfo.sampleRate);
							editor.putInt("mp_media_ch",
									snapshot.requestMedia.mediaItemInfo.channels);
						} else {
							editor.remove("mp_has_media_data");
							editor.remove("mp_media_uri");
							editor.remove("mp_media_mime");
							editor.remove("mp_media_title");
							editor.remove("mp_media_genre");
							editor.remove("mp_media_br");
							editor.remove("mp_media_sr");
							editor.remove("mp_media_ch");
						}
						// Example: entries a and b are saved as a,b, which restoreState splits
						// back into the playlist.
						if (null != snapshot.playlistUris &&
								!snapshot.playlistUris.isEmpty()) {
							StringBuilder builder = new StringBuilder();
							for (String item : snapshot.playlistUris) {
								if (0 == builder.length()) {
									builder.append(item);
								} else {
									builder.append("," + item);
								}
							}
							editor.putString("mp_playlist_uris", builder.toString());
						} else {
							editor.remove("mp_playlist_uris");
						}
						
						// commit blocks until written, on this spawned thread rather than the
						// handler's.
						editor.commit();
					}
				};
				// A new thread starts for each update, and nothing here orders two of them.
				new Thread(update, "processStationUpdate()")
						.start();
			}
			// The listener is told even when no history write was started.
			if (null != listener) {
				listener.onMediaInfo(requestInfo.nowPlaying);
			}
			break;
		}
		case MSG_MAIN_STATE_EVENT: {
			final int eventCode = msg.arg1;
			final int eventData = msg.arg2;
			
			if (updateBlocked) {
				Log.w("MediaPlayerHelper", "MSG_MAIN_STATE_EVENT :: Update blocked!");
				break;
			}
			
			// Codes 0, 6, 7, 10, 11 and 12 are only forwarded; the cases below also play effects
			// or use other callbacks.
			switch (eventCode) {
			case 0:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12: {
				if (null != listener) {
					listener.onStatus(eventCode, eventData);
				}
				break;
			}
			case 1: {
				// Data 0 plays effect 0 on the primary player, and any other data plays it on the
				// secondary.
				if (0 == eventData) {
					primaryFade.play(0);
				} else {
					secondaryFade.play(0);
				}
				if (null != listener) {
					listener.onStatus(eventCode, eventData);
				}
				break;
			}
			case 2:
			case 3: {
				// Effect 1 plays only when data is 0; other data is forwarded silently.
				if (eventData == 0) {
					primaryFade.play(1);
				}
				if (null != listener) {
					listener.onStatus(eventCode, eventData);
				}
				break;
			}
			case 8: {
				// Same sound rule as a failed request: no effect for 0 or -8.
				if (eventData != 0 && -8 != eventData) {
					primaryFade.play(2);
				}
				if (null != listener) {
					listener.onStatus(eventCode, eventData);
				}
				break;
			}
			case 20: {
				// Plays an effect only; this code is not forwarded to the listener.
				secondaryFade.play(2);
				break;
			}
			case 40: {
				if (listener != null) {
					listener.onCuePointsChanged();
				}
				break;
			}
			case 41: {
				// eventData is the index of the cue point to read; a missing cue point, or one
				// without data, reports an empty song with favorite status -1.
				final CuePoint cuePoint = player.getCuePoint(eventData);
				if (cuePoint != null && cuePoint.data != null) {
					// filter data
					String artwork = cuePoint.data.getString("icy_stream_url");
					// check artwork url
					if (null != artwork) {
						// Artwork must match the web URL pattern and end in .jpg, .jpeg or .png,
						// compared case-sensitively, so an address ending in .PNG is dropped.
						if (!Patterns.WEB_URL.matcher(artwork).matches()) {
							artwork = null;
						} else {
							if (!(artwork.endsWith(".jpg") || artwork.endsWith(".jpeg") || artwork.endsWith(".png"))) {
								artwork = null;
							}
						}
					}

					// start a new Thread to no block the UI thread
					final String newArtwork = artwork;
					final String songTitle = cuePoint.data.getString("song_title");
					final String songArtist = cuePoint.data.getString("song_artist");
					// Captured here, so the thread uses the station title current at event time.
					final String stationName = requestInfo.nowPlaying.resolvedMediaTitle;

	                Runnable processSongUpdate = new Runnable() {
	                	@Override
	                	public void run() {

	                		// List history data
	                		ContentValues vals = new ContentValues();
	                		// A missing title, artist or station name is stored as an empty string
	                		// in history, while the preferences below keep the nulls.
	                		vals.put("title", (songTitle == null) ? "": songTitle);
	                		vals.put("artist", (songArtist == null) ? "": songArtist);
	                		vals.put("stationName", (stationName == null) ? "": stationName);
	                		try {
		                		providerClient.insert(UserDataContract.SongHistory.historyUri, vals);
	            			} catch (RemoteException e) {
		            			Log.w("MediaPlayerHelper",
		            					"processSongUpdate() -> Failed to add song to history!", e);
							}

	                		// Check if the song is a favorite
	                		int isFavorite = UserDataContract.FavoriteSongs.getFavoriteStatus(providerClient, songTitle, songArtist);

	                		// Save song data
	        				final SharedPreferences.Editor editor =
	        						ServicePrefs.getInstance().prefs.edit();
	        				editor.putString("mp_song_title", songTitle);
	        				editor.putString("mp_song_artist", songArtist);
	        				editor.putString("mp_song_artwork_url", newArtwork);
	        				editor.commit();

	        				// Called on this spawned thread, not on the handler's thread.
	        				listener.onSongUpdated(songTitle, songArtist, newArtwork, isFavorite);
	                	}
	                };
	                new Thread(processSongUpdate, "processSongUpdate()").start();
					
				} else {
					if (null != listener) {
						listener.onSongUpdated(null, null, null, -1);
					}
				}
				break;
			}
			case 42: {
				if (listener != null) {
					listener.onPlaylistChanged();
				}
				break;
			}
			case 43: {
				listener.onAuthenticationRequired(requestInfo.streamCredentials != null
						? requestInfo.streamCredentials.username : null);
				break;
			}
			}

			break;
		}
		case MSG_MAIN_STATS_EVENT: {
			int statsDataId = msg.arg1;
			
			// Unboxes the Long that onStatsEvent placed in obj.
			long value = (Long) msg.obj;
			
			if (1 == statsDataId) {
				// Append downloaded bytes to the counter
				
				SharedPreferences prefs =
						StreamStatsPrefs.getPrefs();
				
				// Read, add and write all run on this handler's thread, so successive stats events
				// are applied one after another.
				value += prefs.getLong("stat_downloaded_bytes", 0);
				
				// save data
				SharedPreferences.Editor editor = StreamStatsPrefs.getEditor();
				editor.putLong("stat_downloaded_bytes", value);
				editor.commit();
			} else if (2 == statsDataId) {
				// Append playback time to the counter
				
				SharedPreferences prefs =
						StreamStatsPrefs.getPrefs();
				
				// Example: a value of 30 adds 30000 to stat_played_time.
				value *= 1000;
				value += prefs.getLong("stat_played_time", 0);
				
				// save data
				SharedPreferences.Editor editor = StreamStatsPrefs.getEditor();
				editor.putLong("stat_played_time", value);
				editor.commit();
			}
			
			break;
		}
		
		}
	}
	
}
