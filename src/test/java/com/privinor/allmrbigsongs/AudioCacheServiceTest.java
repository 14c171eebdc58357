/*
 * Drives AudioCacheService through onStartCommand on the test thread. setUp starts a local HTTP
 * server on a free port and records every AudioCache broadcast in arrival order. Each test calls
 * start, then runNext to run the intent the service started through a fresh instance of that
 * service, which idles the main looper so results come back. broadcasts is cleared between phases
 * so each assertion sees only one step. The downloader, saver and loader intents are read back in
 * the order the service started them.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through its own intents and broadcasts. Robolectric does not run the
 * services it starts, so each test hands the started FileDownloader, AudioCacheLoader and
 * AudioCacheSaver intents to the service itself. The remote files come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix of the action, broadcast and extra names.
     */
    private static final String P = "com.privinor.allmrbigsongs.";
    /**
     * Filled with 7 in setUp; it is the body of song.wav and the source of slow.wav's 1024-byte
     * chunks.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read on the test thread.
     */
    private volatile String acceptHeader;

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** AudioCache broadcasts in order: the action's last word, STATUS_CHANGE as its state. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port; base is then built from the real port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.wav", exchange -> {
            // Recorded so that a test can check the Accept header the downloader sends.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/wav", AUDIO);
        });
        server.createContext("/page.html", exchange ->
                respond(exchange, "text/html; charset=utf-8", "<html>moved</html>".getBytes("UTF-8")));
        // Sends 1 KB every 20 ms until the client goes away (at most 10 s).
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 sends a chunked body of unknown length. 500 chunks every 20 ms keep
            // the download running for up to 10 s, long enough to cancel it.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(AUDIO, 0, 1024);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // client gone
            }
        });
        // A thread pool keeps a running slow.wav from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                if (action.equals("STATUS_CHANGE")) {
                    // A status change is recorded by its state, so it reads the same as a
                    // broadcast of that name. For example, SAVED of a.dat is recorded as "SAVED
                    // a.dat".
                    action = intent.getStringExtra(P + "extra.STATUS");
                } else if (action.equals("SAVED") || action.equals("LOADED")) {
                    action += " " + intent.getStringExtra(P + "extra.FILENAME");
                }
                broadcasts.add(action);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Created but never started; start() passes each intent straight to onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileOnceAndThenFindsItInTheCache() throws IOException {
        String uri = base + "/song.wav";
        start("DOWNLOAD", uri);
        runNext(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), broadcasts);
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.hasFile(uri));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath())));

        broadcasts.clear();
        start("DOWNLOAD", uri);
        idle();
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), broadcasts);
        // A file already in the cache starts no FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());

        // a forced download replaces the file that is there
        Files.write(new File(service.getPath(uri)).toPath(), new byte[]{1, 2, 3});
        // Called directly to force a new download over the 3-byte file that was written in its
        // place.
        assertTrue(service.download(uri, true, false));
        runNext(FileDownloader.class);
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath())));
    }

    @Test
    public void htmlAnswerIsAnErrorAndNothingIsKept() {
        String uri = base + "/page.html";
        start("DOWNLOAD", uri);
        runNext(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR"), broadcasts);
        assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
        assertFalse(service.hasFile(uri));
        String path = service.getPath(uri);
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String uri = base + "/slow.wav";
        start("DOWNLOAD", uri);
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks while it reads slow.wav, so it runs on its own thread while the
        // main looper is pumped until the state reaches DOWNLOADING.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        idleUntil(() -> service.getState(uri) == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // The FileDownloader intent started by cancelDownload is given to the running instance
        // (startId 2), which is how the cancel reaches the download.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Without the cancel, the worker could run for as long as slow.wav lasts, about 10 s.
        worker.join(10000);
        assertFalse(worker.isAlive());
        idle();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "CANCELLED"), broadcasts);
        assertFalse(service.hasFile(uri));
        String path = service.getPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        String uri = base + "/song.wav";
        start("DOWNLOAD", uri);
        runNext(FileDownloader.class);
        String path = service.getPath(uri);
        broadcasts.clear();

        start("DELETE", uri);
        // DELETED comes back only after start returns, so the test polls for it.
        idleUntil(() -> broadcasts.contains("DELETED"));

        assertEquals(Arrays.asList("READY", "DELETED"), broadcasts);
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void savedCacheLoadsBackAndABrokenFileIsAnError() throws IOException {
        String uri = base + "/song.wav";
        start("DOWNLOAD", uri);
        runNext(FileDownloader.class);
        // Sets a value that is not the default, so the save and load must carry the progress
        // through.
        service.setProgress(uri, 1234);
        start("SAVE_CACHE", "page.dat");
        runNext(AudioCacheSaver.class);
        CacheItem saved = service.getItem(uri);
        controller.destroy();

        // A new instance starts with an empty cache until LOAD_CACHE runs.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.contains(uri));
        start("LOAD_CACHE", "page.dat");
        runNext(AudioCacheLoader.class);

        CacheItem loaded = service.getItem(uri);
        assertTrue(loaded.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertEquals(saved.path, loaded.path);
        assertEquals(1234, loaded.progress);

        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        broadcasts.clear();
        start("LOAD_CACHE", "broken.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        // A file that fails to load leaves the loaded entries in place.
        assertTrue(service.hasFile(uri));
    }

    @Test
    public void requestCacheSavesTheLoadedFileBeforeLoadingAnother() {
        String uri = base + "/song.wav";
        // With no cache loaded yet, only a loader is started and nothing is saved.
        service.requestCache("a.dat");
        runNext(AudioCacheLoader.class);
        start("DOWNLOAD", uri);
        runNext(FileDownloader.class);
        broadcasts.clear();

        service.requestCache("b.dat");
        // Switching to b.dat saves a.dat first, and only then loads b.dat, which lacks the uri.
        assertEquals("a.dat", runNext(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
        runNext(AudioCacheLoader.class);
        assertFalse(service.contains(uri));

        service.requestCache("a.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("SAVED a.dat", "LOADED b.dat", "SAVED b.dat", "LOADED a.dat"), broadcasts);
        assertTrue(service.hasFile(uri));
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Actions ending in _CACHE carry a file name; the others carry the remote uri.
     */
    private void start(String action, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(action.endsWith("_CACHE") ? P + "extra.FILENAME" : P + "extra.FROM_URI", value);
        service.onStartCommand(intent, 0, 1);
    }

    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started intent through a new instance of the IntentService, then idles. */
    private <T extends IntentService> Intent runNext(Class<T> serviceClass) {
        Intent intent = nextStarted(serviceClass);
        T started = Robolectric.buildIntentService(serviceClass, intent).create().get();
        if (started instanceof FileDownloader) {
            ((FileDownloader) started).onHandleIntent(intent);
        } else if (started instanceof AudioCacheLoader) {
            ((AudioCacheLoader) started).onHandleIntent(intent);
        } else {
            ((AudioCacheSaver) started).onHandleIntent(intent);
        }
        // Delivers the broadcasts and results that the service posted to the main looper.
        idle();
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps the main looper every 10 ms until the condition holds, and fails with "timed out"
     * after 10 s.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
