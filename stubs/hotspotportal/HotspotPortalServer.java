/*
 * Stand-in for a hotspot's captive portal, which can't be had here. It listens on 127.0.0.1 and
 * keeps real state: accounts come from one data file (portal.txt beside this file), each login
 * page hands out a one-time form token, and a client is online from a good login until logout.
 *   GET  /check   online: 200 "Online"; else 302 to /login (what any page gives behind the portal)
 *   GET  /login   login page: a form (username, password, hidden token) posting to /login
 *   POST /login   checks token and account: 200 "Login succeeded" page with the logout URL, or a
 *                 200 "Login failed: ..." page again holding a fresh form
 *   GET  /logout  ends the session: 200 "Logged out"
 * It also plays the Wi-Fi library's other outside servers reachable before login (walled garden):
 *   GET  /exclusions  the free-network exclusions: JSON {"ssids":[..],"bssids":[..]} (exclude| lines)
 *   POST /bms         the BMS message for ?SSID=: <LOAD response_url=/message?SSID=.../> when a
 *                     message| line names that network, else <NO_MESSAGE_AVAILABLE/>
 *   GET  /message     that message as a page
 *   GET  /offline     the offline page (offline| line, sized by ?width=&height=): 304 when
 *                     If-Modified-Since is not before the server's start, else 200 with Last-Modified
 * Config updates and usage reports have their own stand-ins (configserver, usagereport).
 * Tests put base (http://127.0.0.1:PORT) into the scripts they load. Start alone:
 * java -cp target/classes hotspotportal.HotspotPortalServer stubs/hotspotportal/portal.txt
 */
package hotspotportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotspotPortalServer {
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Set<String> disabled = new HashSet<String>();
    private final Set<String> tokens = new HashSet<String>();
    private final Set<String> online = new HashSet<String>();
    private final Map<String, JSONArray> exclusions = new HashMap<String, JSONArray>();
    private final Map<String, String> messages = new HashMap<String, String>();
    private String offline = "";
    private final ZonedDateTime started = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
    /** Paths of all requests, in order. */
    public final List<String> requests = new ArrayList<String>();
    private int nextToken = 1000;
    private final HttpServer server;
    public final String base;

    public HotspotPortalServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if ("account".equals(f[0]))
                passwords.put(f[1], f[2]);
            else if ("disabled".equals(f[0]))
                disabled.add(f[1]);
            else if ("exclude".equals(f[0]))
                exclusions.computeIfAbsent(f[1] + "s", k -> new JSONArray()).put(f[2]);
            else if ("message".equals(f[0]))
                messages.put(f[1], f[2]);
            else if ("offline".equals(f[0]))
                offline = f[1];
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The users now online. */
    public synchronized Set<String> online() {
        return new HashSet<String>(online);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        requests.add(path);
        if (path.equals("/exclusions")) {
            send(ex, 200, new JSONObject((Map) exclusions).toString());
            return;
        } else if (path.equals("/bms")) {
            String ssid = q.get("SSID");
            send(ex, 200, messages.containsKey(ssid)
                ? "<BMS><LOAD response_url=\"" + base + "/message?SSID=" + URLEncoder.encode(ssid, "UTF-8") + "\" response_type=\"html\" post_credentials=\"false\"/></BMS>"
                : "<BMS><NO_MESSAGE_AVAILABLE/></BMS>");
            return;
        } else if (path.equals("/message")) {
            send(ex, 200, page(String.valueOf(messages.get(q.get("SSID"))), ""));
            return;
        } else if (path.equals("/offline")) {
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(started)) {
                send(ex, 304, "");
                return;
            }
            ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(started));
            send(ex, 200, page(offline, "<p>" + q.get("width") + "x" + q.get("height") + "</p>"));
            return;
        }
        if (path.equals("/login") && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String user = form.get("username");
            String error = null;
            if (!tokens.remove(form.get("token")))
                error = "form expired";
            else if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(form.get("password")))
                error = "wrong username or password";
            else if (disabled.contains(user))
                error = "account disabled";
            if (error != null) {
                send(ex, 200, page("Login failed: " + error, form(error)));
                return;
            }
            online.add(client);
            send(ex, 200, page("Login succeeded", "<p>Welcome " + user + "</p><a id=\"logout\" href=\"" + base + "/logout\">Log out</a>"));
        } else if (path.equals("/login")) {
            send(ex, 200, page("Hotspot login", form(null)));
        } else if (path.equals("/logout")) {
            online.remove(client);
            send(ex, 200, page("Logged out", ""));
        } else if (online.contains(client)) {
            send(ex, 200, "Online");
        } else {
            ex.getResponseHeaders().add("Location", base + "/login?orig=" + path);
            send(ex, 302, "");
        }
    }

    private String form(String error) {
        String token = String.valueOf(nextToken++);
        tokens.add(token);
        return (error == null ? "" : "<p class=\"error\">" + error + "</p>")
            + "<form name=\"login\" method=\"post\" action=\"" + base + "/login\">"
            + "<input type=\"text\" name=\"username\" value=\"\"/>"
            + "<input type=\"password\" name=\"password\" value=\"\"/>"
            + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\"/>"
            + "<input type=\"submit\" value=\"Log in\"/></form>";
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** The form or query fields; the config and usage-report stand-ins use these helpers too. */
    public static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body, "text/html");
    }

    public static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new HotspotPortalServer(new File(args[0])).base);
    }
}
