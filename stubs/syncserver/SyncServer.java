/*
 * Stand-in for the app's sync and config servers, which are sign-in services and are not rebuilt:
 * on 127.0.0.1, from one data file (accounts.txt beside this file). /signup creates the account it
 * is given, /login signs in an account with its password, each handing out a new token pair;
 * /sync stores the favorites (type "station" or "song") that the app sends, gives new ones their
 * server id, and answers with the acknowledged rows and every favorite changed since the
 * revision the app last saw; /config answers the config lines of the asked type. Requests and
 * answers of /signup, /login and /sync are one XML element each. use() points the code's settings
 * (system properties sync.server.base, config.server.base) at it.
 * Start alone: java -cp target/classes syncserver.SyncServer stubs/syncserver/accounts.txt
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SyncServer {

    private static final class Item {
        final Map<String, String> columns = new LinkedHashMap<String, String>();
        long revision;
        boolean removed;
    }

    private static final class Account {
        String[] profile;
        String tokenId;
        String tokenSecret;
        long revision;
        final Map<String, Map<Long, Item>> favorites = new HashMap<String, Map<Long, Item>>();

        Map<Long, Item> favorites(String type) {
            if (!favorites.containsKey(type)) {
                favorites.put(type, new LinkedHashMap<Long, Item>());
            }
            return favorites.get(type);
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<String[]> config = new ArrayList<String[]>();
    private long nextServerId = 1;
    private final HttpServer server;
    public final String base;

    public SyncServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            final String[] f = line.split("\\|", -1);
            if ("account".equals(f[0])) {
                final Account account = new Account();
                account.profile = f;
                accounts.put(f[1], account);
            } else if ("station".equals(f[0]) || "song".equals(f[0])) {
                final Account account = accounts.get(f[1]);
                final Item item = new Item();
                for (int i = 2; i < f.length; i++) {
                    item.columns.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
                }
                item.revision = ++account.revision;
                account.favorites(f[0]).put(nextServerId++, item);
            } else if ("config".equals(f[0])) {
                config.add(f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void use() {
        System.setProperty("sync.server.base", base);
        System.setProperty("config.server.base", base);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The favorites of one type that the server keeps for an account, each as its columns.
     */
    public synchronized List<Map<String, String>> favorites(String email, String type) {
        final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Item item : accounts.get(email).favorites(type).values()) {
            if (!item.removed) {
                list.add(item.columns);
            }
        }
        return list;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new SyncServer(new File(args[0])).base);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        try {
            final String path = ex.getRequestURI().getPath();
            if ("/config".equals(path)) {
                final String query = String.valueOf(ex.getRequestURI().getQuery());
                final StringBuilder lines = new StringBuilder();
                for (String[] f : config) {
                    if (query.startsWith("type=" + f[1] + "&")) {
                        lines.append(f[2]).append('=').append(f[3]).append('\n');
                    }
                }
                body = lines.toString();
            } else {
                final Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(ex.getRequestBody()).getDocumentElement();
                if ("/login".equals(path)) {
                    body = login(request);
                } else if ("/signup".equals(path)) {
                    body = signUp(request);
                } else if ("/sync".equals(path)) {
                    body = sync(request);
                } else {
                    body = null;
                }
            }
        } catch (Exception e) {
            body = null;
            status = 400;
        }
        if (null == body) {
            body = "";
            status = (200 == status) ? 401 : status;
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String failed(String message) {
        return "<auth status=\"Failed\" message=\"" + escape(message) + "\"/>";
    }

    private static String signedIn(Account account) {
        account.tokenId = UUID.randomUUID().toString();
        account.tokenSecret = UUID.randomUUID().toString();
        return "<auth status=\"OK\" tokenId=\"" + account.tokenId + "\" tokenSecret=\"" + account.tokenSecret + "\"/>";
    }

    private String login(Element request) {
        final Account account = accounts.get(request.getAttribute("email"));
        if (null == account || !account.profile[2].equals(request.getAttribute("password"))) {
            return failed("Wrong email or password");
        }
        return signedIn(account);
    }

    private String signUp(Element request) {
        final String email = request.getAttribute("email");
        if (email.isEmpty() || request.getAttribute("password").isEmpty()) {
            return failed("Email and password are needed");
        }
        if (accounts.containsKey(email)) {
            return failed("An account with this email already exists");
        }
        final Account account = new Account();
        account.profile = new String[] {"account", email, request.getAttribute("password"),
                request.getAttribute("firstName"), request.getAttribute("lastName"),
                request.getAttribute("age"), request.getAttribute("gender")};
        accounts.put(email, account);
        return signedIn(account);
    }

    private String sync(Element request) {
        Account account = null;
        for (Account a : accounts.values()) {
            if (null != a.tokenId && a.tokenId.equals(request.getAttribute("tokenId"))
                    && a.tokenSecret.equals(request.getAttribute("tokenSecret"))) {
                account = a;
            }
        }
        if (null == account) {
            return null;
        }
        final String type = request.getAttribute("type");
        final Map<Long, Item> favorites = account.favorites(type);
        final StringBuilder acks = new StringBuilder();
        final NodeList rows = request.getElementsByTagName(type);
        for (int i = 0; i < rows.getLength(); i++) {
            final Element row = (Element) rows.item(i);
            long serverId = Long.parseLong(row.getAttribute("serverId"));
            Item item = favorites.get(serverId);
            final boolean remove = "3".equals(row.getAttribute("serverLocalState"));
            if (!remove && (null == item || item.removed)) {
                serverId = nextServerId++;
                item = new Item();
                favorites.put(serverId, item);
            }
            if (null != item) {
                item.removed = remove;
                item.revision = ++account.revision;
                item.columns.clear();
                final NamedNodeMap columns = row.getAttributes();
                for (int c = 0; c < columns.getLength(); c++) {
                    final Node column = columns.item(c);
                    if (!column.getNodeName().startsWith("_") && !column.getNodeName().startsWith("server")) {
                        item.columns.put(column.getNodeName(), column.getNodeValue());
                    }
                }
            }
            acks.append("<ack _id=\"").append(escape(row.getAttribute("_id"))).append("\" serverId=\"")
                    .append(serverId).append("\" serverLocalState=\"").append(remove ? 3 : 0).append("\"/>");
        }

        final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        final StringBuilder answer = new StringBuilder("<sync revision=\"").append(account.revision)
                .append("\" date=\"").append(date.format(new Date())).append("\">").append(acks);
        final long since = Long.parseLong(request.getAttribute("revision"));
        for (Map.Entry<Long, Item> entry : favorites.entrySet()) {
            final Item item = entry.getValue();
            if (item.revision > since) {
                answer.append('<').append(type).append(" serverId=\"").append(entry.getKey())
                        .append("\" serverLocalState=\"").append(item.removed ? 3 : 0).append('"');
                for (Map.Entry<String, String> column : item.columns.entrySet()) {
                    answer.append(' ').append(column.getKey()).append("=\"").append(escape(column.getValue())).append('"');
                }
                answer.append("/>");
            }
        }
        return answer.append("</sync>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
