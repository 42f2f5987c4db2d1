/*
 * Robolectric tests run the Wi-Fi engine against a HotspotPortalServer built from portal.txt.
 * setUp starts the portal first, because its base URL is written into def.xml and sdk.properties
 * in a fresh temporary folder. It then creates the engine from that folder and waits for the
 * engine's scan-results receiver. tearDown shuts the engine down and stops the portal. Calls that
 * block on Android broadcasts (associate, scan) run on worker threads while the test idles the
 * main looper, and their outcome comes back through one-element arrays.
 */
package com.telnedex.lib.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telnedex.lib.ConfigUpdater.AbstractProfile;
import com.telnedex.lib.wifi.WiFiEvents;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The plain Application class is the application under test, and
 * RuntimeEnvironment.getApplication() gives the context handed to the engine and the shadowed
 * WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BWWiFiEngineTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so every test starts
     * from freshly written def.xml, caps.xml and sdk.properties; both InitData paths name its
     * root.
     */
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private HotspotPortalServer mPortal;
    /**
     * Set in setUp, and replaced by engineStartsAfterAFailedStart with the instance from its
     * second createInstance call.
     */
    private BWWiFiEngine mEngine;

    /** The portal's login script (def.xml's Portal script); BALTest uses it too. */
    public static final String PORTAL_SCRIPT =
        "<lc:script id=\"7\" proto=\"1\" ver=\"1\" type=\"1\" name=\"Portal\"><FUNCTION name=\"_Connect\">"
        + "<VAR var=\"code\"/><HGET res=\"code\" url=\"BASE/check\" obey302=\"1\"/>"
        + "<VAR var=\"found\"/><HGETFORM res=\"found\" name=\"login\"/>"
        + "<IF v1=\"$found\"><ELSE><EXIT code=\"11\"/></ELSE></IF>"
        + "<GETTOKEN name=\"basic\"/>"
        + "<HSETPOST var=\"username\" value=\"$_Username\"/><HSETPOST var=\"password\" value=\"$_Password\"/>"
        + "<HPOST res=\"code\"/><VAR var=\"page\"/><HDOC res=\"page\"/>"
        + "<VAR var=\"pos\"/><STRSTR res=\"pos\" sought=\"Login succeeded\" var=\"$page\"/>"
        + "<IF v1=\"$pos\" op=\"EQ\" v2=\"0\"><EXIT code=\"100\"/></IF><EXIT code=\"150\"/>"
        + "</FUNCTION></lc:script>";

    /**
     * def.xml: the _Default script checks the portal (and probes), the Portal script logs in there;
     * the networks "!Cafe*~" use the Portal script, "Station" and "!Net.offers.*.com~" the _Default
     * one, and "Lounge" lies in a list whose profile is missing.
     */
    private static final String CONFIG =
        "<SwConfig protocol=\"1\" ver=\"1\" valid=\"0\" minretry=\"10\"><Functions>"
        + "<Function id=\"/client/phone-home-reg/url/\" mode=\"BASE/report/reg?\"/>"
        + "<Function id=\"/client/phone-home-login-success/url/\" mode=\"BASE/report/login?\"/>"
        + "<Function id=\"/client/phone-home-login-failure/url/\" mode=\"BASE/report/login?\"/>"
        + "</Functions><Scripts><Add>"
        + "<lc:script id=\"1\" proto=\"1\" ver=\"1\" type=\"1\" name=\"_Default\">"
        + "<FUNCTION name=\"_Check\"><VAR var=\"code\"/><HGET res=\"code\" url=\"BASE/check\" obey302=\"0\"/>"
        + "<IF v1=\"$code\" op=\"EQ\" v2=\"200\"><EXIT code=\"150\"/></IF><EXIT code=\"20\"/></FUNCTION>"
        + "<FUNCTION name=\"_Probe\"><EXIT code=\"150\"/></FUNCTION>"
        + "</lc:script>"
        + PORTAL_SCRIPT
        + "</Add></Scripts><Profiles><Add><Profile id=\"1\" protocol=\"1\" ver=\"1\"><SERVICETYPE>paid</SERVICETYPE>"
        + "<_Protected>1</_Protected></Profile></Add></Profiles><NetworkLists><Add><NetworkList id=\"1\" proto=\"1\" version=\"1\" profileid=\"1\">"
        + "<Network id=\"1\" name=\"!Cafe*~\" rank=\"1\" scriptid=\"7\"/>"
        + "<Network id=\"2\" name=\"Station\" rank=\"3\" scriptid=\"1\"/>"
        + "<Network id=\"4\" name=\"!Net.offers.*.com~\" rank=\"2\" scriptid=\"1\"/></NetworkList>"
        + "<NetworkList id=\"2\" proto=\"1\" version=\"1\" profileid=\"9\"><Network id=\"3\" name=\"Lounge\" scriptid=\"7\"/>"
        + "</NetworkList></Add></NetworkLists></SwConfig>";

    @Before
    public void setUp() throws Exception {
        // Started before anything is written, since mPortal.base is needed in the files below.
        mPortal = new HotspotPortalServer(new File("stubs/hotspotportal/portal.txt"));
        File data = mDir.getRoot();
        // Every BASE in CONFIG becomes the portal's base URL, including the ones in the embedded
        // PORTAL_SCRIPT and in the phone-home function URLs, so BASE/check turns into the portal
        // base followed by /check.
        Files.writeString(new File(data, "def.xml").toPath(), CONFIG.replace("BASE", mPortal.base));
        Files.writeString(new File(data, "caps.xml").toPath(), "<lc:capabilities ver=\"1\"></lc:capabilities>");
        // default.uer.url also points at the portal, on its /report/uer path, like the phone-home
        // URLs in def.xml.
        Files.writeString(new File(data, "sdk.properties").toPath(), "brand=cafewifi\nsdk.version=1.0\nscc=TST\ndefault.update.protocol=1\ndefault.uer.url=" + mPortal.base + "/report/uer\n");
        mEngine = BWWiFiEngine.createInstance(new EngineTypes.InitData(data.getPath(), data.getPath(),
            "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
        // the adapter registers its Wi-Fi receiver on its own events thread, as the system's
        // broadcasts come later on a device
        for (int i = 0; i < 1000 && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); i++) {
            // Polls every 10 ms for at most 1000 rounds, about ten seconds; if no receiver for
            // SCAN_RESULTS_AVAILABLE_ACTION shows up by then, setUp still returns without failing.
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        // shutdown is static, so it releases whichever instance the last createInstance made,
        // including a replacement made inside a test; engineStartsAfterAFailedStart shows that a
        // new createInstance works after it.
        BWWiFiEngine.shutdown();
        mPortal.stop();
    }

    @Test
    public void engineStartsAfterAFailedStart() throws Exception {
        // setUp's instance is shut down first, so the failing start below is a fresh one.
        BWWiFiEngine.shutdown();
        File empty = mDir.newFolder();
        // Only sdk.properties is copied, so def.xml is absent and createInstance throws
        // DefaultXmlNotFoundException.
        Files.copy(new File(mDir.getRoot(), "sdk.properties").toPath(), new File(empty, "sdk.properties").toPath());
        try {
            BWWiFiEngine.createInstance(new EngineTypes.InitData(empty.getPath(), empty.getPath(),
                "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
            // Reached only if createInstance returned; an exception of any other type propagates
            // and also fails the test.
            fail();
        } catch (EngineExceptions.DefaultXmlNotFoundException e) {
        }
        // The second start on the full folder must succeed, so the failed start left nothing that
        // blocks a new instance; tearDown shuts this one down.
        mEngine = BWWiFiEngine.createInstance(new EngineTypes.InitData(mDir.getRoot().getPath(),
            mDir.getRoot().getPath(), "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
        // Cafe Central is matched by the "!Cafe*~" entry of network list 1, whose profileid 1
        // names the profile with SERVICETYPE paid.
        assertEquals("paid", mEngine.getNetwork("Cafe Central").getProfile().getServiceType());
    }

    @Test
    public void connectLogsInAtThePortalAndTheCheckSeesTheInternet() throws Exception {
        // The _Default script's _Check ends with 150 only when BASE/check answers 200 without
        // following a redirect; before any login this check must come out false.
        assertFalse(mEngine.isConnectedToInternet());
        // connect runs the Portal script (scriptid 7) for Cafe Central. The script follows the
        // redirect from BASE/check, needs the form named login (otherwise it exits 11), and posts
        // _Username and _Password. It exits 150 when the answer page contains "Login succeeded"
        // (STRSTR not 0), and connect returns that code here.
        assertEquals(150, mEngine.connect("Cafe Central", "00:11:22:33:44:55", "alice@hotspot", "secret1"));
        // The portal now lists exactly one logged-in session.
        assertEquals(1, mPortal.online().size());
        assertTrue(mEngine.isConnectedToInternet());
        // The SSID stays recorded as the connecting network after a successful login, unlike in
        // the refused case below.
        assertEquals("Cafe Central", mEngine.getConnectingSSID());
    }

    @Test
    public void refusedLoginIsARadiusRejectAndDropsTheConnectingNetwork() throws Exception {
        try {
            // With the wrong password the page lacks "Login succeeded", STRSTR gives 0 and the
            // script exits with 100. connect reports this as RadiusRejectException rather than
            // returning the code.
            mEngine.connect("Cafe Central", "00:11:22:33:44:55", "alice@hotspot", "wrong");
            fail();
        } catch (EngineExceptions.RadiusRejectException e) {
        }
        assertTrue(mPortal.online().isEmpty());
        // A refused login clears the connecting SSID and leaves no session at the portal.
        assertNull(mEngine.getConnectingSSID());
    }

    @Test(expected = EngineExceptions.NetworkNotFoundException.class)
    public void connectToAnUnconfiguredNetworkIsRefused() throws Exception {
        // Airport matches no Network name in either list of CONFIG.
        mEngine.connect("Airport", "00:11:22:33:44:56", "alice@hotspot", "secret1");
    }

    @Test
    public void networksCarryTheirListProfileRankAndProbe() throws Exception {
        BWNetworkInterface cafe = mEngine.getNetwork("Cafe Central");
        assertEquals("paid", cafe.getProfile().getServiceType());
        // Rank comes from the Network entry: 1 for the Cafe pattern, 2 for the Net.offers pattern
        // and 3 for Station.
        assertEquals(1, cafe.getRank());
        // Cafe uses script 7, which has only _Connect; Station uses _Default (script 1), the one
        // script defining _Probe.
        assertFalse(cafe.hasProbe());
        assertTrue(mEngine.getNetwork("Station").hasProbe());
        // Lounge is in list 2, whose profileid 9 names no profile in CONFIG, so the network is
        // still found but has no profile.
        assertNull(mEngine.getNetwork("Lounge").getProfile());
        // getProfile is cast to AbstractProfile to read _Protected, which is set to 1 in profile
        // 1.
        assertTrue(((AbstractProfile) cafe.getProfile()).getProtected());
        // Net.offers.Motion.com fits the pattern entry with rank 2.
        assertEquals(2, mEngine.getNetwork("Net.offers.Motion.com").getRank());
    }

    @Test
    public void associateAddsAndEnablesTheNetworkUntilAndroidReportsItConnected() throws Exception {
        final Exception[] error = new Exception[1];
        // associateToNetwork blocks until Android reports the connection, so it runs on its own
        // thread; any exception it throws is kept in error[0] for the check after join.
        Thread associate = new Thread(() -> {
            try {
                mEngine.associateToNetwork("Cafe Central", "00:11:22:33:44:55", BWEnums.AssocMode.MODE_OPEN, "alice@hotspot", "secret1");
            } catch (Exception e) {
                error[0] = e;
            }
        });
        associate.start();
        // The adapter has enabled the network and waits for Android's connected broadcast.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Waits until the shadow WifiManager has an enabled network and the worker is WAITING, so
        // the connected broadcast is sent only once the adapter waits for it.
        while (shadowOf(wifi).getLastEnabledNetwork() == null || associate.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // getLastEnabledNetwork().first is the network id, which finds the WifiConfiguration the
        // adapter added; Android keeps the SSID of such a configuration in double quotes.
        WifiConfiguration added = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"Cafe Central\"", added.SSID);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A NETWORK_STATE_CHANGED_ACTION broadcast carrying a connected TYPE_WIFI NetworkInfo is
        // what Android sends when Wi-Fi connects.
        connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(connected);
        while (associate.isAlive()) {
            // Idling the main looper runs work posted to it while the worker finishes, and
            // join(50) keeps the loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            associate.join(50);
        }
        assertNull(error[0]);
        // The engine's Wi-Fi state must read CONN_CONNECTED once the broadcast has been handled.
        assertEquals(BWEnums.ConnectionState.CONN_CONNECTED, mEngine.getWiFiManager().wiFiEngine().connStatus());
    }

    @Test
    public void scanReportsTheAccessPointsWithSecurityAndSignal() throws Exception {
        // Two access points: Cafe Central, open with [ESS] only, and Office with WPA2-PSK and
        // CCMP.
        setScanResults("Cafe Central", "[ESS]", "[WPA2-PSK-CCMP][ESS]");
        final Vector[] result = new Vector[1];
        // scan waits for the scan results, so it runs on a worker thread while the main looper is
        // idled; a TimeoutException leaves result[0] null, and the size check below then throws.
        Thread scan = new Thread(() -> {
            try {
                result[0] = mEngine.scan();
            } catch (EngineExceptions.TimeoutException e) {
            }
        });
        scan.start();
        while (scan.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            scan.join(50);
        }
        // Results keep the order set on the shadow WifiManager: Cafe Central first, Office second.
        assertEquals(2, result[0].size());
        WiFiObjectTypes.WiFiScanResp open = (WiFiObjectTypes.WiFiScanResp) result[0].get(0);
        WiFiObjectTypes.WiFiScanResp wpa2 = (WiFiObjectTypes.WiFiScanResp) result[0].get(1);
        assertEquals("Cafe Central", open.mSSID);
        assertEquals("00:11:22:33:44:55", open.mBSSID);
        assertEquals(BWEnums.AssocMode.MODE_OPEN, open.mAuthType);
        assertEquals(BWEnums.AssocMode.MODE_WPA2_PSK, wpa2.mAuthType);
        assertEquals(BWEnums.EncryptionType.TYPE_CCMP, wpa2.mEncryptionType);
        // The -70 dBm reading must be turned into a level between 0 and 100.
        assertTrue(wpa2.mSignalLevel >= 0 && wpa2.mSignalLevel <= 100);
    }

    @Test
    public void startedScanReachesTheWiFiEventsListener() throws Exception {
        // The SSID holds double quotes to test JSON escaping; the first access point uses WEP, and
        // Office uses WPA-EAP with TKIP.
        setScanResults("Cafe \"Central\"", "[WEP][ESS]", "[WPA-EAP-TKIP][ESS]");
        final Vector[] scanned = new Vector[1];
        mEngine.registerWiFiEventsCallback(new WiFiEvents() {
            public void onNetworkConnected(String ssid, String bssid) { }
            public void onNetworkDisconnected(String ssid, String bssid) { }
            public void onNetworksScanned(Vector networks) { scanned[0] = networks; }
            public void onScreenStateChanged(boolean screenOn) { }
            public void onWiFiEnabled(boolean enabled) { }
        });
        // startScan returns at once, and the result arrives later through the registered
        // WiFiEvents callback.
        mEngine.startScan();
        // the scan result reaches the listener through the adapter's events thread
        for (int i = 0; scanned[0] == null && i < 1000; i++) {
            // Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, until
            // onNetworksScanned has stored the list.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, scanned[0].size());
        assertEquals(BWEnums.AssocMode.MODE_WEP, ((WiFiObjectTypes.WiFiScanResp) scanned[0].get(0)).mAuthType);
        WiFiObjectTypes.WiFiScanResp eap = (WiFiObjectTypes.WiFiScanResp) scanned[0].get(1);
        assertEquals(BWEnums.AssocMode.MODE_WPA_EAP, eap.mAuthType);
        assertEquals(BWEnums.EncryptionType.TYPE_TKIP, eap.mEncryptionType);
        // The scan list as the usage reports carry it: JSON-escaped names and the security names.
        StringBuffer json = new StringBuffer();
        mEngine.getWiFiManager().generateScanListJSONArray(json);
        // The expected text reads "ssid":"Cafe \"Central\"","type":"WEP"}: the quotes in the name
        // are escaped with backslashes, and the auth mode is written as WEP.
        assertTrue(json.toString(), json.toString().contains("\"ssid\":\"Cafe \\\"Central\\\"\",\"type\":\"WEP\"}"));
        // WPA-EAP followed by the closing bracket shows that Office, with its security name, is
        // the array's last entry.
        assertTrue(json.toString(), json.toString().contains("\"type\":\"WPA-EAP\"}]"));
    }

    private static void setScanResults(String ssid1, String caps1, String caps2) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The first access point uses 00:11:22:33:44:55, the BSSID that connect and associate
        // pass, at -60 dBm on 2412 MHz; Office sits at -70 dBm on 2437 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance(ssid1, "00:11:22:33:44:55", caps1, -60, 2412),
            ShadowScanResult.newInstance("Office", "00:11:22:33:44:66", caps2, -70, 2437)));
    }
}
