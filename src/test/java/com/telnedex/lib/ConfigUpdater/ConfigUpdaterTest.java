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

import configserver.ConfigServer;
import usagereport.UsageReportServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigUpdaterTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private ConfigServer mConfigServer;
    private UsageReportServer mReportServer;
    private BWWiFiEngineInterface mEngine;

    @Before
    public void setUp() throws Exception {
        mConfigServer = new ConfigServer(new File("stubs/configserver/configserver.txt"));
        mReportServer = new UsageReportServer(new File("stubs/usagereport/usagereport.txt"));
        mConfigServer.vars.put("report", mReportServer.base);
        File data = mDir.getRoot();
        write(new File(data, "def.xml"), "<SwConfig protocol=\"2\" ver=\"1\" valid=\"0\" minretry=\"60\"><Functions>"
            + "<Function id=\"/client/phone-home-reg/url/\" mode=\"" + mReportServer.base + "/reg?proxy=BW_PhoneHomeReg\"/>"
            + "</Functions></SwConfig>");
        write(new File(data, "caps.xml"), "<lc:capabilities ver=\"1\"><lc:capability ver=\"2\" name=\"wispr\"/></lc:capabilities>");
        write(new File(data, "sdk.properties"), "brand=cafewifi\nsdk.version=1.0\nscc=TST\ndefault.update.protocol=2\n"
            + "default.update.url=" + mConfigServer.base + "/config?\n");
        mEngine = BWWiFiEngineFactory.createInstance(new EngineTypes.InitData(data.getPath(), data.getPath(),
            "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        BWWiFiEngineFactory.shutdown();
        mConfigServer.stop();
        mReportServer.stop();
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    private static void apply(String doc) throws Exception {
        ConfigUpdater.instance().updateConfiguration(new ByteArrayInputStream(doc.getBytes("UTF-8")));
    }

    /** The job: the engine fetches the config update and then sees its networks, profile and script. */
    @Test
    public void updateConfigFetchesAndAppliesTheDocument() throws Exception {
        BWUpdaterInterface updater = mEngine.getBWUpdaterInterface();
        assertTrue(updater.updateConfig(null, null));

        Map<String, String> request = mConfigServer.requests.get(0);
        assertEquals("1", request.get("currentversion"));
        assertEquals("2", request.get("protocol"));
        assertEquals(7, ConfigUpdater.instance().getConfigVersion());
        BWNetworkInterface cafe = mEngine.getNetwork("CafeFree Lobby");
        assertEquals(5, cafe.getRank());
        assertEquals("free", cafe.getProfile().getServiceType());
        assertTrue(cafe.hasProbe());
        assertEquals(3, mEngine.getNetwork("Airport").getRank());
        assertEquals(mReportServer.base + "/uer", updater.functionControl("/event-reporting/net-status/url2/"));
        assertEquals("cafes", ConfigUpdater.instance().getGroupId());
        try {
            mEngine.getNetwork("Elsewhere");
            fail();
        } catch (EngineExceptions.NetworkNotFoundException expected) {
        }
    }
}
