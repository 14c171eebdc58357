/*
 * Runs SetRingtoneService against MediaStoreProvider, a content provider registered under the
 * authority media that records each inserted row. run() builds the service intent for one
 * asset-type item and handles it synchronously. It requires exactly one broadcast in the default
 * category and returns that broadcast's action as the result. The success test sets ringtone,
 * notification and alarm in turn, checking the copied file, the row's flags and the system setting
 * each time. The failure test names an asset that does not exist.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the system's media store: keeps the inserted rows, all of them audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insertion order; the nth insert gets id n, which the test expects in the system
         * setting.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert gets 1, the second 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a WAV type.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns null; the test reads the stored rows through the rows list, not
            // through a cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private String run(String uri, int type) {
        AudioItem item = new AudioItem("Opening Clip", uri, "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        // Extras are keyed by their full string names here, so renaming a key in the service
        // breaks this test.
        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", type);
        // Clears earlier broadcasts so each run counts only its own.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcasts.get(0).getAction();
    }

    @Test
    public void setsEachSoundTypeFromAnAsset() throws IOException {
        // Registered under the authority media, so the service's media-store inserts land in this
        // provider.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        byte[] clip;
        try (InputStream in = app.getAssets().open("Audio203059_track_1.wav")) {
            clip = in.readAllBytes();
        }
        // The three arrays line up by index: type i must set setting i and flag i.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET", run("Audio203059_track_1.wav", types[i]));
            ContentValues row = store.rows.get(i);
            // The DATA column names the file the service wrote, and its bytes must equal the
            // asset's.
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
            assertEquals("Opening Clip", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                // Only the flag of the current type is true; for notification (i = 1), IS_RINGTONE
                // and IS_ALARM must be false.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            // The setting holds the inserted row's URI, whose id is i + 1 because each pass adds
            // exactly one row.
            assertEquals("content://media/external/audio/media/" + (i + 1),
                    Settings.System.getString(app.getContentResolver(), settings[i]));
        }
    }

    @Test
    public void itemThatCannotBeReadGivesError() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A missing asset ends in the ERROR action and leaves the ringtone setting unset.
        assertEquals("com.privinor.allmrbigsongs.SetRingtoneService.ERROR", run("missing.wav", RingtoneManager.TYPE_RINGTONE));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
