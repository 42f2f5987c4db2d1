/*
 * Runs the player's main screen: a view pager of page fragments with a menu bar, an optional mini
 * player and an options drawer, kept in step with a bound media service. Playback data reaches the
 * UI by three paths that end in the update methods: service callbacks moved onto the UI thread,
 * broadcasts from the service, and a full pull each time the service connects. The service is
 * bound in onStart and unbound in onStop, and each call into it first checks serviceBound and
 * mediaService. Incoming intents become one page choice with extras, and background tasks look up
 * station and song entries and time a rating prompt.
 */
package com.bravetro.xiialive;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.ads.AdRequests;
import com.bravetro.xiialive.callbacks.Callback;
import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.dialog.AddUrlDialog;
import com.bravetro.xiialive.dialog.AlarmDialog;
import com.bravetro.xiialive.dialog.AuthDialog;
import com.bravetro.xiialive.dialog.DirPickerDialog;
import com.bravetro.xiialive.dialog.RateAppDialog;
import com.bravetro.xiialive.dialog.UnlockDialog;
import com.bravetro.xiialive.dialog.UpdateDialog;
import com.bravetro.xiialive.directory.ArtImageDownloader;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.fragment.PageFragment;
import com.bravetro.xiialive.fragment.PlaybackFragment;
import com.bravetro.xiialive.fragment.dir.legacy.SearchDirFragment;
import com.bravetro.xiialive.fragment.player.PlayerFragment;
import com.bravetro.xiialive.fragment.settings.AlarmSettingsFragment;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;
import com.bravetro.xiialive.prefs.AnalyticsEvents;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.service.MediaService;
import com.bravetro.xiialive.service.RemoteService;
import com.bravetro.xiialive.service.RemoteServiceCallback;
import com.bravetro.xiialive.tasks.FavoriteLookupTask;
import com.bravetro.xiialive.tasks.ImportUserDataTask;
import com.bravetro.xiialive.tasks.StationLookupTask;
import com.bravetro.xiialive.util2.RecentIdList;
import com.bravetro.xiialive.widget.AbsLayoutManager;
import com.bravetro.xiialive.widget.CViewPager;
import com.bravetro.xiialive.widget.MiniPlayer;
import com.bravetro.xiialive.widget.CSlidingDrawer;
import com.bravetro.xiialive.widget.menubar.MenuBar;
import com.bravetro.xiialive.widget.menubar.MenuBarDrawer;
import com.bravetro.xiialive.widget.menubar.MenuItem;
import com.bravetro.xiialive.widget.menubar.MenuOptions;

import io.presage.Presage;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own ServiceConnection, so bindService and unbindService both pass this.
 * AuthDialog results arrive in onCredentials and onCancel, which forward them to the service.
 */
