/*
 * Shows a user's favorites or history as two switchable pages, stations and songs, each filled by
 * a CursorLoader (id 0 for stations, id 1 for songs) whose cursors are swapped into RecyclerView
 * adapters. The tab type from the arguments decides the provider URIs, whether sort and filter
 * menu bars exist, which long-press options appear and which preference keys store the chosen page
 * and menu settings. In favorites mode stations can be grouped by genre: stationsQueryExtra then
 * holds null for the genre list, a genre name, or the all-stations sentinel, and onCreateLoader
 * rewrites it from the loader arguments, so each restart of loader 0 must pass the extra again to
 * keep the current view. Adapter callbacks start activities, open dialogs, or write directly
 * through a ContentProviderClient that onCreateView acquires and onDestroyView releases.
 * getMediaController rebuilds the current favorite-station query as a cursor source that can step
 * through its rows.
 */
package com.bravetro.xiialive.fragment;

import android.app.SearchManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityBuyTrack;
import com.bravetro.xiialive.ActivityDebugDb;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.ActivityShare;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.EditAlarmActivity;
import com.bravetro.xiialive.EditSongActivity;
import com.bravetro.xiialive.EditStationActivity;
import com.bravetro.xiialive.dialog.InputDialog;
import com.bravetro.xiialive.dialog.ListDialog;
import com.bravetro.xiialive.dialog.RemoveDialog;
import com.bravetro.xiialive.source.AbstractCursorSource;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.provider.StationQueries;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.tasks.RenameGenreTask;
import com.bravetro.xiialive.tasks.ShareFavoritesTask;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.widget.HeaderTab;
import com.bravetro.xiialive.widget.ListHeader;
import com.bravetro.xiialive.widget.ListMessage;
import com.bravetro.xiialive.widget.menubar.MenuOptions;

