/*
 * Stand-in for the Wi-Fi library's configuration server, which can't be had here. It listens on
 * 127.0.0.1 and answers the library's update request (GET ?protocol=&swversion=&currentversion=
 * &request=SwConfig&lang=&reg=&groupid=) from one data file (configserver.txt beside this file):
 *   - no or wrong Basic credentials: 401 with a Basic challenge (the user may come as the account
 *     name or as its SHA-256 hex, as the library sends it when username hashing is on);
 *   - a request other than SwConfig, or a protocol the group's document isn't written in:
 *     an SwConfig document holding InvalidRequest;
 *   - currentversion at or above the document's ver: an SwConfig document holding NoUpdate;
 *   - else the group's config document (the "*" one for other groups), with ${base} replaced by
 *     this server's address and ${name} by vars.get(name).
 * Tests set default.update.url in sdk.properties to base + "/config?". Start alone:
 * java -cp target/classes configserver.ConfigServer stubs/configserver/configserver.txt
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hotspotportal.HotspotPortalServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigServer {
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, File> documents = new HashMap<String, File>();
    /** Values for ${name} in the documents. */
    public final Map<String, String> vars = new HashMap<String, String>();
    /** Query parameters of every authorized request, in order. */
    public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final HttpServer server;
    public final String base;

    public ConfigServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if ("account".equals(f[0]))
                passwords.put(f[1], f[2]);
            else if ("config".equals(f[0]))
                documents.put(f[1], new File(data.getParentFile(), f[2]));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"config\"");
            send(ex, 401, "");
            return;
        }
        Map<String, String> q = HotspotPortalServer.parse(ex.getRequestURI().getRawQuery());
        requests.add(q);
        File file = documents.containsKey(q.get("groupid")) ? documents.get(q.get("groupid")) : documents.get("*");
        String doc = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
        for (Map.Entry<String, String> v : vars.entrySet())
            doc = doc.replace("${" + v.getKey() + "}", v.getValue());
        String protocol = attribute(doc, "protocol");
        int ver = Integer.parseInt(attribute(doc, "ver"));
        if (!"SwConfig".equals(q.get("request")))
            doc = invalid(q.get("protocol"), 1, "unknown request");
        else if (!protocol.equals(q.get("protocol")))
            doc = invalid(q.get("protocol"), 2, "protocol not served");
        else if (Integer.parseInt(q.get("currentversion")) >= ver)
            doc = "<SwConfig protocol=\"" + protocol + "\" ver=\"" + ver + "\"><NoUpdate/></SwConfig>";
        send(ex, 200, doc);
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

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        HotspotPortalServer.send(ex, code, body, "text/xml");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new ConfigServer(new File(args[0])).base);
    }
}
