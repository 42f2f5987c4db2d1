/*
 * Stand-in for the internet radio stream servers (shoutcast/icecast style), which can't be had
 * here. It listens on 127.0.0.1 and computes every answer from one data file (streams.txt beside
 * this file): audio streams that loop a short file at a fixed byte rate with ICY headers and, when
 * the client asks with "Icy-MetaData: 1", StreamTitle blocks every icy-metaint bytes whose title
 * changes in turn; PLS, M3U, ASX and dar.fm style XML playlists pointing at those streams; and
 * refusals with their icy-notice2 text. Start alone:
 * java -cp target/classes streamserver.StreamServer stubs/streamserver/streams.txt
 */
package streamserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StreamServer implements Runnable {

    private static final class Stream {
        String type;
        byte[] audio;
        int bytesPerSecond;
        String name;
        String genre;
        int metaInt;
        int bytesPerTitle;
        final List<String> titles = new ArrayList<>();
    }

    private final Map<String, Stream> streams = new HashMap<>();
    /** path -> {kind, title, stream path, title, stream path, ...} */
    private final Map<String, String[]> playlists = new HashMap<>();
    /** path -> {status, icy-notice2} */
    private final Map<String, String[]> refusals = new HashMap<>();
    private final ServerSocket socket;
    private Thread acceptor;

    private StreamServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] f = line.split("\\|");
            if ("stream".equals(f[0])) {
                final Stream s = new Stream();
                s.type = f[2];
                s.audio = Files.readAllBytes(new File(data.getParentFile(), f[3]).toPath());
                s.bytesPerSecond = Integer.parseInt(f[4]);
                s.name = f[5];
                s.genre = f[6];
                s.metaInt = Integer.parseInt(f[7]);
                s.bytesPerTitle = Integer.parseInt(f[8]);
                streams.put(f[1], s);
            } else if ("title".equals(f[0])) {
                streams.get(f[1]).titles.add(f[2]);
            } else if ("playlist".equals(f[0])) {
                final String[] entry = new String[f.length - 2];
                System.arraycopy(f, 2, entry, 0, entry.length);
                playlists.put(f[1], entry);
            } else if ("refuse".equals(f[0])) {
                refusals.put(f[1], new String[] {f[2], f[3]});
            }
        }
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StreamServer start(File data) throws IOException {
        final StreamServer server = new StreamServer(data);
        server.acceptor = new Thread(server, "StreamServer");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(new File(args[0])).url("/"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /** Returns once the port is closed: the accepting thread can still take a client until it ends. */
    public void stop() throws IOException {
        socket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = socket.accept();
                final Thread t = new Thread(() -> serve(client), "StreamServer client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            final String[] request = in.readLine().split(" ");
            boolean wantsMeta = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                wantsMeta |= h.toLowerCase(Locale.US).replace(" ", "").equals("icy-metadata:1");
            }
            final String path = request[1].split("\\?")[0];
            final OutputStream out = new BufferedOutputStream(c.getOutputStream());
            if (streams.containsKey(path)) {
                stream(out, streams.get(path), wantsMeta);
            } else if (playlists.containsKey(path)) {
                final String[] p = playlists.get(path);
                final byte[] body = playlist(p).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + PLAYLIST_TYPES.get(p[0])
                        + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } else if (refusals.containsKey(path)) {
                final String[] r = refusals.get(path);
                out.write(("HTTP/1.0 " + r[0] + " Refused\r\nicy-notice1: <BR>SHOUTcast stand-in<BR>\r\nicy-notice2: "
                        + r[1] + "<BR>\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // client went away
        }
    }

    private static final Map<String, String> PLAYLIST_TYPES = Map.of("pls", "audio/x-scpls",
            "m3u", "audio/x-mpegurl", "asx", "video/x-ms-asf", "xml", "text/xml");

    /** The playlist text of one data file entry: kind, then title and stream path pairs. */
    private String playlist(String[] p) {
        final StringBuilder b = new StringBuilder();
        final int n = (p.length - 1) / 2;
        switch (p[0]) {
            case "pls":
                b.append("[playlist]\nNumberOfEntries=").append(n).append('\n');
                for (int i = 1; i <= n; i++) {
                    b.append("File").append(i).append('=').append(url(p[2 * i])).append('\n');
                    b.append("Title").append(i).append('=').append(p[2 * i - 1]).append('\n');
                    b.append("Length").append(i).append("=-1\n");
                }
                b.append("Version=2\n");
                break;
            case "m3u":
                b.append("#EXTM3U\n");
                for (int i = 1; i <= n; i++) {
                    b.append("#EXTINF:-1,").append(p[2 * i - 1]).append('\n').append(url(p[2 * i])).append('\n');
                }
                break;
            case "asx":
                b.append("<asx version=\"3.0\">\n");
                for (int i = 1; i <= n; i++) {
                    b.append("<entry>\n<title>").append(p[2 * i - 1]).append("</title>\n<ref href=\"")
                            .append(url(p[2 * i])).append("\"/>\n</entry>\n");
                }
                b.append("</asx>\n");
                break;
            default: // dar.fm station url xml
                b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n");
                for (int i = 1; i <= n; i++) {
                    final Stream s = streams.get(p[2 * i]);
                    b.append("<stations><callsign>").append(p[2 * i - 1]).append("</callsign><url>")
                            .append(url(p[2 * i])).append(";stream.mp3</url><encoding>")
                            .append(s.type.endsWith("mpeg") ? "MP3" : "AAC").append("</encoding></stations>\n");
                }
                b.append("</result>\n");
        }
        return b.toString();
    }

    /**
     * Loops the audio at the stream's byte rate (the first two seconds at once, as servers fill a
     * player's buffer). With metadata, every metaInt audio bytes come a length byte and a block
     * of 16-byte units holding StreamTitle='...'; when the title changed, else an empty block.
     */
    private static void stream(OutputStream out, Stream s, boolean meta) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + s.type + "\r\nicy-name: " + s.name
                + "\r\nicy-genre: " + s.genre + "\r\nicy-br: " + (s.bytesPerSecond * 8 / 1000)
                + (meta ? "\r\nicy-metaint: " + s.metaInt : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        final long start = System.currentTimeMillis();
        final int chunk = meta ? s.metaInt : 1024;
        long sent = 0;
        String lastTitle = null;
        while (true) {
            for (int i = 0; i < chunk; i++) {
                out.write(s.audio[(int) ((sent + i) % s.audio.length)]);
            }
            sent += chunk;
            if (meta) {
                final String title = s.titles.get((int) (sent / s.bytesPerTitle % s.titles.size()));
                byte[] block = new byte[0];
                if (!title.equals(lastTitle)) {
                    final byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    block = new byte[(text.length + 15) / 16 * 16];
                    System.arraycopy(text, 0, block, 0, text.length);
                    lastTitle = title;
                }
                out.write(block.length / 16);
                out.write(block);
            }
            out.flush();
            final long due = (sent - 2L * s.bytesPerSecond) * 1000 / s.bytesPerSecond;
            final long wait = start + due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
