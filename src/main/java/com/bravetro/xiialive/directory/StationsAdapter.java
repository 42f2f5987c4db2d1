/*
 * Shows directory search results as expandable station rows, with a separate, disabled layout for
 * message rows whose stream type is "xiia/msg". When a row expands, its cursor values become a
 * Station and a song Bundle, and an UPDATE_ITEM message goes to a WorkHandler on one shared
 * background thread. That thread asks the content resolver for favorite status and posts the
 * result to a UI-thread handler, which enables and checks the row's buttons. Toggling the
 * favorite-station or favorite-song button follows the same round trip: the background thread
 * writes, then the UI thread sets the button and shows a toast. The adapter must be built on a
 * thread with a Looper, because the UI handler binds to the constructing thread.
 */
package com.bravetro.xiialive.directory;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.TitleSplitter;
import com.bravetro.xiialive.prefs.AnalyticsEvents;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.service.PlaylistCacheService;
import com.bravetro.xiialive.widget.CCompoundButton;
import com.bravetro.xiialive.widget.ListItemView;
import com.bravetro.xiialive.widget.adapter.ActionBarCursorAdapter;

import java.lang.ref.WeakReference;

/**
 * Station rows come from an items cursor: column 1 is the stream or playlist URL, 2 its MIME type,
 * 3 the name, 4 and 5 the subtitle and bottom text, 6 the current stream title, 7 the location, 8
 * the stream type and 9 the bitrate. Database lookups run on a background thread shared by all
 * adapters, and results come back to the UI thread.
 */
public final class StationsAdapter extends ActionBarCursorAdapter {
	/**
	 * Used for layout inflation, the content resolver, analytics, toasts and playlist caching,
	 * including from both handler threads.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The URL (cursor column 1) of the row whose active bar is shown; while null, no row gets the
	 * bar.
	 */
	String activeKey;
	StationsAdapter.WorkHandler workHandler;
	/**
	 * One thread shared by every adapter instance, so all database work from all adapters runs in
	 * the order it was sent.
	 */
	private static HandlerThread sharedWorkThread;

	/**
	 * Synchronized so two adapters built at once cannot start two threads; a thread that has died
	 * is replaced. HandlerThread.getLooper blocks until the new thread has prepared its Looper, so
	 * the returned Looper is never null for a started thread.
	 */
	private static synchronized Looper workLooper() {
		if (sharedWorkThread == null || !sharedWorkThread.isAlive()) {
			sharedWorkThread = new HandlerThread("StationsAdapter",
					Process.THREAD_PRIORITY_BACKGROUND);
			sharedWorkThread.setDaemon(false);
			sharedWorkThread.start();
		}
		return sharedWorkThread.getLooper();
	}

	public StationsAdapter(Context context, final Cursor c) {
		super(context, null);

		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.activeKey = null;

		// Favorite-status queries and writes go through the content resolver on one background
		// thread shared by all adapters, so list scrolling and toggling never wait on the database.

		workHandler = new StationsAdapter.WorkHandler(workLooper(), this);
	}

	/**
	 * Moves the shared cursor to the position and leaves it there, so a caller that needs the old
	 * position must restore it itself.
	 */
	public final StationItem readEntry(final int position) {
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		final StationItem item = new StationItem();
		item.name = cursor.getString(3);
		item.streamType = cursor.getString(8);
		item.url = cursor.getString(1);
		item.mimeType = cursor.getString(2);
        item.bitrate = cursor.getInt(9);
		item.location = cursor.getString(7);
		item.streamTitle = cursor.getString(6);

		return item;
	}

	public final Cursor swapStationsCursor(final Cursor cursor) {

		return super.swapCursor(cursor);
	}

	/**
	 * Two view types: 0 for station rows and 1 for message rows, matching the values isMessage
	 * returns.
	 */
	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	/**
	 * Reads the row at the position without disturbing the cursor that binding is using; if the
	 * position cannot be reached, the row counts as a station row.
	 */
	@Override
	public final int getItemViewType(final int position) {
		int type = 0;
		final Cursor cursor = getCursor();
		final int saved = cursor.getPosition();

		if (cursor.moveToPosition(position)) {
			type = isMessage(cursor);

			// Restoring the saved position matters because this runs while the list may be binding
			// another row from the same cursor.
			cursor.moveToPosition(saved);
		}

		return type;
	}

