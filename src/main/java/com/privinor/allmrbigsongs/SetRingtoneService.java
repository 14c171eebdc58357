package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (from the
 * assets, the cache or the network) to a file in the shared sounds folder of that type, registers
 * the file with the media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
@SuppressWarnings("WeakerAccess")
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.privinor.allmrbigsongs.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Counted down once the cache service binding has connected. A remote item waits for it a
     * little, so that a cached copy is used instead of a download.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    private volatile AudioCacheService audioCacheService;
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            }
            cacheConnected.countDown();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        final Intent broadcastIntent = new Intent(setRingtone(item, folder, type) ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) {
        if (item == null || item.uri == null || item.uri.length() == 0) {
            return false;
        }
        final File directory = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES);
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return false;
        }
        final File file = new File(directory, name);
        try {
            copy(item, folder, file);
        } catch (IOException e) {
            file.delete();
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A file of the same path registered before is replaced, as the store takes each path once.
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Asset items come from the assets (path folder/uri when the folder is non-empty), other items
     * from their cached file when the cache holds one, else from the network.
     */
    private void copy(AudioItem item, String folder, File to) throws IOException {
        final String cachedPath = item.isAsset() ? null : getCachedPath(item.uri);
        HttpURLConnection connection = null;
        final InputStream source;
        if (item.isAsset()) {
            source = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (cachedPath != null) {
            source = new FileInputStream(cachedPath);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                source = connection.getInputStream();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }
        try (InputStream in = source; OutputStream out = new FileOutputStream(to)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The cached file of a remote uri, or null when the cache service holds none that exists.
     */
    private String getCachedPath(String uri) {
        try {
            cacheConnected.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        final AudioCacheService cache = audioCacheService;
        if (cache != null && cache.hasFile(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }
}
