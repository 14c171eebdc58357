/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent takes the file
 * name from the request, read turns that file into a map, and a single broadcast goes out carrying
 * either the map under the LOADED action or only the file name under the ERROR action.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an {@link AudioCacheMap} from a file in the app's private files and broadcasts it to
 * {@link AudioCacheService}. A file that does not exist yet gives an empty map.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.privinor.allmrbigsongs.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        try {
            broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.AUDIO_CACHE", read(filename));
            broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from fromJson when a stored state name is not a
            // CacheState constant; the map extra is then left off.
            broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcastIntent);
    }

    private AudioCacheMap read(String filename) throws IOException, JSONException {
        final InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // Copies the whole file in 8 KB chunks until read returns -1, so the JSON is decoded
            // only once every byte is in.
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
