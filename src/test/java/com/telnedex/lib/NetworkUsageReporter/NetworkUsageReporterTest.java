/*
 * Runs the network usage reporter against HotspotPortalServer under Robolectric. start creates the
 * server, writes def.xml with reporting URLs under its base and sdk.properties with bundles of
 * two, then creates the engine and takes NetworkUsageReporterEx.instance(). Tests don't treat a
 * generate or send call as done when it returns. Instead they poll the reporter's fields and the
 * server's recorded events, posts and logins through await. tearDown calls mServer.stop(), so
 * every test must call start first.
 */
package com.telnedex.lib.NetworkUsageReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWWiFiEngineFactory;
import com.telnedex.lib.engine.EngineTypes;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkUsageReporterTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private HotspotPortalServer mServer;
    /**
     * The tests read this reporter's fields directly: mFreeEventRecordCount,
     * mCurrentEndRecordIndex and mLoginRecords.
     */
    private NetworkUsageReporterEx mNur;

    /** Starts the engine with its reports going to the stand-in under path uer (bundles of 2). */
    private void start(String uer) throws Exception {
        mServer = new HotspotPortalServer(new File("stubs/hotspotportal/portal.txt"));
        File data = mDir.getRoot();
        // uer is appended to mServer.base as the net-status URL, so "/report/nowhere" sends
        // bundles to a path the server refuses. The login URLs carry proxy names that the login
        // test checks.
        Files.writeString(new File(data, "def.xml").toPath(), "<SwConfig protocol=\"2\" ver=\"1\" valid=\"0\" minretry=\"60\"><Functions>"
            + "<Function id=\"/client/phone-home-reg/url/\" mode=\"" + mServer.base + "/report/reg?proxy=BW_PhoneHomeReg\"/>"
            + "<Function id=\"/client/phone-home-login-success/url/\" mode=\"" + mServer.base + "/report/login?proxy=BW_PhoneHomeLoginRep\"/>"
            + "<Function id=\"/client/phone-home-login-failure/url/\" mode=\"" + mServer.base + "/report/login?proxy=BW_PhoneHomeLoginErr\"/>"
            + "<Function id=\"/event-reporting/net-status/url2/\" mode=\"" + mServer.base + uer + "\"/>"
            + "<Function id=\"/event-reporting/net-status/ui/\" mode=\"enable\"/>"
            + "</Functions></SwConfig>");
        Files.writeString(new File(data, "caps.xml").toPath(), "<lc:capabilities ver=\"1\"></lc:capabilities>");
        // nur.bundlecount=2 makes one send carry two records; with three stored, one stays behind.
        Files.writeString(new File(data, "sdk.properties").toPath(), "brand=cafewifi\nsdk.version=1.0\nscc=TST\ndefault.update.protocol=2\nnur.bundlecount=2\n");
        BWWiFiEngineFactory.createInstance(new EngineTypes.InitData(data.getPath(), data.getPath(),
            "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
        mNur = NetworkUsageReporterEx.instance();
    }

    @After
    public void tearDown() throws Exception {
        BWWiFiEngineFactory.shutdown();
        mServer.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts once more, so a timeout fails
     * rather than passing silently.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++)
            Thread.sleep(50);
        assertTrue(done.call());
    }

    /** Records one UI event and waits until it is stored. */
    private void uiEvent(String reason) throws Exception {
        // The count is captured first so that the wait ends on exactly one more stored record.
        final int before = mNur.mFreeEventRecordCount;
        mNur.generateUIEventRecord(reason, "alice", "CafeFree Lobby", 7, "00:11:22:33:44:55", 80);
        await(() -> mNur.mFreeEventRecordCount == before + 1);
    }

    /** The job: stored usage events go to the report server in bundles, tagged with the registration number. */
    @Test
    public void pendingEventsAreSentInBundles() throws Exception {
        start("/report/uer");
        uiEvent("MANUAL_CONNECT_FREE_START");
        uiEvent("ALERT_FREE_AVAILABLE");
        uiEvent("AUTO_CONNECT_FREE_START");

        mNur.sendPendingEventRecords();
        // Three records with bundles of two: two reach the server and the count drops from 3 to 1.
        await(() -> mServer.events.size() == 2 && mNur.mFreeEventRecordCount == 1);

        JSONObject first = mServer.events.get(0);
        assertEquals("UI", first.getString("event"));
        assertEquals("MANUAL_CONNECT_FREE_START", first.getString("ui_reason"));
        assertEquals("cafewifi", first.getString("brand"));
        assertEquals("alice", first.getString("user"));
        // reg must equal mServer.number for the scc TST from sdk.properties and this device's
        // release and model.
        assertEquals(mServer.number("TST", Build.VERSION.RELEASE, Build.MODEL), first.getString("reg"));
        assertEquals("ALERT_FREE_AVAILABLE", mServer.events.get(1).getString("ui_reason"));
    }

    /** With more records than slots (3 here) only the oldest is overwritten; the rest go out oldest first. */
    @Test
    public void aFullStoreDropsOnlyTheOldestRecord() throws Exception {
        start("/report/uer");
        // The method comment counts three slots at this setting. D overwrites A, so the wait is on
        // mCurrentEndRecordIndex reaching 1 rather than on the count.
        BWCommonEngine.instance().setUERRecordRolloverCount(4);
        uiEvent("A");
        uiEvent("B");
        uiEvent("C");
        mNur.generateUIEventRecord("D", "alice", "CafeFree Lobby", 7, "00:11:22:33:44:55", 80);
        await(() -> mNur.mCurrentEndRecordIndex == 1);
        Thread.sleep(200);

        mNur.sendPendingEventRecords();
        await(() -> mServer.events.size() == 2 && mNur.mFreeEventRecordCount == 1);
        // The first bundle is B then C, the oldest survivors; D stays stored, as the count of 1
        // shows.
        assertEquals("B", mServer.events.get(0).getString("ui_reason"));
        assertEquals("C", mServer.events.get(1).getString("ui_reason"));
    }

    /** A bundle the server does not take (here 404, twice) stays stored; disabled event types are not recorded. */
    @Test
    public void refusedBundlesStayStoredAndDisabledEventsAreDropped() throws Exception {
        start("/report/nowhere");
        // The performance record is dropped: after three UI events the count is 3, not 4.
        mNur.generatePerformanceEventRecord("TOTALCONNECT", 1200, "SUCCESS", "alice", "CafeFree Lobby", 7, "00:11:22:33:44:55", 80, 1, 0);
        uiEvent("MANUAL_CONNECT_FREE_START");
        uiEvent("MANUAL_CONNECT_FREE_START");
        uiEvent("MANUAL_CONNECT_FREE_START");

        mNur.sendPendingEventRecords();
        await(() -> mServer.posts.size() == 2);
        // The extra wait shows no further posts follow the two refused ones, and the count of 3
        // shows none was removed.
        Thread.sleep(300);
        assertEquals(2, mServer.posts.size());
        assertEquals(3, mNur.mFreeEventRecordCount);
        assertTrue(mServer.events.isEmpty());
    }

    /** A failed login is kept and goes out, flagged as an error, with the next successful one. */
    @Test
    public void failedLoginRecordWaitsForTheNextSuccess() throws Exception {
        start("/report/uer");
        // This failed login with status 12 is only stored; nothing is sent until the success
        // below.
        mNur.generateLoginRecord(false, "alice", "CafeFree Lobby", 1000L, null, 1, "CafeLogin", 7, "cfu", 12, null, null, 80, 3);
        await(() -> mNur.mLoginRecords.size() == 1);
        Thread.sleep(100);
        mNur.generateLoginRecord(true, "alice", "CafeFree Lobby", 2000L, null, 2, "CafeLogin", 7, "cfu", 0, null, null, 80, 3);
        await(() -> mServer.logins.size() == 2);

        // The first login sent is the kept failure, using the error proxy from def.xml, reqtype
        // ERROR and its status 12; the success follows with the report proxy.
        Map<String, String> failed = mServer.logins.get(0);
        assertEquals("BW_PhoneHomeLoginErr", failed.get("proxy"));
        assertEquals("ERROR", failed.get("reqtype"));
        assertEquals("12", failed.get("status"));
        assertEquals("BW_PhoneHomeLoginRep", mServer.logins.get(1).get("proxy"));
        assertEquals(mServer.number("TST", Build.VERSION.RELEASE, Build.MODEL), failed.get("reg"));
    }
}
