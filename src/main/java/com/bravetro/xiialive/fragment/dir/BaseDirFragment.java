/*
 * Shared base for directory list fragments: it sends directory queries to DirService through a
 * DirResultReceiver, records the query id and param that come back with a completed result, and
 * gives them to playback as a DirCursorSource that reads station rows from the local database.
 * Subclasses supply the root and current query ids and react to each status through onDirStatus. A
 * MenuOptions bar built from the active directory's source settings is shared with subclasses. Its
 * settings are loaded in onCreate and saved in onDestroy under a key made from the active
 * directory and getQueryId, and any change in the bar calls reloadActivePage.
 */
package com.bravetro.xiialive.fragment.dir;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.android.DroidLiveLite.R;
import com.bravetro.dir.DirResultReceiver;
import com.bravetro.dir.uberstations.DirService;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.database.SongHistoryQuery;
import com.bravetro.dir.uberstations.database.StationTable;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.ActivityShare;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.fragment.PlaybackFragment;
import com.bravetro.xiialive.source.AbstractCursorSource;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.widget.menubar.MenuOptions;

public abstract class BaseDirFragment extends PlaybackFragment
{
    /**
     * Playback source over a cursor on one local results table, chosen by queryId. open must
     * return true before any getter or move method is used.
     */
    public static final class DirCursorSource extends AbstractCursorSource
    {
        private int queryId;
        private String queryParam;
        private Cursor cursor;

        public DirCursorSource(int queryId, String queryParam)
        {
            this.queryId = queryId;
            this.queryParam = queryParam;
        }

        /**
         * Picks the table from queryId, queries it and keeps the cursor. Returns false if the
         * database is missing or closed, or if queryId matches no case.
         */
        @Override
        public boolean open(Context context)
        {
            boolean opened = false;

            Cursor cursor = null;

            // Despite its name, this holds a sort order: "RANDOM()" shuffles rows when random
            // scanning is on, which is the default when the key is absent.
            String selectionArgs = null;
            if (AppConfig.getInstance().getBoolean("station_scan_random_enabled", true))
            {
                selectionArgs = "RANDOM()";
            }

            String sortOrder = null;

            SQLiteDatabase db = Database.getDatabase(context);
            if (db != null && db.isOpen())
            {
                switch (queryId)
                {
                    // Local stations fall back to band descending, then dial ascending, when
                    // random scanning is off.
                    case 4:
                        sortOrder = selectionArgs == null ? "band DESC, dial ASC"
                                : selectionArgs;

                        cursor = StationTable.queryStations(db,
                                "tableLocal", null, sortOrder);
                        break;
                    // Search and genre tables get a null sort order when random scanning is off,
                    // so rows keep the database's default order.
                    case 1:
                        sortOrder = selectionArgs;
                        cursor = StationTable.queryStations(db,
                                "tableSearch", null, sortOrder);
                        break;
                    case 8:
                        sortOrder = selectionArgs;
                        cursor = StationTable.queryStations(db,
                                "tableMusicGenreSearch", null,
                                sortOrder);
                        break;
                    case 9:
                        sortOrder = selectionArgs;
                        cursor = StationTable.queryStations(db,
                                "tableTalkGenreSearch", null,
                                sortOrder);
                        break;
                    // Song history takes no sort order, so the random setting has no effect here.
                    case 11:
                        cursor = SongHistoryQuery.querySongHistory(db,
                                "tableGenreTopSongs");
                        break;
                }

                // For an unmatched queryId the cursor stays null, so open returns false and the
                // cursor field keeps whatever it held before.
                if (cursor != null)
                {
                    opened = true;
                    this.cursor = cursor;
                }
            }

            return opened;
        }

        @Override
        public void close()
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        /**
         * The getters read fixed column indexes of the current row: 5 name, 4 subtitle, 6 genre,
         * 14 stream URL, 15 image URL. They need a successful open and a move that returned true.
         */
        @Override
        public String getName()
        {
            return cursor.getString(5);
        }

        @Override
        public String getSubtitle()
        {
            return cursor.getString(4);
        }

        @Override
        public String getGenre()
        {
            return cursor.getString(6);
        }

        @Override
        public String getStreamUrl()
        {
            return cursor.getString(14);
        }

        @Override
        public String getImageUrl()
        {
            return cursor.getString(15);
        }

        /**
         * Each move delegates to the cursor and returns its result, which is false when the target
         * row does not exist.
         */
        @Override
        public boolean moveFirst()
        {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveLast()
        {
            return cursor.moveToLast();
        }

        @Override
        public boolean movePrevious()
        {
            return cursor.moveToPrevious();
        }

        @Override
        public boolean moveNext()
        {
            return cursor.moveToNext();
        }
    }

    /* Current list query id and param */
    private int queryId;
    /**
     * Set only when a completed result arrives, and handed to each new DirCursorSource from
     * getMediaController.
     */
    private String queryParam;

    private MenuOptions menuBar2;

    private DirResultReceiver dirResultReceiver;

