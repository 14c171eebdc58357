/*
 * Stand-in for the remote hosts that the app's remote entries point at (a remote audio file, a live
 * SHOUTcast-style stream and a remote .m3u playlist, all named http://localhost:8123/...). It is not part
 * of the app and is not built with it (Maven reads only stubs/java); it runs on its own:
 *
 *     java stubs/ContentServer.java PORT FOLDER [MAX_LISTENERS [BITRATE_KBPS [SONG_TITLE]]]
 *     java stubs/ContentServer.java 8123 stubs/content
 *
 * It listens on the loopback address only and answers
 *  - GET/HEAD /NAME: the file NAME of FOLDER with its Content-Type (by extension) and Content-Length;
 *    404 for a missing file or a path outside FOLDER;
 *  - GET /stream: FOLDER/stream.wav, looped, as a live stream (no Content-Length) paced at the bitrate
 *    until the client closes; 503 to a listener beyond the maximum, 404 while the file is missing;
 *  - GET/HEAD /7.html: the SHOUTcast status line
 *    currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *    computed from its own state.
 * Defaults: 32 listeners, 128 kbit/s, title "Stand-in Radio, live".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ContentServer {
    private static final String STREAM_PATH = "/stream";
    private static final String STATUS_PATH = "/7.html";
    private static final String STREAM_FILE = "stream.wav";
    /** The stream is written in slices of this many milliseconds. */
    private static final int SLICE_MS = 100;

    /** The served folder (real path): nothing outside it is served. */
    private final Path root;
    private final int maxListeners;
    /** Bitrate of the stream in kbit/s: paces the stream and is reported by /7.html. */
    private final int bitrate;
    private final String songTitle;

    /** Open stream connections and the most there ever were at once; guarded by this. */
    private int currentListeners;
    private int peakListeners;
    /** Distinct client addresses ever let onto the stream; guarded by this. */
    private final Set<String> uniqueListeners = new HashSet<>();

    ContentServer(Path root, int maxListeners, int bitrate, String songTitle) {
        this.root = root;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 5) {
            System.err.println("usage: java stubs/ContentServer.java PORT FOLDER [MAX_LISTENERS [BITRATE_KBPS [SONG_TITLE]]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toRealPath();
        if (!Files.isDirectory(root)) {
            System.err.println("not a folder: " + root);
            System.exit(2);
        }
        ContentServer content = new ContentServer(root,
                args.length > 2 ? Integer.parseInt(args[2]) : 32,
                args.length > 3 ? Integer.parseInt(args[3]) : 128,
                args.length > 4 ? args[4] : "Stand-in Radio, live");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                content.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        // Each stream listener holds its thread until it closes.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + root + " on http://localhost:" + port + "/ (stream " + STREAM_PATH
                + ", status " + STATUS_PATH + ")");
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (STATUS_PATH.equals(path)) {
            send(exchange, head, "text/html", status().getBytes(StandardCharsets.UTF_8));
        } else if (STREAM_PATH.equals(path)) {
            stream(exchange, head);
        } else {
            sendFile(exchange, head, path);
        }
    }

    /** The SHOUTcast status page: the CSV line in an html body. */
    synchronized String status() {
        int streamStatus = Files.isRegularFile(root.resolve(STREAM_FILE)) ? 1 : 0;
        return "<html><body>" + currentListeners + "," + streamStatus + "," + peakListeners + ","
                + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle
                + "</body></html>";
    }

    private void sendFile(HttpExchange exchange, boolean head, String path) throws IOException {
        Path file;
        try {
            file = root.resolve(path.substring(1)).toRealPath();
        } catch (IOException | InvalidPathException e) {
            file = null;
        }
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        long length = Files.size(file);
        if (head || length == 0) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, length);
            Files.copy(file, exchange.getResponseBody());
        }
    }

    private static void send(HttpExchange exchange, boolean head, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** Writes the stream file over and over, paced at the bitrate, until the client goes away. */
    private void stream(HttpExchange exchange, boolean head) throws IOException {
        byte[] data;
        try {
            data = Files.readAllBytes(root.resolve(STREAM_FILE));
        } catch (IOException e) {
            data = new byte[0];
        }
        if (data.length == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(STREAM_FILE));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.sendResponseHeaders(200, 0); // no length: chunked until the client closes
            OutputStream out = exchange.getResponseBody();
            byte[] slice = new byte[Math.max(1, bitrate * 1000 / 8 * SLICE_MS / 1000)];
            int position = 0;
            long next = System.nanoTime();
            while (true) {
                for (int i = 0; i < slice.length; i++) {
                    slice[i] = data[position];
                    position = (position + 1) % data.length;
                }
                out.write(slice);
                out.flush();
                next += SLICE_MS * 1_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (IOException e) {
            // the listener closed the connection
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/x-wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
