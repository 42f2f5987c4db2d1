/*
 * Runs the library service and its helper under Robolectric against a local HotspotPortalServer,
 * with two open access points in the shadow scan results. install copies the packaged raw data
 * files into a temporary data directory, pointing their fixed local server URL at the running
 * server's base. start builds the init bundle and starts the service with it. Tests wait on
 * background work with await, which runs main-looper messages between polls, and drive connect and
 * login through complete, which plays the system's part of joining a network. tearDown destroys
 * the service before stopping the server.
 */
package com.telnedex.boingolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.DroidLiveLite.R;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.wifi.external.AvailableNetwork;
import com.telnedex.bal.wifi.external.ConnectInfo;
import com.telnedex.bal.wifi.external.DefaultWiFiEventHandler;
import com.telnedex.bal.wifi.external.NetworkEvents;
import com.telnedex.bal.wifi.external.NetworkMgmt;
import com.telnedex.bal.wifi.external.TelnedexAppLayerFactory;
import com.telnedex.bal.wifi.internal.BAL;
import com.telnedex.bal.wifi.internal.OfflineContentManager;
import com.telnedex.lib.engine.BWWiFiEngine;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Wi-Fi library's jobs from the start of TelnedexLibService (and TelnedexHelper), with the
 * shipped raw data files pointed at the stand-in servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelnedexLibServiceTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private Application mApp;
    private HotspotPortalServer mPortal;
    private ServiceController<TelnedexLibService> mController;
    private File mData;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mPortal = new HotspotPortalServer(new File("stubs/hotspotportal/portal.txt"));
        mData = mDir.newFolder("data");
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Two open access points, at -55 and -60 dBm: the first is named in def.xml, and the
        // second is unknown to the config.
        shadowOf(wifi).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance("Telnedex Airport", "00:11:22:33:44:55", "[ESS]", -55, 2412),
            ShadowScanResult.newInstance("Corner Cafe", "00:11:22:33:44:66", "[ESS]", -60, 2437)));
    }

    @After
    public void tearDown() throws Exception {
        // Null when no service was started, or when a test cleared it so that destroy is skipped.
        if (mController != null)
            mController.destroy();
        mPortal.stop();
    }

    /** The raw data files as shipped, their server settings pointed at the stand-in. */
    private void install() throws Exception {
        int[] ids = {R.raw.def, R.raw.caps, R.raw.sdk, R.raw.bal, R.raw.freeexclusions};
        String[] names = {"def.xml", "caps.xml", "sdk.properties", "bal.properties", "freeexclusions.dat"};
        for (int i = 0; i < ids.length; i++) {
            InputStream in = mApp.getResources().openRawResource(ids[i]);
            // Every occurrence of the fixed local URL is replaced, so each server setting in the
            // files reaches the running server.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("http://127.0.0.1:8080", mPortal.base);
            Files.write(new File(mData, names[i]).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the service the way the host does, with its init bundle. */
    private TelnedexLibService start(String identifier) throws Exception {
        install();
        Bundle init = new Bundle();
        init.putString("application_name", "test");
        init.putString("application_version", "1.0");
        init.putString("application_datadir", mData.getPath());
        init.putString("application_tracedir", mData.getPath());
        init.putString("application_language", "en");
        init.putString("application_identifier", identifier);
        init.putBoolean("appcellular_usage", true);
        Intent intent = new Intent(mApp, TelnedexLibService.class).putExtra("bundle_initdata_extra", init);
        // onCreate runs first, and startCommand then delivers the intent to onStartCommand with
        // start id 1.
        mController = Robolectric.buildService(TelnedexLibService.class, intent).create().startCommand(0, 1);
        return mController.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 50 ms apart (about 25 seconds), running due main-looper messages
        // before each sleep; the last assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private boolean broadcast(String action) {
        // True if any broadcast with this action was recorded for the application.
        for (Intent i : shadowOf(mApp).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return true;
        return false;
    }

    private boolean reported(List<?> records, String key, String value) {
        // Holds the server object's monitor while reading a record list; records may be Maps or
        // JSONObjects and are read by key either way.
        synchronized (mPortal) {
            return records.stream().anyMatch(r -> value.equals(r instanceof Map ? ((Map<?, ?>) r).get(key) : ((JSONObject) r).optString(key)));
        }
    }

    private static boolean known(String ssid) {
        // Any exception from the engine counts as the network not being known.
        try {
            return BWWiFiEngine.getInstance().getNetwork(ssid) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void startInitialisesTheBalFromTheDataFilesAndBroadcasts() throws Exception {
        TelnedexLibService service = start("telnedex-app");
        assertNotNull(service.mBAL);
        assertTrue(broadcast(TelnedexLibConstants.ACTION_SERVICE_STARTED));
        assertNotNull(BWWiFiEngine.getInstance().getNetwork("Telnedex Airport").getProfile());
        // A second start keeps the same BAL.
        mController.startCommand(0, 2);
        // Reference equality: the factory still holds the same instance the service stored.
        assertTrue(service.mBAL == TelnedexAppLayerFactory.instance());
    }

    @Test
    public void startWithoutInitDataFailsAndBroadcastsIt() throws Exception {
        // The intent has no init bundle, so no BAL is built; mController is cleared at the end so
        // that tearDown skips destroy.
        mController = Robolectric.buildService(TelnedexLibService.class).create();
        mController.get().onStartCommand(new Intent(), 0, 1);
        assertNull(mController.get().mBAL);
        assertTrue(broadcast(TelnedexLibConstants.ACTION_BAL_INIT_FAILED));
        mController = null;
    }

    @Test
    public void aServiceOnlyBoundIsDestroyedCleanly() throws Exception {
        // Bound and unbound with no start command, the service leaves no instance in the factory
        // once destroyed.
        Robolectric.buildService(TelnedexLibService.class).create().bind().unbind().destroy();
        assertNull(TelnedexAppLayerFactory.instance());
    }

    @Test
    public void configUpdateChangesTheNetworksAndRestoreGoesBackToDefXml() throws Exception {
        TelnedexLibService service = start("telnedex-app");
        // Before any update, the network from the config server is unknown; only the def.xml
        // network is.
        assertFalse(known("Airport"));
        // The BAL's own update at start may still run.
        final boolean[] updated = new boolean[1];
        // Retries while another request is in progress, so this call runs once the BAL's startup
        // update has finished.
        await(() -> {
            try {
                updated[0] = service.mBAL.getConfigUpdateMgmt().updateConfiguration(index -> { });
                return true;
            } catch (TelnedexAppLayerExceptions.RequestInProgressException e) {
                return false;
            }
        });
        // The update (this one, or the BAL's own at start, after which this one finds NoUpdate)
        // brings the config server's networks.
        await(() -> known("Airport"));
        // The updated network carries a profile with the free service type.
        assertEquals("free", BWWiFiEngine.getInstance().getNetwork("Airport").getProfile().getServiceType());
        // Restoring drops the networks the update added and brings back the def.xml network.
        service.mBAL.getConfigUpdateMgmt().restoreDefaultConfiguration(index -> { });
        assertFalse(known("Airport"));
        assertNotNull(BWWiFiEngine.getInstance().getNetwork("Telnedex Airport").getProfile());
    }

    /** Starts the service (auto-connect off) and waits for the first network check's scan. */
    private NetworkMgmt scanned(String identifier) throws Exception {
        // Scheduled alarms then fire on their own as the main looper's clock moves forward.
        ShadowAlarmManager.setAutoSchedule(true);
        NetworkMgmt nm = start(identifier).mBAL.getNetworkMgmt();
        // Auto-connect is off, so the check only scans and starts no connect of its own to compete
        // with the test's.
        nm.getSettings().setAutoConnectTelnedexEnabled(false);
        nm.getSettings().setAutoConnectFreeEnabled(false);
        // The BAL's first check runs on its alarm, 3 s after start.
        await(() -> {
            // Each poll moves the main looper's clock 3 seconds, enough to reach the first check's
            // alarm.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return !nm.getAvailableNetworks().isEmpty();
        });
        // connect cancels a running check, whose interrupted scan leaves no networks: let it end
        // (the ended check threads of earlier BALs may keep messages: not theirs to wait for).
        await(() -> ShadowLooper.getAllLoopers().stream()
            .filter(l -> "CheckNetwork".equals(l.getThread().getName()) && l.getThread().isAlive())
            .allMatch(l -> shadowOf(l).isIdle()));
        return nm;
    }

    private interface Call {
        void run(NetworkEvents events) throws Exception;
    }

    /**
     * Runs connect or login on a thread of its own, as the app does, and returns the code that
     * onConnectComplete reports (MAX_VALUE: success without connect info). With a network given,
     * the system's side of the association is played here: connected to it once it is enabled.
     */
    private int complete(Call call, AvailableNetwork n) throws Exception {
        // MIN_VALUE stays if onConnectComplete never runs, so a missing callback shows as its own
        // code.
        int[] result = {Integer.MIN_VALUE};
        Thread t = new Thread(() -> {
            try {
                call.run(new DefaultWiFiEventHandler() {
                    @Override
                    public void onConnectComplete(int code, ConnectInfo info) {
                        // Success with no ConnectInfo maps to MAX_VALUE, so it differs from
                        // success with info, which keeps 0.
                        result[0] = code == 0 && info == null ? Integer.MAX_VALUE : code;
                    }
                });
            } catch (Exception e) {
                // The code went to onConnectComplete too.
            }
        });
        t.start();
        if (n != null) {
            WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
            // Waits until the library has enabled a network configuration, or until the call has
            // ended without doing so.
            await(() -> shadowOf(wifi).getLastEnabledNetwork() != null || !t.isAlive());
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(n.getSSID());
            shadowOf(info).setBSSID(n.getBSSID());
            shadowOf(wifi).setConnectionInfo(info);
            // The active network info and the state-change broadcast together tell the library it
            // is associated, with the expected BSSID.
            NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up);
            mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, up).putExtra(WifiManager.EXTRA_BSSID, n.getBSSID()));
        }
        // Waiting for the thread to end, not for the callback, also covers calls that throw after
        // reporting.
        await(() -> !t.isAlive());
        return result[0];
    }

    /** Connects to the best network; the portal's BMS message comes first, then login. */
    private int connectAndLogIn(NetworkMgmt nm) throws Exception {
        AvailableNetwork n = nm.getAvailableNetworks().get(0);
        // Connect ends with the pre-login BMS status; login then runs with no network to play,
        // since association is already done.
        assertEquals(TelnedexAppLayerExceptions.STATUS_PRE_BMS_RESPONSE, complete(e -> nm.connect(n, e), n));
        return complete(nm::login, null);
    }

    @Test
    public void scanListsTheAvailableNetworksRanked() throws Exception {
        Vector<AvailableNetwork> list = scanned("telnedex-app").getAvailableNetworks();
        // Both scanned access points are listed, the known one first.
        assertEquals(2, list.size());
        // The def.xml network (certified, quality 1) ranks before the unknown open one (4).
        assertEquals("Telnedex Airport", list.get(0).getSSID());
        assertEquals(1, list.get(0).getNetworkQuality());
        assertEquals("Corner Cafe", list.get(1).getSSID());
        assertEquals(4, list.get(1).getNetworkQuality());
    }

    @Test
    public void connectAssociatesAndLogsInAtThePortal() throws Exception {
        NetworkMgmt nm = scanned("telnedex-app");
        // 0 means login succeeded and reported connect info.
        assertEquals(0, connectAndLogIn(nm));
        assertEquals("Telnedex Airport", BWWiFiEngine.getInstance().getConnectingSSID());
        assertEquals(1, mPortal.online().size());
    }

    @Test
    public void usageRecordsOfAConnectArriveAtTheReportServer() throws Exception {
        // The login record is matched by SSID, and the event records by the identifier passed at
        // start.
        assertEquals(0, connectAndLogIn(scanned("telnedex-app")));
        // The login record goes out at once; the event records (UI, association, login,
        // performance) are stored and posted in bundles (nur.bundlecount) to the UER URL.
        await(() -> reported(mPortal.logins, "SSID", "Telnedex Airport") && reported(mPortal.events, "user", "telnedex-app"));
    }

    @Test
    public void connectWithAWrongPasswordFails() throws Exception {
        // Started with an identifier whose password the server refuses.
        NetworkMgmt nm = scanned("alice@hotspot");
        // The portal refuses alice@hotspot's password: a RADIUS reject, then the login-failure BMS.
        assertEquals(TelnedexAppLayerExceptions.STATUS_RADIUS_REJECT, connectAndLogIn(nm));
        // After the reject there is no connecting SSID and no session online.
        assertNull(BWWiFiEngine.getInstance().getConnectingSSID());
        assertTrue(mPortal.online().isEmpty());
    }

    @Test
    public void exclusionsUpdateAndOfflinePageAreStoredInTheDataDir() throws Exception {
        BAL bal = (BAL) start("telnedex-app").mBAL;
        // What a successful connect starts (NetworkControl).
        bal.getExclusionsManager().updateStaticExclusions();
        // Both downloads write into the data directory: the exclusion file is replaced by the
        // server's, and the offline page is saved under updateable.
        new OfflineContentManager(bal).update();
        File exclusions = new File(mData, "freeexclusions.dat");
        File page = new File(mData, "updateable/pricing_chart_aircell_android.html");
        // Polls both files, since the downloads finish on other threads.
        await(() -> page.exists() && new String(Files.readAllBytes(page.toPath())).contains("Inflight Wi-Fi prices")
            && new String(Files.readAllBytes(exclusions.toPath())).contains("Hotel Lobby"));
        assertTrue(bal.getExclusionsManager().networkIsExcluded("Hotel Lobby", "00:00:00:00:00:01"));
    }

    @Test
    public void radioSettingsSupportInfoAndTraceLogging() throws Exception {
        TelnedexLibService service = start("telnedex-app");
        // the host's receiver gets the service's radio broadcasts as they were sent
        List<String> received = new CopyOnWriteArrayList<>();
        // Matches the two radio-completion actions only when they carry the library's category, as
        // the host's receiver does.
        IntentFilter filter = new IntentFilter(TelnedexLibConstants.ACTION_WIFIOFF_COMPLETED);
        filter.addAction(TelnedexLibConstants.ACTION_WIFION_COMPLETED);
        filter.addCategory("com.telnedex.boingowifi.TELNEDEX_LIB");
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        NetworkMgmt nm = service.mBAL.getNetworkMgmt();
        // Turning the radio off returns true at once and reads back as off; the completion
        // broadcast waits for the system's state change, sent next.
        assertTrue(nm.setRadioPowerState(false));
        assertFalse(nm.getRadioPowerState());
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        await(() -> received.contains(TelnedexLibConstants.ACTION_WIFIOFF_COMPLETED));
        assertTrue(nm.setRadioPowerState(true));
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        await(() -> received.contains(TelnedexLibConstants.ACTION_WIFION_COMPLETED));
        assertFalse(received.contains("com.telnedex.boingowifi.NONE"));
        // These settings follow the init bundle, which asked for cellular use in background tasks.
        assertTrue(nm.getSettings().getAutoConnectTelnedexSupported());
        assertTrue(nm.getSettings().getFreeNetworksSupported());
        assertTrue(nm.getSettings().getUseCellularForBackgroundTasks());
        assertNotNull(service.mBAL.getBaseServicesMgmt().getDeviceSupportInfo());
        assertNotNull(service.mBAL.getBaseServicesMgmt().getSDKSupportInfo());
        // Switching trace logging on and then off must not throw.
        service.setTraceLogging(true);
        service.setTraceLogging(false);
    }

    @Test
    public void helperCopiesTheRawFilesAndCreatesAndDestroysTheBal() throws Exception {
        // The helper copies the raw files itself, so install is not called here; all its settings
        // are in place before onCreate.
        TelnedexHelper helper = new TelnedexHelper(mApp);
        helper.setAppName("test");
        helper.setAppVersion("1.0");
        helper.setAppDataDir(mData.getPath());
        helper.setAppTraceDir(mData.getPath());
        helper.setAppLanguageDir("en");
        helper.setCredentials("telnedex-app", "default");
        helper.onCreate();
        // The BAL is built in the background, so the test waits for it.
        await(() -> helper.mBAL != null);
        assertTrue(new File(mData, "def.xml").length() > 0 && new File(mData, "freeexclusions.dat").exists());
        assertTrue(helper.mBAL == TelnedexAppLayerFactory.instance());
        helper.onDestroy();
        // onDestroy leaves the factory with no instance.
        assertNull(TelnedexAppLayerFactory.instance());
    }
}
