/*
 * Runs the engine's configuration updater end to end under Robolectric. start writes def.xml,
 * caps.xml and sdk.properties into a temporary folder and creates the engine from it. A test then
 * either has the updater fetch from the HotspotPortalServer, whose base URL those files carry, or
 * pushes a document straight into ConfigUpdater.instance() through apply. Assertions read back
 * networks, function controls and the singleton's version and group. start must run before apply,
 * and tearDown shuts the engine down and stops the server after every test.
 */
package com.telnedex.lib.ConfigUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.telnedex.lib.engine.BWNetworkInterface;
import com.telnedex.lib.engine.BWUpdaterInterface;
import com.telnedex.lib.engine.BWWiFiEngineFactory;
import com.telnedex.lib.engine.BWWiFiEngineInterface;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.engine.EngineTypes;

import hotspotportal.HotspotPortalServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Robolectric runner supplies the Application that start hands to InitData through
 * RuntimeEnvironment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigUpdaterTest {

    /**
     * JUnit gives each test a fresh folder, and its root is passed as both paths in InitData.
     */
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /**
     * Tests read the requests this server records. Its base URL is written into def.xml and
     * sdk.properties so that the engine's requests reach it.
     */
    private HotspotPortalServer mServer;
    private BWWiFiEngineInterface mEngine;

    @Before
    public void setUp() throws Exception {
        // The server is built before start because start writes mServer.base into the files.
        mServer = new HotspotPortalServer(new File("stubs/hotspotportal/portal.txt"));
    }

    /** Starts the engine with this def.xml body (the SwConfig attributes and content). */
    private void start(String def) throws Exception {
        File data = mDir.getRoot();
        // def is spliced in after protocol="2", so the caller must close the start tag itself. For
        // example, start("ver=\"1\" valid=\"0\" minretry=\"60\">") gives <SwConfig protocol="2"
        // ver="1" valid="0" minretry="60"><Functions>…; text after the ">", such as LIST_1, lands
        // before Functions.
        Files.writeString(new File(data, "def.xml").toPath(), "<SwConfig protocol=\"2\" " + def + "<Functions>"
            + "<Function id=\"/client/phone-home-reg/url/\" mode=\"" + mServer.base + "/report/reg?proxy=BW_PhoneHomeReg\"/>"
            + "</Functions></SwConfig>");
        Files.writeString(new File(data, "caps.xml").toPath(), "<lc:capabilities ver=\"1\"><lc:capability ver=\"2\" name=\"wispr\"/></lc:capabilities>");
        // The update protocol and URL here are what the fetch uses; the request's protocol "2"
        // asserted later comes from this file.
        Files.writeString(new File(data, "sdk.properties").toPath(), "brand=cafewifi\nsdk.version=1.0\nscc=TST\ndefault.update.protocol=2\n"
            + "default.update.url=" + mServer.base + "/config?\n");
        // All three files are written before the engine is created from this folder.
        mEngine = BWWiFiEngineFactory.createInstance(new EngineTypes.InitData(data.getPath(), data.getPath(),
            "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        BWWiFiEngineFactory.shutdown();
        mServer.stop();
    }

    /**
     * apply skips the network and feeds UTF-8 bytes to updateConfiguration. Exceptions reach the
     * caller, which the refusal checks rely on.
     */
    private static void apply(String doc) throws Exception {
        ConfigUpdater.instance().updateConfiguration(new ByteArrayInputStream(doc.getBytes("UTF-8")));
    }

    /** The job: the engine fetches the config update and then sees its networks, profile and script. */
    @Test
    public void updateConfigFetchesAndAppliesTheDocument() throws Exception {
        // The engine starts at version 1 with no lists, so every network asserted afterwards came
        // from the fetched answer.
        start("ver=\"1\" valid=\"0\" minretry=\"60\">");
        BWUpdaterInterface updater = mEngine.getBWUpdaterInterface();
        assertTrue(updater.updateConfig(null, null));

        // The first recorded request reports the def.xml version 1.
        Map<String, String> request = mServer.requests.get(0);
        assertEquals("1", request.get("currentversion"));
        assertEquals("2", request.get("protocol"));
        assertEquals(7, ConfigUpdater.instance().getConfigVersion());
        BWNetworkInterface cafe = mEngine.getNetwork("CafeFree Lobby");
        assertEquals(5, cafe.getRank());
        assertEquals("free", cafe.getProfile().getServiceType());
        assertTrue(cafe.hasProbe());
        assertEquals(3, mEngine.getNetwork("Airport").getRank());
        assertEquals(mServer.base + "/report/uer", updater.functionControl("/event-reporting/net-status/url2/"));
        assertEquals("cafes", ConfigUpdater.instance().getGroupId());
        try {
            mEngine.getNetwork("Elsewhere");
            fail();
        } catch (EngineExceptions.NetworkNotFoundException expected) {
        }
    }

    /** The server's config is valid for 30 days, so a restart the same day keeps it. */
    @Test
    public void aConfigValidFor30DaysSurvivesARestart() throws Exception {
        start("ver=\"1\" valid=\"0\" minretry=\"60\">");
        assertTrue(mEngine.getBWUpdaterInterface().updateConfig(null, null));
        BWWiFiEngineFactory.shutdown();
        // start rewrites def.xml with ver 1, yet version 7 and Airport's rank 3 survive, so the
        // fetched config outlives the restart.
        start("ver=\"1\" valid=\"0\" minretry=\"60\">");
        assertEquals(7, ConfigUpdater.instance().getConfigVersion());
        assertEquals(3, mEngine.getNetwork("Airport").getRank());
    }

    /** What the server answers decides: wrong login, a protocol the group isn't served in, no newer version. */
    @Test
    public void updateConfigReportsTheServersAnswer() throws Exception {
        // The engine starts at version 7, in group legacy, with the one list from LIST_1.
        start("ver=\"7\" valid=\"0\" minretry=\"0\" groupId=\"legacy\">" + LIST_1);
        BWUpdaterInterface updater = mEngine.getBWUpdaterInterface();
        try {
            updater.updateConfig("alice@hotspot", "wrong");
            fail();
        } catch (EngineExceptions.InvalidCredentialsException expected) {
        }
        Thread.sleep(10); // even minretry="0" wants the clock past the last try (the 401 counts as one)
        try {
            updater.updateConfig("alice@hotspot", "secret1");
            fail();
        } catch (EngineExceptions.InvalidConfigurationException expected) {
            assertEquals("protocol not served", expected.getMessage());
        }
        // With the group cleared, the request is served but nothing is newer than 7, so
        // updateConfig returns false and nothing changes.
        ConfigUpdater.instance().setGroupId(null);
        Thread.sleep(10); // and past that one
        assertFalse(updater.updateConfig("alice@hotspot", "secret1"));
        assertEquals("7", mServer.requests.get(1).get("currentversion"));
        assertEquals(7, ConfigUpdater.instance().getConfigVersion());
        assertEquals(1, ConfigUpdater.instance().getNetworkLists().getNetworkLists().size());
    }

    /** Documents of an older version or another protocol change nothing; unbalanced or id-less ones are refused. */
    @Test
    public void documentsThatDoNotApplyAreIgnoredOrRefused() throws Exception {
        start("ver=\"5\" valid=\"0\" minretry=\"60\">" + LIST_1);
        ConfigUpdater cu = ConfigUpdater.instance();
        // ver 4 is below 5, so the document is ignored. The flag is cleared afterwards so that the
        // next check can't pass on a stale flag.
        apply("<SwConfig protocol=\"2\" ver=\"4\"><NetworkLists><RemoveAll/></NetworkLists></SwConfig>");
        assertTrue(cu.isUpdateIgnoredFlagSet());
        cu.setUpdateIgnoredFlag(false);
        // Protocol 3 is not the engine's 2, so this is ignored although ver 9 is higher.
        apply("<SwConfig protocol=\"3\" ver=\"9\"><NetworkLists><RemoveAll/></NetworkLists></SwConfig>");
        assertTrue(cu.isUpdateIgnoredFlagSet());
        assertEquals(5, cu.getConfigVersion());
        assertEquals(3, mEngine.getNetwork("Airport").getRank());
        // These are a Profile with no id, unbalanced NetworkLists/Add tags and a document without
        // a SwConfig root. Each must throw ConfigException, and fail(bad) names the one that
        // didn't.
        for (String bad : new String[] {
                "<SwConfig protocol=\"2\" ver=\"6\"><Profiles><Add><Profile protocol=\"1\"/></Add></Profiles></SwConfig>",
                "<SwConfig protocol=\"2\" ver=\"6\"><NetworkLists><Add></NetworkLists></Add></SwConfig>",
                "<Profiles/>"}) {
            try {
                apply(bad);
                fail(bad);
            } catch (ConfigUpdaterExceptions.ConfigException expected) {
            }
        }
    }

    /** Remove drops a list unless an Add in the same element replaces it; a Function with remove="1" drops the control. */
    @Test
    public void listsAndFunctionsAreReplacedAndRemoved() throws Exception {
        // List 1 holds Airport (rank 3) and list 2 holds Harbour (rank 2).
        start("ver=\"5\" valid=\"0\" minretry=\"60\">" + LIST_1
            + "<NetworkLists><Add><NetworkList id=\"2\" proto=\"1\" version=\"1\" profileid=\"10\"><Network id=\"1\" name=\"Harbour\" rank=\"2\"/></NetworkList></Add></NetworkLists>");
        apply("<SwConfig protocol=\"2\" ver=\"6\"><NetworkLists>"
            + "<Remove><NetworkList id=\"1\"/><NetworkList id=\"2\"/></Remove>"
            + "<Add><NetworkList id=\"2\" proto=\"1\" version=\"2\" profileid=\"10\"><Network id=\"1\" name=\"Harbour\" rank=\"9\"/></NetworkList></Add>"
            + "</NetworkLists><Functions><Function id=\"/client/phone-home-reg/url/\" mode=\"x\" remove=\"1\"/></Functions></SwConfig>");
        // Harbour's rank is 9, not 2, so the Add of list 2 replaced the list its own Remove
        // dropped. List 1 had no Add, so Airport is gone.
        assertEquals(9, mEngine.getNetwork("Harbour").getRank());
        try {
            mEngine.getNetwork("Airport");
            fail();
        } catch (EngineExceptions.NetworkNotFoundException expected) {
        }
        assertNull(mEngine.getBWUpdaterInterface().functionControl("/client/phone-home-reg/url/"));
    }

    /** A DefaultConfig element becomes the new def.xml, which restoreDefaultConfig then loads. */
    @Test
    public void restoreDefaultConfigLoadsTheDefaultConfigReceived() throws Exception {
        start("ver=\"1\" valid=\"0\" minretry=\"60\">" + LIST_1);
        // The outer ver 4 carries a DefaultConfig at ver 3 that holds only list 4 with HomeBase.
        apply("<SwConfig protocol=\"2\" ver=\"4\"><DefaultConfig protocol=\"2\" ver=\"3\">"
            + "<NetworkLists><Add><NetworkList id=\"4\" proto=\"1\" version=\"1\" profileid=\"10\"><Network id=\"1\" name=\"HomeBase\" rank=\"4\"/></NetworkList></Add></NetworkLists>"
            + "</DefaultConfig></SwConfig>");
        // Airport is unchanged, so the DefaultConfig is stored but not applied to the running
        // config.
        assertEquals(3, mEngine.getNetwork("Airport").getRank());

        // After the restore, the version is 3, HomeBase is present and Airport is gone: the
        // received default wholly replaced the running lists.
        mEngine.getBWUpdaterInterface().restoreDefaultConfig();
        assertEquals(3, ConfigUpdater.instance().getConfigVersion());
        assertEquals(4, mEngine.getNetwork("HomeBase").getRank());
        try {
            mEngine.getNetwork("Airport");
            fail();
        } catch (EngineExceptions.NetworkNotFoundException expected) {
        }
    }

    /**
     * One list, id 1 with profile 10, holding Airport at rank 3; several tests append it to def
     * via start.
     */
    private static final String LIST_1 = "<NetworkLists><Add><NetworkList id=\"1\" proto=\"1\" version=\"1\" profileid=\"10\">"
        + "<Network id=\"2\" name=\"Airport\" rank=\"3\"/></NetworkList></Add></NetworkLists>";
}
