package com.bravetro.xiialive.fragment.dir.legacy;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.directory.DirectoryListController;
import com.bravetro.xiialive.directory.StationItem;
import com.bravetro.xiialive.directory.StationsAdapter;
import com.bravetro.xiialive.widget.ListMessage;
import com.bravetro.xiialive.widget.SearchView;
import com.bravetro.xiialive.widget.SmartListLayout;
import com.bravetro.xiialive.widget.adapter.LoadMoreAdapter;

/**
 * Search directory screen.
 */
public final class SearchDirFragment extends AbstractDirFragment implements
		LoadMoreAdapter.LoadMoreListener {

	/**
	 * Creates new start search arguments bundle.
	 *
	 * @param keywords search keywords.
	 * @return intent extras with all the required data.
	 */
	public static Bundle keywordsArgs(String keywords) {
		Bundle data = new Bundle();
		data.putString("keywords", keywords);
		return data;
	}

	/**
	 * Creates new start search arguments bundle from current playing song.
	 *
	 * @param songArtist song artist.
	 * @param songTitle  song title.
	 * @return intent extras with all the required data.
	 */
	public static Bundle songArgs(final String songArtist, final String songTitle) {
		Bundle data = new Bundle();
		data.putString("song_artist", songArtist);
		data.putString("song_title", songTitle);
		return data;
	}

	/** Handler associated with the fragment thread. */
	private Handler handler = new Handler();

	/** Main UI layout with search string and list for matching results. */
	private SmartListLayout listLayout;

	/** Search input view. */
	private SearchView searchView;

	private DirectoryListController adapter;

	/**
	 * lastSearchText is what the user last submitted. lastSearchQuery is what retry, reload and
	 * onStart run.
	 */
	private String lastSearchText;
	private String lastSearchQuery;

	private View.OnClickListener headerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();

			if (R.id.list_header_dir_selector == id) {
				showMainMenu();
			}
		}
	};

	private ListMessage.ActionListener menuActionListener = new ListMessage.ActionListener() {
		@Override
		public void onAction(int action) {
			// 0: retry, 1: remove filters, 2: open directories
			if (action == 0) {
				startSearch(lastSearchQuery, false);
			} else if (1 == action) {
				resetFilters();
				startSearch(lastSearchQuery, false);
			} else if (2 == action) {
				showMainMenu();
			}
		}
	};

	private SearchView.OnSearchActionListener searchListener = new SearchView.OnSearchActionListener() {
		@Override
		public void onSearch(String text) {
			lastSearchText = text;
			lastSearchQuery = text;
			startSearch(text, true);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
								int position, long id) {
			// Columns 3, 1 and 2 are the ones StationCursorLoader reads as station name, song
			// title and artist.
			Object item = adapterView.getItemAtPosition(position);

			if (item != null) {
				Cursor cursor = (Cursor) item;
				if (null != cursor && cursor.getCount() > 0) {
					playSong(cursor.getString(3),
							cursor.getString(1),
							cursor.getString(2));
				}
			}
		}
	};

	private Parcelable savedListState;
	/**
	 * Static, so keywords parked by handleRestoredState survive a new instance and are consumed by
	 * the next onStart of any SearchDirFragment.
	 */
	private static String pendingKeywords;

	@Override
	public void restoreState(SharedPreferences preferences) {
		super.restoreState(preferences);

		lastSearchText = preferences.getString("last_search_text", null);
		lastSearchQuery = preferences.getString("last_search_query", null);
	}

	@Override
	public void saveState(SharedPreferences.Editor editor) {
		super.saveState(editor);

		// If the field text differs from the last submitted text, the stored query is cleared.
		// After a restore, onStart then runs nothing, because startSearch ignores null text.
		String text = searchView.getSearchText();
		boolean queryChanged = !CsvUtil
				.equalsNullSafe(lastSearchText, text);
		String storedQuery = lastSearchQuery;
		if (queryChanged) {
			storedQuery = null;
		}

		editor.putString("last_search_text", text);
		editor.putString("last_search_query", storedQuery);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final FragmentActivity context = getActivity();

		// layout
		SmartListLayout smartList = new SmartListLayout(context);
		listLayout = smartList;

		// adapter
		DirectoryListController adp = new DirectoryListController(context,
				new StationsAdapter(context, null));
		adp.loadMoreListener = this;
		adp.loadPosition = 1;
		adp.setListener(this);
		this.adapter = adp;

		getUserVisibleHint();

		// header type and click listener
		smartList.setListType(2);
		smartList.setOnHeaderClickListener(headerClickListener);

		// item click listener
		smartList.setOnActionListener(menuActionListener);
		smartList.setOnItemClickListener(itemClickListener);

		// items adapter
		smartList.setAdapter(adp);

		// get search view reference
		SearchView searchView = smartList.getSearchView();
		searchView.setOnSearchActionListener(searchListener);
		this.searchView = searchView;

		// restore on screen defaults
		if (null != savedInstanceState) {
			// restore UI State
			Parcelable superState = savedInstanceState
					.getParcelable("search_view_instance_state");
			// setSearchText runs after the widget restore, so the field shows the text saved under
			// "current_search_text".
			searchView.searchField.onRestoreInstanceState(superState);
			searchView.setSearchText(savedInstanceState
					.getString("current_search_text"));

			lastSearchText = savedInstanceState.getString("last_search_text");
			lastSearchQuery = savedInstanceState.getString("last_search_query");

			// Applied once, in onStationsLoaded, after the first load that is not a reset.
			savedListState = savedInstanceState.getParcelable("list_search_state");
		} else {
			// Without a saved bundle, the field shows the text loaded by restoreState.
			searchView.setSearchText(lastSearchText);
		}

		return smartList;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Pending bundle keywords replace the remembered search and are cleared once applied.
		Bundle pendingState = takePendingState(true);
		if (pendingState != null) {
			pendingKeywords = extractKeywords(pendingState);
		}

		if (pendingKeywords != null) {
			lastSearchText = pendingKeywords;
			lastSearchQuery = pendingKeywords;
			searchView.setSearchText(pendingKeywords);
			pendingKeywords = null;
		}

		refreshMenuBar();
		// Runs the remembered query on every start. Nothing happens when it is null or empty.
		startSearch(lastSearchQuery, false);

		Configuration configuration = getResources().getConfiguration();

		// Focus the field only when a hardware keyboard is exposed.
		if (Configuration.HARDKEYBOARDHIDDEN_NO == configuration.hardKeyboardHidden) {
			searchView.requestFocus();
		}
	}

	@Override
	public boolean handleRestoredState(Bundle state) {
		// Keywords run right away only when the view exists. Otherwise they wait in
		// pendingKeywords for onStart.
		lastSearchText = extractKeywords(state);
		lastSearchQuery = null;
		if (lastSearchText != null && isAdded()) {
			// set search text and force search.
			String searchText = lastSearchText;
			if (isAdded()) {
				searchView.setSearchText(searchText);
				searchView.refreshSearch();
			}
		} else {
			pendingKeywords = lastSearchText;
		}
		return true;
	}

	private String extractKeywords(Bundle state) {
		String keywords = null;
		// Precedence is keywords, then artist, then title. Directory 101 gets tagged syntax, e.g.
		// artist A and title T give "@artist A @title T". Other directories get the artist alone
		// and drop the title. Returns null when no key is present.
		if (state.containsKey("keywords")) {
			keywords = state.getString("keywords");
		} else if (state.containsKey("song_artist")) {
			if (101 == dirId) {
				keywords = "@artist " + state.getString("song_artist");
				if (state.containsKey("song_title")) {
					keywords += " @title " + state.getString("song_title");
				}
			} else {
				keywords = state.getString("song_artist");
			}
		} else if (state.containsKey("song_title")) {
			if (101 == dirId) {
				keywords = "@title " + state.getString("song_title");
			} else {
				keywords = state.getString("song_title");
			}
		}
		return keywords;
	}

	/**
	 * When the screen is created current UI state is saved.
	 *
	 * @param outState bundle holding the UI state.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// maintain UI state
		searchView.saveState(outState);
		outState.putString("current_search_text", searchView.getSearchText());
		outState.putString("last_search_text", lastSearchText);
		outState.putString("last_search_query", lastSearchQuery);
		outState.putParcelable("list_search_state", listLayout.saveListState());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// adapter is null if onCreateView never ran.
			adapter.stopThread();
		}
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// searchView is null until onCreateView runs.
		if (!isVisibleToUser) {
			if (searchView != null) {
				searchView.hideKeyboard();
			}
		}
	}

	@Override
	public void updateStation(long id, String name) {
		if (adapter != null) {
			adapter.setFilter(name);
		}
	}

	@Override
	public void updateSong(long id, String artist, String title) {
	}

	@Override
	public void reload() {
		startSearch(lastSearchQuery, false);
	}

	@Override
	public boolean isBackHandled() {
		boolean handled = false;

		if (isAdded()) {
			// search
			searchView.refreshSearch();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onRefresh() {
		listLayout.cancelTouch();
		listLayout.setSelection(0);
	}

	@Override
	public StationItem getStationAt(int position) {
		return adapter.getItem2(position);
	}

	/**
	 * Executes search query against the directory.
	 *
	 * @param text    the search text.
	 * @param refresh if true the directory cache is reloaded.
	 */
	private void startSearch(String text, boolean refresh) {
		DirectoryListController adp = adapter;

		// Null or empty text is ignored and leaves the current list untouched.
		if (!CsvUtil.isNullOrEmpty(text)) {
			// Only a user-submitted search clears the selection and asks the service to reload its
			// cache.
			if (refresh) {
				adp.clearSelection();
			}
			searchView.hideKeyboard();
			listLayout.setLoadingMessage(getString(R.string.action_LOADING));
			adp.showLoading();
			// Drop the old rows so they are not shown while the new query loads.
			adp.transformCursor((Uri) null, (Cursor) null);
			adp.notifyDataSetChanged();
			loadStations2(1, text,
					refresh);
		}
	}

	@Override
	public void onLoadMore(final int queryId) {
		// Posted, so the request runs after the current call returns. The fragment may be detached
		// by then, hence the check.
		Runnable loadMore = new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					Log.w("FragSearch", "Frag is no longer visible!");
					return;
				}
				listLayout.clearFocus();
				loadMoreStations2(queryId);
			}
		};
		handler.post(loadMore);
	}

	@Override
	public void showLoadingMessage(int action) {
		adapter.showLoading();
		listLayout.setLoadingMessage(getString(action));
	}

	/**
	 * Called when the station list is loaded.
	 *
	 * @param queryId   query that spawned the loader.
	 * @param listState state of the loaded data.
	 */
	@Override
	public void onLoadComplete2(int queryId, ListState listState) {
		Log.v("FragSearch", "onLoadComplete()");

		// state 2: all items loaded, state 3: more items loaded
		if (2 == listState.state) {
			adapter.showLoading();
		} else if (3 == listState.state) {
			// if the query has no data available load more
			if (listState.hasData) {
				adapter.showLoading();
			} else {
				// A partial load with no rows asks for the next page at once instead of showing an
				// empty list.
				loadMoreStations2(queryId);
			}
		} else {
			Log.w("FragSearch", "onLoadComplete() -> State weird! "
					+ listState.toString());
		}
	}

	/**
	 * Called when the station list failed to load.
	 *
	 * @param queryId query identifier that spawned the loader.
	 */
	@Override
	public void onLoadError2(int queryId, ListState listState) {
		// If rows are already shown, the error goes into the adapter. Otherwise the whole list
		// shows the message with its action.
		if (listState.hasData) {
			adapter.showMessage(getString(listState.actionLabelRes),
					getString(listState.messageRes));
		} else {
			listLayout.showMessage(listState.actionType,
					getString(listState.actionLabelRes),
					getString(listState.messageRes));
			adapter.showLoading();
		}
	}

	/**
	 * Sets station cursor to the adapter after all data is loaded.
	 *
	 * @param queryId query identifier that spawned the loader.
	 * @param type    results type.
	 * @param uri     final data Uri with search result.
	 * @param cursor  cursor containing the stations data.
	 * @param reset   true if the loader was reset.
	 */
	@Override
	public void onStationsLoaded(int queryId, int type, Uri uri, Cursor cursor,
						  boolean reset) {
		// The filter bar state follows whether any rows came back.
		if (cursor != null && cursor.getCount() > 0) {
			updateFilterState(true);
		} else {
			updateFilterState(false);
		}
		adapter.transformCursor(uri, cursor);
		// The saved scroll state is applied only to real results and only once.
		if (!reset && savedListState != null) {
			listLayout.restoreListState(savedListState);
			savedListState = null;
		}
	}
}
