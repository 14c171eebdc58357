/*
 * Each queued intent is handled in turn on the service's worker thread: the parcelled cache map is
 * turned into JSON, written as UTF-8 to the private file named by the FILENAME extra, and one
 * broadcast reports SAVED or ERROR with that filename.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the {@link AudioCacheMap} it is given to a file in the app's private files, where
 * {@link AudioCacheLoader} reads it back, and reports the outcome to {@link AudioCacheService}.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.privinor.allmrbigsongs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra("com.privinor.allmrbigsongs.extra.AUDIO_CACHE");
        // ERROR is the default, so a missing cache or any exception reports ERROR; only a
        // completed write switches it to SAVED.
        String action = "com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                final byte[] json = cache.toJson().getBytes("UTF-8");
                // MODE_PRIVATE without append replaces any earlier contents; a name containing a
                // path separator throws IllegalArgumentException, caught below.
                final OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    // Closing in finally frees the file even when the write throws.
                    out.close();
                }
                action = "com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // reported as ERROR
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes out on both outcomes, so a receiver can tell which save the result
        // belongs to.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
