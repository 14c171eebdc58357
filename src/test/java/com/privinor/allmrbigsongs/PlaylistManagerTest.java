/*
 * Drives Audio203059_PlaylistManager through Robolectric's IntentService controller. Each helper
 * builds an intent naming the playlist file, handles it synchronously on the test thread, and
 * returns only the broadcasts added to the application's shadow since it started. The manager
 * keeps the current playlist in static state, which setUp clears. Its status is read back through
 * getStatus. Expansion tests start a JDK HttpServer on loopback port 8123 that answers the remote
 * playlist request, and tearDown stops it. The cancel tests call onHandleIntent and onStartCommand
 * by hand to control which one comes first.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Page 059's playlist manager driven as the page drives it: intents in, broadcasts, status and the
 * playlist file out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * File name under the app's files directory; every intent carries it, and the tests look for
     * the file there.
     */
    private static final String FILE = "Audio203059_playlist.json";
    /**
     * Id that loaded and expanded playlists must keep.
     */
    private static final String ID = "Audio203059/playlist_671587_652434_203059";
    /**
     * Two entries, one absolute and one relative, so the expansion has to resolve the second
     * against the URL it fetched the list from.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:3,Song One\nhttp://localhost:8123/remote_song.wav\n"
            + "#EXTINF:3,Song Two\nremote_song2.wav\n";

    private Application app;
    /**
     * Set only by serve; stays null when a test needs no server.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so without this a playlist set by an earlier test would
        // carry over.
        Audio203059_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if(server != null) {
            // A delay of 0 releases the port at once for the next test's serve.
            server.stop(0);
        }
    }

    @Test
    public void loadOfAFreshFileMakesItTheCurrentPlaylist() throws Exception {
        // The file is written just now, so a load with no age limit treats it as fresh.
        new Playlist.PlaylistStore(assetsPlaylist()).save(app, FILE);

        Intent result = run(load());

        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_LOADED, result.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio203059_PlaylistManager.getStatus(app));
        Playlist loaded = Audio203059_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, loaded.id);
        // Two entries, the clip and the stream; the artist set in assetsPlaylist must survive the
        // round trip through the file.
        assertEquals(2, loaded.size());
        assertEquals("Stream", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).type.isLiveStream());
        assertEquals("Artist", loaded.getItem(0).artist);
    }

    @Test
    public void loadOfAStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // With no file yet, the load reports NOT_FOUND.
        Intent missing = run(load());
        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(Audio203059_PlaylistManager.EXTRA_STATUS));

        new Playlist.PlaylistStore(assetsPlaylist()).save(app, FILE);
        // After 20 ms the file is older than the 10 ms limit passed next, so the load reports
        // STALE.
        Thread.sleep(20);
        Intent stale = run(load().putExtra(Audio203059_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Audio203059_PlaylistManager.EXTRA_STATUS));
        // Neither failed load sets a current playlist.
        assertNull(Audio203059_PlaylistManager.getCurrentPlaylist());

        // Text that is not a playlist in place of the saved file makes the load fail with
        // ERROR_LOADING, and getStatus reports the same.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        Intent unreadable = run(load());
        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(Audio203059_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio203059_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // SAVE writes whatever playlist is current; the intent carries only the file name.
        Audio203059_PlaylistManager.setCurrentPlaylist(assetsPlaylist());

        Intent result = run(intent(Audio203059_PlaylistManager.ACTION_SAVE_PLAYLIST));

        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_SAVED, result.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio203059_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void expandPutsTheRemotePlaylistsTracksInItsPlaceAndSaves() throws Exception {
        // Every path gets the M3U text, whatever URL the expansion requests.
        serve(200, M3U, null);
        Audio203059_PlaylistManager.setCurrentPlaylist(seed());

        // Two broadcasts come back: the expansion, then the save requested by
        // EXTRA_SAVE_AFTER_EXPANDING.
        List<Intent> results = runAll(expand());

        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, results.get(0).getAction());
        assertEquals(ID, results.get(0).getStringExtra(Audio203059_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_SAVED, results.get(1).getAction());
        Playlist expanded = Audio203059_PlaylistManager.getCurrentPlaylist();
        // Indices 0 to 2 are the resource tracks, and 3 and 4 are the M3U entries in file order;
        // the relative entry is resolved against the server.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Song One", expanded.getItem(3).title);
        assertEquals("http://localhost:8123/remote_song2.wav", expanded.getUri(4));
        assertTrue(expanded.getItem(4).isDownloadable());

        // Reading the file back shows the save stored the expanded list, not the seed.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        assertEquals("Song Two", store.toPlaylist(app).getItem(4).title);
    }

    @Test
    public void expandThatCannotFetchThePlaylistIsAnError() throws Exception {
        // A 404 answer makes the fetch, and with it the expansion, fail.
        serve(404, "gone", null);
        Playlist seed = seed();
        Audio203059_PlaylistManager.setCurrentPlaylist(seed);

        Intent result = run(expand());

        assertEquals(Audio203059_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(Audio203059_PlaylistManager.EXTRA_STATUS));
        // On failure the very seed object stays current, and nothing is written even though the
        // intent asked for a save.
        assertSame(seed, Audio203059_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The server counts this down when the request arrives, so the cancel below is sent while
        // the expansion is waiting for the answer.
        CountDownLatch requested = new CountDownLatch(1);
        serve(200, M3U, requested);
        Audio203059_PlaylistManager.setCurrentPlaylist(seed());
        Audio203059_PlaylistManager manager =
                Robolectric.buildIntentService(Audio203059_PlaylistManager.class).create().get();
        // onHandleIntent runs on its own thread, as on an IntentService worker, leaving the test
        // thread free to send the cancel.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The cancel goes through onStartCommand while the worker is still blocked; the test
        // expects it to end that expansion rather than wait behind it.
        manager.onStartCommand(intent(Audio203059_PlaylistManager.ACTION_CANCEL_PLAYLIST_TASK), 0, 2);
        // The server holds its answer for 3 s, and a 10 s join leaves room for the worker to
        // finish after the cancel.
        worker.join(10000);

        assertFalse(worker.isAlive());
        // This expansion did not go through runAll, so the newest broadcast of the application is
        // taken as its result.
        Intent result = last();
        assertEquals(Audio203059_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("CANCELLED_EXPANDING", result.getStringExtra(Audio203059_PlaylistManager.EXTRA_STATUS));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelBeforeAnExpansionIsReportedOnce() {
        Audio203059_PlaylistManager.setCurrentPlaylist(seed());
        Audio203059_PlaylistManager manager =
                Robolectric.buildIntentService(Audio203059_PlaylistManager.class).create().get();
        // Counts the broadcasts already sent, so only those from this test are checked.
        int before = shadowOf(app).getBroadcastIntents().size();

        // The cancel arrives before any expansion has started, yet the expand that follows must
        // still end as cancelled, reported exactly once.
        manager.onStartCommand(intent(Audio203059_PlaylistManager.ACTION_CANCEL_PLAYLIST_TASK), 0, 1);
        manager.onHandleIntent(expand());

        List<Intent> results = shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size());
        assertEquals(1, results.size());
        assertEquals("CANCELLED_EXPANDING", results.get(0).getStringExtra(Audio203059_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio203059_PlaylistManager.getStatus(app));
    }

    /**
     * The seed the page hands over before EXPAND (Audio203059.expandPlaylist).
     */
    private Playlist seed() {
        // Only id and source are set; the EXPAND intent names the resource arrays for the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.build();
    }

    private static Playlist assetsPlaylist() {
        Playlist playlist = new Playlist.PlaylistExpander(ID, "Songs").expand(
                new String[]{"Audio203059_track_1.wav", "http://localhost:8123/stream"},
                new String[]{"Clip", "Stream"}, new String[]{"a clip", "a stream"},
                new String[]{"asset", "stream"}).build();
        // The artist is set after building so the load test can check that this field survives the
        // file.
        playlist.getItem(0).artist = "Artist";
        return playlist;
    }

    private static Intent intent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Audio203059_PlaylistManager.EXTRA_PLAYLIST_FILE_NAME, FILE);
        return intent;
    }

    private static Intent load() {
        return intent(Audio203059_PlaylistManager.ACTION_LOAD_PLAYLIST);
    }

    private static Intent expand() {
        Intent intent = intent(Audio203059_PlaylistManager.ACTION_EXPAND_PLAYLIST);
        intent.putExtra(Audio203059_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio203059_track_files);
        intent.putExtra(Audio203059_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio203059_track_titles);
        intent.putExtra(Audio203059_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio203059_track_descriptions);
        intent.putExtra(Audio203059_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio203059_track_types);
        // Asks for a save after expanding, so a successful expand ends with a SAVED broadcast.
        intent.putExtra(Audio203059_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private Intent run(Intent intent) {
        List<Intent> results = runAll(intent);
        // The last broadcast is the outcome; any earlier ones are intermediate steps, such as the
        // expansion before its save.
        return results.get(results.size() - 1);
    }

    /**
     * Broadcasts sent while the manager handled the intent, as startService would have it handle
     * it on its worker thread.
     */
    private List<Intent> runAll(Intent intent) {
        // The shadow keeps every broadcast of the application, so only the tail added after this
        // count belongs to this intent.
        int before = shadowOf(app).getBroadcastIntents().size();
        // create, handleIntent and destroy all run on the test thread, so every broadcast of the
        // manager has been sent before the list is read.
        Robolectric.buildIntentService(Audio203059_PlaylistManager.class, intent).create().handleIntent().destroy();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.subList(before, all.size());
    }

    private Intent last() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    /**
     * Serves every request on localhost:8123 with the given answer; when a latch is given, it
     * counts it down and holds the answer back for a few seconds.
     */
    private void serve(int code, String body, CountDownLatch requested) throws Exception {
        // Other test runs on this machine may hold the port for a while: wait for it.
        for(long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); server == null; ) {
            try {
                // Bound to loopback on fixed port 8123 because the M3U text and the test tracks
                // name that port.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8123), 0);
            } catch(BindException e) {
                // After 120 s of failed binds, the BindException is rethrown and the test fails.
                if(System.nanoTime() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            if(requested != null) {
                requested.countDown();
                try {
                    // Holding the answer for 3 s keeps the request open long enough for the cancel
                    // test to send its cancel.
                    Thread.sleep(3000);
                } catch(InterruptedException ignored) {
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, not the string, so the declared length
            // matches what is written.
            exchange.sendResponseHeaders(code, bytes.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            } catch(java.io.IOException ignored) {
            }
            exchange.close();
        });
        server.start();
    }
}
