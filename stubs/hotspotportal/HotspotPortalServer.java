/*
 * Stand-in for the Wi-Fi library's outside servers, which can't be had here: a hotspot's captive
 * portal, the servers reachable before login (walled garden), the configuration server and the
 * phone-home/usage-report (UER) server. It listens on 127.0.0.1 and keeps real state, computed
 * from one data file (portal.txt beside this file; the config documents it names lie beside it):
 * each login page hands out a one-time form token, a client is online from a good login until logout.
 *   GET  /check   online: 200 "Online"; else 302 to /login (what any page gives behind the portal)
 *   GET  /login   login page: a form (username, password, hidden token) posting to /login
 *   POST /login   checks token and account: 200 "Login succeeded" page with the logout URL, or a
 *                 200 "Login failed: ..." page again holding a fresh form
 *   GET  /logout  ends the session: 200 "Logged out"
 *   GET  /exclusions  the free-network exclusions: JSON {"ssids":[..],"bssids":[..]} (exclude| lines)
 *   POST /bms         the BMS message for ?SSID=: <LOAD response_url=/message?SSID=.../> when a
 *                     message| line names that network, else <NO_MESSAGE_AVAILABLE/>
 *   GET  /message     that message as a page
 *   GET  /offline     the offline page (offline| line, sized by ?width=&height=): 304 when
 *                     If-Modified-Since is not before the server's start, else 200 with Last-Modified
 *   GET  /config  the config update (?protocol=&swversion=&currentversion=&request=SwConfig&lang=&reg=
 *                 &groupid=), Basic auth by an account (user as the name or its SHA-256 hex): 401
 *                 without; an SwConfig InvalidRequest for another request or a protocol the group's
 *                 document isn't written in; NoUpdate when currentversion is at or above its ver; else
 *                 the group's document (config| lines, "*" for other groups) with ${base} filled in
 *   GET  /report/reg    registration: needs brand, SCC, os, swv and lang, else 400; answers the
 *                       device's number (one per SCC, os and dis, counted up from regbase)
 *   GET  /report/login  a login record (phone-home login report): kept, 200
 *   POST /report/uer    a JSON bundle {"events":[{...},...]}: 200 when every event carries a number
 *                       handed out here ("reg"), and the events are kept; 400 else; 404 elsewhere
 * The shipped raw data files name it as http://127.0.0.1:8080; tests put base there. Start alone:
 * java -cp target/classes hotspotportal.HotspotPortalServer stubs/hotspotportal/portal.txt
 */
package hotspotportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotspotPortalServer {
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Set<String> disabled = new HashSet<String>();
    private final Set<String> tokens = new HashSet<String>();
    private final Set<String> online = new HashSet<String>();
    private final Map<String, JSONArray> exclusions = new HashMap<String, JSONArray>();
    private final Map<String, String> messages = new HashMap<String, String>();
    private final Map<String, File> documents = new HashMap<String, File>();
    private final Map<String, String> numbers = new HashMap<String, String>();
    private String offline = "";
    private final ZonedDateTime started = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
    private int nextToken = 1000;
    private long nextNumber;
    /** Query parameters of every authorized config request, in order. */
    public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    /** Events of the accepted usage-report bundles, in order. */
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    /** Paths of all POST requests under /report/, answered or not. */
    public final List<String> posts = new ArrayList<String>();
    /** Query parameters of the login records. */
    public final List<Map<String, String>> logins = new ArrayList<Map<String, String>>();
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
            else if ("config".equals(f[0]))
                documents.put(f[1], new File(data.getParentFile(), f[2]));
            else if ("regbase".equals(f[0]))
                nextNumber = Long.parseLong(f[1]);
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

    /** The number handed out to the device with this SCC, os and dis, or null. */
    public synchronized String number(String scc, String os, String dis) {
        return numbers.get(scc + "|" + os + "|" + dis);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.startsWith("/report/")) {
            report(ex, path, q, post);
        } else if (path.equals("/config")) {
            config(ex, q);
        } else if (path.equals("/exclusions")) {
            send(ex, 200, new JSONObject((Map) exclusions).toString());
        } else if (path.equals("/bms")) {
            String ssid = q.get("SSID");
            send(ex, 200, messages.containsKey(ssid)
                ? "<BMS><LOAD response_url=\"" + base + "/message?SSID=" + URLEncoder.encode(ssid, "UTF-8") + "\" response_type=\"html\" post_credentials=\"false\"/></BMS>"
                : "<BMS><NO_MESSAGE_AVAILABLE/></BMS>");
        } else if (path.equals("/message")) {
            send(ex, 200, page(String.valueOf(messages.get(q.get("SSID"))), ""));
        } else if (path.equals("/offline")) {
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(started)) {
                send(ex, 304, "");
                return;
            }
            ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(started));
            send(ex, 200, page(offline, "<p>" + q.get("width") + "x" + q.get("height") + "</p>"));
        } else if (path.equals("/login") && post) {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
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

    private void config(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"config\"");
            send(ex, 401, "");
            return;
        }
        requests.add(q);
        File file = documents.containsKey(q.get("groupid")) ? documents.get(q.get("groupid")) : documents.get("*");
        String doc = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
        String protocol = attribute(doc, "protocol");
        int ver = Integer.parseInt(attribute(doc, "ver"));
        if (!"SwConfig".equals(q.get("request")))
            doc = invalid(q.get("protocol"), 1, "unknown request");
        else if (!protocol.equals(q.get("protocol")))
            doc = invalid(q.get("protocol"), 2, "protocol not served");
        else if (Integer.parseInt(q.get("currentversion")) >= ver)
            doc = "<SwConfig protocol=\"" + protocol + "\" ver=\"" + ver + "\"><NoUpdate/></SwConfig>";
        send(ex, 200, doc, "text/xml");
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic "))
            return false;
        String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        for (Map.Entry<String, String> a : passwords.entrySet())
            if ((a.getKey().equals(up[0]) || sha256(a.getKey()).equals(up[0])) && up.length == 2 && a.getValue().equals(up[1]))
                return true;
        return false;
    }

    private static String invalid(String protocol, int error, String message) {
        return "<SwConfig protocol=\"" + protocol + "\"><InvalidRequest error=\"" + error + "\" message=\"" + message + "\"/></SwConfig>";
    }

    /** The value of the first SwConfig start tag's attribute. */
    private static String attribute(String doc, String name) {
        Matcher tag = Pattern.compile("<SwConfig\\b[^>]*>").matcher(doc);
        tag.find();
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag.group());
        return m.find() ? m.group(1) : "";
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(HttpExchange ex, String path, Map<String, String> q, boolean post) throws IOException {
        if (post)
            posts.add(path);
        if (path.equals("/report/reg")) {
            for (String p : new String[] {"brand", "SCC", "os", "swv", "lang"})
                if (q.get(p) == null) {
                    send(ex, 400, "missing " + p, "text/plain");
                    return;
                }
            String device = q.get("SCC") + "|" + q.get("os") + "|" + q.get("dis");
            if (!numbers.containsKey(device))
                numbers.put(device, String.valueOf(nextNumber++));
            send(ex, 200, numbers.get(device), "text/plain");
        } else if (path.equals("/report/login")) {
            logins.add(q);
            send(ex, 200, "");
        } else if (path.equals("/report/uer") && post) {
            List<JSONObject> bundle = new ArrayList<JSONObject>();
            try {
                JSONArray a = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject e = a.getJSONObject(i);
                    if (!numbers.containsValue(e.optString("reg")))
                        throw new IllegalArgumentException("unknown reg");
                    bundle.add(e);
                }
            } catch (Exception e) {
                send(ex, 400, "bad bundle: " + e.getMessage(), "text/plain");
                return;
            }
            events.addAll(bundle);
            send(ex, 200, "");
        } else {
            send(ex, 404, "");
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

    /** The form or query fields. */
    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body, "text/html");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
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