    /**
     * Builds the menu bar from the active directory's source: a hidden-filter flag, audio formats
     * and filters. An active directory must exist, because its source fields are read directly.
     * Field initializers run before this body, so menuActionListener is already set when it is
     * passed to the builder.
     */
    public BaseDirFragment()
    {
        DirectoryManager manager = DirectoryManager.getInstance();
        DirectoryManager.DirectoryInfo info = manager.getActiveDirectory();

        MenuOptions.Builder builder = new MenuOptions.Builder();
        builder.filterHidden = info.source.flag;
        builder.setAudioFormats(info.source.stringList);
        builder.setFilters(info.source.listFour);
        builder.listener = menuActionListener;
        builder.showScan = true;

        menuBar2 = builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Handler() binds to the looper of the thread that runs onCreate.
        dirResultReceiver = new DirResultReceiver(new Handler());
        dirResultReceiver.listener = dirResultListener;

        if (menuBar2 != null)
        {
            DirectoryManager manager = DirectoryManager.getInstance();

            // Per-directory, per-query key for menu settings. For directory id 3 and query id 4
            // the key is "d3l4". onDestroy rebuilds the same key to save the settings.
            StringBuilder prefsKey = new StringBuilder().append("d");
            prefsKey.append(manager.getActiveDirectoryId2()).append("l");
            prefsKey.append(getQueryId());

            menuBar2.loadSettings2(AppPrefs.getMenuOption(prefsKey.toString()));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Detaches this fragment's listener from the receiver before the menu settings are saved.
        dirResultReceiver.listener = null;

        if (menuBar2 != null)
        {
            DirectoryManager manager = DirectoryManager.getInstance();

            StringBuilder prefsKey = new StringBuilder().append("d");
            prefsKey.append(manager.getActiveDirectoryId2()).append("l");
            prefsKey.append(getQueryId());

            AppPrefs.setMenuOption(prefsKey.toString(), menuBar2.saveSettings2());
        }
    }

    /**
     * Root query id sent with every request made through queryDirectory.
     */
    protected abstract int getRootQueryId();

    /**
     * Used only to build the menu settings key, so its value decides which saved settings a
     * fragment shares.
     */
    protected abstract int getQueryId();

    /**
     * Called for every result the receiver delivers. The error value is the result's status extra.
     */
    protected abstract void onDirStatus(int status, int error, Bundle extras);

    public abstract void reloadActivePage();

    protected final void showDirectoryPicker()
    {
        ActivityMain activity = (ActivityMain) getActivity();
        if (activity != null)
        {
            activity.showDirPicker();
        }
    }

    /**
     * Cancels the menu bar's pending state, then passes the same instance back to setMenuBar so
     * the host redraws it.
     */
    protected final void clearMenuBar()
    {
        MenuOptions options = menuBar2;
        if (options != null)
        {
            // Request cancel
            options.cancel();

            // Reattach
            setMenuBar(options);
        }
    }

    /**
     * Reattaches the bar after the change so the hidden state is shown.
     */
    protected final void setMenuBarEnabled(boolean enabled)
    {
        MenuOptions options = menuBar2;
        if (options != null)
        {
            // The sort control is hidden when the menu bar is disabled.
            options.setSortHidden(!enabled);

            // Reattach
            setMenuBar(options);
        }
    }

    /**
     * Builds a new unopened source from the last completed query each time it is called. Until a
     * status 3 result arrives, queryId is 0 and open finds no table.
     */
    @Override
    public final AbstractCursorSource getMediaController()
    {
        AbstractCursorSource controller = new DirCursorSource(queryId, queryParam);

        return controller;
    }

    protected final void refreshMenuBar()
    {
        setMenuBar(menuBar2);
    }

    protected final void shareStation(String stationName, String title, String artist)
    {
        Intent intent = new Intent(getActivity(), ActivityShare.class);
        intent.putExtra("station_name", stationName);
        intent.putExtra("song_title", title);
        intent.putExtra("song_artist", artist);
        startActivity(intent);
    }

    private final MenuOptions.OnChangeListener menuActionListener = new MenuOptions.OnChangeListener()
    {
        @Override
        public void onChanged()
        {
            reloadActivePage();
        }
    };

    /**
     * Runs for each result from DirService.
     */
    private final DirResultReceiver.ResultListener dirResultListener = new DirResultReceiver.ResultListener()
    {
        @Override
        public void onResult(int status, Bundle extras)
        {
            // Status 3 means the query completed. Only then are the query id and param kept for
            // getMediaController.
            if (3 == status)
            {
                queryId = extras.getInt("com.bravetro.dir.queryId");
                queryParam = extras.getString("com.bravetro.dir.queryParam");
            }

            final int error = extras.getInt("com.bravetro.dir.statusExtra");

            onDirStatus(status, error, extras);
        }
    };

    /**
     * Sends the request with the subclass's root query id. Results return through
     * dirResultReceiver to dirResultListener. refresh is passed through to DirService unchanged.
     */
    protected final void queryDirectory(int queryId, String queryParam, boolean refresh)
    {
        Bundle param = new Bundle();
        param.putString("param", queryParam);

        DirService.request2(getActivity(), getRootQueryId(), queryId,
                queryParam, dirResultReceiver, refresh);
    }

    /**
     * Maps negative error codes to message strings. Any other value, including 0 and codes such as
     * -12 that are not listed, gives the "no stations found" message. For example, -8 gives the
     * request timeout message.
     */
    protected static int getErrorStringRes(int errorNo)
    {
        int errorStringId = R.string.list_error_no_stations_found;

        switch (errorNo)
        {
            case -3:
                errorStringId = R.string.error_location_disabled;
                break;
            case -4:
                errorStringId = R.string.error_find_user_location_failed;
                break;
            case -5:
                errorStringId = R.string.error_invalid_params;
                break;
            case -6:
                errorStringId = R.string.error_sax_exception;
                break;
            case -7:
                errorStringId = R.string.error_fail_to_connect;
                break;
            case -8:
                errorStringId = R.string.error_request_timeout;
                break;
            case -9:
                errorStringId = R.string.error_invalid_url;
                break;
            case -10:
                errorStringId = R.string.error_network_unreachable;
                break;
            case -11:
                errorStringId = R.string.error_db_exception;
                break;
            case -14:
                errorStringId = R.string.error_db_inaccessible;
                break;
        }

        return errorStringId;
    }
}