	/**
	 * Returns the view type directly rather than a boolean, so callers compare it with 0 or 1.
	 */
	private static int isMessage(final Cursor cursor) {

		return ("xiia/msg".equals(cursor.getString(8))) ? (1) : 0;
	}

	/**
	 * Message rows cannot be clicked or selected; station rows defer to the superclass.
	 */
	@Override
	public final boolean isEnabled(final int position) {
		final int type = getItemViewType(position);

		return (1 == type) ? (false) : (super.isEnabled(position));
	}

	/**
	 * Message rows keep their inflated layout unchanged; only station rows go through the
	 * superclass binding, which leads to bindItemView.
	 */
	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor) {
		if (isMessage(cursor) == 0) {
			super.bindView(view, context, cursor);
		}
	}

	/**
	 * Message rows get their own layout instead of the superclass's expandable item, which is why
	 * getViewTypeCount reports two types.
	 */
	@Override
	public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

		return (0 == isMessage(cursor)) ? (super.newView(context, cursor, parent)) : (inflater
				.inflate(R.layout.list_item_search_message, parent, false));
	}

	@Override
	public final void bindItemView(final ListItemView view, final Cursor cursor) {
		final String key = cursor.getString(1);
        // Compares by URL, so every row sharing the active URL shows the bar.
        view.setActiveBarEnabled((activeKey != null) && (activeKey.equals(key)));
		view.setBottomText(cursor.getString(5));
		view.setTitleText(cursor.getString(3));
		view.setSubTitleText(cursor.getString(4));
	}

	/**
	 * Runs once per new item view; bindItemView then fills in the per-row texts.
	 */
	@Override
	public final void setupItemView(final ListItemView view) {
		view.setImageArtVisible(false);
		view.setSubTitleHint(R.string.recently_played_unknown);
		view.setAlarmEnabled(false);
	}

	/**
	 * Only expansion starts work; collapsing just lets the superclass update the view.
	 */
	@Override
	public final void onChannelChanged(final ListItemView view, final int position,
			final boolean expand, final boolean animate) {
		super.onChannelChanged(view, position, expand, animate);

		if (expand) {
			// gather station stuff
			// get current song
			final StationItem item = readEntry(position);
			final Bundle bundle = toBundle(item);
			final Station station = toStation(item);
			// disable expander's buttons
			view.setFavStationEnabled(false);
			view.setFavSongEnabled(false);
			view.setBuyEnabled(false);
			// query the db with bundle and current station notifying view when query finishes

			final StationsAdapter.WorkHandler work = workHandler;
            //construct a task's data container
            StationsAdapter.ItemUpdate update = new StationsAdapter.ItemUpdate();
            // A weak reference, so a pending query does not keep a removed view alive; if the view
            // is gone when the result arrives, it is dropped.
            update.viewRef = new WeakReference<>(view);
            update.station = station;
            update.extras = bundle;
			final Message msg = work.obtainMessage(StationsAdapter.WorkHandler.UPDATE_ITEM, update);
			work.sendMessage(msg);
		}
	}

	/**
	 * Returns true only when this adapter sent a write request. The button's final checked state
	 * is then set by the UI handler from the write result, not from isChecked.
	 */
	@Override
	public final boolean onCheckedChanged(final CCompoundButton buttonView, final boolean isChecked,
			final int position) {
		boolean inflight = false;

		if (!super.onCheckedChanged(buttonView, isChecked, position)) {
			final int id = buttonView.getId();

            if (id == R.id.btnActionFav) {
				final StationsAdapter.WorkHandler work = workHandler;
                // Checking sends level 1 (add) and unchecking sends -1 (remove); the background
                // thread reads it from arg2.
                final int level = (isChecked) ? (1) : (-1);
				final StationItem item = readEntry(position);
				final Station station = toStation(item);
                //analytics
                final StationsAdapter adapter = work.adapterRef.get();
                // Analytics are logged when the request is sent, before the write is known to
                // succeed, and are skipped once the adapter has been collected.
                if (adapter != null) {
                    if (1 == level) {
                        AnalyticsEvents.logAddStation(adapter.context, "dir");
                    } else {
                        AnalyticsEvents.logRemoveStation(adapter.context, "dir");
                    }
                }
				//prep request
                final StationsAdapter.FavoriteRequest request = new StationsAdapter.FavoriteRequest();
				request.buttonRef = new WeakReference<>(buttonView);
				request.station = station;
				//send request
				final Message msg = work.obtainMessage(StationsAdapter.WorkHandler.FAV_STATION, id, level, request);
				work.sendMessage(msg);
				inflight = true;
            } else if (id == R.id.btnActionTag) {
				final StationsAdapter.WorkHandler work = workHandler;
                final int level = (isChecked) ? (1) : (-1);
			    final StationItem item = readEntry(position);
				final Bundle bundle = toBundle(item);
                //analytics
                final StationsAdapter adapter = work.adapterRef.get();
                if (adapter != null) {
                    if (1 == level) {
                        AnalyticsEvents.logAddSong(adapter.context, "dir");
                    } else {
                        AnalyticsEvents.logRemoveSong(adapter.context, "dir");
                    }
                }
				//send request
                final StationsAdapter.TagRequest request = new StationsAdapter.TagRequest();
				request.buttonRef = new WeakReference<>(buttonView);
				request.extras = bundle;
				final Message msg = work.obtainMessage(StationsAdapter.WorkHandler.TAG_SONG, id, level, request);
				work.sendMessage(msg);
				inflight = true;
            }
		}

		return inflight;
	}

	/**
	 * Playlist MIME types keep the URL as a playlist; any other URL becomes the first tag, which
	 * the favorite lookups use as the station key.
	 */
	private static Station toStation(final StationItem item) {
		final Station station = new Station();
		//name & location
		station.title = item.name;
		station.country = item.location;
		//create playlist or direct stream request
		if (MediaTypes.isPlaylistMime(item.mimeType)) {
			station.playlistUrl = item.url;
			station.playlistMime = item.mimeType;
			station.logoUrl = item.streamType;
		} else {
			station.tags.add(item.url);
			station.logoUrl = item.logoUrl;
		}
        station.bitrate = item.bitrate;
		return station;
	}

	/**
	 * If splitting the stream title returns null, the Bundle holds only the station name, and the
	 * status query then skips the song lookup.
	 */
	private static Bundle toBundle(final StationItem item) {
		final String[] split = TitleSplitter.splitArtistTitle(item.streamTitle);
		final Bundle bundle = new Bundle();

		if (split != null) {
			// The splitter's array holds the artist at index 0 and the title at index 1; for
			// {"A","B"} the title is "B" and the artist "A".
			bundle.putString("title", split[1]);
			bundle.putString("artist", split[0]);
		}

		bundle.putString("stationName", item.name);

		return bundle;
	}

    /**
     * Payload of an UPDATE_ITEM message, sent to the background thread and then passed back
     * unchanged to the UI handler.
     */
    static final class ItemUpdate {
        public WeakReference<ListItemView> viewRef;
        public Bundle extras;
        public Station station;
    }

    /**
     * Payload of a TAG_SONG request; extras holds the title and artist that toBundle produced.
     */
    static final class TagRequest {
        public WeakReference<CCompoundButton> buttonRef;
        public Bundle extras;
    }

    /**
     * Payload of a FAV_STATION request; the same object comes back to the UI handler for the
     * button and for playlist caching.
     */
    static final class FavoriteRequest {
        public WeakReference<CCompoundButton> buttonRef;
        public Station station;
    }

	/**
	 * Runs on the shared background looper; each handled message ends with one reply to uiHandler
	 * carrying the same what code and payload.
	 */
	static final class WorkHandler extends Handler {
		// message types
		public static final int UPDATE_ITEM = 2;
        /**
         * Message codes are shared by both handlers, so a reply keeps the code of its request.
         */
        public static final int TAG_SONG = 3;
        public static final int FAV_STATION = 4;
		//back reference
		WeakReference<StationsAdapter> adapterRef;
		/**
		 * Created with the no-argument Handler constructor, so it runs on the thread that built
		 * the adapter, normally the UI thread.
		 */
		private Handler uiHandler;

		@SuppressLint("HandlerLeak")
		public WorkHandler(final Looper looper, final StationsAdapter adapter) {
			super(looper);

			//store adapter weak reference
			adapterRef = new WeakReference<>(adapter);
			//ui handler for callbacks
			uiHandler = new Handler() {
				@Override
				public final void handleMessage(final Message msg) {
					// arg1 and arg2 hold status codes: 1 means favorited or added, 0 means not
					// favorited or removed, and -1 means unknown or failed.
					switch (msg.what) {
						case UPDATE_ITEM:
							final StationsAdapter.ItemUpdate update = (StationsAdapter.ItemUpdate) msg.obj;
							final int favStation = msg.arg1;
							final int favSong = msg.arg2;

							final ListItemView view = update.viewRef.get();
							if (view != null) {
								// A -1 status leaves the button disabled, and the buy button
								// follows the song status, so a row with no parsed song cannot buy
								// or tag.
								view.setFavStationEnabled(-1 != favStation);
								view.setFavStationChecked(1 == favStation);
								view.setFavSongEnabled(-1 != favSong);
								view.setFavSongChecked(1 == favSong);
								view.setBuyEnabled(-1 != favSong);
							}
							break;
						case FAV_STATION:
							final int favStationLevel = msg.arg1;
							final int favStationTarget = msg.arg2;
                            final StationsAdapter.FavoriteRequest favStationRequest = (StationsAdapter.FavoriteRequest) msg.obj;

							final StationsAdapter favStationAdapter = adapterRef.get();
							if (favStationAdapter != null) {
                                final CCompoundButton button = favStationRequest.buttonRef.get();
								if (button != null) {
									// The button is checked only on a successful add; a failed add
									// or remove (-1) leaves it unchecked.
									button.setChecked(1 == favStationTarget);
								}
                                //start caching playlist
                                int txt = 0;
                                // For example, an add whose insert returned id 42 arrives here as
                                // 1, so caching starts and the "added" toast shows; a returned id
                                // of 0 arrives as -1 and shows the error toast.
                                if (1 == favStationTarget) {
                                    PlaylistCacheService.startCaching(favStationAdapter.context,
                                            favStationRequest.station.stationId, false);
                                    txt = R.string.toast_fav_added;
                                } else if (favStationTarget == 0) {
                                    txt = R.string.toast_fav_removed;
                                } else {
                                    txt = R.string.toast_general_error;
                                }

                                Toast.makeText(favStationAdapter.context, txt,
										Toast.LENGTH_SHORT).show();
							}
							break;
						case TAG_SONG:
							final int songTagLevel = msg.arg1;
							final int songTagTarget = msg.arg2;
                            final StationsAdapter.TagRequest songTagRequest = (StationsAdapter.TagRequest) msg.obj;

							final StationsAdapter songTagAdapter = adapterRef.get();
							if (songTagAdapter != null) {
                                final CCompoundButton button = songTagRequest.buttonRef.get();
								if (button != null) {
									// Same rule as for stations: checked only when the add
									// succeeded.
									button.setChecked(1 == songTagTarget);
								}

								int txt = 0;
								if (1 == songTagTarget) {
									txt = R.string.toast_tag_added;
								} else if (songTagTarget == 0) {
									txt = R.string.toast_tag_removed;
								} else {
									txt = R.string.toast_general_error;
								}

								Toast.makeText(songTagAdapter.context, txt, Toast.LENGTH_SHORT).show();
							}
							break;
					}
				}
			};
		}

		/**
		 * Database work happens here, off the UI thread; each result defaults to -1, so a
		 * collected adapter or failed call reports an error or unknown state.
		 */
		@Override
		public final void handleMessage(final Message msg) {
            final int type = msg.what;
			switch (type) {
				case UPDATE_ITEM:
				    final StationsAdapter.ItemUpdate update = (StationsAdapter.ItemUpdate) msg.obj;
				    int favStation = -1;
					int favSong = -1;
					
					final StationsAdapter adapter = adapterRef.get();
					if (adapter != null) {
						final ContentResolver contentResolver = adapter.context.getContentResolver();
						//query favorite song
						if ((update.extras.containsKey("title")) ||
								(update.extras.containsKey("artist"))) {
							// Only queried when the Bundle has a title or an artist; otherwise the
							// song stays at -1 and its buttons remain disabled.
							favSong = UserDataContract.FavoriteSongs.getFavoriteStatus(contentResolver,
									update.extras.getString("title"),
									update.extras.getString("artist"));
						}
						//query favorite station
                        String key = null;
                        // Direct-stream stations are looked up by their first tag (the stream
                        // URL), and playlist stations by playlistUrl with a null key.
                        if (!update.station.tags.isEmpty()) {
                            key = update.station.tags.get(0);
                        }
                        favStation = UserDataContract.FavoriteStations.getFavoriteStatus(contentResolver, update.station.playlistUrl, key);
					}
					//send results
					final Message msg0 = uiHandler.obtainMessage(UPDATE_ITEM, favStation, favSong,
							update);
					// The reply goes back even when the adapter is gone, but the UI side then only
					// updates a view that still exists.
					uiHandler.sendMessage(msg0);
					break;
				case TAG_SONG:
					int songTagLevel = msg.arg1;
					int songTagResult = -1;
					
					StationsAdapter.TagRequest songTagRequest = (StationsAdapter.TagRequest) msg.obj;
					StationsAdapter songTagAdapter = adapterRef.get();

					if (songTagAdapter != null) {
						final ContentResolver contentResolver = songTagAdapter.context
								.getContentResolver();
						// Any arg2 other than 1 is treated as a removal request.
						if (1 == msg.arg2) {
							final String title = songTagRequest.extras
									.getString("title");
							final String artist = songTagRequest.extras
									.getString("artist");
							final boolean added = UserDataContract.FavoriteSongs.addFavorite(contentResolver, title, artist);
							// Results map to 1 for a successful add and -1 for a failed one; on
							// removal, 0 means removed and -1 means the call failed.
							songTagResult = (added) ? (1) : (-1);
						} else {
							final String title = songTagRequest.extras
									.getString("title");
							final String artist = songTagRequest.extras
									.getString("artist");
							final boolean removed = UserDataContract.FavoriteSongs.removeFavorite(contentResolver, title, artist);
							songTagResult = (removed) ? (0) : (-1);
						}
					}
					//send results
					final Message msg1 = uiHandler.obtainMessage(TAG_SONG, songTagLevel,
							songTagResult, songTagRequest);
					uiHandler.sendMessage(msg1);
					break;
                case FAV_STATION:
                    int favStationLevel = msg.arg1;
					int favStationResult = -1;
					final StationsAdapter.FavoriteRequest favStationRequest = (StationsAdapter.FavoriteRequest) msg.obj;

					final StationsAdapter favStationAdapter = adapterRef.get();
					if (favStationAdapter != null) {
						final ContentResolver contentResolver = favStationAdapter.context
								.getContentResolver();
						// Unlike TAG_SONG, only -1 means removal here; any other non-1 arg2 leaves
						// the result at -1.
						if (1 == msg.arg2) {
							final long id = UserDataContract.FavoriteStations.addFavoriteStation(contentResolver,
									favStationRequest.station);
							// An insert id of 0 or less counts as failure.
							favStationResult = (0L < id) ? (1) : (-1);
						} else if (-1 == msg.arg2) {
                            // The station is found by the same URL and key rule as the status
                            // query, and its _id row is then deleted.
                            String key = null;
                            if (!favStationRequest.station.tags.isEmpty()) {
                                key = favStationRequest.station.tags.get(0);
                            }
                            final Cursor cursor = UserDataContract.FavoriteStations.findStation2(
                                            contentResolver,
                                            new String[] { "_id" },
                                    favStationRequest.station.playlistUrl, key);
							// A null cursor leaves the result at -1, so the UI shows the error
							// toast.
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									final long id = cursor.getLong(0);
									UserDataContract.FavoriteStations.removeFavoriteStation(
														contentResolver, id);
									// Removal is reported as success without checking the delete's
									// outcome.
									favStationResult = 0;

								} else {
									favStationResult = -1;
								}
								cursor.close();
							}
						}
					}
					//send results
					final Message msg2 = uiHandler.obtainMessage(FAV_STATION, favStationLevel,
							favStationResult, favStationRequest);
					// The same request object goes back, so the UI handler can reach the original
					// button and station.
					uiHandler.sendMessage(msg2);
                    break;
			}
		}
	}
}
