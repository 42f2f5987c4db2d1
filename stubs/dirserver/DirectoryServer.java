/*
 * Stand-in for the station directory servers, which can't be had here: the dar.fm style API
 * (playlist.php, darstations.php, reco.php, topsongs.php, songartist.php, songart.php,
 * uberstationurlxml.php), the public-IP lookups (/, /api, /json, /ip2c.php) and the shoutcast style
 * directory (/legacy/Top500, /legacy/stationsearch, /legacy/genresearch, /sbin/tunein-station.pls).
 * It listens on 127.0.0.1 and computes every answer from one data file (stations.txt beside this
 * file): search terms, genre and location selection, paging and filters. use() points the code's
 * settings (system properties dir.api.base, dir.ip.base, dir.shoutcast.base, dir.shoutcast.tunein)
 * at it. Start alone: java -cp target/classes dirserver.DirectoryServer stubs/dirserver/stations.txt
 */
package dirserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DirectoryServer {

    private static final class Station {
        String[] f;
        String id() { return f[1]; }
        String callsign() { return f[2]; }
        String genre() { return f[5]; }
        String format() { return f[6]; }
        int bitrate() { return Integer.parseInt(f[7]); }
        int listeners() { return Integer.parseInt(f[8]); }
        double lat() { return Double.parseDouble(f[12]); }
        double lon() { return Double.parseDouble(f[13]); }
        String title() { return f[14]; }
        String artist() { return f[15]; }
        String mime() { return "MP3".equals(format()) ? "audio/mpeg" : "audio/" + format().toLowerCase(Locale.US); }
        String text() { return (callsign() + " " + genre() + " " + title() + " " + artist() + " " + f[9]).toLowerCase(Locale.US); }
    }

    private final List<Station> stations = new ArrayList<Station>();
    private final Map<String, String> artistGenres = new HashMap<String, String>();
    private final Map<String, double[]> ipLocations = new HashMap<String, double[]>();
    private final HttpServer server;
    public final String base;

    public DirectoryServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            final String[] f = line.split("\\|", -1);
            if ("station".equals(f[0])) {
                final Station s = new Station();
                s.f = f;
                stations.add(s);
            } else if ("artist".equals(f[0])) {
                artistGenres.put(f[1], f[2]);
            } else if ("ip".equals(f[0])) {
                ipLocations.put(f[1], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void use() {
        for (String key : new String[] {"dir.api.base", "dir.ip.base", "dir.shoutcast.base", "dir.shoutcast.tunein"}) {
            System.setProperty(key, base);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new DirectoryServer(new File(args[0])).base);
    }

    private void handle(HttpExchange ex) throws IOException {
        final Map<String, String> q = new HashMap<String, String>();
        final String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        final String client = ex.getRemoteAddress().getAddress().getHostAddress();
        String body;
        switch (ex.getRequestURI().getPath()) {
            case "/playlist.php":
                body = stationsXml(q.containsKey("station_id") ? byId(q.get("station_id")) : search(q.get("q"), q.get("pagesize")));
                break;
            case "/darstations.php":
                body = stationsXml(q.containsKey("station_id") ? byId(q.get("station_id")) : local(q));
                break;
            case "/reco.php":
                body = stationsXml(recommend(q.get("callsign"), q.get("songartist"), q.get("songtitle"), q.get("howmany")));
                break;
            case "/topsongs.php":
                body = topSongs(q.get("q"), q.get("pagesize"));
                break;
            case "/songartist.php":
                body = artists(q.get("q"));
                break;
            case "/songart.php":
                body = songArt(q.get("title"), q.get("artist"), q.get("res"));
                break;
            case "/uberstationurlxml.php":
                body = streamXml(q.get("station_id"), q.get("callsign"));
                break;
            case "/":
            case "/api":
            case "/ip2c.php":
                // The address reported here is the caller's loopback address, since the server
                // listens only on loopback, not the public IP that these lookup services report.
                body = "{\"ip\":\"" + client + "\"}";
                break;
            case "/json":
                body = "{\"q\":\"" + client + "\"}";
                break;
            case "/legacy/Top500":
            case "/legacy/stationsearch":
            case "/legacy/genresearch":
                body = shoutcast(ex.getRequestURI().getPath(), q);
                break;
            case "/sbin/tunein-station.pls":
                body = pls(q.get("id"));
                break;
            default:
                body = null;
        }
        final byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<Station> byId(String id) {
        final List<Station> out = new ArrayList<Station>();
        for (Station s : stations) {
            if (s.id().equals(id)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Terms are separated by spaces; "-term" excludes stations that contain it, "*" is a wildcard,
     * every other term must be contained (case-insensitive) in the station's text.
     */
    private static boolean matches(Station s, String query) {
        final String text = s.text();
        for (String term : query.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (term.startsWith("-")) {
                if (term.length() > 1 && text.contains(term.substring(1))) {
                    return false;
                }
            } else if (!text.contains(term.replace("*", ""))) {
                return false;
            }
        }
        return true;
    }

    private List<Station> search(String query, String pageSize) {
        final List<Station> out = new ArrayList<Station>();
        for (Station s : stations) {
            if (query != null && matches(s, query)) {
                out.add(s);
            }
        }
        return limit(out, 0, pageSize);
    }

    private static List<Station> limit(List<Station> list, int offset, String count) {
        final int n = (count == null) ? list.size() : Integer.parseInt(count.trim());
        return new ArrayList<Station>(list.subList(Math.min(offset, list.size()), Math.min(offset + n, list.size())));
    }

    /** Stations within 100 km of the given point (or of the ip's place), nearest first. */
    private List<Station> local(Map<String, String> q) {
        final double[] at = q.containsKey("ip") ? ipLocations.get(q.get("ip"))
                : new double[] {Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))};
        final List<Station> out = new ArrayList<Station>();
        if (at != null) {
            for (Station s : stations) {
                if (km(at, s) <= 100) {
                    out.add(s);
                }
            }
            out.sort(Comparator.comparingDouble(s -> km(at, s)));
        }
        return out;
    }

    private static double km(double[] at, Station s) {
        final double dLat = Math.toRadians(s.lat() - at[0]);
        final double dLon = Math.toRadians(s.lon() - at[1]);
        final double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(s.lat())) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * Stations of the genres that the given station, artist or title lead to; an artist no station
     * plays leads to its genre from the data file.
     */
    private List<Station> recommend(String callsign, String artist, String title, String howMany) {
        final Set<String> genres = new LinkedHashSet<String>();
        for (Station s : stations) {
            if (s.callsign().equalsIgnoreCase(String.valueOf(callsign))
                    || (artist != null && s.artist().toLowerCase(Locale.US).contains(artist.toLowerCase(Locale.US)))
                    || (title != null && s.title().toLowerCase(Locale.US).contains(title.toLowerCase(Locale.US)))) {
                genres.add(s.genre());
            }
        }
        for (Map.Entry<String, String> e : artistGenres.entrySet()) {
            if (artist != null && e.getKey().toLowerCase(Locale.US).contains(artist.toLowerCase(Locale.US))) {
                genres.add(e.getValue());
            }
        }
        final List<Station> out = new ArrayList<Station>();
        for (Station s : stations) {
            if (genres.contains(s.genre())) {
                out.add(s);
            }
        }
        return limit(out, 0, howMany);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private String stationsXml(List<Station> list) {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist>");
        for (Station s : list) {
            // The image URL here, like the art and stream URLs below, names a path that handle
            // answers with 404, so no picture or audio is ever served, whereas the real services
            // lead to actual images and streams.
            sb.append("<station>").append(el("station_id", s.id())).append(el("callsign", s.callsign()))
                    .append(el("band", s.f[3])).append(el("dial", s.f[4])).append(el("genre", s.genre()))
                    .append(el("encoding", s.format())).append(el("imageurl", base + "/images/" + s.id() + ".png"))
                    .append(el("title", s.title())).append(el("artist", s.artist())).append(el("city", s.f[9]))
                    .append(el("state", s.f[10])).append(el("country", s.f[11]))
                    .append(el("seconds_remaining", "120")).append("</station>");
        }
        return sb.append("</playlist>").toString();
    }

    /** The songs now playing on the stations of a genre. */
    private String topSongs(String genre, String pageSize) {
        final List<Station> list = new ArrayList<Station>();
        for (Station s : stations) {
            if (genre != null && s.genre().toLowerCase(Locale.US).contains(genre.toLowerCase(Locale.US))) {
                list.add(s);
            }
        }
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><songs>");
        for (Station s : limit(list, 0, pageSize)) {
            sb.append("<song>").append(el("title", s.title())).append(el("artist", s.artist()))
                    .append(el("callsign", s.callsign())).append(el("station_id", s.id())).append("</song>");
        }
        return sb.append("</songs>").toString();
    }

    /** Distinct artists (played now or listed in the data file) that match the query terms. */
    private String artists(String query) {
        final Set<String> names = new LinkedHashSet<String>();
        for (Station s : stations) {
            names.add(s.artist());
        }
        names.addAll(artistGenres.keySet());
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><artists>");
        for (String name : names) {
            boolean all = query != null;
            for (String term : all ? query.toLowerCase(Locale.US).split("\\s+") : new String[0]) {
                all &= name.toLowerCase(Locale.US).contains(term.replace("*", ""));
            }
            if (all) {
                sb.append(el("artist", name));
            }
        }
        return sb.append("</artists>").toString();
    }

    /** Art of a song that a station plays now; an answer without arturl otherwise. */
    private String songArt(String title, String artist, String res) {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><songart>");
        for (Station s : stations) {
            if ((title == null || s.title().equalsIgnoreCase(title)) && (artist == null || s.artist().equalsIgnoreCase(artist))
                    && (title != null || artist != null)) {
                sb.append(el("arturl", base + "/art/" + s.id() + "_" + (res == null ? "lo" : res) + ".png"));
                break;
            }
        }
        return sb.append("</songart>").toString();
    }

    private String streamXml(String id, String callsign) {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist>");
        for (Station s : stations) {
            if (s.id().equals(id) || s.callsign().equalsIgnoreCase(String.valueOf(callsign))) {
                sb.append("<stations>").append(el("url", base + "/stream/" + s.id() + ";stream.mp3"))
                        .append(el("callsign", s.callsign())).append(el("encoding", s.format())).append("</stations>");
            }
        }
        return sb.append("</playlist>").toString();
    }

    /**
     * Top500 lists all stations by listeners; stationsearch matches the search terms; genresearch
     * the genre. br (exact kbps) and mt (mime) filter; limit=offset,count pages.
     */
    private String shoutcast(String path, Map<String, String> q) {
        // No k developer key is read or checked here, whereas the SHOUTcast directory's legacy
        // calls require one.
        final List<Station> list = new ArrayList<Station>();
        for (Station s : stations) {
            final boolean selected = path.endsWith("Top500")
                    || (path.endsWith("stationsearch") && q.get("search") != null && matches(s, q.get("search")))
                    || (path.endsWith("genresearch") && s.genre().equalsIgnoreCase(String.valueOf(q.get("genre"))));
            if (selected && (!q.containsKey("br") || Integer.parseInt(q.get("br")) == s.bitrate())
                    && (!q.containsKey("mt") || q.get("mt").equals(s.mime()))) {
                list.add(s);
            }
        }
        list.sort(Comparator.comparingInt(s -> -s.listeners()));
        final String[] limit = q.getOrDefault("limit", "0," + list.size()).split(",");
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stationlist>")
                .append("<tunein base=\"/sbin/tunein-station.pls\"/>");
        for (Station s : limit(list, Integer.parseInt(limit[0]), limit[1])) {
            sb.append("<station name=\"").append(esc(s.callsign())).append("\" mt=\"").append(s.mime())
                    .append("\" id=\"").append(s.id()).append("\" br=\"").append(s.bitrate())
                    .append("\" genre=\"").append(esc(s.genre())).append("\" ct=\"").append(esc(s.artist() + " - " + s.title()))
                    .append("\" lc=\"").append(s.listeners()).append("\"/>");
        }
        return sb.append("</stationlist>").toString();
    }

    private String pls(String id) {
        for (Station s : byId(id)) {
            return "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream/" + s.id() + "\nTitle1=" + s.callsign() + "\nLength1=-1\nVersion=2\n";
        }
        return null;
    }
}