public final class UserDataFragment extends PlaybackFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "UserDataFragment";
    /**
     * Argument key for the tab type, read in onCreateView with TAB_FAVORITES as the default when
     * absent.
     */
    private final static String EXTRA_TYPE = "type";
    /**
     * Optional argument key; when present it overrides the page restored from preferences in
     * onCreateView.
     */
    private final static String EXTRA_PAGE = "page";

    /**
     * Sentinel stored in stationsQueryExtra to mean "all favorite stations" rather than one genre;
     * it is compared with TextUtils.equals wherever the extra is interpreted.
     */
    private final static String EXTRA_SHOW_ALL = "___SHOW__ALL___";

    /**
     * Saved-state keys for the stations list position, the current genre extra and the songs list
     * position.
     */
    private final static String STATE_LIST = "stationsList";
    private final static String STATE_STATIONS_QUERY = "mStationsQueryExtra";
    private final static String STATE_SONGS_LIST = "songsList";

    /**
     * Tab type values passed to newInstance; any other value leaves the menu bars and adapters
     * unset in onCreateView.
     */
    private final static int TAB_FAVORITES = 0;
    private final static int TAB_HISTORY = 1;

    /**
     * Page indexes; they double as the HeaderTab index passed to setCurrentTab and as the values
     * saved with AppPrefs, so their order must match the tab order set in onCreateView.
     */
    private final static int PAGE_STATIONS = 0;
    private final static int PAGE_SONGS = 1;
    private int selectedPage;
    private int tabType;

    /**
     * Current station view in favorites mode: null or empty for the genre list, a genre name for
     * that genre, or EXTRA_SHOW_ALL; header title, add-URL dialog and playback query all read it.
     */
    private String stationsQueryExtra;
    /**
     * Layout manager states restored from saved state; each is applied once, on the first load of
     * its list, and then cleared.
     */
    private Parcelable stationsListState;
    private Parcelable songsListState;

    /**
     * Both menu bars are null in history mode, so code reached in that mode must not dereference
     * them.
     */
    private MenuOptions stationsMenuBar;
    private MenuOptions songsMenuBar;

    private LinearLayoutManager stationsLayoutManager;
    private LinearLayoutManager songsLayoutManager;

    private ListMessage stationsMessage;
    private ListMessage songsMessage;

    private HeaderTab tabBar;
    private ViewGroup stationsContent;
    private ListHeader stationsHeader;

    private ViewGroup songsContent;

    private StationsAdapter stationsAdapter;
    private SongsAdapter songsAdapter;

    /**
     * Client for direct removals and favorite toggles from dialogs and adapter callbacks; valid
     * only between onCreateView and onDestroyView.
     */
    private ContentProviderClient providerClient;

    private SwipeRefreshLayout stationsRefresh;
    private SwipeRefreshLayout songsRefresh;

    /**
     * Restarts the stations loader after a menu change and forwards the current extra, since
     * onCreateLoader overwrites stationsQueryExtra with whatever the arguments hold.
     */
    private MenuOptions.OnChangeListener stationsMenuListener = new MenuOptions.OnChangeListener() {
        @Override
        public void onChanged() {
            Bundle args = new Bundle();
            if (stationsQueryExtra != null) {
                args.putString("extras", stationsQueryExtra);
            }
            getLoaderManager().restartLoader(0, args, UserDataFragment.this);
        }
    };

    /**
     * The songs query takes no arguments, so a plain restart of loader 1 is enough to apply the
     * new sort.
     */
    private MenuOptions.OnChangeListener songsMenuListener = new MenuOptions.OnChangeListener() {
        @Override
        public void onChanged() {
            getLoaderManager().restartLoader(1, null, UserDataFragment.this);
        }
    };

    /**
     * Each branch acts only on a real change of page: it swaps the menu bar, shows one content
     * group, hides the other and stores the page under the favorites or history preference
     * matching tabType.
     */
    private HeaderTab.OnTabSelectedListener tabListener = new HeaderTab.OnTabSelectedListener() {
        @Override
        public void onTabSelected(int tabId, boolean selected) {
            if (selected) {
                if (0 == tabId) {
                    if (selectedPage != PAGE_STATIONS) {

                        selectedPage = PAGE_STATIONS;

                        setMenuBar(stationsMenuBar);

                        tabBar.setCurrentTab(PAGE_STATIONS);

                        // The genre header is shown on the stations page only when an extra is
                        // set; the songs branch below always hides it.
                        stationsHeader.setVisibility(
                                TextUtils.isEmpty(stationsQueryExtra)
                                        ? View.GONE
                                        : View.VISIBLE);
                        stationsContent.setVisibility(View.VISIBLE);
                        songsContent.setVisibility(View.GONE);

                        if (tabType == TAB_FAVORITES) {
                            AppPrefs.setFavoritesSelectedTab(PAGE_STATIONS);
                        }
                        else {
                            AppPrefs.setHistorySelectedTab(PAGE_STATIONS);
                        }
                    }
                }
                else if (1 == tabId) {
                    if (PAGE_SONGS != selectedPage) {

                        selectedPage = PAGE_SONGS;

                        setMenuBar(songsMenuBar);

                        tabBar.setCurrentTab(PAGE_SONGS);

                        stationsHeader.setVisibility(View.GONE);
                        stationsContent.setVisibility(View.GONE);
                        songsContent.setVisibility(View.VISIBLE);

                        if (tabType == TAB_FAVORITES) {
                            AppPrefs.setFavoritesSelectedTab(PAGE_SONGS);
                        }
                        else {
                            AppPrefs.setHistorySelectedTab(PAGE_SONGS);
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            // The add-URL button passes the current genre to the info dialog, except that the
            // all-stations sentinel is replaced by null so it is not used as a genre.
            if (R.id.actionAddUrl == id) {
                final ActivityMain activityMain = (ActivityMain) getActivity();
                if (activityMain != null) {
                    if ( TextUtils.equals(EXTRA_SHOW_ALL, stationsQueryExtra) ) {
                        activityMain.showInfoDialog(null);
                    }
                    else {
                        activityMain.showInfoDialog(stationsQueryExtra);
                    }
                }
            }
            else if (R.id.listHeader == id) {
                // Restarting with null arguments makes onCreateLoader read a null extra, which in
                // genre-grouped mode returns from one genre back to the genre list.
                getLoaderManager().restartLoader(0, null, UserDataFragment.this);
            }
        }
    };

    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // pull to refresh has no action
        }
    };

    private boolean isSyncing;
    /**
     * Handle returned by addStatusChangeListener in onResume and passed to
     * removeStatusChangeListener in onPause; both calls happen only for the favorites tab.
     */
    private Object syncListenerHandle;
    private SyncStatusObserver syncObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final boolean syncing = isSyncing;
                }
            });
        }
    };

    /**
     * Receives row actions from the stations adapter; genre navigation works by restarting loader
     * 0 with a new "extras" value.
     */
    private StationsAdapter.StationActionListener stationsAdapterListener = new StationsAdapter.StationActionListener() {
        @Override
        public void openAllStations() {
            Bundle args = new Bundle();
            // Passing the sentinel makes onCreateLoader select the full favorites list without a
            // genre clause.
            args.putString("extras", EXTRA_SHOW_ALL);
            getLoaderManager().restartLoader(0, args, UserDataFragment.this);
        }

        @Override
        public void openGenre(String name) {
            Bundle args = new Bundle();
            args.putString("extras", name);
            getLoaderManager().restartLoader(0, args, UserDataFragment.this);
        }

        @Override
        public boolean onGenreLongClick(final String genre) {
            // The choice handler below dispatches on the position (0 is edit, anything else is
            // remove), so the order of this array must stay in step with it.
            final int[] ids;
            ids = new int[] {
                    R.string.dialog_item_edit,
                    R.string.dialog_item_remove,
            };

            final ListDialog dialog = new ListDialog(getActivity());
            dialog.showIntChoices(ids, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (0 == which) {
                        InputDialog inputDialog = new InputDialog(getActivity());
                        inputDialog.setTitle(R.string.dialog_title_edit_genre);
                        // The edit dialog is prefilled with the old genre name; the old and new
                        // names go to the rename task together in one Bundle.
                        inputDialog.setInputText(genre);
                        inputDialog.inputField.setHint(R.string.dialog_hint_edit_genre);
                        inputDialog.validateOnShow = false;
                        inputDialog.inputField.removeTextChangedListener(inputDialog.watcher);

                        inputDialog.show(new InputDialog.InputResultListener() {
                            @Override
                            public void onResult(String data) {
                                RenameGenreTask renameTask = new RenameGenreTask(getActivity(), null);

                                Bundle renameArgs = new Bundle();
                                renameArgs.putString("old_genre", genre);
                                renameArgs.putString("new_genre", data);

                                renameTask.progressDialog.setMessage("Renaming genre...");
                                // Before Honeycomb AsyncTask.execute already ran tasks in
                                // parallel; from Honeycomb on it runs them serially, so the thread
                                // pool executor is named explicitly.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    renameTask.execute(renameArgs);
                                }
                                else {
                                    renameTask.executeOnExecutor(RenameGenreTask.THREAD_POOL_EXECUTOR, renameArgs);
                                }
                            }
                        });
                    }
                    else {
                        RemoveDialog removeDialog = new RemoveDialog();
                        // The remove dialog is given the genre name; confirmRemove(null) is used
                        // for remove-all from hasPendingMenu.
                        removeDialog.confirmRemove(genre);
                        removeDialog.show(getFragmentManager(), "dialog");
                    }
                }
            });
            dialog.show();
            return true;
        }

        @Override
        public void playStation(long id, String name) {
            // The id is sent as a decimal string with the same MIME type that
            // QueryCursorLoader.getMimeType reports, so both paths identify a favorite station the
            // same way.
            playSong(name, "" + id, "application/db-fav");
        }

        @Override
        public boolean onStationLongClick(final long stationId, final String stationName) {
            // Options depend on the tab type; unlike the genre menu, the handler looks up
            // ids[which] by resource id, so items can be reordered freely. An unknown tab type
            // returns false so the long press is not consumed.
            final int[] ids;
            boolean consumed = true;
            if (tabType == TAB_FAVORITES) {
                ids = new int[] {
                        R.string.dialog_item_edit,
                        R.string.dialog_item_share,
                        R.string.dialog_item_remove,
                };
            }
            else if (TAB_HISTORY == tabType) {
                ids = new int[] {
                        R.string.dialog_item_share,
                        R.string.dialog_item_remove,
                };
            }
            else {
                return consumed = false;
            }

            final ListDialog dialog = new ListDialog(getActivity());
            dialog.showIntChoices(ids, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int itemId = ids[which];
                    if (R.string.dialog_item_edit == itemId) {
                        final Intent intent = new Intent(getActivity(), EditStationActivity.class);
                        intent.putExtra("station_id", stationId);
                        startActivity(intent);
                    }
                    else if (R.string.dialog_item_share == itemId) {
                        final Intent intent = new Intent(getActivity(), ActivityShare.class);
                        intent.putExtra("station_name", stationName);
                        startActivity(intent);
                    }
                    else if (R.string.dialog_item_remove == itemId) {
                        // Removal goes to the favorites table or the history table according to
                        // the tab this fragment was created for.
                        if (TAB_FAVORITES == tabType) {
                            UserDataContract.FavoriteStations.removeFavoriteStation(providerClient, stationId);
                        }
                        else if (TAB_HISTORY == tabType) {
                            UserDataContract.StationHistory.removeFromHistory(providerClient, stationId);
                        }
                    }
                    else if (R.string.dialog_item_debug_view == itemId) {
                        ActivityDebugDb.startForItemUri(getActivity(), stationId);
                    }
                }
            });
            dialog.show();

            return consumed;
        }

        @Override
        public boolean favoriteStation(long stationId) {
            // Returns the contract's result directly, so the adapter sees whether the provider
            // change took effect.
            return UserDataContract.FavoriteStations.touchFavoriteStation(providerClient, stationId);
        }

        @Override
        public boolean unfavoriteStation(long stationId) {
            return UserDataContract.FavoriteStations.removeFavoriteStation(providerClient, stationId);
        }

        @Override
        public void shareStation(String stationName) {
            final Intent intent = new Intent(getActivity(), ActivityShare.class);
            intent.putExtra("station_name", stationName);
            startActivity(intent);
        }

        @Override
        public void setAlarm(long id, boolean active) {
            // When no alarm is active the alarm editor opens for this station; when one is active
            // the main activity's settings page is shown.
            if (!active) {
                Intent setAlarmIntent = EditAlarmActivity.newStationIntent(getActivity(), id);
                startActivity(setAlarmIntent);
            }
            else {
                final ActivityMain activityMain = (ActivityMain) getActivity();
                if (activityMain != null) {
                    activityMain.showSettingsPage();
                }
            }
        }
    };

    private SongsAdapter.SongActionListener songsAdapterListener = new SongsAdapter.SongActionListener() {
        @Override
        public void playSong(String songName, String artistName) {
            // A song tap starts a search in the main activity, tagged "fav" or "hist" by tab type,
            // with artist before song name.
            if (tabType == TAB_FAVORITES) {
                final ActivityMain activityMain = (ActivityMain) getActivity();
                activityMain.searchSongs("fav", artistName, songName);
            }
            else {
                final ActivityMain activityMain = (ActivityMain) getActivity();
                activityMain.searchSongs("hist", artistName, songName);
            }
        }

        @Override
        public boolean onSongLongClick(final long songId, final String songName, final String artistName) {
            final int[] ids;
            boolean consumed = true;
                    // Favorites add an edit item; history offers share, search and remove only.
                    // Dispatch uses ids[which], not the position.
                    if (tabType == TAB_FAVORITES) {
                        ids = new int[]{
                                R.string.dialog_item_edit,
                                R.string.dialog_item_share,
                                R.string.dialog_item_search,
                                R.string.dialog_item_remove,
                        };
                    } else if (TAB_HISTORY == tabType) {
                        ids = new int[]{
                                R.string.dialog_item_share,
                                R.string.dialog_item_search,
                                R.string.dialog_item_remove,
                        };
                    }
                    else {
                        return consumed = false;
                    }

            final ListDialog dialog = new ListDialog(getActivity());
            dialog.setTitle(R.string.dialog_title_tag);
            dialog.showIntChoices(ids, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int itemId = ids[which];
                    if (R.string.dialog_item_edit == itemId) {
                        EditSongActivity.startEdit(getActivity(), songId);
                    } else if (R.string.dialog_item_share == itemId) {
                        final Intent intent = new Intent(getActivity(), ActivityShare.class);
                        intent.putExtra("song_title", songName);
                        intent.putExtra("song_artist", artistName);
                        startActivity(intent);
                    } else if (R.string.dialog_item_search == itemId) {
                        final Intent intent;
                        // Opens an external media search, with artist and song joined by "-"
                        // through TextFormat as the query; NEW_TASK puts the target in its own
                        // task.
                        intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(SearchManager.QUERY,
                                TextFormat.concatWithSeparator(artistName, songName, "-"));
                        startActivity(intent);
                    } else if (R.string.dialog_item_remove == itemId) {
                        if (TAB_FAVORITES == tabType) {
                            // Favorite songs are removed by row id, history entries through the
                            // history contract, both through the fragment's provider client.
                            UserDataContract.FavoriteSongs.removeFavoriteById(providerClient, songId);
                        }
                        else if (TAB_HISTORY == tabType) {
                            UserDataContract.SongHistory.removeFromHistory(providerClient, songId);
                        }
                    }
                    else if (R.string.dialog_item_debug_view == itemId) {
                        ActivityDebugDb.startForListUri(getActivity(), songId);
                    }
                }
            });
            dialog.show();

            return consumed;
        }

        @Override
        public boolean favoriteSong(long songId) {
            return UserDataContract.FavoriteSongs.touchFavorite(providerClient, songId);
        }

        @Override
        public boolean unfavoriteSong(long songId) {
            return UserDataContract.FavoriteSongs.removeFavoriteById(providerClient, songId);
        }

        @Override
        public void shareSong(String songName, String artistName) {
            final Intent intent = new Intent(getActivity(), ActivityShare.class);
            intent.putExtra("song_title", songName);
            intent.putExtra("song_artist", artistName);
            startActivity(intent);
        }

        @Override
        public void buySong(String songName, String artistName) {
            ActivityBuyTrack.start(getActivity(), artistName, songName);
        }
    };

    /**
     * Factory that stores the tab type in the arguments; onCreateView reads getArguments() without
     * a null check, so the fragment must be created through here or given an arguments Bundle.
     */
    public static UserDataFragment newInstance(int type) {
        final UserDataFragment fragment = new UserDataFragment();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle argsBundle = getArguments();
        tabType = argsBundle.getInt(EXTRA_TYPE, TAB_FAVORITES);

        View rootView = inflater.inflate(R.layout.fragment_user_data, container, false);

        tabBar = (HeaderTab) rootView.findViewById(R.id.listHeaderTab);
        // The tab order here (stations, then songs) must match PAGE_STATIONS and PAGE_SONGS,
        // because the tab listener and setCurrentTab use those constants as indexes.
        tabBar.setTabs(new int[] {
                        R.string.Stations,
                        R.string.Songs,
                },
                new int[] {
                        R.id.tabStations,
                        R.id.tabSongs,
                });
        tabBar.setTabSelectionListener(tabListener);

        stationsHeader = (ListHeader) rootView.findViewById(R.id.listHeader);
        stationsHeader.setOnClickListener(clickListener);

        stationsContent = (ViewGroup) rootView.findViewById(R.id.stationsContent);
        songsContent = (ViewGroup) rootView.findViewById(R.id.songsContent);

        stationsMessage = (ListMessage) rootView.findViewById(R.id.stationsMessage);
        // Button 0 of the empty-stations message is the "remove filters" action shown by
        // onLoadFinished; it calls cancel and then commit on the stations menu bar.
        stationsMessage.setOnActionListener(new ListMessage.ActionListener() {
            @Override
            public void onAction(int buttonId) {
                if (0 == buttonId) {
                    stationsMenuBar.cancel();
                    stationsMenuBar.commit();
                }
            }
        });
        songsMessage = (ListMessage) rootView.findViewById(R.id.songsMessage);

        RecyclerView stationsRecyclerView = (RecyclerView) rootView.findViewById(R.id.stationsRecyclerView);
        RecyclerView songsRecyclerView = (RecyclerView) rootView.findViewById(R.id.songsRecyclerView);

        stationsLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false);
        songsLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false);

        stationsRecyclerView.setLayoutManager(stationsLayoutManager);
        songsRecyclerView.setLayoutManager(songsLayoutManager);

        stationsRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshStations);
        stationsRefresh.setColorSchemeColors(
                getResources().getColor(R.color.common_blue_accent_skin_light));
        stationsRefresh.setOnRefreshListener(refreshListener);

        songsRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshSongs);
        songsRefresh.setColorSchemeColors(
                getResources().getColor(R.color.common_blue_accent_skin_light));
        songsRefresh.setOnRefreshListener(refreshListener);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.actionAddUrl);
        fab.setOnClickListener(clickListener);

        // Acquired per view creation and released in onDestroyView, so each inflate is paired with
        // one release.
        providerClient = getActivity().getContentResolver().acquireContentProviderClient(
                        UserDataContract.baseUri);

        // History mode has no menu bars and both pull-to-refresh layouts disabled; its page
        // preference key differs from the favorites one.
        if (TAB_HISTORY == tabType) {
            stationsMenuBar = null;
            songsMenuBar = null;

            stationsAdapter = new StationsAdapter(null, TAB_HISTORY);
            songsAdapter = new SongsAdapter(getActivity(), null, TAB_HISTORY,
                    AppConfig.getInstance().getBoolean("global_album_art_enabled", true));

            stationsRefresh.setEnabled(false);
            songsRefresh.setEnabled(false);

            // The stored page is only a default; an EXTRA_PAGE argument read just before the page
            // setup below replaces it.
            selectedPage = AppPrefs.getPrefs().getInt("history_selected_tab", PAGE_STATIONS);
        }
        else if (tabType == TAB_FAVORITES) {
            fab.setVisibility(View.VISIBLE);

            // Stations get a full menu bar with grouping and filters, songs get sort only; both
            // load their last saved settings from preferences, and onDestroyView writes them back.
            stationsMenuBar = MenuOptions.createFull(stationsMenuListener);
            songsMenuBar = MenuOptions.createSortOnly(songsMenuListener);

            stationsAdapter = new StationsAdapter(null, TAB_FAVORITES);
            songsAdapter = new SongsAdapter(getActivity(), null, TAB_FAVORITES,
                    AppConfig.getInstance().getBoolean("global_album_art_enabled", true));

            SharedPreferences prefs = AppPrefs.getPrefs();
            selectedPage = prefs.getInt("favorites_selected_tab", PAGE_STATIONS);
            // The last genre extra comes from preferences and can be replaced below by the value
            // in savedInstanceState.
            stationsQueryExtra = prefs.getString("favorite_stations_query_extra", null);
            stationsMenuBar.loadSettings2(prefs.getString("favorite_stations_menu_options", null));
            songsMenuBar.loadSettings2(prefs.getString("favorite_songs_menu_options", null));
        }

        stationsRecyclerView.setAdapter(stationsAdapter);
        songsRecyclerView.setAdapter(songsAdapter);

        stationsAdapter.listener = stationsAdapterListener;
        songsAdapter.listener = songsAdapterListener;

        // check argument in case we override
        selectedPage = argsBundle.getInt(EXTRA_PAGE, selectedPage);

        // Shows the page chosen from preferences or arguments; a value other than 0 or 1 only logs
        // a warning and leaves both content groups as inflated.
        if (selectedPage == PAGE_STATIONS) {
            setMenuBar(stationsMenuBar);
            tabBar.setCurrentTab(PAGE_STATIONS);

            stationsContent.setVisibility(View.VISIBLE);
            songsContent.setVisibility(View.GONE);
        }
        else if (PAGE_SONGS == selectedPage) {
            setMenuBar(songsMenuBar);
            tabBar.setCurrentTab(PAGE_SONGS);

            stationsContent.setVisibility(View.GONE);
            songsContent.setVisibility(View.VISIBLE);
        }
        else {
            Log.w(TAG, "onCreateView() -> Invalid page " + selectedPage + "!");
        }

        if (savedInstanceState != null) {
            // Saved state wins over preferences for the extra; getString returns null when
            // onSaveInstanceState skipped an empty extra, which clears any preference value.
            stationsQueryExtra = savedInstanceState.getString(STATE_STATIONS_QUERY);
            stationsListState = savedInstanceState.getParcelable(STATE_LIST);
            songsListState = savedInstanceState.getParcelable(STATE_SONGS_LIST);

            // The sentinel gets the localized "all" title instead of being shown as text.
            if (TextUtils.equals(EXTRA_SHOW_ALL, stationsQueryExtra)) {
                stationsHeader.setTitle(R.string.list_category_all);
            }
            else {
                stationsHeader.setTitle(stationsQueryExtra);
            }
        }
        else {
            stationsListState = null;
        }

        final Bundle stationsBundle;
        // Loader 0 receives the extra only when it is non-empty; with null arguments
        // onCreateLoader treats the extra as unset.
        if (!TextUtils.isEmpty(stationsQueryExtra)) {
            stationsBundle = new Bundle();
            stationsBundle.putString("extras", stationsQueryExtra);
        }
        else {
            stationsBundle = null;
        }

        // initLoader reuses an existing loader with the same id and ignores the new arguments in
        // that case, so after a configuration change the previous query and its cursor are kept.
        getLoaderManager().initLoader(0, stationsBundle, this);
        getLoaderManager().initLoader(1, null, this);

        // In favorites mode stations refresh is turned off while songs refresh stays enabled;
        // history already disabled both above.
        if (TAB_FAVORITES == tabType) {
            stationsRefresh.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sync status listener is registered only for favorites, matching the removal in
        // onPause.
        if (TAB_FAVORITES == tabType) {
            syncListenerHandle = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                    syncObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (TAB_FAVORITES == tabType) {
            ContentResolver.removeStatusChangeListener(syncListenerHandle);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Persists both menu bars' settings for the favorites tab before the view goes away;
        // history has no menu bars, so nothing is saved there.
        if (TAB_FAVORITES == tabType) {
            SharedPreferences.Editor editor = AppPrefs.getEditor();
            editor.putString("favorite_stations_menu_options", stationsMenuBar.saveSettings2());
            editor.putString("favorite_songs_menu_options", songsMenuBar.saveSettings2());
            editor.commit();
        }

        if (providerClient != null) {
            // Releasing and nulling the client ensures a later onCreateView acquires a new one.
            providerClient.release();
            providerClient = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The extra is written only when non-empty; both list positions are always saved, which
        // needs the layout managers created in onCreateView.
        if (!TextUtils.isEmpty(stationsQueryExtra)) {
            outState.putString(STATE_STATIONS_QUERY, stationsQueryExtra);
        }
        outState.putParcelable(STATE_LIST, stationsLayoutManager.onSaveInstanceState());
        outState.putParcelable(STATE_SONGS_LIST, songsLayoutManager.onSaveInstanceState());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        // Builds the query for loader 0 (stations) or 1 (songs) from the tab type, the menu bar
        // settings and, for stations, the "extras" argument; any other id or tab type falls
        // through to null.
        if (0 == id) {
            // stations
            if (tabType == TAB_FAVORITES) {
                final StringBuilder whereBuilder = new StringBuilder();
                // Null arguments become Bundle.EMPTY, so getString below yields null and the extra
                // is reset.
                final Bundle args = (extras == null ? Bundle.EMPTY : extras);
                whereBuilder.append(StationQueries.buildFilterClause(stationsMenuBar));
                final Uri queryUri;
                // Grouping is read from the menu bar, with -1 when there is none; only value 1 (by
                // genre) changes the URI or adds a genre clause.
                final int groupType = (stationsMenuBar != null ? stationsMenuBar.getGroupBy() : -1);
                String[] selectionArgs = null;

                // Overwrites the shared field, so callers that want to keep the current genre must
                // pass it in the arguments, as stationsMenuListener does.
                stationsQueryExtra = args.getString("extras");

                // grouped by genre
                if (1 == groupType) {
                    // In genre mode the extra is stored in preferences, so the next onCreateView
                    // can reopen the same genre.
                    AppPrefs.setFavoriteStationsQuery(stationsQueryExtra);

                    stationsMenuBar.sortHidden = false;
                    stationsMenuBar.filterHidden = false;
                    // Three cases: the sentinel lists all favorites, a null or empty extra lists
                    // genres with a category header, and any other value lists stations of that
                    // genre. With extra "Jazz" and filter clause "X", the selection becomes "X AND
                    // genre=?" with args ["Jazz"]; with no filter clause it is just "genre=?".
                    if ( TextUtils.equals(EXTRA_SHOW_ALL, stationsQueryExtra) ) {
                        stationsAdapter.hasCategoryHeader = false;
                        queryUri = UserDataContract.StationLists.favoritesListUri;
                    }
                    else if (TextUtils.isEmpty(stationsQueryExtra)) {
                        stationsAdapter.hasCategoryHeader = true;
                        queryUri = UserDataContract.StationLists.favoritesGenreListUri;
                    }
                    else {
                        stationsAdapter.hasCategoryHeader = false;
                        queryUri = UserDataContract.StationLists.favoritesListUri;

                        selectionArgs = new String[1];
                        selectionArgs[0] = stationsQueryExtra;
                        if (whereBuilder.length() > 0) {
                            whereBuilder.append(" AND ");
                        }
                        whereBuilder.append("genre=?");
                    }
                }
                else {
                    // Without genre grouping the extra is cleared, so later header updates and the
                    // add-URL dialog see no genre.
                    stationsAdapter.hasCategoryHeader = false;
                    stationsQueryExtra = null;

                    stationsMenuBar.sortHidden = false;
                    stationsMenuBar.filterHidden = false;
                    queryUri = UserDataContract.StationLists.favoritesListUri;
                }

                // Re-applies the stations menu bar; onCreateLoader can run while the songs page is
                // showing.
                setMenuBar(stationsMenuBar);

                SharedPreferences.Editor editor = AppPrefs.getEditor();
                // The built sort order is stored under "favorite_order_by" only for sort orders 0
                // and 3; any other order stores null. For example order 3 stores the built clause,
                // order 2 stores null.
                if (stationsMenuBar.getSortOrder() != 0
                        && stationsMenuBar.getSortOrder() != 3) {
                    editor.putString("favorite_order_by", null);
                }
                else {
                    editor.putString("favorite_order_by", StationQueries.buildSortOrder(stationsMenuBar));
                }
                editor.commit();

                // The same filter clause and sort order drive the adapter's cursor here and the
                // playback query in getMediaController.
                return new CursorLoader(
                        getActivity(),
                        queryUri,
                        null,
                        whereBuilder.toString(),
                        selectionArgs,
                        StationQueries.buildSortOrder(stationsMenuBar));
            }
            else if (TAB_HISTORY == tabType) {
                return new CursorLoader(
                    getActivity(),
                    UserDataContract.StationLists.historyListUri,
                    null,
                    null,
                    null,
                    null);
            }
        }
        else if (1 == id) {
            // songs
            if (tabType == TAB_FAVORITES) {
                // Maps the songs menu's sort order to a column and appends the direction: order 0
                // with direction 0 gives "title COLLATE NOCASE ASC", order 2 with direction 1
                // gives "dateLastPlayed DESC". Order 1 or any unmapped value leaves the builder
                // empty, and no direction is appended.
                final MenuOptions menuBar = songsMenuBar;
                final StringBuilder orderBuilder = new StringBuilder();
                final String sortOrder;
                if (menuBar == null) {
                    sortOrder = null;
                }
                else {
                    switch (menuBar.getSortOrder()) {
                        case 0:
                            orderBuilder.append("title COLLATE NOCASE");
                            break;
                        case 2:
                            orderBuilder.append("dateLastPlayed");
                            break;
                        case 3:
                            orderBuilder.append("dateCreated");
                            break;
                        default:
                            break;
                    }
                    if (orderBuilder.length() > 0) {
                        if (menuBar.applied.sortDirection == 0) {
                            orderBuilder.append(" ASC");
                        }
                        else {
                            orderBuilder.append(" DESC");
                        }
                    }
                    // An unmapped order yields an empty string here, while a missing menu bar
                    // yields null above.
                    sortOrder = orderBuilder.toString();
                }
                return new CursorLoader(
                        getActivity(),
                        UserDataContract.FavoriteSongs.favoritesUri,
                        SongsAdapter.COLUMNS,
                        null,
                        null,
                        sortOrder);
            }
            else if (TAB_HISTORY == tabType) {
                return new CursorLoader(
                    getActivity(),
                    UserDataContract.SongHistory.historyUri,
                    SongsAdapter.COLUMNS,
                    null,
                    null,
                    null);
            }
        }
        // Reached for an id other than 0 or 1, or for a tab type that is neither favorites nor
        // history.
        return null;
    }

    @Override
    public void updateStation(long stationId, String songName) {
        // Records the playing station and rebinds every row so the adapter can mark it; songName
        // is not used here.
        stationsAdapter.activeStationId = stationId;
        stationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateSong(long songId, String songTitle, String artistName) {
        // Same pattern for songs: store the active id, then redraw all rows.
        songsAdapter.activeSongId = songId;
        songsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasPendingMenu() {
        // Builds a page menu for the current page and tab type, shows it, and returns true; it
        // returns false without showing anything when there is nothing to offer, such as empty
        // history or no favorite songs. Favorite stations always offer "add URL" and add "remove
        // all" only when the list has items.
        final boolean enabled;
        if (PAGE_STATIONS == selectedPage) { // stations
            final int[] ids;
            if (tabType == TAB_FAVORITES) {
                if (stationsAdapter.getItemCount() > 0) {
                    ids = new int[]{
                            R.string.dialog_item_add_URL,
                            R.string.dialog_item_remove_all,
                    };
                } else {
                    ids = new int[]{
                            R.string.dialog_item_add_URL
                    };
                }
            } else if (TAB_HISTORY == tabType) {
                if (stationsAdapter.getItemCount() > 0) {
                    ids = new int[]{
                            R.string.dialog_item_remove_all,
                    };
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }

            final ListDialog dialog = new ListDialog(getActivity());
            dialog.setTitle(R.string.dialog_title_stations);
            dialog.showIntChoices(ids, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Add URL opens the info dialog with no genre, unlike the button handler,
                    // which can pass the current genre.
                    if (R.string.dialog_item_add_URL == ids[which]) {
                        final ActivityMain activityMain = (ActivityMain) getActivity();
                        if (activityMain != null) {
                            activityMain.showInfoDialog(null);
                        }
                    } else if (R.string.dialog_item_remove_all == ids[which]) {
                        RemoveDialog removeDialog = new RemoveDialog();
                        // Favorite stations use the same confirmRemove path as genre removal with
                        // a null name; history stations get an explicit message and a numbered
                        // remove request.
                        if (tabType == TAB_FAVORITES) {
                            removeDialog.confirmRemove(null);
                        }
                        else if (TAB_HISTORY == tabType) {
                            removeDialog.setMessageRes(R.string.dialog_message_warn_remove_all_stations);
                            removeDialog.pendingRequest = new RemoveDialog.RemoveRequest(4, null);
                        }
                        removeDialog.show(getFragmentManager(), "dialog");
                    }

                }
            });
            dialog.show();
            enabled = true;
        }
        else if (PAGE_SONGS == selectedPage) { // songs
            final int[] ids;
            if (tabType == TAB_FAVORITES) {
                if (songsAdapter.getItemCount() > 0) {
                    ids = new int[]{
                            R.string.dialog_item_share_all,
                            R.string.dialog_item_remove_all,
                    };
                } else {
                    return false;
                }
            } else if (TAB_HISTORY == tabType) {
                if (songsAdapter.getItemCount() > 0) {
                    ids = new int[]{
                            R.string.dialog_item_remove_all,
                    };
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }

            final ListDialog dialog = new ListDialog(getActivity());
            dialog.setTitle(R.string.dialog_title_tags);
            dialog.showIntChoices(ids, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (R.string.dialog_item_share_all == ids[which]) {
                        // Share-all runs on the thread pool from Honeycomb on, for the same reason
                        // as the rename task.
                        final ShareFavoritesTask asyncTask = new ShareFavoritesTask(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            asyncTask.execute();
                        } else {
                            asyncTask.executeOnExecutor(ShareFavoritesTask.THREAD_POOL_EXECUTOR);
                        }
                    } else if (R.string.dialog_item_remove_all == ids[which]) {
                        RemoveDialog removeDialog = new RemoveDialog();
                        // Favorite songs and song history use the same warning text but different
                        // remove request codes.
                        if (tabType == TAB_FAVORITES) {
                            removeDialog.setMessageRes(R.string.dialog_message_warn_remove_all_songs);
                            removeDialog.pendingRequest = new RemoveDialog.RemoveRequest(1, null);
                        } else if (TAB_HISTORY == tabType) {
                            removeDialog.setMessageRes(R.string.dialog_message_warn_remove_all_songs);
                            removeDialog.pendingRequest = new RemoveDialog.RemoveRequest(3, null);
                        }
                        removeDialog.show(getFragmentManager(), "dialog");
                    }
                }
            });
            dialog.show();
            enabled = true;
        }
        else {
            enabled = false;
            Log.w(TAG, "onLongPressMenuBar() -> Invalid page " + selectedPage + "!");
        }

        return enabled;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Logs the count first, which dereferences the cursor, so a null cursor from the loader
        // would fail here.
        final int loaderId = loader.getId();
        Log.d(TAG, "onLoadFinished() -> page=" + loaderId
                + " count=" + cursor.getCount()
                + " mStationsQueryExtra=" + stationsQueryExtra
                + " -> class=" + this);

        // The header follows the selected page, not the loader that finished: it is shown only on
        // the stations page of the favorites tab when the extra is non-null.
        if (selectedPage == PAGE_STATIONS) {
            if (TAB_FAVORITES == tabType) {
                setHeaderTitle(stationsQueryExtra);
            }
            else if (TAB_HISTORY == tabType) {
                setHeaderTitle(null);
            }
        }
        else if (PAGE_SONGS == selectedPage) {
            setHeaderTitle(null);
        }

        // For each list, an empty cursor shows a tab-specific message, a non-empty one hides it,
        // and the adapter then takes the new cursor.
        if (0 == loaderId) {
            // stations
            if (cursor.getCount() == 0) {
                stationsMessage.setVisibility(View.VISIBLE);

                if (tabType == TAB_FAVORITES) {
                    if (stationsMenuBar != null) {
                        // any filter set to something other than -1 counts as applied
                        final MenuOptions.Settings filters = stationsMenuBar.applied;
                        // A filter counts as active when any of the five applied settings differs
                        // from -1; then the message offers a remove-filters button (button 0,
                        // handled in onCreateView) next to the no-favorites text.
                        final boolean filtered = !(-1 == filters.audioQuality
                                && -1 == filters.audioFormat
                                && -1 == filters.bitrate
                                && -1 == filters.minBitrate
                                && -1 == filters.maxBitrate);
                        if (filtered) {
                            stationsMessage.showWarning(0,
                                    getString(R.string.action_REMOVE_FILTERS),
                                    getString(R.string.list_error_no_favorites));
                        }
                        else {
                            stationsMessage.showWarning(0, null, getString(R.string.list_error_no_favorites));
                        }
                    }
                    else {
                        stationsMessage.showWarning(0, null, getString(R.string.list_error_no_favorites));
                    }
                }
                else if (TAB_HISTORY == tabType) {
                    stationsMessage.showWarning(0, null, getString(R.string.list_error_no_history));
                }
            }
            else {
                stationsMessage.setVisibility(View.GONE);
            }
            // swapCursor is used in place of changeCursor, so the old cursor is not closed here;
            // the loader owns the cursors it delivers.
            stationsAdapter.swapCursor(cursor);

            // The saved position is applied only after the adapter has rows to scroll to, then
            // cleared so later reloads keep the user's current position.
            if (stationsListState != null) {
                stationsLayoutManager.onRestoreInstanceState(stationsListState);
                stationsListState = null;
            }
        }
        else if (1 == loaderId) {
            // songs
            if (cursor.getCount() == 0) {
                songsMessage.setVisibility(View.VISIBLE);

                if (tabType == TAB_FAVORITES) {
                    songsMessage.showWarning(0, null, getString(R.string.list_error_no_favorites));
                }
                else if (TAB_HISTORY == tabType) {
                    songsMessage.showWarning(0, null, getString(R.string.list_error_no_history));
                }
            }
            else {
                songsMessage.setVisibility(View.GONE);
            }
            songsAdapter.swapCursor(cursor);

            if (songsListState != null) {
                songsLayoutManager.onRestoreInstanceState(songsListState);
                songsListState = null;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the matching adapter so no row binding reads a cursor the
        // loader is about to close.
        final int loaderId = loader.getId();
        Log.d(TAG, "onLoaderReset() -> class=" + this);
        if (0 == loaderId) {
            // stations
            stationsAdapter.swapCursor(null);
        }
        else if (1 == loaderId) {
            // songs
            songsAdapter.swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // Scrolls the list of the visible page back to its top.
        if (selectedPage == PAGE_STATIONS) {
            stationsLayoutManager.scrollToPosition(0);
        }
        else if (PAGE_SONGS == selectedPage) {
            songsLayoutManager.scrollToPosition(0);
        }
        else {
            Log.w(TAG, "onLongPressMenuBar() -> Invalid page " + selectedPage + "!");
        }
    }

    @Override
    public AbstractCursorSource getMediaController() {
        // Only the favorite stations page yields a source; any other page or tab returns null.
        AbstractCursorSource mediaSource = null;
        if (selectedPage == PAGE_STATIONS && tabType == TAB_FAVORITES) {
            // The sort order and filter clause are built from the menu bar exactly as in
            // onCreateLoader, though QueryCursorLoader.open can replace the sort order.
            final String orderBy = StationQueries.buildSortOrder(stationsMenuBar);
            final StringBuilder whereBuilder = new StringBuilder();

            whereBuilder.append(StationQueries.buildFilterClause(stationsMenuBar));

            final Uri uri;
            final int groupType = (stationsMenuBar != null
                    ? stationsMenuBar.getGroupBy()
                    : -1);
            String[] selectionArgs = null;
            // grouped by genre
            if (1 == groupType) {
                // The genre mapping differs from onCreateLoader: the sentinel drops the genre
                // clause, an empty extra binds the empty string as the genre, and a name binds
                // that name. So with no genre chosen the source filters on genre "" instead of
                // listing genres.
                final String genre;
                if (TextUtils.equals(EXTRA_SHOW_ALL, stationsQueryExtra)) {
                    genre = null;
                }
                else {
                    if (TextUtils.isEmpty(stationsQueryExtra)) {
                        genre = "";
                    }
                    else {
                        genre = stationsQueryExtra;
                    }
                }

                uri = UserDataContract.StationLists.favoritesListUri;
                if (genre != null) {
                    selectionArgs = new String[1];
                    selectionArgs[0] = genre;

                    if (whereBuilder.length() > 0) {
                        whereBuilder.append(" AND ");
                    }
                    whereBuilder.append("genre=?");
                }
            }
            else {
                uri = UserDataContract.StationLists.favoritesListUri;
            }

            // The query is only stored here; it runs when the caller invokes open with a Context.
            mediaSource = new QueryCursorLoader(
                    uri,
                    whereBuilder.toString(),
                    selectionArgs,
                    orderBy
            );
        }
        return mediaSource;
    }

    /**
     * Hides the header for a null genre and shows it otherwise; the sentinel gets the localized
     * "all" title, any other value is shown as it is.
     */
    private void setHeaderTitle(String genre) {
        if (genre == null) {
            stationsHeader.setVisibility(View.GONE);
        } else {
            stationsHeader.setVisibility(View.VISIBLE);
        }

        if ( TextUtils.equals(EXTRA_SHOW_ALL, genre) ) {
            stationsHeader.setTitle(R.string.list_category_all);
        }
        else {
            stationsHeader.setTitle(genre);
        }
    }

    /**
     * Cursor source over one stored provider query; open must be called first, and the getters
     * read the current row, so the cursor must be positioned by one of the move methods before
     * them.
     */
    private static final class QueryCursorLoader extends AbstractCursorSource {
        private Uri uri;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;
        private Cursor cursor;

        public QueryCursorLoader(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
            this.uri = uri;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
        }

        @Override
        public boolean open(Context context) {
            // When the random-scan setting is on (its default is true) the stored sort order is
            // replaced by "RANDOM()" for this and later opens.
            if (AppConfig.getInstance().getBoolean("station_scan_random_enabled", true)) {
                sortOrder = "RANDOM()";
            }
            // A projection of null requests all columns, which the getters need ("title", "genre",
            // "sourceContentBr", "sourceContentMime", "sourceMime" and _ID).
            cursor = context.getContentResolver().query(
                    uri,
                    null,
                    selection,
                    selectionArgs,
                    sortOrder);
            return true;
        }

        @Override
        public void close() {
            // Close tolerates a source that was never opened.
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        public String getTitle() {
            // Looks up each column index by name on every call, so the result follows the
            // provider's current column layout.
            return cursor.getString(cursor.getColumnIndex("title"));
        }

        @Override
        public String getGenre() {
            return cursor.getString(cursor.getColumnIndex("genre"));
        }

        @Override
        public String getDetail() {
            // Combines bitrate and format: with "sourceContentBr" 128 the first entry is
            // "128kbps", and a zero or negative bitrate gives null in its place. The MIME type
            // comes from "sourceContentMime", or from "sourceMime" when that is empty.
            final int bitrate;
            final String mimeType;
            final String sourceMimeType;
            bitrate = cursor.getInt(cursor.getColumnIndex("sourceContentBr"));
            sourceMimeType = cursor.getString(cursor.getColumnIndex("sourceContentMime"));
            if (TextUtils.isEmpty(sourceMimeType)) {
                mimeType = cursor.getString(cursor.getColumnIndex("sourceMime"));
            }
            else {
                mimeType = sourceMimeType;
            }

            return TextFormat.joinNonEmpty(new String[] {
                    bitrate > 0 ? bitrate + "kbps" : null,
                    MediaTypes.formatName(mimeType)
            });
        }

        @Override
        public String getId() {
            // The row id is returned as a decimal string, the same form playStation passes for a
            // tapped favorite.
            return "" + cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        }

        @Override
        public String getMimeType() {
            // Matches the MIME type used by playStation, so stations from this source are played
            // the same way as tapped favorites.
            return "application/db-fav";
        }

        /**
         * Each move method returns the cursor's result, false when the move leaves the rows, so
         * callers can detect either end of the list.
         */
        @Override
        public boolean moveFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveLast() {
            return cursor.moveToLast();
        }

        @Override
        public boolean movePrevious() {
            return cursor.moveToPrevious();
        }

        @Override
        public boolean moveNext() {
            return cursor.moveToNext();
        }
    }
}
