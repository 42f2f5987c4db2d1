/*
 * Robolectric tests run a portal login script and small scripts through the shared Interpreter
 * instance. setUp starts a HotspotPortalServer and creates an engine from an empty SwConfig in a
 * temporary folder, and tearDown shuts it down and stops the portal. login fills the user name and
 * password into the LOGIN text and runs its _Connect, with PortalBase set as an environment
 * variable. run wraps a body in a _Check function and runs it with mCaller, which records the
 * messages the script shows. Results are the codes executeScript returns, or the
 * InterpreterException it throws.
 */
package com.telnedex.lib.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.telnedex.lib.engine.BWWiFiEngineFactory;
import com.telnedex.lib.engine.EngineTypes;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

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
public class InterpreterTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private HotspotPortalServer mPortal;

    /** Login script: builds the user name, follows the portal redirect, posts the login form. */
    private static final String LOGIN =
        "<lc:script name=\"Portal\" type=\"1\" proto=\"1\" ver=\"1\">"
        + "<FUNCTION name=\"_Connect\">"
        + "<VAR var=\"url\"/><GETENV res=\"url\" var=\"PortalBase\"/>"
        + "<STRCAT res=\"url\" var=\"/check\"/>"
        + "<VAR var=\"code\"/><HGET res=\"code\" url=\"$url\" obey302=\"1\"/>"
        + "<IF v1=\"$code\" op=\"NEQ\" v2=\"200\"><EXIT code=\"10\" msg=\"no portal\"/></IF>"
        + "<VAR var=\"found\"/><HGETFORM res=\"found\" name=\"login\"/>"
        + "<IF v1=\"$found\"><ELSE><EXIT code=\"11\"/></ELSE></IF>"
        + "<VAR var=\"user\" val=\"{user}\"/><LC res=\"user\" var=\"$user\"/>"
        + "<STRCAT res=\"user\" var=\"@hotspot\"/>"
        + "<HSETPOST var=\"username\" value=\"$user\"/>"
        + "<HSETPOST var=\"password\" value=\"{pass}\"/>"
        + "<HPOST res=\"code\"/>"
        + "<VAR var=\"page\"/><HDOC res=\"page\"/>"
        + "<VAR var=\"pos\"/><STRSTR res=\"pos\" sought=\"Login succeeded\" var=\"$page\"/>"
        + "<SWITCH val=\"$pos\"><CASE val=\"0\"><CALL to=\"Failed\"/></CASE></SWITCH>"
        + "</FUNCTION>"
        + "<FUNCTION name=\"Failed\"><RETURN code=\"12\" msg=\"login refused\"/></FUNCTION>"
        + "</lc:script>";

    @Before
    public void setUp() throws Exception {
        mPortal = new HotspotPortalServer(new File("stubs/hotspotportal/portal.txt"));
        File data = mDir.getRoot();
        // The config has no scripts, profiles or networks; the scripts under test are handed
        // straight to executeScript.
        Files.writeString(new File(data, "def.xml").toPath(), "<SwConfig protocol=\"1\" ver=\"1\" valid=\"0\" minretry=\"10\"></SwConfig>");
        Files.writeString(new File(data, "caps.xml").toPath(), "<lc:capabilities ver=\"1\"></lc:capabilities>");
        Files.writeString(new File(data, "sdk.properties").toPath(), "sdk.version=1.0.0\nbrand=test\n");
        BWWiFiEngineFactory.createInstance(new EngineTypes.InitData(data.getPath(), data.getPath(),
            "1.0", "test", false, "en", RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        BWWiFiEngineFactory.shutdown();
        mPortal.stop();
    }

    private int login(String user, String pass) throws Exception {
        Interpreter interpreter = Interpreter.instance();
        // GETENV in LOGIN reads PortalBase from this table, and the script then appends /check to
        // it.
        Hashtable env = new Hashtable();
        env.put("PortalBase", mPortal.base);
        interpreter.setEnvVars(env);
        // {user} and {pass} are replaced in the script text before it is parsed, so the values
        // become literal attribute values; each login gets a fresh Script caller.
        return interpreter.executeScript(LOGIN.replace("{user}", user).replace("{pass}", pass),
                                         "_Connect", new Script());
    }

    @Test
    public void loginScriptLogsInAtThePortal() throws Exception {
        // LC turns ALICE into alice and STRCAT adds @hotspot. With the right password the page
        // contains Login succeeded, so no SWITCH case matches and _Connect ends without EXIT,
        // which executeScript returns as 0.
        assertEquals(0, login("ALICE", "secret1"));
        assertEquals(1, mPortal.online().size());
    }

    @Test
    public void loginScriptReportsRefusedLogin() throws Exception {
        // bob@hotspot with a wrong password: STRSTR gives 0, CASE 0 calls Failed, and its RETURN
        // code 12 is what executeScript returns.
        assertEquals(12, login("BOB", "wrong"));
        assertTrue(mPortal.online().isEmpty());
    }

    /**
     * JUnit makes a new test object for each test, so the messages collected here belong to one
     * test only.
     */
    private final Script mCaller = new Script();

    private int run(String body) throws Exception {
        // The body becomes the _Check function of script T, and that is the function run.
        return Interpreter.instance().executeScript("<lc:script name=\"T\" type=\"1\" proto=\"1\" ver=\"1\">"
            + "<FUNCTION name=\"_Check\">" + body + "</FUNCTION></lc:script>", "_Check", mCaller);
    }

    /**
     * Second case: 10 GT 9 is numeric and true, adding 1. 9a is not a number, so "10" and "9a"
     * compare as strings; 1 sorts before 9, GT is false and 10 is not added. v1 0 is false, so
     * ELSE adds 1000, giving 1001. The WHILE goes 1, 3, 9, 27, 81, 243 and stops once 243 is not
     * below 100.
     */
    @Test
    public void loopsAndComparisons() throws Exception {
        // FOR stops at EXITFOR raised inside an IF: 1 + 2 + 3.
        assertEquals(6, run("<VAR var=\"n\" val=\"0\"/><VAR var=\"i\"/><FOR res=\"i\" from=\"1\" to=\"5\">"
            + "<IF v1=\"$i\" op=\"EQ\" v2=\"4\"><EXITFOR/></IF><ADD res=\"n\" var=\"$i\"/></FOR>"
            + "<EXIT code=\"$n\"/>"));
        // Numbers compare as numbers, anything else as strings; a bare v1 is true unless "0" or "".
        assertEquals(1001, run("<VAR var=\"c\" val=\"0\"/>"
            + "<IF v1=\"10\" op=\"GT\" v2=\"9\"><ADD res=\"c\" var=\"1\"/></IF>"
            + "<IF v1=\"10\" op=\"GT\" v2=\"9a\"><ADD res=\"c\" var=\"10\"/></IF>"
            + "<IF v1=\"0\"><ADD res=\"c\" var=\"100\"/><ELSE><ADD res=\"c\" var=\"1000\"/></ELSE></IF>"
            + "<EXIT code=\"$c\"/>"));
        // WHILE tests its condition again before each pass.
        assertEquals(243, run("<VAR var=\"w\" val=\"1\"/><WHILE v1=\"$w\" op=\"LT\" v2=\"100\">"
            + "<MULTIPLY res=\"w\" var=\"3\"/></WHILE><EXIT code=\"$w\"/>"));
    }

    @Test
    public void substringStartingPastTheEndIsEmpty() throws Exception {
        // Start 10 lies past the end of abc, so s becomes empty; STRCAT then gives xy, and STRLEN
        // gives 2, the exit code.
        assertEquals(2, run("<VAR var=\"s\" val=\"abc\"/><STRSUB res=\"s\" var=\"$s\" start=\"10\"/>"
            + "<STRCAT res=\"s\" var=\"xy\"/><VAR var=\"n\"/><STRLEN res=\"n\" var=\"$s\"/><EXIT code=\"$n\"/>"));
    }

    @Test
    public void statusTellAndAskShowTheMessagesValue() throws Exception {
        // With no EXIT the body returns 0; STATUS, TELL and ASK each pass $m resolved to hello,
        // not the literal $m.
        assertEquals(0, run("<VAR var=\"m\" val=\"hello\"/><STATUS code=\"1\" msg=\"$m\"/><VAR var=\"r\"/>"
            + "<TELL res=\"r\" code=\"2\" msg=\"$m\"/><ASK res=\"r\" code=\"3\" msg=\"$m\"/>"));
        // onStatus, onTell and onAsk each add their text to messages, in the order the tags ran.
        assertEquals("[hello, hello, hello]", mCaller.messages.toString());
    }

    @Test
    public void scriptErrorsAreThrown() throws Exception {
        // Each case pairs a body with the InterpreterException subclass it must throw: SET on a
        // name no VAR declared, VAR of the predefined _Username, ELSE with no IF, an IF never
        // closed, a CALL to no function, and a tag with var given twice.
        Object[][] cases = {
            {"<SET var=\"undeclared\" val=\"1\"/>", InterpreterExceptions.WriteToNonExistentScriptVarException.class},
            {"<VAR var=\"_Username\"/>", InterpreterExceptions.CreateOfPredefVarException.class},
            {"<ELSE></ELSE>", InterpreterExceptions.ElseOutsideIfException.class},
            {"<IF v1=\"1\"><EXIT/>", InterpreterExceptions.MissingEndTagException.class},
            {"<CALL to=\"Nowhere\"/>", InterpreterExceptions.FunctionNotResolvedException.class},
            {"<SET var=\"a\" var=\"b\"/>", InterpreterExceptions.BadTokenException.class},
        };
        for (Object[] c : cases) {
            try {
                run((String) c[0]);
                // fail throws AssertionError, which the catch does not take, so a body that runs
                // through names itself in the failure.
                fail((String) c[0]);
            } catch (InterpreterExceptions.InterpreterException e) {
                // The exact class is compared, not just its kind, and the message names the body.
                assertEquals((String) c[0], c[1], e.getClass());
            }
        }
    }

    /** The caller side of the interpreter, as the engine answers it. */
    private static final class Script implements InterpreterEventInterface {
        /**
         * No script name is resolved.
         */
        public String onResolveScript(String s) { return null; }
        /**
         * Every credentials request is answered with false.
         */
        public boolean onGetCredentials(SecurityToken securityToken) { return false; }
        final List<String> messages = new ArrayList<String>();
        public void onStatus(int statusType, String s) { messages.add(s); }
        /**
         * ASK records the question and answers with an empty string.
         */
        public String onAsk(int questionType, String question, int providerId) { messages.add(question); return ""; }
        /**
         * TELL records the text and answers 0.
         */
        public int onTell(int messageType, String s, int providerId) { messages.add(s); return 0; }
    }
}
