/*
 * Stand-in for the Wi-Fi library's phone-home and usage-report (UER) servers, which can't be had
 * here. It listens on 127.0.0.1; its data file (usagereport.txt beside this file) sets where
 * registration numbers start.
 *   GET  /reg    registration: needs brand, SCC, os, swv and lang, else 400; answers the device's
 *                number (one per SCC, os and dis, counted up from regbase) as plain text
 *   GET  /login  a login record (phone-home login report): kept, 200
 *   POST /uer    a JSON bundle {"events":[{...},...]}: 200 when every event carries a number this
 *                server handed out ("reg"), and the events are kept; 400 for anything else
 * The library finds these URLs in the function controls /client/phone-home-reg/url/ and
 * /event-reporting/net-status/url2/ (or sdk.properties default.uer.url), which tests point here.
 * Start alone: java -cp target/classes usagereport.UsageReportServer stubs/usagereport/usagereport.txt
 */
package usagereport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsageReportServer {
    private final Map<String, String> numbers = new HashMap<String, String>();
    private long nextNumber;
    /** Events of the accepted bundles, in order. */
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    /** Paths of all POST requests, answered or not. */
    public final List<String> posts = new ArrayList<String>();
    /** Query parameters of the login records. */
    public final List<Map<String, String>> logins = new ArrayList<Map<String, String>>();
    private final HttpServer server;
    public final String base;

    public UsageReportServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if ("regbase".equals(f[0]))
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

    /** The number handed out to the device with this SCC, os and dis, or null. */
    public synchronized String number(String scc, String os, String dis) {
        return numbers.get(scc + "|" + os + "|" + dis);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = HotspotPortalServer.parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()))
            posts.add(path);
        if (path.equals("/reg")) {
            for (String p : new String[] {"brand", "SCC", "os", "swv", "lang"})
                if (q.get(p) == null) {
                    send(ex, 400, "missing " + p);
                    return;
                }
            String device = q.get("SCC") + "|" + q.get("os") + "|" + q.get("dis");
            if (!numbers.containsKey(device))
                numbers.put(device, String.valueOf(nextNumber++));
            send(ex, 200, numbers.get(device));
        } else if (path.equals("/login")) {
            logins.add(q);
            send(ex, 200, "");
        } else if (path.equals("/uer") && "POST".equals(ex.getRequestMethod())) {
            List<JSONObject> bundle = new ArrayList<JSONObject>();
            try {
                JSONArray a = new JSONObject(new String(HotspotPortalServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getJSONArray("events");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject e = a.getJSONObject(i);
                    if (!numbers.containsValue(e.optString("reg")))
                        throw new IllegalArgumentException("unknown reg");
                    bundle.add(e);
                }
            } catch (Exception e) {
                send(ex, 400, "bad bundle: " + e.getMessage());
                return;
            }
            events.addAll(bundle);
            send(ex, 200, "");
        } else {
            send(ex, 404, "");
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        HotspotPortalServer.send(ex, code, body, "text/plain");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new UsageReportServer(new File(args[0])).base);
    }
}
