/*
 * Robolectric tests for three background tasks that report to callbacks: MetadataFetchTask, which
 * reads a stream's status from its server, and AssetTrackInfoTask and FileMetadataTask, which turn
 * audio tags into a TrackInfo. Each test either starts a loopback HttpServer that answers every
 * path the same way, or seeds ShadowMediaMetadataRetriever with tags for a data source. It then
 * runs the task, waits for the background work and idles the main looper so the callbacks fire
 * before the assertions read the recorded events, requests and tag values.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Set by serve and stopped by stopServer; a test that serves several times must stop each
     * server before the next call replaces this field.
     */
    private HttpServer server;
    /** Path and User-Agent of each request the server got. */
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every path with the given status and body; returns the stream URL to fetch. */
    private String serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, so tests never depend on a fixed one; the
        // server binds to loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's own thread, not the test thread, so the shared list
            // is locked.
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The length is the UTF-8 byte count, not the string length, so bodies with multi-byte
            // characters are sent whole.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The /stream path is only what the task is given; any path gets the same answer, and the
        // tests check which path the task asked for.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    /** Records what a MetadataFetchTask reports, in order. */
    private static final class StreamCallback implements MetadataFetchTask.ResultCallback {
        /**
         * Kept in call order, so tests can check that an error comes before the result.
         */
        final List<String> events = new ArrayList<>();
        StreamMetadata metadata;

        @Override
        public void onResult(StreamMetadata metadata) {
            events.add("result");
            this.metadata = metadata;
        }

        @Override
        public void onError(String html, int errorCode) {
            events.add("error " + errorCode + " " + html);
        }
    }

    private static final class TagListener implements TrackInfoListener {
        int calls;
        TrackInfo trackInfo;

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            calls++;
            this.trackInfo = trackInfo;
        }
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until doInBackground ends, or throws after 20 seconds; idle then runs the
        // onPostExecute posted to the main looper, and without it no callback would have fired
        // yet.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StreamCallback fetch(String url) throws Exception {
        StreamCallback callback = new StreamCallback();
        finish(new MetadataFetchTask(callback).execute(url));
        return callback;
    }

    @Test
    public void streamStatusIsReadFromTheStatusPageOfTheStreamsServer() throws Exception {
        // Seven comma-separated fields: 12 current, 1 status, 30 peak, 100 max, 9 unique, 128
        // bitrate, then the title, which itself has commas and must come back whole.
        String url = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Mr Big, Live - Green-Tinted, Sixties Mind</body></html>");

        StreamCallback callback = fetch(url);

        assertEquals(List.of("result"), callback.events);
        StreamMetadata metadata = callback.metadata;
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Mr Big, Live - Green-Tinted, Sixties Mind", metadata.getSongTitle());
        // The status page of the stream's host and port, asked for as a browser would.
        assertEquals(1, requests.size());
        // Each entry is "path user-agent", so this checks the task asked for /7.html with a
        // User-Agent starting with Mozilla/.
        assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/"));
    }

    @Test
    public void anAnswerThatIsNoStatusPageIsReportedWithTheUrlThenEmpty() throws Exception {
        // Each answer fails at a different point; the last has x where a number is expected.
        String[][] answers = {
                {"404", "<html><body>Not found</body></html>"},      // no status page at all
                {"200", "ICY 200 OK audio bytes"},                   // no HTML body
                {"200", "<html><body>Stream offline</body></html>"}, // a body, but no status line
                {"200", "<html><body>1,1,x,4,5,6,Title</body></html>"},
        };
        for (String[] answer : answers) {
            String url = serve(Integer.parseInt(answer[0]), answer[1]);

            StreamCallback callback = fetch(url);
            // Stopped here because the next serve call replaces the server field, and the @After
            // method would only stop the last one.
            stopServer();

            assertEquals(answer[1], 2, callback.events.size());
            String error = callback.events.get(0);
            // Either code is accepted, and the stream URL is passed in the html argument.
            assertTrue(error, error.equals("error -1 " + url) || error.equals("error -3 " + url));
            assertEquals("result", callback.events.get(1));
            // After the error the task still reports a result, and it is the shared empty
            // instance, not a new one.
            assertSame(StreamMetadata.empty(), callback.metadata);
            assertEquals("", callback.metadata.getSongTitle());
        }
    }

    @Test
    public void aRefusedConnectionIsAnotherErrorThenEmpty() throws Exception {
        int port;
        // The port comes from a socket that is closed right away, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";

        StreamCallback callback = fetch(url);

        assertEquals(2, callback.events.size());
        String error = callback.events.get(0);
        assertTrue(error, error.startsWith("error ") && error.endsWith(" " + url));
        // A refused connection must use some code other than the -1 and -3 of the bad-answer
        // cases.
        assertFalse(error, error.startsWith("error -1 ") || error.startsWith("error -3 "));
        assertEquals("result", callback.events.get(1));
        assertSame(StreamMetadata.empty(), callback.metadata);
    }

    @Test
    public void tagsOfAnAssetAreReadAndItsDescriptorIsClosed() throws Exception {
        String asset = null;
        // Takes the first .wav in the root of the app's assets; if there is none, asset stays null
        // and openFd fails the test.
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("")) {
            if (name.endsWith(".wav")) {
                asset = name;
                break;
            }
        }
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        // The shadow retriever finds metadata by data source, so this descriptor, offset and
        // length must match what the task passes to the retriever.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mr. Big");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lean into It");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1991");
        TagListener listener = new TagListener();

        finish(new AssetTrackInfoTask(listener).execute(file));

        assertEquals(1, listener.calls);
        assertEquals("Mr. Big", listener.trackInfo.artist);
        assertEquals("Lean into It", listener.trackInfo.album);
        assertEquals("1991", listener.trackInfo.year);
        // The task must close the asset's descriptor once the tags are read.
        assertFalse(file.getFileDescriptor().valid());
    }

    @Test
    public void tagsOfARemoteFileAreReadAndAFileWithoutTagsGivesNull() throws Exception {
        String remote = "http://localhost:8123/remote_song.wav";
        // Seeded for the URL with no headers; nothing listens on port 8123, so the tags come only
        // from the shadow.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, null), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mr. Big");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, null), MediaMetadataRetriever.METADATA_KEY_YEAR, "1989");
        TagListener tagged = new TagListener();
        TagListener untagged = new TagListener();

        finish(new FileMetadataTask(tagged).execute(remote));
        // Nothing is seeded for this path, so the task finds no tags.
        finish(new FileMetadataTask(untagged).execute("/sdcard/Music/untagged.wav"));

        assertEquals(1, tagged.calls);
        assertEquals("Mr. Big", tagged.trackInfo.artist);
        // A tag that was not seeded comes back as a null field.
        assertNull(tagged.trackInfo.album);
        assertEquals("1989", tagged.trackInfo.year);
        assertEquals(1, untagged.calls);
        // With no tags the listener is still called once, but with a null TrackInfo.
        assertNull(untagged.trackInfo);
    }
}