public class ActivityMain extends BaseActivity
        implements ServiceConnection, LoaderManager.LoaderCallbacks, AuthDialog.AuthListener,
        PlayerListener {

    private static final String TAG = "ActivityMain";

    /**
     * Action codes run by DelayedAction. ExpiryCheckTask returns 0 for "nothing to do", so none of
     * these codes may be 0.
     */
    private static final int ACTION_RATE_IT  = 1;
    private static final int ACTION_PROMO    = 2;
    private static final int ACTION_END_OF_LIFE = 3;

    /**
     * Wait in milliseconds between the end of the expiry check and the run of the delayed prompt.
     */
    private static final long CHECK_DELAY = 5000L;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, added to the last prompt time in ExpiryCheckTask.
     */
    private static final long RATE_RETRY_DELAY = 24 * 60 * 60 * 1000L; // 24h
    /**
     * 7 × 86,400,000 = 604,800,000 ms, added to the first-run time when no prompt has been shown
     * yet.
     */
    private static final long RATE_INITIAL_DELAY = 7 * 24 * 60 * 60 * 1000L; // one week

    private static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Created by DbUpgradeReceiver on the STARTED broadcast and set back to null by
     * dismissUpgradeDialog once dismissed, so a null value means no upgrade dialog is showing.
     */
    ProgressDialog upgradeDialog;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they keep
     * receiving while the activity is stopped.
     */
    private PlaybackReceiver playbackReceiver;
    private DbUpgradeReceiver dbUpgradeReceiver;

    /* private background tasks */
    private ExpiryCheckTask expiryCheckTask;
    /**
     * The prompt posted on handler by ExpiryCheckTask; kept so onPause can remove it before it
     * runs.
     */
    private DelayedAction delayedAction;
    /**
     * Only the latest lookup of each kind is kept: new media info or metadata cancels the running
     * task, and onStop cancels both.
     */
    private StationLookupTask stationInfoTask;
    private FavoriteLookupTask songInfoTask;

    /**
     * Created lazily by loadInterstitialAd and reused afterwards; startPlayback2 shows it when a
     * load has finished.
     */
    private InterstitialAd interstitialAd;

    /**
     * These copies are set in onCreate; animationsEnabled also changes through
     * setAnimationEnabled.
     */
    public int nextPrevAction;
    public boolean quickPlayEnabled;
    public boolean animationsEnabled;
    public boolean albumArtEnabled;

    /**
     * Last values received from the service. They are saved in onSaveInstanceState and restored in
     * onCreate, so they survive recreation until the next service pull replaces them.
     */
    public MediaInfo mediaInfo;
    public Bundle metadata;
    public ArrayList<PlaylistItem> playlistItems;

    /**
     * playbackState holds the raw state code given to applyPlaybackState. playbackMessage is
     * stored before applyPlaybackState clears the message for the mini player, so it can hold text
     * the mini player does not show.
     */
    public int playbackState;
    public String playbackMessage;

    public MenuBar menuBar;
    public CViewPager viewPager;
    public MainPagerAdapter pagerAdapter;

    /**
     * null until onServiceConnected and again after onServiceDisconnected. serviceBound is the
     * bindService result and is cleared in onStop; every call into the service needs both to hold.
     */
    public RemoteService mediaService;
    public boolean serviceBound;

    private int orientation;
    /**
     * Page restored from saved state. parseActivityRequest uses it as the default when the intent
     * selects no page; it is 0 on a first start.
     */
    private int lastActivePage;
    /**
     * True once the current intent has been handled. It is saved with the instance state, so a
     * recreated activity does not replay the same action, such as starting playback again.
     */
    private boolean intentExtrasCleared;
    private float volume;

    /**
     * For layout type 0 the layout manager also animates its parts during swipes; it hosts the
     * banner ads as well.
     */
    private AbsLayoutManager layoutManager;
    /**
     * Optional views: miniPlayer and menuBarDrawer stay null when the layout has no such view, and
     * every use checks for that.
     */
    private MiniPlayer miniPlayer;
    private MenuBarDrawer menuBarDrawer;

    // Maintain our own index because view pager doesn't provide callback when switching pages back.
    public int activePage = -1;

    /**
     * Station and song ids and labels found by the lookup tasks. The Bundle itself is never
     * replaced; each lookup result overwrites its keys.
     */
    public final Bundle trackExtras = new Bundle();

    /**
     * Listeners told through onDone each time the service connects. It is a plain list walked on
     * the UI thread, so a listener must not add or remove entries from inside onDone.
     */
    private List<Callback> serviceListeners = new ArrayList<Callback>();

    /**
     * Created with the activity on the UI thread, so the page-change bookkeeping and the delayed
     * prompts posted to it run there.
     */
    public Handler handler = new Handler();

    /**
     * Pages in visiting order. They are appended by the runnable that onPageSelected posts and
     * consumed by onBackPressed.
     */
    RecentIdList pageHistory = new RecentIdList();

    private MenuBarDrawer.MenuBarDrawerListener drawerListener = new MenuBarDrawer.MenuBarDrawerListener() {
        @Override
        public final void onScanRequested(int page) {
            // getCachedFragment yields null for pages not yet created, and instanceof is false for
            // null, so a scan request on such a page, or on a page of another type, does nothing.
            Fragment fragment = pagerAdapter.getCachedFragment(page);
            if (fragment instanceof PlaybackFragment) {
                ActivityScan.start(ActivityMain.this, ((PlaybackFragment) fragment).getMediaController());
            }
        }

        @Override
        public final void onPremiumRequired() {
            showUnlockDialog();
        }
    };

    private MiniPlayer.PlayerActionListener mMiniPlayerListener = new MiniPlayer.PlayerActionListener() {
        @Override
        public final void onTickerClick() {
            // ui is true, so a tap while the player page is already shown refreshes it instead of
            // doing nothing.
            showPage(pagerAdapter.getPlayerIndex(), null, true);
        }

        @Override
        public final void onToggleClick() {
            // The toggle asks the service rather than reading the icon. When the service is
            // unbound, isPlaying2 returns false, so a tap then sends RESUME.
            if (isPlaying2()) {
                startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYBACK_STOP");
            } else {
                startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYBACK_RESUME");
            }
        }
    };

    private MenuBar.OnMenuBarEventListener mMenuBarListener = new MenuBar.OnMenuBarEventListener() {
        @Override
        public final void onMenuItemClick(MenuItem item) {
            // The tap is logged with the item id and the active directory name before the page
            // switches.
            AnalyticsEvents.logScreenClick(getBaseContext(), item.id,
                    DirectoryManager.getInstance().getActiveDirectory().name, "home");
            // Pops one back stack entry so an overlay such as the settings page closes before the
            // page switch. popBackStack is asynchronous and does nothing on an empty stack.
            getSupportFragmentManager().popBackStack();
            // The item's iconResId serves as the page index and badgeCount as the subpage extra.
            // ui true lets a tap on the current page refresh it.
            showPageWithExtras(item.iconResId, item.badgeCount, true);
        }

        @Override
        public final boolean onMenuItemLongClick(MenuItem item) {
            // A long press is consumed only when the page is a created PlaybackFragment that
            // reports a pending menu; in every other case this returns false.
            Fragment fragment = pagerAdapter.getCachedFragment(item.iconResId);
            return fragment != null && fragment instanceof PlaybackFragment
                    ? ((PlaybackFragment) fragment).hasPendingMenu() : false;
        }
    };

    /*
     * **********************************************************************
     * **** SERVICE CALLBACK
     ** *********************************************************************
     */
    private RemoteServiceCallback mServiceCallback = new RemoteServiceCallback.Stub() {
        // Service callbacks may arrive on a binder thread, so each one hands its data to the UI
        // thread before any view is touched. The parameters are final so the Runnable can capture
        // them.
        @Override
        public void onMediaInfo(final MediaInfo newInfo) throws RemoteException {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    updateMediaInfo(newInfo);
                }
            };
            runOnUiThread(task);
        }

        @Override
        public void onPlaylist(final List<PlaylistItem> itemList) throws RemoteException {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    updatePlaylistItems((ArrayList<PlaylistItem>) itemList);
                }
            };
            runOnUiThread(task);
        }

        @Override
        public void onCuePoints(final List<CuePoint> cps) throws RemoteException {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    updateCuePoints((ArrayList<CuePoint>) cps);
                }
            };
            runOnUiThread(task);
        }
    };

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        orientation = getResources().getInteger(R.integer.orientation);

        // init broadcast receiver/filter & register
        dbUpgradeReceiver = new DbUpgradeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.DroidLiveLite.intent.action.DB_UPGRADE_STARTED");
        filter.addAction("com.android.DroidLiveLite.intent.action.DB_UPGRADE_COMPLETED");
        filter.addCategory(AppConfig.getBroadcastCategory());
        registerReceiver(dbUpgradeReceiver, filter);

        layoutManager = (AbsLayoutManager) findViewById(R.id.layoutManager);
        if (AppConfig.isAdsEnabled()) {
            layoutManager.setAdsEnabled(this);
        }

        // The adapter must exist before the menu bar, because the menu items come from its
        // allItems list, and before the pager is given its adapter below.
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());

        menuBar = (MenuBar) findViewById(R.id.menuBar);
        menuBar.setMenuItems(pagerAdapter.allItems);
        menuBar.setOnMenuBarEventListener(mMenuBarListener);

        miniPlayer = (MiniPlayer) findViewById(R.id.miniPlayer);
        if (null != miniPlayer) {
            miniPlayer.setOnPlayerActionListener(mMiniPlayerListener);
        }

        // The drawer is wired only in layouts that contain a sliding drawer view; otherwise
        // menuBarDrawer is never looked up and stays null.
        CSlidingDrawer slidingDrawer = (CSlidingDrawer) findViewById(R.id.slidingDrawer);
        if (null != slidingDrawer) {
            menuBarDrawer = (MenuBarDrawer) findViewById(R.id.menuBarDrawer);
            menuBarDrawer.setOnDrawerListener(drawerListener);
            menuBarDrawer.setDrawerView(slidingDrawer);
        }

        viewPager = (CViewPager) findViewById(R.id.vpSwipeArea);
        // touch paging is only enabled for the base layout type
        viewPager.setTouchPageChangeEnabled(layoutManager.getLayoutType() == 0);
        // Keeps one page on each side of the current one. Farther pages may have no cached
        // fragment, which is why showPage stores extras in savedStates to be delivered later.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // The listener keeps activePage, the page history, the menu bar selection and the
        // surrounding layout in step with the pager.
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // init ImageLoader
        Context context = getApplicationContext();
        L.writeLogs(false);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.resetViewBeforeLoading(true);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. A 300 × 300 cover therefore
        // takes 180,000 bytes in memory instead of 360,000, and has no alpha channel.
        DisplayImageOptions.Builder rgbOptionsBuilder = optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        // EXACTLY_STRETCHED scales each bitmap to the target view size and also enlarges art
        // smaller than the view.
        rgbOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        DisplayImageOptions defaultOptions = rgbOptionsBuilder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3);
        // Keeps only one decoded size per image URI in the memory cache, so the same art shown at
        // two sizes is not held twice.
        configBuilder.denyCacheImageMultipleSizesInMemory();
        // The disk cache names each file by the MD5 of its image URI and is capped at 52,428,800
        // bytes, which is 50 × 1024 × 1024. LIFO loads the most recently requested image first, so
        // art for rows that just scrolled into view comes before older requests.
        ImageLoaderConfiguration.Builder cacheConfigBuilder = configBuilder
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(52428800) // 50 Mb disk cache
                .tasksProcessingOrder(QueueProcessingType.LIFO);
        cacheConfigBuilder.defaultDisplayImageOptions(defaultOptions);
        // ArtImageDownloader fetches every image, on two worker threads running at priority 3.
        cacheConfigBuilder.imageDownloader(new ArtImageDownloader(context));
        cacheConfigBuilder.threadPoolSize(2);
        ImageLoaderConfiguration config = cacheConfigBuilder.build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // this will check and set UI state
        UserSettings userSettings = AppConfig.getUserSettings();
        // menuBar must already be assigned here, because setAnimationEnabled passes the flag on to
        // it.
        setAnimationEnabled(userSettings.getBoolean("app_animations_enabled", true));

        // cache these values so we don't need
        // to read them every time.
        nextPrevAction = userSettings.getInt("player_nextprev_ctrl_action", 0);
        quickPlayEnabled = userSettings.getBoolean("quick_play_enabled", false);
        albumArtEnabled = userSettings.getBoolean("global_album_art_enabled", true);

        // restore
        if (null != savedInstanceState) {
            // On recreation the cached playback data is restored first. parseActivityRequest below
            // then falls back to the page that was active, and the service pull on reconnect later
            // overwrites these values.
            intentExtrasCleared  = savedInstanceState.getBoolean("mIntentExtrasCleared", false);
            lastActivePage = savedInstanceState.getInt("mLastActivePage", 0);

            mediaInfo = (MediaInfo) savedInstanceState.getParcelable("mMediaInfo");
            metadata = savedInstanceState.getBundle("mMetadata");
            volume = savedInstanceState.getFloat("mVolume");
            playlistItems = savedInstanceState.getParcelableArrayList("mPlaylistItems");
            playbackState = savedInstanceState.getInt("mPlaybackState");
            playbackMessage = savedInstanceState.getString("mPlaybackMessage");
        }

        // Runs before the service is bound. Any playback request handled here binds the service
        // itself, through startPlaybackAction or startPlayback2.
        parseActivityRequest();

        // Register playback receiver and related intents
        playbackReceiver = new PlaybackReceiver();
        // Metadata broadcasts go to updateMetadata and state broadcasts go to updatePlaybackState.
        // A receiver registered without a handler runs on the main thread, so no thread hop is
        // needed there.
        IntentFilter playbackFilter = new IntentFilter();
        playbackFilter.addCategory(AppConfig.getBroadcastCategory());
        playbackFilter.addAction("com.bravetro.xiialive.metachanged");
        playbackFilter.addAction("com.bravetro.xiialive.playstatechanged");
        playbackFilter.addAction("com.bravetro.xiialive.playbackcomplete");
        registerReceiver(playbackReceiver, playbackFilter);

        // start expiry check
        if (null == expiryCheckTask) {
            // The check is started only here and onPause cancels it, so after a pause it does not
            // run again until the activity is created anew.
            expiryCheckTask = new ExpiryCheckTask();
            expiryCheckTask.execute(new Void[0]);
        }

        if (AppConfig.isAdsEnabled()) {
            Presage.getInstance().setContext(getBaseContext());
            Presage.getInstance().start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop. The string only labels the log line.
        bindMediaService("onStart()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent()");
        // setIntent makes getIntent return this intent, and clearing the flag lets
        // parseActivityRequest act on it even though an earlier intent was already handled.
        setIntent(intent);
        intentExtrasCleared = false; // unmark flag
        parseActivityRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();

        layoutManager.resumeAds();

        // The interstitial is loaded ahead of time, so startPlayback2 can show it at once.
        if (AppConfig.isAdsEnabled()) {
            loadInterstitialAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ads
        layoutManager.pauseAds();

        // expiry check
        if (null != expiryCheckTask) {
            // cancel(true) may interrupt the worker and stops onPostExecute from running, so no
            // new prompt is scheduled.
            expiryCheckTask.cancel(true);
            expiryCheckTask = null;

            // A delayed prompt can exist only if the task finished since onCreate, so it is
            // removed under the same check, before the handler can run it.
            if (null != delayedAction) {
                handler.removeCallbacks(delayedAction);
                delayedAction = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // metadata tasks
        if (null != stationInfoTask) {
            // Both lookups are cancelled with interruption, and their onPostExecute no longer
            // runs.
            stationInfoTask.cancel(true);
            stationInfoTask = null;
        }
        if (null != songInfoTask) {
            songInfoTask.cancel(true);
            songInfoTask = null;
        }

        // The callback is removed before unbinding, so the service stops calling into a stopped
        // activity. serviceBound then goes false while mediaService keeps its value; the guards
        // test both, so further calls are blocked.
        if (serviceBound) {
            Log.v(TAG, "doUnbindService()");

            if (null != mediaService) {
                try {
                    mediaService.unregisterCallback(mServiceCallback);
                } catch (DeadObjectException e) {
                    Log.e(TAG, "doUnbindService()", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "doUnbindService()", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "doUnbindService()", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "doUnbindService()", e);
                }
            }

            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered; that exception is caught here.
                unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "doUnbindService()", e);
            }

            serviceBound = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // activePage is saved rather than lastActivePage, so the page visible now is reopened
        // after recreation.
        outState.putBoolean("mIntentExtrasCleared", intentExtrasCleared);
        outState.putInt("mLastActivePage", activePage);

        outState.putParcelable("mMediaInfo", mediaInfo);
        outState.putBundle("mMetadata", metadata);
        outState.putFloat("mVolume", volume);
        outState.putParcelableArrayList("mPlaylistItems", playlistItems);
        outState.putInt("mPlaybackState", playbackState);
        outState.putString("mPlaybackMessage", playbackMessage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ads
        layoutManager.destroyAds();

        // Unregister receivers
        DbUpgradeReceiver upgradeReceiver = dbUpgradeReceiver;
        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        try {
            unregisterReceiver(upgradeReceiver);
        } catch (IllegalArgumentException e1) {
            // already unregistered
        }
        // Dismisses an upgrade dialog that is still open, so it does not outlive the window.
        dismissUpgradeDialog();

        try {
            unregisterReceiver(playbackReceiver);
        } catch (IllegalArgumentException e) {
            // ignore this
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in this order: an open drawer closes first, then back stack entries
        // pop, then the active page may consume the press, and only then does the page history
        // move back. The activity finishes when the history holds no earlier page.
        if (null != menuBarDrawer) {
            MenuBarDrawer drawer = menuBarDrawer;
            // drawerRef may be null when no drawer view is attached; the drawer then counts as
            // closed.
            if (drawer.drawerRef != null ? drawer.drawerRef.get().opened : false) {
                menuBarDrawer.closeDrawer();
                return;
            }
        }

        // If entries exist in back stack, use original handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Log.w(TAG, "onBackPressedComp() -> ITEMS ON THE STACK!");
            super.onBackPressed();
        } else {
            // check for custom processing on active fragment
            Fragment fragment = pagerAdapter.getCachedFragment(activePage);
            if (fragment == null || !(fragment instanceof PageFragment)
                    || !((PageFragment) fragment).onBackPressed()) {
                // else take previous page from history
                RecentIdList history = pageHistory;
                // The last id is the current page, so it is dropped and the one before it is
                // taken. For example, a history of 0, 3, 5 while on page 5 leaves 0 and selects 3,
                // and onPageSelected then appends 3 again. With only 5 in the history nothing
                // remains, and the press goes to the system.
                int selectedIndex;
                if (!history.ids.isEmpty()) {
                    history.ids.removeLast();
                    if (!history.ids.isEmpty()) {
                        selectedIndex = history.ids.removeLast().intValue();
                    } else {
                        selectedIndex = -1;
                    }
                } else {
                    selectedIndex = -1;
                }

                if (-1 != selectedIndex) {
                    // ui is false, so if the target is already the active page it is not
                    // refreshed.
                    showPage(selectedIndex, null, false);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The cast assumes every pager page is a PageFragment. A null fragment means the page has
        // not been created, and search then opens as well.
        PageFragment fragment = (PageFragment) pagerAdapter.getCachedFragment(activePage);
        // Search opens unless the active page handles back itself or already is the search page.
        // super is not called, so no platform search dialog appears.
        if (null == fragment || (!fragment.isBackHandled() && !(fragment instanceof SearchDirFragment))) {
            showPage(pagerAdapter.getSearchIndex(), null, true);
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the active page first. The activity's default handling runs only when the
        // page does not consume the key or no page is cached.
        PageFragment pageFragment = (PageFragment) pagerAdapter.getCachedFragment(activePage);

        boolean handled;
        if (null != pageFragment) {
            handled = pageFragment.onKeyDown(keyCode, event);

            if (!handled) {
                handled |= super.onKeyDown(keyCode, event);
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void parseActivityRequest() {
        // Without a request in the intent, the page from saved state (or 0) is shown again.
        int selectedIndex = lastActivePage;

        // Extras start as an empty Bundle, not null, so showPage always hands a Bundle to the
        // page; only the search action fills it.
        Bundle extras = new Bundle();

        new StringBuilder("parseActivityRequest() -> cleared: ").append(intentExtrasCleared);
        // The intent is acted on once. Afterwards it is replaced by an empty Intent and the flag
        // is set, and the flag survives recreation through saved state.
        if (!intentExtrasCleared) {
            MainPagerAdapter mainPager = pagerAdapter;
            Intent intent = getIntent();
            String action = intent.getAction();

            new StringBuilder("parseActivityRequest() -> action: ").append(action);

            if ("com.bravetro.xiialive.intent.action.SEARCH_STATIONS".equals(action)) {
                String query = intent.getStringExtra("query");
                // getSearchIndex returns -1 when there is no search page; the current page then
                // stays and the query is dropped.
                int search = mainPager.getSearchIndex();
                if (-1 != search) {
                    selectedIndex = search;
                    extras = SearchDirFragment.keywordsArgs(query);
                }
            }
            else if ("com.bravetro.xiialive.intent.action.ALARM_STATE".equals(action)) {
                int alarmState = intent.getIntExtra("alarm_state", 0);
                long alarmId = intent.getLongExtra("alarm_id", 0L);
                String name = intent.getStringExtra("alarm_name");

                selectedIndex = mainPager.getPlayerIndex();

                // check for existing (i.e restored) dialog
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog_alarm");
                // After recreation the alarm dialog may already have been restored under its tag.
                // It is then updated in place, so a second dialog is not stacked on top of it.
                if (null == fragment) {
                    showDialogWithTag(AlarmDialog.newInstance(alarmId, name, alarmState), "dialog_alarm", true);
                }
                else {
                    AlarmDialog alarmDialog = (AlarmDialog) fragment;
                    alarmDialog.alarmId = alarmId;
                    alarmDialog.setAlarmName(name);
                    alarmDialog.setAlarmState(alarmState);
                }
            }
            else if ("com.bravetro.xiialive.intent.action.AUTHENTICATE".equals(action)) {
                selectedIndex = mainPager.getPlayerIndex();

                // The dialog reports back through onCredentials or onCancel on this activity,
                // which pass the result to the service.
                String url = intent.getStringExtra("data_string");

                AuthDialog authDialog = new AuthDialog();
                authDialog.setCredentials(url, null);
                showDialog(authDialog);
            }
            else if ("com.bravetro.xiialive.startupresume".equals(action)) {
                // Resumes the last playback and shows the player page; the action also binds the
                // service.
                selectedIndex = mainPager.getPlayerIndex();
                startPlaybackAction("com.bravetro.xiialive.intent.action.PLAYBACK_RESUME");
            }
            else if ("com.bravetro.xiialive.showdirpicker".equals(action)) {
                // Only the picker dialog opens, and the page stays at lastActivePage.
                showDirPicker();
            }
            else {
                int requestType = intent.getIntExtra("request_type", 0);
                final Uri data = intent.getData();
                String mime = intent.getType();

                new StringBuilder("parseActivityRequest() -> requestType: ").append(requestType)
                        .append(", mLastActivePage: ").append(lastActivePage);

                // check for playlist import first
                if (MediaTypes.isXlPlaylist(data, mime)) {
                    // Playlist export files are handled before any playback. Full versions confirm
                    // the import and then run it, other versions get the unlock dialog, and in
                    // both cases the page stays unchanged.
                    if (AppConfig.isFullVersion()) {
                        android.support.v7.app.AlertDialog.Builder builder =
                                new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setTitle(R.string.dialog_title_import);
                        builder.setMessage(R.string.dialog_message_warn_import);
                        builder.setPositiveButton(R.string.dialog_action_import, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ImportUserDataTask(ActivityMain.this).startImport(data);
                            }
                        });

                        builder.setNegativeButton(R.string.dialog_action_cancel, null);
                        builder.create().show();
                    }
                    else {
                        showUnlockDialog();
                    }
                }
                else {
                    // request_type 1 selects the page registered under id 100 and 2 selects the
                    // player. Any other value tries to play the intent's data URI with its MIME
                    // type, and switches to the player only when startPlayback2 reports that the
                    // request was sent.
                    switch (requestType) {
                        case 1:
                            selectedIndex = mainPager.registry.indexOf(100);
                            break;
                        case 2:
                            selectedIndex = mainPager.getPlayerIndex();
                            break;
                        default:
                            // external request with uri
                            if (null != data && startPlayback2(null, data.toString(), mime, null, null)) {
                                selectedIndex = mainPager.getPlayerIndex();
                            }
                            break;
                    }
                }
            }

            // clear extras
            setIntent(new Intent());
            // With the intent replaced as well, a later read of getIntent sees no action even
            // apart from the flag.
            intentExtrasCleared = true;
        }

        // Runs on every path, including when the intent was already handled.
        showPage(selectedIndex, extras, false);
    }

    public void bindMediaService(final String name) {
        // Does nothing while bound. startService comes first, so the service keeps running after
        // unbindService in onStop; a bind alone would let it stop when its last client leaves.
        if (!serviceBound) {
            Log.v(TAG, "doBindService() -> caller: " + name);

            Intent serviceIntent = new Intent(this, MediaService.class);
            startService(serviceIntent);
            // BIND_ADJUST_WITH_ACTIVITY exists from API 14, so older devices bind with
            // BIND_AUTO_CREATE alone. The flag ties the service's importance to whether this
            // activity is visible.
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT) {
                // serviceBound records whether the bind was accepted, not whether
                // onServiceConnected has run yet; mediaService stays null until then.
                serviceBound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            }
            else  {
                serviceBound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE
                        | Context.BIND_ADJUST_WITH_ACTIVITY);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.v(TAG, "onServiceConnected()");
        // asInterface returns a local object when the service runs in the same process and a proxy
        // otherwise.
        mediaService = RemoteService.Stub.asInterface(service);

        try {
            // The callback is registered before the pulls below, so updates pushed while they run
            // are not lost; those updates are posted to the UI thread and applied afterwards.
            mediaService.registerCallback(mServiceCallback);
        } catch (DeadObjectException e) {
            Log.e(TAG, "onServiceConnected()", e);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected()", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onServiceConnected()", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "onServiceConnected()", e);
        }

        {
            // Waiting listeners learn that the service is available. Calls they make back into the
            // service wrappers already succeed, because mediaService and serviceBound are both set
            // at this point.
            for (Callback listener : serviceListeners) {
                listener.onDone();
            }
        }

        {
            // From here the current service state is pulled in full, since pages created while
            // unbound have no data yet. Each step catches its own failure, so one failing call
            // does not skip the steps after it.
            if (mediaService != null && serviceBound) {
                try {
                    updateMediaInfo(mediaService.getMediaInfo());
                } catch (DeadObjectException e) {
                    Log.e(TAG, "updateMediaInfo()", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "updateMediaInfo()", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "updateMediaInfo()", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "updateMediaInfo()", e);
                }
            } else {
                Log.e(TAG, "updateMediaInfo() -> Service not bound!");
            }
        }

        {
            if (mediaService != null && serviceBound) {
                try {
                    updateMetadata(mediaService.getMetadata());
                } catch (DeadObjectException e) {
                    Log.e(TAG, "updateMetadata()", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "updateMetadata()", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "updateMetadata()", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "updateMetadata()", e);
                }
            } else {
                Log.e(TAG, "updateMetadata() -> Service not bound!");
            }
        }

        {
            if (mediaService != null && serviceBound) {
                try {
                    updatePlaylistItems((ArrayList<PlaylistItem>) mediaService
                            .getPlaylist());
                } catch (DeadObjectException e) {
                    Log.e(TAG, "updatePlaylistItems()", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "updatePlaylistItems()", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "updatePlaylistItems()", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "updatePlaylistItems()", e);
                }
            } else {
                Log.e(TAG, "updatePlaylistItems() -> Service not bound!");
            }
        }

        {
            // getCuePoints2 returns null when the service is unbound or the call fails, and
            // updateCuePoints hands that null on to the player page.
            updateCuePoints(getCuePoints2());
        }

        { // update playback state
            Bundle state = null;

            if (mediaService != null && serviceBound) {
                try {
                    state = mediaService.getState();
                } catch (DeadObjectException e) {
                    Log.e(TAG, "updatePlaybackState()", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "updatePlaybackState()", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "updatePlaybackState()", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "updatePlaybackState()", e);
                }
            }

            // A null state, from an unbound service or a failed call, still goes through and
            // becomes state 0 with code -1, which shows the play icon and no message.
            updatePlaybackState(state);
        }

        { // update volume level
            if (mediaService != null && serviceBound) {
                try {
                    float volume = mediaService.getVolume();
                    // The volume goes only to the player page; the volume field is not updated
                    // here.
                    PlayerFragment playerFragment = pagerAdapter.getPlayerFragment();
                    if (null != playerFragment) {
                        playerFragment.updateVolume(volume);
                    }
                } catch (DeadObjectException e) {
                    Log.e(TAG, "updateVolumeLevel()", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "updateVolumeLevel()", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "updateVolumeLevel()", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "updateVolumeLevel()", e);
                }
            } else {
                Log.e(TAG, "updateVolumeLevel() -> Service not bound!");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // serviceBound stays true, so when the platform restarts the service the connection comes
        // back through onServiceConnected without a new bind.
        Log.w(TAG, "onServiceDisconnected()");
        mediaService = null;

        for (Callback listener : serviceListeners) {
        }

        // State 8 with a non-zero code keeps the message. The mini player shows the play icon with
        // this text, and each created playback page receives setActive with the result of
        // isErrorCode(8).
        applyPlaybackState(8, -200, "Service crashed!");
    }

    /**
     * Must be called on ui thread.
     */
    public final void setAnimationEnabled(boolean enable) {
        animationsEnabled = enable;
        menuBar.setAnimationEnabled(enable);
    }

    @Override
    public final void setVolumeLevel(float volume) {
        // Pattern shared by the service wrappers below: check serviceBound and mediaService, make
        // the call, and log any failure. DeadObjectException is a subclass of RemoteException, so
        // its own catch only separates the log entry. Setters show a toast when the service is
        // unbound.
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setVolume(volume);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setVolume()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setVolume()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setVolume()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "setVolume()", e);
            }
        } else {
            Toast.makeText(this, "Failed to set volume!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns 0F when the service is unbound or the call fails.
     */
    public final float getVolume2() {
        if (serviceBound && null != mediaService) {
            try {
                return mediaService.getVolume();
            } catch (DeadObjectException e) {
                Log.e(TAG, "getVolume()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "getVolume()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getVolume()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "getVolume()", e);
            }
        } else {
            Log.w(TAG, "getVolume() -> Not bound to service!");
        }

        return 0F;
    }

    public final boolean isSleepTimerEnabled2() {
        // Returns false when the service is unbound or the call fails, the same value as when no
        // timer is running.
        if (serviceBound && null != mediaService) {
            try {
                return mediaService.isSleepTimerEnabled();
            } catch (DeadObjectException e) {
                Log.e(TAG, "isSleepTimerEnabled()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "isSleepTimerEnabled()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isSleepTimerEnabled()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "isSleepTimerEnabled()", e);
            }
        }
        return false;
    }

    /**
     * Returns null when the service is unbound or the call fails, so callers must accept a null
     * Bundle.
     */
    @Override
    public final Bundle getSleepTimerState() {
        if (serviceBound && null != mediaService) {
            try {
                return mediaService.getSleepTimerInfo();
            } catch (DeadObjectException e) {
                Log.e(TAG, "getSleepTimerInfo()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "getSleepTimerInfo()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getSleepTimerInfo()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "getSleepTimerInfo()", e);
            }
        }

        return null;
    }

    @Override
    public final void startSleepTimer(int position, int duration) {
        if (serviceBound && null != mediaService) {
            try {
                int result = mediaService.startSleepTimer(position, duration);

                // A negative result means the service refused to start the timer; the toast tells
                // the user that something must be playing first.
                if (result < 0) {
                    String notice = "Oops! There must be something playing before you can use the sleep timer!";
                    Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
                }
            } catch (DeadObjectException e) {
                Log.e(TAG, "startSleepTimer()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "startSleepTimer()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "startSleepTimer()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "startSleepTimer()", e);
            }
        } else {
            Toast.makeText(this, "Failed to set sleep timer!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void stopSleepTimer() {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.stopSleepTimer();
            } catch (DeadObjectException e) {
                Log.e(TAG, "stopSleepTimer()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "stopSleepTimer()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "stopSleepTimer()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "stopSleepTimer()", e);
            }
        } else {
            Toast.makeText(this, "Failed to stop sleep timer!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when the service is unbound or the call fails; onEqualizerClosed passes this
     * value to the player page.
     */
    public final boolean isAudioFxsEnabled2() {
        if (serviceBound && null != mediaService) {
            try {
                return mediaService.isAudioFxsEnabled();
            } catch (DeadObjectException e) {
                Log.e(TAG, "isAudioFxsEnabled()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "isAudioFxsEnabled()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isAudioFxsEnabled()", e);
            }
        }
        return false;
    }

    /**
     * Returns null when the service is unbound or the call fails.
     */
    @Override
    public final AudioFxInfo getAudioFxInfo() {
        if (serviceBound && null != mediaService) {
            try {
                return mediaService.getAudioFxInfo();
            } catch (DeadObjectException e) {
                Log.e(TAG, "getAudioFxInfo()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "getAudioFxInfo()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getAudioFxInfo()", e);
            }
        }

        return null;
    }

    @Override
    public final void setEqEnabled(boolean enable) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setEqualizerEnabled(enable);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setEqualizerEnabled()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setEqualizerEnabled()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setEqualizerEnabled()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change EQ enable state!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void setBandLevel(int band, int level) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setEqualizerBandLevel(band, level);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setEqualizerBandLevel()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setEqualizerBandLevel()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setEqualizerBandLevel()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change band level!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void usePreset(int presetIndex) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setEqualizerPreset(presetIndex);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setEqualizerPreset()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setEqualizerPreset()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setEqualizerPreset()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change EQ preset!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void setBassBoostEnabled(boolean enable) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setBassBoostEnabled(enable);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setBassBoostEnabled()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setBassBoostEnabled()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setBassBoostEnabled()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change Bass Boost enable state!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void setBassBoostStrength(int strength) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setBassBoostStrength(strength);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setBassBoostStrength()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setBassBoostStrength()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setBassBoostStrength()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change Bass Boost strength!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void setVirtualizerEnabled(boolean enable) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setVirtualizerEnabled(enable);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setVirtualizerEnabled()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setVirtualizerEnabled()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setVirtualizerEnabled()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change Virtualizer enabled state!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void setVirtualizerStrength(int strength) {
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setVirtualizerStrength(strength);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setVirtualizerStrength()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setVirtualizerStrength()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setVirtualizerStrength()", e);
            }
        } else {
            Toast.makeText(this, "Failed to change Virtualizer strength!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onCancel() {
        // Cancelling the dialog clears the service's credentials by sending two nulls.
        if (serviceBound && null != mediaService) {
            try {
                mediaService.setAuthInfo(null, null);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setAuthInfoCanceled()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setAuthInfoCanceled()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setAuthInfoCanceled()", e);
            }
        } else {
            Toast.makeText(this, "Failed to save set auth information!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onCredentials(String username, String password) {
        if (serviceBound && null != mediaService) {
            try {
                // The credentials go straight to the service; nothing is kept in the activity.
                mediaService.setAuthInfo(username, password);
            } catch (DeadObjectException e) {
                Log.e(TAG, "setAuthInfo()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "setAuthInfo()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setAuthInfo()", e);
            }
        } else {
            Toast.makeText(this, "Failed to save set auth information!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public final ArrayList<CuePoint> getCuePoints2() {
        if (mediaService != null && serviceBound) {
            try {
                return (ArrayList<CuePoint>) mediaService.getCuePoints();
            } catch (DeadObjectException e) {
                Log.e(TAG, "getCuePoints()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "getCuePoints()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getCuePoints()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "getCuePoints()", e);
            }
        } else {
            Log.e(TAG, "getCuePoints() -> Service not bound!");
        }

        return null;
    }

    public final long getPlaybackPosition2() {
        // Stays 0 when the service is unbound or the call fails.
        long mseconds = 0;

        if (serviceBound && null != mediaService) {
            try {
                mseconds = mediaService.getPosition();
            } catch (DeadObjectException e) {
                Log.e(TAG, "getPlaybackPosition()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "getPlaybackPosition()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getPlaybackPosition()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "getPlaybackPosition()", e);
            }
        }
        return mseconds;
    }

    public final long getBufferPosition2() {
        long mseconds = 0;
        if (serviceBound && null != mediaService) {
            try {
                mseconds = mediaService.getBufferPosition();
            } catch (DeadObjectException e) {
                Log.e(TAG, "getBufferPosition()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "getBufferPosition()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getBufferPosition()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "getBufferPosition()", e);
            }
        }
        return mseconds;
    }

    public final boolean isPlaying2() {
        boolean playing = false;

        if (mediaService != null && serviceBound) {
            try {
                playing = mediaService.isPlaying();
            } catch (DeadObjectException e) {
                Log.e(TAG, "isPlaying()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "isPlaying()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isPlaying()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "isPlaying()", e);
            }
        }
        return playing;
    }

    public final boolean isPaused2() {
        boolean paused = false;

        if (mediaService != null && serviceBound) {
            try {
                paused = mediaService.isPaused();
            } catch (DeadObjectException e) {
                Log.e(TAG, "isPaused()", e);
            } catch (RemoteException e) {
                Log.e(TAG, "isPaused()", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isPaused()", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "isPaused()", e);
            }
        }
        return paused;
    }

    public final void showUnlockDialog() {
        showDialog(new UnlockDialog());
    }

    public final void showInfoDialog(String info) {
        // The text reaches the dialog through its pendingUrl field.
        AddUrlDialog infoDialog = new AddUrlDialog();
        infoDialog.pendingUrl = info;
        showDialog(infoDialog);
    }

    public final void showSettingsPage() {
        // Whatever the dialog_fragment container holds is replaced by the alarm settings page, and
        // the change goes on the back stack, so the back key and a menu bar tap both pop it.
        // Transition 0 means no animation.
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentById(R.id.dialog_fragment);

        if (prevFragment != null) {
            fTransaction.remove(prevFragment);
        }

        fTransaction.addToBackStack((String) null);
        fTransaction.replace(R.id.dialog_fragment, new AlarmSettingsFragment());
        fTransaction.setTransition(0);
        fTransaction.addToBackStack((String) null);
        fTransaction.commit();
    }

    public final void showDirPicker() {
        showDialog(new DirPickerDialog());
    }

    public final void showDialogFragment(DialogFragment dialog) {
        showDialog(dialog);
    }

    /** Shows the home page (settings not ready or locked). */
    public final void showDefaultPage() {
        // Home is looked up in the adapter's registry by its menu id rather than assumed to sit at
        // a fixed index.
        showPage(pagerAdapter.registry.indexOf(MainPagerAdapter.MENU_ITEM_ID_HOME), null, false);
    }

    /** The screen-on and fullscreen settings changed: apply them now. */
    public final void setScreenTimeout(int mode) {
        updateBatteryMonitoring();
    }

    public final void setFullscreen(boolean enabled) {
        applyFullscreen();
    }

    /** A playback command was sent by a page: make sure the service is bound for its state. */
    public final void traceCall(String caller) {
        bindMediaService(caller);
    }

    /*
     * **********************************************************************
     * **** UI ACTIONS TO SUB-FRAGMENTS, VIEWPAGER
     ** *********************************************************************
     */
    public final void showPageWithExtras(int index, int id, boolean ui) {
        // The id reaches the page as the "subpage" extra.
        Bundle extras = new Bundle();
        extras.putInt("subpage", id);
        showPage(index, extras, ui);
    }

    public final void showPage2(int selectedIndex, Bundle extras, boolean ui) {
        showPage(selectedIndex, extras, ui);
    }

    public final void showPage(int selectedIndex, Bundle extras, boolean ui) {
        Log.v(TAG, "showPage() -> page: " + selectedIndex + ", extras: " + extras + ", fromTouch: " + ui + " activePage=" + activePage);

        MainPagerAdapter mainPager = pagerAdapter;
        // Extras still parked for this page are removed first. The new extras then go straight to
        // a created PageFragment, or wait in savedStates until the page is created; a null value
        // travels the same way.
        Fragment fragment = mainPager.getCachedFragment(selectedIndex);
        mainPager.savedStates.remove(selectedIndex);

        // deliver extras now or keep them until the fragment is created
        if (null != fragment && fragment instanceof PageFragment) {
            PageFragment pageFragment = (PageFragment) fragment;
            pageFragment.setRestoredState(extras);
        }
        else {
            mainPager.savedStates.put(selectedIndex, extras);
        }

        // activePage changes only when the runnable posted by onPageSelected runs, so two calls in
        // one UI pass both compare against the older page.
        if (activePage != selectedIndex) {
            viewPager.setCurrentItem(selectedIndex);
        }
        else if (ui) {
            // The same page with ui true (a tap) is refreshed; programmatic calls for the current
            // page only deliver their extras.
            Fragment fragment2 = pagerAdapter.getCachedFragment(selectedIndex);
            if (null != fragment2 && fragment2 instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) fragment2;
                pageFragment.onRefresh();
            }
        }
    }

    /**
     * Must be called on UI-Thread.
     */
    public final void setMenuOptions2(int selectedIndex, MenuOptions menuOptions) {
        new StringBuilder("setMenuOptions() -> page: ").append(selectedIndex).append(", mActivePage: ").append(activePage);

        // The drawer is enabled only when the options can be sorted, have filters or offer a scan.
        // Otherwise it is disabled and the menu item is marked inactive.
        if (null != menuBarDrawer
                && null != menuOptions
                && (menuOptions.isSortVisible()
                    || menuOptions.isFilterVisible()
                    || menuOptions.config.showScan)) {
            MenuBarDrawer drawer = menuBarDrawer;
            new StringBuilder("setMenuOptions() -> page: ").append(selectedIndex).append(", menuOptions: ").append(menuOptions);
            // The drawer records which page these options belong to.
            drawer.selectedIndex = selectedIndex;
            if (menuOptions == null) {
                drawer.filterModel = null;
            } else {
                drawer.filterModel = menuOptions;
                // filterValues and filterLabelIds are handed over as parallel arrays by reference,
                // without copying. When there are no filters the excluded ids are cleared too, so
                // nothing carries over from the previous page.
                if (menuOptions.isFilterVisible()) {
                    MenuBarDrawer.FilterOptions adapter = drawer.filterOptions;
                    int[] itemIds = menuOptions.config.filterValues;
                    int[] itemLabels = menuOptions.config.filterLabelIds;
                    adapter.optionIds = itemIds;
                    adapter.optionValues = itemLabels;
                } else {
                    MenuBarDrawer.FilterOptions adapter = drawer.filterOptions;
                    adapter.excludedIds.clear();
                    adapter.optionIds = null;
                    adapter.optionValues = null;
                }
                // The drawer rebuilds its items after either branch, so it shows the new model.
                drawer.rebuildItems();
            }

            menuBar.setItemActive(selectedIndex, true);
            menuBarDrawer.setDrawerEnabled(true);
        } else {
            if (null != menuBarDrawer) {
                menuBarDrawer.setDrawerEnabled(false);
            }

            menuBar.setItemActive(selectedIndex, false);
        }
    }

    @Override
    public void addAudioFxCallback(Callback listener) {
        // Sleep timer and audio effect listeners share one list, and each is told through onDone
        // when the service connects. Adding the same listener twice makes it run twice, and each
        // remove drops only one entry.
        serviceListeners.add(listener);
    }

    @Override
    public void registerSleepTimerCallback(Callback listener) {
        serviceListeners.add(listener);
    }

    @Override
    public void removeAudioFxCallback(Callback listener) {
        serviceListeners.remove(listener);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes to it change the menu data.
     */
    public final ArrayList<MenuItem> getMenuItems() {
        return pagerAdapter.allItems;
    }

    public final void searchSongs(String source, String keyword, String type) {
        // The search page is shown without a refresh, with arguments built by
        // SearchDirFragment.songArgs. The search_song event records the caller under "from".
        showPage(pagerAdapter.getSearchIndex(), SearchDirFragment.songArgs(keyword, type), false);

        // firebase analytics
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("from", source);
        FirebaseAnalytics.getInstance(this).logEvent("search_song", analyticsBundle);
    }

    @Override
    public final void onEqualizerClosed() {
        // After the equalizer closes, the player page receives whether any audio effect is still
        // enabled.
        PlayerFragment playerFragment = pagerAdapter.getPlayerFragment();
        if (null != playerFragment) {
            playerFragment.onLoadingChanged(isAudioFxsEnabled2());
        }
    }

    /*
     * **********************************************************************
     * **** MEDIA INFO & CONTROL CALLBACKS
     ** *********************************************************************
     */
    private void updateMediaInfo(final MediaInfo info) {
        MainPagerAdapter mainPager = pagerAdapter;
        new StringBuilder("updateMediaInfo(info) -> ").append(info);

        // update player fragment
        PlayerFragment playerFragment = mainPager.getPlayerFragment();
        // The player page and the mini player update first. The lookup below may finish later, and
        // then it updates every created playback page.
        if (null != playerFragment) {
            playerFragment.updateMediaInfo(info);
        }

        // A null info leaves the mini player's title unchanged.
        if (null != miniPlayer && null != info) {
            miniPlayer.setStationName(info.resolvedMediaTitle);
        }

        // The previous lookup is cancelled, but the field is replaced only when a new lookup
        // starts, so after a null info it keeps the cancelled task.
        if (null != stationInfoTask) {
            stationInfoTask.cancel(true);
        }

        if (null != info && info.mediaItemInfo != null) {
            stationInfoTask = new StationLookupTask(this);

            final String favoriteData;
            final String mime;
            final String url;

            // Favorite-database and playlist requests pass reqUri as sourceUrl; any other request
            // passes it as sourceContent, and the remaining field stays null. Both cases keep
            // reqMime.
            if (!MediaTypes.isDbFavMime(info.reqMime)
                    && !MediaTypes.isPlaylistMime(info.reqMime)) {
                url = info.reqUri;
                mime = info.reqMime;
                favoriteData = null;
            } else {
                favoriteData = info.reqUri;
                mime = info.reqMime;
                url = null;
            }

            StationLookupTask task = stationInfoTask;

            StationLookupTask.StationLookupListener stationLookupListener =
                    new StationLookupTask.StationLookupListener() {
                @Override
                public void onStationFound(long stationId, String stationTitle, String stationData) {
                    MainPagerAdapter mainPager = pagerAdapter;

                    // A non-empty title replaces the station data, so pages show the title
                    // whenever the lookup has one.
                    if (!TextUtils.isEmpty(stationTitle)) {
                        stationData = stationTitle;
                    }

                    // update intent extras cache
                    trackExtras.putLong("stationId", stationId);
                    trackExtras.putString("stationData", stationData);

                    // trigger all active fragments of interest to set their state
                    int count = mainPager.getCount();
                    for (int i = 0; i < count; i++) {
                        Fragment fragment = mainPager.getCachedFragment(i);

                        if (null == fragment || !(fragment instanceof PlaybackFragment))
                            continue;

                        PlaybackFragment playbackFragment = (PlaybackFragment) fragment;
                        playbackFragment.setStation(stationId, stationData);
                    }
                }
            };

            // start station info task
            task.stationId = -1L;
            task.isFavorite = -1;
            task.sourceUrl = favoriteData;
            task.mimeType = mime;
            task.sourceContent = url;
            task.listener = stationLookupListener;

            // Before Honeycomb, execute already ran tasks in parallel. From Honeycomb on, execute
            // runs tasks one at a time, so the thread pool executor lets lookups run alongside
            // other AsyncTasks such as the expiry check.
            if (Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT) {
                task.execute(new Void[0]);
            }
            else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        // no station info; unset any station data left from previous playback
        else {
            // Without media item info, every created playback page gets station 0 and null data,
            // which clears what an earlier stream set. trackExtras keeps its old station values.
            int count = mainPager.getCount();
            for (int i=0;i<count;i++) {
                Fragment fragment = mainPager.getCachedFragment(i);

                if (null == fragment || !(fragment instanceof PlaybackFragment))
                    continue;

                PlaybackFragment playbackFragment = (PlaybackFragment) fragment;
                playbackFragment.setStation(0L, null);
            }
        }

        // Stored after all updates, so mediaInfo still holds the previous value while the pages
        // are being updated.
        mediaInfo = info;
    }

    /**
     * A null bundle skips every update and the lookup, but the cached metadata is still cleared at
     * the end.
     */
    private void updateMetadata(final Bundle newMetadata) {

        // ignore callback if no metadata is given
        if (null != newMetadata) {
            MainPagerAdapter mainPager = pagerAdapter;

            final String track = newMetadata.getString("track");
            final String artist = newMetadata.getString("artist");

            // update player fragment
            PlayerFragment playerFragment = mainPager.getPlayerFragment();
            if (null != playerFragment) {
                playerFragment.updateTrackInfo(newMetadata);
            }

            if (null != miniPlayer) {
                // The mini player shows the artist and the track joined with "-".
                miniPlayer.setNowPlaying(TextFormat.concatWithSeparator(artist, track, "-"));
            }

            // setup song info task
            if (null != songInfoTask) {
                songInfoTask.cancel(true);
            }

            // A new lookup starts on every metadata change, even for the same track, after the one
            // still running is cancelled.
            songInfoTask = new FavoriteLookupTask(this);
            FavoriteLookupTask task = songInfoTask;

            FavoriteLookupTask.FavoriteLookupListener listener = new FavoriteLookupTask.FavoriteLookupListener() {
                @Override
                public void onFavoriteFound(final long songId, final String favTitle, final String favArtist) {
                    // trackExtras gets the title and artist returned by the lookup, while the
                    // pages get songId together with the track and artist read from the metadata.
                    MainPagerAdapter mainPager = pagerAdapter;

                    // update intent extras cache
                    trackExtras.putLong("songId", songId);
                    trackExtras.putString("songTitle", favTitle);
                    trackExtras.putString("songArtist", favArtist);

                    // trigger all active fragments of interest to set their state
                    int count = mainPager.getCount();
                    for (int i=0;i<count;i++) {
                        Fragment fragment = mainPager.getCachedFragment(i);

                        if (null == fragment || !(fragment instanceof PlaybackFragment))
                            continue;

                        PlaybackFragment playbackFragment = (PlaybackFragment) fragment;
                        playbackFragment.setSong(songId, track, artist);
                    }
                }
            };

            // start song info task
            task.favoriteId = -1L;
            task.isFavorite = -1;
            // For this lookup sourceUrl carries the track and sourceContent carries the artist.
            task.sourceUrl  = track;
            task.sourceContent = artist;
            task.listener   = listener;

            if (Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT) {
                task.execute(new Void[0]);
            }
            else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        metadata = newMetadata;
    }

    /**
     * The new list, possibly null, goes to the player page and becomes the cached playlistItems.
     */
    private void updatePlaylistItems(ArrayList<PlaylistItem> updateItems) {
        new StringBuilder("updatePlaylistItems() -> playlistItems=")
                .append(updateItems == null ? "null" : "" + updateItems.size());

        // update player fragment
        PlayerFragment playerFragment = pagerAdapter.getPlayerFragment();
        if (null != playerFragment) {
            playerFragment.updatePlaylist(updateItems);
        }

        playlistItems = updateItems;
    }

    /**
     * Cue points are only passed on and never cached, so after recreation they return only with
     * the next service pull.
     */
    private void updateCuePoints(ArrayList<CuePoint> cuePoints) {
        // update player fragment
        PlayerFragment playerFragment = pagerAdapter.getPlayerFragment();
        if (null != playerFragment) {
            playerFragment.updateCuePoints((List) cuePoints);
        }
    }

    private void updatePlaybackState(Bundle bundle) {
        // A missing bundle or missing keys give state 0, code -1 and a null message.
        // TextFormat.capitalize is applied to the message before it is used.
        int state = 0;
        int code  = -1;
        String msg = null;

        if (null != bundle) {
            state = bundle.getInt("playback_state", 0);
            code  = bundle.getInt("playback_extra", -1);
            msg   = bundle.getString("playback_state_msg");
        }

        applyPlaybackState(state, code, TextFormat.capitalize(msg));
    }

    private void applyPlaybackState(int state, int code, String message) {
        MiniPlayer miniPlayer = this.miniPlayer;

        playbackState = state;
        playbackMessage = message;

        // update player fragment
        PlayerFragment playerFragment = pagerAdapter.getPlayerFragment();
        if (null != playerFragment) {
            playerFragment.updatePlaybackState(state, message);
        }

        // Each created playback page receives setActive with whether the state is an error code.
        boolean isError = ErrorMessages.isErrorCode(state);

        MainPagerAdapter pager = pagerAdapter;
        int count = pager.getCount();
        for (int i = 0; i < count; i++) {
            Fragment fragment = pager.getCachedFragment(i);

            if (null == fragment || !(fragment instanceof PlaybackFragment))
                continue;

            PlaybackFragment playbackFragment = (PlaybackFragment) fragment;
            playbackFragment.setActive(isError);
        }

        // Without a mini player only the fields and the pages are updated.
        if (null == miniPlayer) {
            return;
        }

        boolean showStop;

        // States 1, 2, 3, 6, 7, 11 and 12 show the stop icon and keep the message, and 10 shows
        // the stop icon without text. State 8 with a non-zero code, such as the service-crash case
        // with -200, shows the play icon and keeps the message. State 8 with code 0 falls into
        // default, which, as for every other state, shows the play icon and clears the text. Case
        // order matters only for that fall-through.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 11:
            case 12:
                showStop = true;
                break;
            case 8:
                if (code != 0) {
                    showStop = false;
                    break;
                }
                // fall through
            default:
                showStop = false;
                message = null;
                break;
            case 10:
                showStop = true;
                message = null;
                break;
        }

        // set state icon
        if (showStop) {
            // The icon and its content description are set together, so accessibility text always
            // matches the icon shown.
            miniPlayer.toggleButton.setImageDrawable(miniPlayer.pauseIcon);
            miniPlayer.toggleButton.setContentDescription(miniPlayer.stopDescription);
        }
        else {
            miniPlayer.toggleButton.setImageDrawable(miniPlayer.playIcon);
            miniPlayer.toggleButton.setContentDescription(miniPlayer.startDescription);
        }

        // set state message
        miniPlayer.setPersistentText(message);
    }

    /*
     * **********************************************************************
     * **** PLAYBACK COMMANDS AND CONTROLS {UI-THREAD}
     ** *********************************************************************
     */

    /**
     * Starts playback from raw data.
     *
     * @return true if a playback request was sent to the service
     */
    public boolean startPlayback2(String prefixUri, String data, String mime, String extra,
                                 String[] items) {
        boolean playing = false;

        // Nothing is sent when data is null or empty and items is null; items alone are enough to
        // start playback.
        if (CsvUtil.isNullOrEmpty(data) && items == null)
            return false;

        Log.v(TAG, "startPlayback() - data: " + data + " mime: " + mime);

        // prefixUri is passed to the playback intent as its title argument.
        String title = prefixUri;
        final Intent serviceIntent
            = MediaService.createPlaybackIntent(this, title, data, mime, extra, items);

        // The service is bound and then started with the playback intent. True is returned once
        // the intent is sent, whatever the service then does with it.
        bindMediaService("startPlayback()");
        startService(serviceIntent);

        playing = true;

        // In ad builds, a ready interstitial is shown with each playback start; when none is
        // ready, one is loaded for the next start.
        if (AppConfig.isAdsEnabled()) {
            if (null != interstitialAd && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            else {
                loadInterstitialAd();
            }
        }

        return playing;
    }

    public void startPlaybackAction(final String actionString) {
        // Sends a bare action such as PLAYBACK_STOP or PLAYBACK_RESUME. The service is started
        // before binding, so the action is delivered even when the activity is not bound yet.
        Intent serviceIntent = new Intent(ActivityMain.this, MediaService.class);
        serviceIntent.setAction(actionString);
        startService(serviceIntent);
        bindMediaService(actionString);
    }

    private void loadInterstitialAd() {
        // Ad-free users get nothing. The ad object is created once, and a load is requested only
        // while no ad is ready, so repeated onResume calls do not start extra loads.
        if (!AppConfig.isAdFree()) {
            if (null == interstitialAd) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_ID);
            }

            // load only if no ad is ready yet
            if (!interstitialAd.isLoaded()) {
                interstitialAd.loadAd(AdRequests.buildAdRequest());
            }
        }
    }

    public final void dismissUpgradeDialog() {
        // Posted to the UI thread because it is called from a receiver and from onDestroy. The
        // field is cleared only when the dialog was showing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != upgradeDialog && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                    upgradeDialog = null;
                }
            }
        });
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    final class DbUpgradeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // STARTED shows an indeterminate dialog that cannot be cancelled, and the null check
            // prevents a second dialog if the broadcast repeats; COMPLETED dismisses it.
            if (TextUtils.equals("com.android.DroidLiveLite.intent.action.DB_UPGRADE_STARTED", action)) {
                final ActivityMain main = ActivityMain.this;
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(main.upgradeDialog == null) {
                            main.upgradeDialog = new ProgressDialog(main);
                            main.upgradeDialog.setIndeterminate(true);
                            main.upgradeDialog.setCancelable(false);
                            main.upgradeDialog.setMessage("Upgrading database...");
                            main.upgradeDialog.show();
                        }
                    }
                });
            }
            else if (TextUtils.equals("com.android.DroidLiveLite.intent.action.DB_UPGRADE_COMPLETED", action)) {
                dismissUpgradeDialog();
            }
        }
    }

    final class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * dragStartPage is the page under the finger when a drag began and is updated only on
         * drags. scrollState holds the pager's last scroll state: 0 idle, 1 dragging, 2 settling.
         */
        int dragStartPage;
        int scrollState = 0;

        public PageChangeListener() {
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (null != layoutManager) {
                // A value of 1 records the page under the finger, so that later calls in
                // onPageScrolled can tell forward from backward.
                if (state == 0) {
                    // When the pager comes to rest, the layout is applied for the final page.
                    // applyLayoutForPage does nothing while scrolling, so this is where the end
                    // state of a swipe takes effect.
                    applyLayoutForPage(viewPager.getCurrentItem());
                }
                else if (1 == state) {
                    // remember the page the drag started on
                    dragStartPage = viewPager.getCurrentItem();
                }
            }
        }

        /**
         * Transform the surrounding layout while swiping between pages.
         */
        @Override
        public final void onPageScrolled(int page, float fraction, int offsetPixels) {
            AbsLayoutManager lm = layoutManager;
            MainPagerAdapter mainPager = pagerAdapter;

            // determine target page
            int pos;
            // Worked example with dragStartPage 2: dragging toward page 3 reports page 2 with
            // fraction 0.3, giving pos 3 and dragAction 1. Dragging back reports page 1 with
            // fraction 0.7, giving pos 1 and dragAction -1.
            if (page >= dragStartPage && 0.0f < fraction) {
                pos = page + 1;
            }
            else {
                pos = page;
            }

            int dragAction;
            if (dragStartPage < pos) {
                dragAction = 1;
            }
            else {
                dragAction = -1;
            }

            // When a forward swipe lands, the pager reports the new page with fraction 0, for
            // example page 3 at 0.0 with dragStartPage 2. The fraction is set to 1 so the
            // transition counts as finished instead of starting over.
            if (1 == dragAction && 0.0f == fraction && pos == page) {
                fraction = 1.0f;
            }

            if (lm != null) {
                MainPagerAdapter.MenuItemConfig nextItem = mainPager.getItemConfig(pos);
                MainPagerAdapter.MenuItemConfig prevItem = mainPager.getItemConfig(dragStartPage);

                // Only layout type 0 animates. Each of the three flags is compared between the two
                // pages, and only a flag that differs drives its part. The value falls from 1
                // toward 0 as the swipe leaves a page where the flag is set, and rises toward 1 as
                // it reaches one.
                if (lm.getLayoutType() == 0) {
                    if (prevItem.visible) {
                        if (!nextItem.visible) {
                            lm.onSwipeStart(1 == dragAction ? 1.0f - fraction : fraction, false);
                        }
                    } else if (nextItem.visible) {
                        lm.onSwipeStart(1 == dragAction ? fraction : 1.0f - fraction, false);
                    }

                    if (prevItem.checkable) {
                        if (!nextItem.checkable) {
                            lm.onSwipeMove(1 == dragAction ? 1.0f - fraction : fraction, false);
                        }
                    } else if (nextItem.checkable) {
                        lm.onSwipeMove(1 == dragAction ? fraction : 1.0f - fraction, false);
                    }

                    if (prevItem.enabled) {
                        if (!nextItem.enabled) {
                            lm.onSwipeEnd(1 == dragAction ? 1.0f - fraction : fraction, false);
                        }
                    } else if (nextItem.enabled) {
                        lm.onSwipeEnd(1 != dragAction ? 1.0f - fraction : fraction, false);
                    }

                    // The manager lays out again with the new swipe values.
                    lm.requestLayout();
                }
            }
        }

        @Override
        public final void onPageSelected(final int index) {
            // When the pager is idle, for example after a jump without scrolling, the layout is
            // applied at once; during a swipe the later change to the idle state applies it
            // instead.
            applyLayoutForPage(index);

            // record the page change after the pager has settled
            Runnable setPage = new Runnable() {
                @Override
                public final void run() {
                    ActivityMain main = ActivityMain.this;
                    int page = index;
                    MenuBar menuBar = main.menuBar;
                    Log.v(TAG, "onShowPage() -> page: " + page);
                    main.pageHistory.addMostRecent(page);
                    main.activePage = page;
                    menuBar.setSelected(page);
                }
            };
            // Posting defers the bookkeeping to a later message, so activePage, the history and
            // the menu bar selection change only after the current call returns. Until then
            // activePage still names the previous page.
            handler.post(setPage);
        }

        private void applyLayoutForPage(int index) {
            // update ui state if we're not dragging
            AbsLayoutManager lm = layoutManager;

            // Layout type 0 reads visible, checkable and enabled from the page's config; other
            // layouts read clickable, selected and showTitle.
            if (null != lm && scrollState == 0) {
                MainPagerAdapter.MenuItemConfig config = pagerAdapter.getItemConfig(index);
                lm.updateVisibility(
                        (lm.getLayoutType() == 0)
                                ? config.visible
                                : config.clickable,
                        (lm.getLayoutType() == 0)
                                ? config.checkable
                                : config.selected,
                        (lm.getLayoutType() == 0)
                                ? config.enabled
                                : config.showTitle);
            }
        }
    }

    final class DelayedAction implements Runnable
    {
        private int action;

        public DelayedAction(int action)
        {
            this.action = action;
        }

        @Override
        public final void run()
        {
            // isStarted comes from the base activity. When it is false the action is dropped, not
            // retried.
            if (!isStarted()) {
                return;
            }

            switch (action) {
                // The rating and promo dialogs need an empty back stack, so they never cover an
                // overlay page; if one is open, the prompt is skipped for this run.
                case ACTION_RATE_IT: {
                    // only if no fragment is on the back stack
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        showDialog(new RateAppDialog());
                    }
                    break;
                }
                case ACTION_PROMO: {
                    // only if no fragment is on the back stack
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        showDialog(new UpdateDialog());
                    }
                    break;
                }
                // Opens the warning screen and closes this one.
                case ACTION_END_OF_LIFE: {
                    Intent terminate = new Intent(ActivityMain.this, ActivityWarn.class);
                    startActivity(terminate);
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    }

    final class ExpiryCheckTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected final Integer doInBackground(Void... params) {
            // Runs off the UI thread and compares the first-run time and the last prompt time with
            // the current time.
            long installed = AppPrefs.getFirstRunTime();
            long rateItLastPrompt = AppPrefs.getRateItLastPrompt();
            // Worked cases: never prompted (last 0) and installed 8 days ago gives installed + 7
            // days < now, so ACTION_RATE_IT; installed 3 days ago gives 0. Prompted 30 hours ago
            // gives last + 24 h < now, so ACTION_RATE_IT; prompted 10 hours ago gives 0. A
            // negative last time always gives 0.
            long date = System.currentTimeMillis();

            // prompt for rating a week after install, then again a day after the last prompt
            return (0L != rateItLastPrompt || installed + RATE_INITIAL_DELAY >= date)
                    && (0L >= rateItLastPrompt || RATE_RETRY_DELAY + rateItLastPrompt >= date)
                    ? 0 : ACTION_RATE_IT;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // isStarted() is checked again here because the activity may have gone to the
            // background while the task ran. The prompt then waits CHECK_DELAY (5 s), and
            // DelayedAction checks visibility once more before showing anything.
            if (0 != result && isStarted()) {
                // prompt after delay
                delayedAction = new DelayedAction(result);
                // The result code itself becomes the action that DelayedAction runs.
                handler.postDelayed(delayedAction, CHECK_DELAY);
            }
        }
    }

    /**
     * Holds the arguments of startPlayback2 so the call can run later as a Runnable, and run
     * passes them on unchanged. Because the class is static, it reaches the activity only through
     * main.
     */
    static final class PlaybackRequest implements Runnable {
        final ActivityMain main;
        final String title;
        final String uri;
        final String mime;
        final String extra;
        final String[] items;

        public PlaybackRequest(ActivityMain main, String title, String uri, String mime, String extra, String[] items) {
            this.main = main;
            this.title = title;
            this.uri = uri;
            this.mime = mime;
            this.extra = extra;
            this.items = items;
        }

        @Override
        public final void run() {
            main.startPlayback2(title, uri, mime, extra, items);
        }
    }

    final class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Both state actions, playbackcomplete included, go through updatePlaybackState with
            // the broadcast extras. A broadcast without extras passes null: updateMetadata then
            // only clears the cached metadata, and updatePlaybackState turns null into state 0.
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if ("com.bravetro.xiialive.metachanged".equals(action)) {
                updateMetadata(extras);
            }
            else if ("com.bravetro.xiialive.playstatechanged".equals(action)
                || "com.bravetro.xiialive.playbackcomplete".equals(action)) {
                updatePlaybackState(extras);
            }
        }
    }
}
