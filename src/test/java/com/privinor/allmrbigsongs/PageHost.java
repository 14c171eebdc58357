package com.privinor.allmrbigsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the app under Robolectric the way a device would: runs the services the app starts and
 * binds (one instance per class), runs AsyncTasks when asked, knows the media of the app's assets
 * and of the stand-in URLs, and serves those URLs on localhost:8123 from stubs/content.
 */
final class PageHost {

    static final String SERVER = "http://localhost:8123/";
    static final String PACKAGE = "com.privinor.allmrbigsongs.";

    private static HttpServer server;
    /** When set, /7.html answers a page without a status line. */
    static volatile boolean badStatusPage;
    static final AtomicInteger statusRequests = new AtomicInteger();

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final Map<Class<?>, Service> services = new HashMap<>();
    /** Every intent the app started a service with, in order. */
    final List<Intent> started = new ArrayList<>();
    final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<Long, String> assetByOffset = new HashMap<>();
    private int startId;

    PageHost() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        registerMedia();
        bindServices();
    }

    /**
     * Starts the content server on localhost:8123. While the port is taken, it tries again for up
     * to waitMillis; false when the port stayed taken (e.g. stubs/ContentServer runs).
     */
    static synchronized boolean startServer(long waitMillis) throws IOException, InterruptedException {
        if (server != null) {
            return true;
        }
        for (long end = System.currentTimeMillis() + waitMillis; server == null; Thread.sleep(200)) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8123), 8);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
                body = (badStatusPage ? "<html><body>No status here</body></html>"
                        : "<html><body>3,1,5,32,2,128,Test Song, live</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/html");
            } else {
                File file = new File("stubs/content", path.equals("/stream") ? "stream.wav" : path.substring(1));
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().add("Content-Type", path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
                } else {
                    body = new byte[0];
                    status = 404;
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return true;
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Durations and tags of the app's assets (from their WAV headers and INFO chunks) and of the
     * stand-in files, so Robolectric's MediaPlayer and MediaMetadataRetriever can play and read them.
     */
    private void registerMedia() {
        try {
            for (String name : app.getAssets().list("")) {
                if (!name.endsWith(".wav")) {
                    continue;
                }
                AssetFileDescriptor fd = app.getAssets().openFd(name);
                assetByOffset.put(fd.getStartOffset(), "asset:" + name);
                fd.close();
                try (InputStream in = app.getAssets().open(name)) {
                    addWav(DataSource.toDataSource("asset:" + name), readAll(in));
                }
            }
            File[] files = new File("stubs/content").listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".wav")) {
                        addWav(DataSource.toDataSource(SERVER + file.getName()), Files.readAllBytes(file.toPath()));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A live stream has no end.
        media.put(DataSource.toDataSource(SERVER + "stream"), new ShadowMediaPlayer.MediaInfo(-1, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String asset = assetByOffset.get(offset);
            return asset != null ? asset : fd + "@" + offset;
        });
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
    }

    private void addWav(DataSource source, byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        int dataSize = 0;
        for (int pos = 12; pos + 8 <= wav.length; ) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(pos + 4);
            if (id.equals("fmt ")) {
                byteRate = buffer.getInt(pos + 12);
            } else if (id.equals("data")) {
                dataSize = size;
            } else if (id.equals("LIST") && new String(wav, pos + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                for (int tag = pos + 12; tag + 8 <= pos + 8 + size; ) {
                    String key = new String(wav, tag, 4, StandardCharsets.US_ASCII);
                    int length = buffer.getInt(tag + 4);
                    String value = new String(wav, tag + 8, length, StandardCharsets.UTF_8).replace("\0", "").trim();
                    int code = key.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                            : key.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                            : key.equals("ICRD") ? MediaMetadataRetriever.METADATA_KEY_YEAR
                            : key.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE : -1;
                    if (code != -1) {
                        ShadowMediaMetadataRetriever.addMetadata(source, code, value);
                    }
                    tag += 8 + length + (length & 1);
                }
            }
            pos += 8 + size + (size & 1);
        }
        int duration = byteRate > 0 ? (int) (dataSize * 1000L / byteRate) : 0;
        media.put(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Gives the media a length (ms), e.g. so that a test can watch it play. */
    void setDuration(String dataSource, int durationMs) {
        media.put(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Binds AudioService and AudioCacheService with the binders they hand out, as the system would.
     * The cache's binding is mapped before AudioService is created, whose onCreate binds the cache.
     */
    private void bindServices() {
        AudioCacheService cache = service(AudioCacheService.class);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        for (String action : new String[]{"com.privinor.allmrbigsongs.AudioCache.action.START", null}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioCacheService.class), cacheName, cache.onBind(new Intent()));
        }
        AudioService audio = service(AudioService.class);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        for (String action : new String[]{"com.privinor.allmrbigsongs.audio.action.START", audio.getPlayAction()}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audioName, audio.onBind(new Intent(action)));
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /**
     * Runs what is pending, as the device would: the main looper, the services started since,
     * the AsyncTasks, the services' worker threads; until nothing is left to do.
     */
    void settle() {
        settleUntilStarted(null);
    }

    /**
     * Settles, but stops once a service is asked for with the given action: that request has not
     * run yet when this returns.
     */
    void settleUntilStarted(String action) {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            Intent intent;
            while ((intent = shadowApp.peekNextStartedService()) != null) {
                if (action != null && action.equals(intent.getAction())) {
                    return;
                }
                shadowApp.getNextStartedService();
                // Robolectric lists bound intents among the started ones; binding starts nothing.
                // The app binds with the START actions, and the list rows bind the cache without one.
                if (intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                        : intent.getAction().endsWith(".action.START")) {
                    continue;
                }
                started.add(intent);
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                worked = true;
            }
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
                worked = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    worked = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!worked && tasks.isEmpty() && shadowApp.peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Lets time pass on the main looper (playback, blinking), then settles. */
    void wait(int millis) {
        for (int i = 0; i < millis; i += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Launches the page from the launcher, as a user does; what it starts has not run yet. */
    <A extends Activity> ActivityController<A> start(Class<A> page) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, page));
        return Robolectric.buildActivity(page, intent).setup();
    }

    /** Launches the page from the launcher and settles. */
    <A extends Activity> ActivityController<A> launch(Class<A> page) {
        ActivityController<A> controller = start(page);
        settle();
        return controller;
    }

    /** The services started with the given action since the start, in order. */
    List<Intent> startedWith(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }
}
