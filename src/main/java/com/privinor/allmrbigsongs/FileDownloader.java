package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one remote file per request into the given path and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR to {@link AudioCacheService}. The data goes into a ".part" file
 * next to the path first, so the path only ever holds a complete download.
 */
@SuppressWarnings("WeakerAccess")
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.privinor.allmrbigsongs.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.privinor.allmrbigsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.privinor.allmrbigsongs.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.privinor.allmrbigsongs.extra.AUTOPLAY";

    /**
     * URI of the download in progress, null between downloads.
     */
    private String currentUri;
    /**
     * Set by a CANCEL request for the download in progress; the download checks it after every
     * block it reads.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Requests wait in a queue behind the running download, so a CANCEL is acted on here, when it
     * arrives. It is still queued afterwards (and ignored there), so that the service stops once
     * the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (this) {
                if (currentUri != null && currentUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    cancelRequested = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        final boolean overwrite = intent.getBooleanExtra("com.privinor.allmrbigsongs.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.privinor.allmrbigsongs.extra.UNACCEPTABLE_MIME_TYPES");

        final File target = new File(to);
        if (!overwrite && target.exists()) {
            // Only complete downloads are ever renamed to the path, so the file there is kept.
            broadcast("DOWNLOADED", from, to, autoplay, null);
            return;
        }
        synchronized (this) {
            currentUri = from;
            cancelRequested = false;
        }
        broadcast("DOWNLOADING", from, to, autoplay, null);

        final File part = new File(to + ".part");
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final String mimeType = type != null
                    ? type.split(";")[0].trim().toLowerCase(Locale.US)
                    : "";
            if (code != HttpURLConnection.HTTP_OK) {
                error = "Download of " + from + " failed: HTTP " + code;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Download of " + from + " refused: the server sent " + mimeType;
            } else {
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[8192];
                    for (int count; !cancelRequested && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                cancelled = endDownload();
                if (!cancelled) {
                    // Reached with OVERWRITE or with no file at the path.
                    target.delete();
                    if (!part.renameTo(target)) {
                        error = "Unable to write " + to;
                    }
                }
            }
        } catch (IOException e) {
            error = "Download of " + from + " failed: " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            part.delete();
            cancelled = endDownload();
        }

        if (cancelled) {
            broadcast("CANCELLED", from, null, false, null);
        } else if (error != null) {
            broadcast("ERROR", from, null, false, error);
        } else {
            broadcast("DOWNLOADED", from, to, autoplay, null);
        }
    }

    /**
     * Ends the download in progress and tells whether it was cancelled. No CANCEL is accepted
     * for it afterwards.
     */
    private synchronized boolean endDownload() {
        currentUri = null;
        return cancelRequested;
    }

    private void broadcast(String name, String from, String to, boolean autoplay, String error) {
        final Intent broadcastIntent = new Intent("com.privinor.allmrbigsongs.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        if (to != null) {
            broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        }
        if ("DOWNLOADED".equals(name)) {
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        }
        if (error != null) {
            broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(broadcastIntent);
    }
}
