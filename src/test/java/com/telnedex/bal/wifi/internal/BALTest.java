/*
 * Builds a BAL from files written into a temporary data directory and checks its rules, one area
 * per test. setUp starts a local HotspotPortalServer from a script file and writes def.xml with
 * its function URL pointed at that server. It also writes caps.xml, sdk.properties, bal.properties
 * and the free-network exclusions. The BAL is then created with a credentials supplier that reads
 * mPassword on each call. tearDown stops the BAL before the server.
 */
package com.telnedex.bal.wifi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.telnedex.bal.base.external.BALFeatures;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.TelnedexAppLayerInitData;
import com.telnedex.bal.base.internal.Utils;
import com.telnedex.bal.wifi.external.TelnedexAppLayerFactory;
import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.engine.BWWiFiEngineTest;
import com.telnedex.lib.engine.EngineExceptions;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * BAL's rules: network ranking and failover from bal.properties, free-network exclusions, the
 * offline page's refresh, and the connecter each signal gets, logging in at the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BALTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private HotspotPortalServer mPortal;
    private BAL mBAL;
    /**
     * Read by the credentials supplier when a login asks for it, not when the BAL is built, so a
     * test can change it after setUp.
     */
    private String mPassword = "secret1";
    private TelnedexAppLayerInitData mInit;

    /**
     * Holds the shared portal script, a free-network script whose _Connect exits with -165, one
     * paid profile and one network entry that uses script 7; setUp replaces BASE with the server's
     * base.
     */
    private static final String CONFIG =
        "<SwConfig protocol=\"1\" ver=\"1\" valid=\"0\" minretry=\"10\"><Functions>"
        + "<Function id=\"/inflight/pricing/url/\" mode=\"BASE/offline?type=inflight\"/></Functions><Scripts><Add>"
        + BWWiFiEngineTest.PORTAL_SCRIPT
        + "<lc:script id=\"8\" proto=\"1\" ver=\"1\" type=\"1\" name=\"_FreeDefault\"><FUNCTION name=\"_Connect\">"
        + "<EXIT code=\"-165\"/></FUNCTION></lc:script>"
        + "</Add></Scripts><Profiles><Add><Profile id=\"1\" protocol=\"1\" ver=\"1\"><SERVICETYPE>paid</SERVICETYPE>"
        + "</Profile></Add></Profiles><NetworkLists><Add><NetworkList id=\"1\" proto=\"1\" version=\"1\" profileid=\"1\">"
        + "<Network id=\"1\" name=\"!Cafe*~\" rank=\"1\" scriptid=\"7\"/></NetworkList></Add></NetworkLists></SwConfig>";

    @Before
    public void setUp() throws Exception {
        mPortal = new HotspotPortalServer(new File("stubs/hotspotportal/portal.txt"));
        File data = mDir.getRoot();
        Files.writeString(new File(data, "def.xml").toPath(), CONFIG.replace("BASE", mPortal.base));
        Files.writeString(new File(data, "caps.xml").toPath(), "<lc:capabilities ver=\"1\"></lc:capabilities>");
        Files.writeString(new File(data, "sdk.properties").toPath(), "sdk.version=1.0\ndefault.update.protocol=1\n");
        // Read by the ranking test: weights 9, 7 and 5 for certified, inflight and trusted,
        // failover on for known networks and off for unknown ones.
        Files.writeString(new File(data, "bal.properties").toPath(), "certified.weight=9\ninflight.weight=7\ntrusted.weight=5\n"
            + "telnedex.known.failover=enabled\ncertified.failoverlist=trusted\n"
            + "telnedex.unknown.failover=disabled\ncertifiedp.failoverlist=trusted\n");
        Files.writeString(new File(data, "freeexclusions.dat").toPath(), "{\"ssids\":[\"Hotel Lobby\"],\"bssids\":[\"00:11:22:33:44:99\"]}");
        mInit = new TelnedexAppLayerInitData(data.getPath(), data.getPath(), "test", "1.0", "en",
            new BALFeatures(15), "id", RuntimeEnvironment.getApplication(),
            () -> new Credentials("alice@hotspot", mPassword), null);
        mBAL = new BAL(mInit);
    }

    @After
    public void tearDown() throws Exception {
        mBAL.stop();
        mPortal.stop();
    }

    private static Signal signal(String ssid, int quality) {
        // Only the SSID and quality vary between tests; every signal built here has the same BSSID
        // and the paid service type.
        return new Signal(0, 1, ssid, "00:11:22:33:44:55", BWEnums.AssocMode.MODE_OPEN, 1, quality, 0, 0, -50, "paid");
    }

    @Test
    public void rankingAndFailoverFollowBalProperties() {
        // The first two arguments meet the certified weight 9, and the inflight subtype overrides
        // it with 7, while quality 3 meets the trusted weight 5.
        assertEquals(9, mBAL.getNetworkQualitySortWeight(1, null));
        assertEquals(7, mBAL.getNetworkQualitySortWeight(1, "inflight"));
        assertEquals(5, mBAL.getNetworkQualitySortWeight(3, null));
        // All networks of the best quality are tried; others only through an enabled failover list.
        assertTrue(mBAL.getFailoverEnabled(2, 2));
        // Failover from quality 1 to 3 goes through certified.failoverlist=trusted, while 1 to 4
        // and 2 to 3 are refused.
        assertTrue(mBAL.getFailoverEnabled(1, 3));
        assertFalse(mBAL.getFailoverEnabled(1, 4));
        assertFalse(mBAL.getFailoverEnabled(2, 3));
    }

    @Test
    public void clearedSignalRatingsStayClearedOnTheNextLoad() throws Exception {
        // Each new SignalRatings reads what was stored, so the fresh instances check the persisted
        // ratings and not in-memory state.
        SignalRatings ratings = new SignalRatings(mBAL);
        ratings.addSuccess("Cafe Central", "00:11:22:33:44:55");
        assertEquals(1, new SignalRatings(mBAL).getBSSIDRating("00:11:22:33:44:55"));
        ratings.clear();
        assertEquals(0, new SignalRatings(mBAL).getBSSIDRating("00:11:22:33:44:55"));
    }

    @Test
    public void autoConnectFailuresCountPerScreenStateUntilASuccess() {
        // The first flag picks the screen-state counter and the second records a failure; a
        // success resets only that counter, and the other stays at 0.
        mBAL.setAutoConnectFailureCount(true, true);
        mBAL.setAutoConnectFailureCount(true, true);
        assertEquals(2, mBAL.getAutoConnectFailureCount(true));
        assertEquals(0, mBAL.getAutoConnectFailureCount(false));
        mBAL.setAutoConnectFailureCount(true, false);
        assertEquals(0, mBAL.getAutoConnectFailureCount(true));
    }

    @Test
    public void exclusionsComeFromTheListAndFromFailedLogins() throws Exception {
        NetworkExclusionsManager exclusions = mBAL.getExclusionsManager();
        // Exclusion by an SSID from the list, by a BSSID from the list, and by a BSSID added at
        // run time after a failed login.
        assertTrue(exclusions.networkIsExcluded("Hotel Lobby", "00:00:00:00:00:01"));
        assertTrue(exclusions.networkIsExcluded("Any", "00:11:22:33:44:99"));
        assertFalse(exclusions.networkIsExcluded("Any", "00:00:00:00:00:01"));
        exclusions.addDynamicExclusion("00:00:00:00:00:01", NetworkCheckResult.EXCLUDED_BY_BSSID);
        assertTrue(exclusions.networkIsExcluded("Any", "00:00:00:00:00:01"));
    }

    @Test
    public void profileSignalsLogInThroughTheirConnectScript() throws Exception {
        // A paid signal of quality 1 gets the profile connecter: probe succeeds, there is no
        // message before login, and login puts one session online at the server.
        Connecter connecter = Connecter.getNetwork(mBAL, signal("Cafe Central", 1));
        assertTrue(connecter instanceof TelnedexProfileConnecter);
        assertTrue(connecter.probe());
        assertNull(connecter.preBMS());
        connecter.login();
        assertEquals(1, mPortal.online().size());
        assertTrue(connecter.getLoginAttempted());
    }

    @Test
    public void aFreeLoginThatNamesAnExclusionExcludesTheNetwork() throws Exception {
        try {
            // The free script's _Connect exit ends login with NetworkDynamicallyExcludedException;
            // the network then counts as excluded under a different BSSID, so the added exclusion
            // matches its SSID.
            Connecter.getNetwork(mBAL, signal("Free Spot", 4)).login();
            fail();
        } catch (TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException e) {
            assertTrue(mBAL.getExclusionsManager().networkIsExcluded("Free Spot", "00:00:00:00:00:02"));
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        mPassword = "wrong";
        Connecter connecter = Connecter.getNetwork(mBAL, signal("Cafe Central", 1));
        try {
            connecter.login();
            fail();
        } catch (EngineExceptions.RadiusRejectException e) {
            assertEquals(0, mPortal.online().size());
            assertNull(connecter.loginFailureBMS());
        }
    }

    @Test
    public void theOfflinePageIsKeptWhenTheServerAnswersNotModified() throws Exception {
        String dir = mDir.getRoot().getPath();
        OfflineContentManager offline = new OfflineContentManager(mBAL);
        // The first call downloads the page with timestamp 0; the file is then overwritten locally
        // so that a second download would show.
        offline.getInflightChargesPage(0);
        File page = new File(dir, "updateable/pricing_chart_aircell_android.html");
        Files.writeString(page.toPath(), "kept");
        // The next update asks with the time of the last download, as update() does.
        offline.getInflightChargesPage(Utils.getTimeStamp(dir, "offlinecontenttimestamp.dat"));
        // The local text is still there, so the not-modified answer left the file alone.
        assertEquals("kept", new String(Files.readAllBytes(page.toPath())));
    }

    @Test
    public void startSchedulesTheNetworkCheckAlarmAndStopCancelsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The setUp BAL is stopped so the factory's instance is the only one running.
        mBAL.stop();
        mBAL = (BAL) TelnedexAppLayerFactory.instance(mInit);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Scheduling happens off the test thread, so the alarm is polled up to 100 times, 50 ms
        // apart, about five seconds in all.
        for (int i = 0; i < 100 && (alarm = alarms.getNextScheduledAlarm()) == null; i++) {
            Thread.sleep(50);
        }
        // Every 2 minutes with the screen on, 10 with it off.
        assertTrue(alarm.getIntervalMs() == 120000L || alarm.getIntervalMs() == 600000L);
        TelnedexAppLayerFactory.instanceDestroy();
        // instanceDestroy cancels the network check alarm.
        assertNull(alarms.getNextScheduledAlarm());
        // A fresh BAL for tearDown to stop, since the factory's instance is gone.
        mBAL = new BAL(mInit);
    }

    @Test
    public void withSeveralAppsOnlyOneAutoConnects() {
        Context context = RuntimeEnvironment.getApplication();
        // With no other app of the family installed, the check sets the multiple-SDK auto-connect
        // flag to true; once another is installed, the same check sets it to false.
        new AutoConnectCheck(mBAL).checkAutoConnectState();
        assertTrue(context.getSharedPreferences("cal_local_prefs", 0).getBoolean("key_multiplesdks_autoconnect", false));
        PackageInfo telnedexApp = new PackageInfo();
        telnedexApp.packageName = "com.telnedex.boingowifi";
        shadowOf(context.getPackageManager()).installPackage(telnedexApp);
        new AutoConnectCheck(mBAL).checkAutoConnectState();
        // Each getBoolean default is the opposite of the expected value, so the assertion fails if
        // the key was never written.
        assertFalse(context.getSharedPreferences("cal_local_prefs", 0).getBoolean("key_multiplesdks_autoconnect", true));
    }
}
