/*
 * Base for directory station lists: it asks a directory service to load stations, hears back
 * through a ResultReceiver, then restarts a cursor loader whose result becomes a ListState handed
 * to the subclass's abstract callbacks. loadStations2 and loadMoreStations2 start the service, and
 * resultReceiver either shows a loading message or restarts the loader. StationLoaderCallbacks
 * maps the status code to a state, calls onLoadError2 or onLoadComplete2, then onStationsLoaded.
 * Filter settings live in a MenuOptions bar built from the active directory, kept in preferences
 * per directory and parent query, and read each time a request is built. The fragment also handles
 * share and buy buttons and gives playback a cursor-backed media source.
 */
package com.bravetro.xiialive.fragment.dir.legacy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityBuyTrack;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.ActivityShare;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.callbacks.ToggleListener;
import com.bravetro.xiialive.util.TitleSplitter;
import com.bravetro.xiialive.directory.DirectoryCursorLoader;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.directory.StationItem;
import com.bravetro.xiialive.fragment.PlaybackFragment;
import com.bravetro.xiialive.source.AbstractCursorSource;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.widget.CCompoundButton;
import com.bravetro.xiialive.widget.ListItemView;
import com.bravetro.xiialive.widget.menubar.MenuOptions;

public abstract class AbstractDirFragment extends PlaybackFragment implements
		ToggleListener {
	/**
	 * Together with parentQueryId this forms the preference key for saved filters; set by
	 * setDirIds before creation or restored from the saved bundle.
	 */
	int dirId;
	int parentQueryId;
	/**
	 * Results Uri last reported by the directory service; replaced on every receiver result, null
	 * when the result has none, and passed to StationCursorLoader for playback.
	 */
	Uri uri;

	/** Applies filters. */
	private MenuOptions.OnChangeListener menuBarListener = new MenuOptions.OnChangeListener() {
		@Override
		public void onChanged() {
			// The subclass's reload builds a new request, which reads the current filter values.
			reload();
		}
	};

	/**
	 * Built once in the constructor; every use except refreshMenuBar checks it for null.
	 */
	private MenuOptions menuBar3;

	StationLoaderCallbacks loaderCallbacks = new StationLoaderCallbacks();

	/**
	 * One load result for the subclass callbacks: state 0 is plain completion, 1 error, 2 status 4
	 * with rows, 3 partial results; actionType picks the message button (0 retry, 1 remove
	 * filters, 2 open directories, -1 none).
	 */
	public final class ListState {
		public int type;

		/** Real state of the data in this object. */
		public int state;
		public int status;

		public boolean hasData;

		/** The cursor with data if any. */
		public Cursor cursor;

		/** The type of action. */
		public int actionType;

		/** The description of the action. */
		public int actionLabelRes;
		public int messageRes;

		@Override
		public final String toString() {
			return new StringBuilder()
					.append("type: ")
					.append(type)
					.append(", state: ")
					.append(state)
					.append(", status: ").append(status)
					.append(", hasData: ")
					.append(hasData)
					.toString();
		}
	}

	/**
	 * Reads the active directory when the fragment is instantiated, so DirectoryManager must
	 * already have one; its source supplies the hidden flag, audio formats and filter list for the
	 * bar.
	 */
	public AbstractDirFragment() {
		DirectoryManager dm = DirectoryManager.getInstance();
		DirectoryManager.DirectoryInfo dir = dm.getActiveDirectory();
		MenuOptions.Builder builder = new MenuOptions.Builder();
		builder.filterHidden = dir.source.flag;
		builder.setAudioFormats(dir.source.stringList);
		builder.setFilters(dir.source.listFour);
		builder.listener = menuBarListener;
		builder.showScan = true;
		menuBar3 = builder.build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation the ids keep whatever setDirIds set; they must be settled before the
		// filter key below is built.
		if (null != savedInstanceState) {
			dirId = savedInstanceState.getInt("dir_id");
			parentQueryId = savedInstanceState.getInt("parent_query_id");
		}

		// load previous filters
		if (menuBar3 != null) {
			// Key from both ids, e.g. dirId 3 and parentQueryId 7 give "d3l7"; onDestroy writes
			// the same key, so each directory and list pair keeps its own filters.
			String prefIndex = new StringBuilder().append("d").append(dirId)
					.append("l").append(parentQueryId).toString();
			menuBar3.loadSettings2(AppPrefs.getMenuOption(prefIndex));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("dir_id", dirId);
		outState.putInt("parent_query_id", parentQueryId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Save filters::
		if (menuBar3 != null) {
			// build prefs index
			String prefIndex = new StringBuilder().append("d").append(dirId)
					.append("l").append(parentQueryId).toString();

			// save filters in prefs
			AppPrefs.setMenuOption(prefIndex, menuBar3.saveSettings2());
		}
	}

	/**
	 * Call before the fragment is created; SearchDirFragment also uses dirId to choose its keyword
	 * syntax.
	 */
	final public void setDirIds(int dirId, int parentQueryId) {
		this.dirId = dirId;
		this.parentQueryId = parentQueryId;
	}

	/**
	 * Called after every loader result with reset false, and with null uri and cursor and reset
	 * true when the loader is reset.
	 */
	public abstract void onStationsLoaded(int queryId, int resultsType, Uri uri,
			Cursor cursor, boolean reset);

	/**
	 * Receives state 1, from a failed service start or an error status; onLoadComplete2 receives
	 * every other state.
	 */
	public abstract void onLoadError2(int queryId, ListState listState);

	public abstract void onLoadComplete2(int queryId, ListState listState);

	public abstract void showLoadingMessage(int action);

	/**
	 * Codes 1 and 2, or any result without results_uri, show the loading text; 5 shows the
	 * acquiring-location text; every other code restarts the loader with the result bundle as
	 * arguments.
	 */
	private ResultReceiver resultReceiver = toPlainReceiver(new ResultReceiver(new Handler()) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			final AbstractDirFragment fragmet = AbstractDirFragment.this;

			// Results can arrive after the fragment is detached, when its loader manager and views
			// are no longer usable.
			if (!fragmet.isAdded()) {
				Log.w("DirFragment", "Frag is no longer visible!");
				return;
			}

			int type = resultData.getInt("results_type");

			// Update uri
			fragmet.uri = (Uri) resultData.getParcelable("results_uri");

			new StringBuilder().append("onLoadStationsResult() -> status: ")
					.append(resultCode).append(", resultsType: ").append(type);

			// Show loading message
			if (1 == resultCode || 2 == resultCode
					|| !resultData.containsKey("results_uri")) {
				int queryId = resultData.getInt("query_id");
				type = resultData.getInt("results_type");

				fragmet.showLoadingMessage(R.string.action_LOADING);
			}

			else if (5 == resultCode) {

				int queryId = resultData.getInt("query_id");
				type = resultData.getInt("results_type");

				fragmet.showLoadingMessage(R.string.action_ACQUIRING_LOCATION);
			}

			// Start loading the station
			else {
				// The loader id is the results type, not query_id, so a later result of the same
				// type replaces that loader; query_id travels inside the bundle.
				int queryId = type;
				fragmet.getLoaderManager().restartLoader(queryId, resultData,
						fragmet.loaderCallbacks);
			}
		}
	});

	/** Passes the receiver through a Parcel and returns the copy read back from it. */
	private static ResultReceiver toPlainReceiver(ResultReceiver receiver) {
		// The copy read back is a different ResultReceiver object, yet results sent to it still
		// reach the anonymous receiver's onReceiveResult.
		Parcel parcel = Parcel.obtain();
		receiver.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ResultReceiver result = ResultReceiver.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}

	/**
	 * Builds a LOAD_STATIONS intent with the receiver, query id, text, cache flag and active
	 * filters; results arrive later through resultReceiver.
	 */
	public final void loadStations2(int queryId, String param, boolean resetCache) {
		new StringBuilder().append("loadStations() -> queryId=").append(queryId)
				.append(" param=").append(param);

		DirectoryManager dirMan = DirectoryManager.getInstance();
		Intent intent = dirMan.getServiceIntent2(getActivity());
		intent.setAction("com.bravetro.dir.intent.action.LOAD_STATIONS");
		intent.putExtra("results_receiver", resultReceiver);
		intent.putExtra("query_id", queryId);
		intent.putExtra("query_param", param);
		intent.putExtra("reload_cache", resetCache);

		MenuOptions menuOptions = menuBar3;
		if (menuOptions != null) {
			String audioFormat = menuOptions.getAudioFormat();
			// apply filters
			if (null != audioFormat) {
				intent.putExtra("filter_audio_format", audioFormat);
			}
			int audioQuality = menuOptions.getAudioQuality();
			int bitrate = menuOptions.getBitrate();
			int bitrateMin = menuOptions.getMinBitrate();
			int bitrateMax = menuOptions.getMaxBitrate();
			// Only one bitrate kind is sent: quality beats an exact bitrate, which beats the
			// range. For quality -1, bitrate 0, min 64, max 0, both min 64 and max 0 are sent.
			if (-1 != audioQuality) {
				intent.putExtra("filter_audio_quality", audioQuality);
			} else if (bitrate > 0) {
				intent.putExtra("filter_bitrate", bitrate);
			} else if (bitrateMin > 0 || bitrateMax > 0) {
				intent.putExtra("filter_bitrate_min", bitrateMin);
				intent.putExtra("filter_bitrate_max", bitrateMax);
			}
		}

		// try to start the intent service
		ComponentName starterResult = getActivity().startService(intent);

		/*
		 * If the task failed to start, this could happen because of some low
		 * mem condition.
		 */
		if (null == starterResult) {
			// A failed start is reported at once as error state 1 with the open-directories
			// action, since no service result will follow.
			final ListState listState = new ListState();
			listState.type = 0;
			listState.status = 0;
			// error state
			listState.state = 1;
			listState.hasData = false;
			listState.cursor = null;
			// open directories action
			listState.actionType = 2;
			listState.actionLabelRes = R.string.action_VIEW_DIRECTORIES;
			listState.messageRes = R.string.list_error_directory_not_available;
			onLoadError2(queryId, listState);
		}
	}

	/**
	 * Requests the next page of queryId; unlike loadStations2 it sends no text or filters, and a
	 * failed start is not reported.
	 */
	public final void loadMoreStations2(int queryId) {
		new StringBuilder().append("loadMoreStations() -> queryId=").append(queryId);

		DirectoryManager dirMan = DirectoryManager.getInstance();
		Intent intent = dirMan.getServiceIntent2(getActivity());
		intent.setAction("com.bravetro.dir.intent.action.LOAD_MORE_STATIONS");
		intent.putExtra("results_receiver", resultReceiver);
		intent.putExtra("query_id", queryId);

		// try to start the intent service
		getActivity().startService(intent);
	}

	private final class StationLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// args is the service's result bundle, so the reported results_uri selects the data.
			Uri uri = (Uri) args.getParcelable("results_uri");

			DirectoryCursorLoader loader = new DirectoryCursorLoader(
					getActivity(), uri, null, args);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader,
				Cursor cursor) {
			// The cast holds because onCreateLoader creates only DirectoryCursorLoader.
			DirectoryCursorLoader dirLoader = (DirectoryCursorLoader) loader;

			Bundle extras = dirLoader.extras;

			// Read query params bundle
			final int queryId = extras.getInt("query_id");
			final ListState listState = new ListState();
			listState.type = extras.getInt("results_type");
			listState.status = extras.getInt("status");
			listState.state = 0;
			listState.hasData = false;
			listState.cursor = cursor;
			listState.actionType = -1;
			listState.actionLabelRes = 0;
			listState.messageRes = 0;

			// check cursor has data
			if (null != cursor) {
				// moveToFirst also leaves the cursor on its first row; a null or empty cursor
				// leaves hasData false.
				listState.hasData = cursor.moveToFirst();
			}

			// Check the loading status and update state accordingly
			if (listState.status < 0) {
				// error state
				listState.state = 1;

				// init with defaults (retry action)
				listState.actionType = 0;
				listState.actionLabelRes = R.string.action_RETRY;
				listState.messageRes = R.string.list_error_no_stations_found;

				switch (listState.status) {
				case -2:
					listState.messageRes = R.string.error_invalid_params;
					break;
				case -3:
					listState.messageRes = R.string.error_sax_exception;
					break;
				case -4:
					listState.messageRes = R.string.error_fail_to_connect;
					break;
				case -5:
					listState.messageRes = R.string.error_request_timeout;
					break;
				case -6:
					listState.messageRes = R.string.error_invalid_url;
					break;
				case -7:
					listState.messageRes = R.string.error_network_unreachable;
					break;
				case -8:
					listState.messageRes = R.string.error_unexpected_error;
					break;
				case -9:
					listState.messageRes = R.string.error_db_inaccessible;
					break;
				case -10:
					listState.messageRes = R.string.error_db_exception;
					break;
				case -11:
					listState.messageRes = R.string.error_location_disabled;
					break;
				case -12:
					listState.messageRes = R.string.error_find_user_location_failed;
					break;
				case -14:
					listState.messageRes = R.string.error_unable_to_verify_purchase;
					break;
				case -15:
					listState.messageRes = R.string.error_unexpected_license_error;
					break;
				// Offers remove filters only when some filter is active; otherwise retry stays.
				case -1:
					if (menuBar3 != null) {
						if (menuBar3.getAudioFormat() != null
								|| menuBar3.getAudioQuality() > 0
								|| menuBar3.getBitrate() > 0
								|| menuBar3.getMinBitrate() > 0
								|| menuBar3.getMaxBitrate() > 0) {
							// remove filters action
							listState.actionType = 1;
							listState.actionLabelRes = R.string.action_REMOVE_FILTERS;
							listState.messageRes = R.string.list_error_no_stations_found;
						}
					}
					break;
				}
			} else if (3 == listState.status) {
				listState.state = 3;
			} else if (4 == listState.status) {
				if (!listState.hasData) {
					if (menuBar3 != null
							&& (menuBar3.getAudioFormat() != null
							|| menuBar3.getAudioQuality() > 0
							|| menuBar3.getBitrate() > 0
							|| menuBar3.getMinBitrate() > 0
							|| menuBar3.getMaxBitrate() > 0)) {
						listState.actionType = 1;
						listState.actionLabelRes = R.string.action_REMOVE_FILTERS;
						listState.messageRes = R.string.list_error_no_stations_found;
					} else {
						listState.actionType = 0;
						listState.actionLabelRes = R.string.action_RETRY;
						listState.messageRes = R.string.list_error_no_stations_found;
					}
					listState.state = 1;
				} else {
					listState.state = 2;
				}
			}

			// invoke load completed callback
			if (1 == listState.state) {
				onLoadError2(queryId, listState);
			} else {
				onLoadComplete2(queryId, listState);
			}

			// update view with new cursor
			onStationsLoaded(queryId, listState.type, dirLoader.uri, cursor,
					false);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			DirectoryCursorLoader dirLoader = (DirectoryCursorLoader) loader;
			Bundle extras = dirLoader.extras;

			// Read query params bundle
			final int queryId = extras.getInt("query_id");
			int type = extras.getInt("results_type");

			// Null uri and cursor let the subclass drop the cursor the loader is giving up.
			onStationsLoaded(queryId, type, null, null, true);
		}
	}

	/**
	 * Used for the remove-filters action; it does not reload, so SearchDirFragment starts the
	 * search itself afterwards.
	 */
	public final void resetFilters() {
		if (menuBar3 != null) {
			menuBar3.cancel();
			setMenuBar(menuBar3);
		}
	}

	/**
	 * SearchDirFragment passes true when the loaded cursor has rows, false otherwise.
	 */
	public final void updateFilterState(boolean active) {
		if (menuBar3 != null) {
			menuBar3.setSortHidden(active);
			setMenuBar(menuBar3);
		}
	}

	public final void refreshMenuBar() {
		setMenuBar(menuBar3);
	}

	public abstract void reload();

	@Override
	public final void onChannelChanged(ListItemView item, int position,
			boolean showAdOnChannelChange, boolean selectMenuOnFirstStart) {
	}

	/**
	 * Assumes the host is ActivityMain; when there is no activity nothing happens.
	 */
	final public void showMainMenu() {
		ActivityMain activity = (ActivityMain) getActivity();
		if (null != activity) {
			activity.showDirPicker();
		}
	}

	/**
	 * Returns true for the alarm and share buttons, false for buy and any other id.
	 */
	@Override
	public final boolean onCheckedChanged(CCompoundButton button,
			boolean isChecked, final int position) {
		int id = button.getId();

		if (id == R.id.btnActionAlarm) {
			return true;
		} else if (id == R.id.btnActionShare) {
			StationItem item = getStationAt(position);

			if (item != null) {
				Intent intent = new Intent(getActivity(), ActivityShare.class);
				intent.putExtra("station_name",
						item.name);

				String song = item.streamTitle;
				// Index 0 is the artist, 1 the title; on null only the station name is shared.
				String[] artistTitle = TitleSplitter.splitArtistTitle(song);

				if (artistTitle != null) {
					intent.putExtra("song_title",
							artistTitle[1]);
					intent.putExtra("song_artist",
							artistTitle[0]);
				}

				startActivity(intent);
			}

			return true;
		} else if (id == R.id.btnActionBuy) {
			StationItem item = getStationAt(position);

			if (item != null) {
				String song = item.streamTitle;
				String[] artistTitle = TitleSplitter.splitArtistTitle(song);

				if (artistTitle != null) {
					// start buy track activity
					ActivityBuyTrack.start(getActivity(), artistTitle[0],
							artistTitle[1]);
				} else {
					Log.w("DirFragment",
							"DirFragment.onActionClick() -> Invalid song data!");
				}
			}

			return false;
		} else {
			return false;
		}
	}

	public abstract StationItem getStationAt(int position);

	/**
	 * A new source on each call, built from the uri last reported by the service, which is null
	 * before any result.
	 */
	@Override
	public final AbstractCursorSource getMediaController() {
		return new StationCursorLoader(uri);
	}

	/**
	 * Playback source over station rows: open queries the directory, the move methods position the
	 * cursor, and the getters read fixed columns (1 song title, 2 artist, 3 station name, 4 url, 5
	 * genre) of the current row, so a move must succeed first.
	 */
	public static final class StationCursorLoader extends
			AbstractCursorSource {
		private Cursor cursor;
		private Uri uri;

		public StationCursorLoader(Uri uri) {
			this.uri = uri;
		}

		@Override
		public final boolean open(Context context) {
			String order = null;
			AppConfig config = AppConfig.getInstance();
			// Random order unless the config flag is off; the flag defaults to true.
			if (config.getBoolean("station_scan_random_enabled", true)) {
				order = "RANDOM()";
			}

			DirectoryManager dm = DirectoryManager.getInstance();
			cursor = dm.queryDirectory(context, uri, order);
			return true;
		}

		@Override
		public final void close() {
			// Does nothing if open was never called.
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		public final String getStationName() {
			return cursor.getString(3);
		}

		@Override
		public final String getStationUrl() {
			return cursor.getString(4);
		}

		@Override
		public final String getGenre() {
			return cursor.getString(5);
		}

		@Override
		public final String getSongTitle() {
			return cursor.getString(1);
		}

		@Override
		public final String getSongArtist() {
			return cursor.getString(2);
		}

		@Override
		public final boolean moveFirst() {
			return cursor.moveToFirst();
		}

		@Override
		public final boolean moveLast() {
			return cursor.moveToLast();
		}

		@Override
		public final boolean movePrevious() {
			return cursor.moveToPrevious();
		}

		@Override
		public final boolean moveNext() {
			return cursor.moveToNext();
		}
	}
}
