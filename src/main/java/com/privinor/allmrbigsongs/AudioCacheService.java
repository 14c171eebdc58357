/*
 * Runs as an Android service that owns an in-memory audio cache map and drives three helper
 * services through intents: FileDownloader fetches files, AudioCacheSaver writes the map to a file
 * and AudioCacheLoader reads one back. Requests arrive as start-command actions or as direct
 * calls, and results come back as broadcasts caught by three inner receivers, which update the map
 * and re-broadcast AudioCache events. The file-name fields form a small state machine: a save of
 * the loaded file must end (saved, cancelled or failed) before a pending file is loaded, and each
 * receiver ignores results whose file name differs from the one in flight. Each state change in
 * the map is reported both as a STATUS_CHANGE broadcast and to an optional external listener.
 */
package com.privinor.allmrbigsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession itself by forwarding each query or update to the current cache, so
 * callers bound through ServiceBinder see the same interface whether or not a cache file has been
 * loaded yet.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheSession {

    /**
     * File asked for by requestCache while another cache file was loaded; it waits here until the
     * save of that loaded file ends, then the saver receiver loads it and clears this back to
     * empty.
     */
    private String pendingFileName = "";
    private boolean saving;
    /**
     * Name of the file a save is running for, or empty; saveCache refuses a second save with this
     * same name, and the saver receiver acts only on broadcasts carrying this name.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose contents are in cache; set only when the loader reports LOADED,
     * and used by requestCache and onDestroy to know what to save.
     */
    private String loadedFileName = "";
    private boolean loading;
    /**
     * Name of the file a load is running for, or empty; guards against a duplicate load of the
     * same file and filters loader broadcasts the same way savingFileName filters saver
     * broadcasts.
     */
    private String loadingFileName;

    private final Handler handler = new Handler();

    /**
     * Optional external observer of state changes; it is called after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as an empty map so the service works before any file is loaded; a LOADED broadcast
     * replaces this object, and onDestroy sets it to null, which is why every delegating method
     * checks for null.
     */
    private CacheSession cache = new AudioCacheMap();

    /**
     * Each bind hands out a fresh binder wrapping this service, so clients call the CacheSession
     * methods directly on this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Recreates the map if the field was cleared, so a service instance reused after onDestroy
        // (which sets cache to null) still has a map to attach the listener to.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Routes every state change in the map through this service: first a STATUS_CHANGE
        // broadcast, then the external listener if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(final String file, final CacheItem.CacheState state) {
                broadcastState(file, state);
                if(listener != null)
                    listener.onStateChanged(file,state);
            }
        });

        // Registers for the four FileDownloader results; the null test keeps a second onCreate
        // from registering the same receiver twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privinor.allmrbigsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privinor.allmrbigsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privinor.allmrbigsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // Registers for the saver's three outcomes and resets the saving state, so no stale file
        // name can block the first saveCache call.
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        // Registers for the loader's three outcomes and resets the loading state for the same
        // reason as the saver block above.
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app reach it; older versions use the plain registration call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters each receiver and clears its in-flight state, then asks for a final save of the
     * loaded file before dropping the map.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";

        }

        // Must run while cache is still set, because saveCache does nothing when cache is null;
        // the saver's result will not be seen here since its receiver was just unregistered.
        saveCache(loadedFileName);
        if(cache != null) {
            // Detaches the listener so the map, if still referenced elsewhere, no longer calls
            // back into this destroyed service.
            cache.setListener((CacheListener) null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action; SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * file name when the FILENAME extra is missing or empty, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String intent_action = intent.getAction();

        if (intent_action.equals("com.privinor.allmrbigsongs.AudioCache.action.START")) {
            //Service is now started
        } else if (intent_action.equals("com.privinor.allmrbigsongs.AudioCache.action.SAVE_CACHE")) {
            final String file = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");
            saveCache(file != null && file.length() > 0 ? file : "com.privinor.allmrbigsongs_cache.dat");
        } else if (intent_action.equals("com.privinor.allmrbigsongs.AudioCache.action.LOAD_CACHE")) {
            final String file = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");
            loadCache(file != null && file.length() > 0 ? file : "com.privinor.allmrbigsongs_cache.dat");
        } else if (intent_action.equals("com.privinor.allmrbigsongs.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (intent_action.equals("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD reads the source URI plus the overwrite and autoplay flags, which default
            // to false when absent; the boolean result of download is not used here.
            final String from = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI");
            final boolean force = intent.getBooleanExtra("com.privinor.allmrbigsongs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
            download(from, force, autoplay);
        } else if (intent_action.equals("com.privinor.allmrbigsongs.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI");
            deleteCachedFile(from);
        }

        // START_NOT_STICKY tells the system not to recreate the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name, and records that name so the
     * saver receiver can match the result. Example: two calls with "a.dat" before SAVED arrives
     * start only one save, because the second sees savingFileName equal to "a.dat".
     */
    private void saveCache(String file){
        //if already saving - requesting ANOTHER save is a bad idea.
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cast requires the map to be an AudioCacheMap, which every assignment to cache in
            // this class produces.
            intent.putExtra("com.privinor.allmrbigsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.privinor.allmrbigsongs.extra.FILENAME", file);
            saving = true;
            savingFileName = file;
            startService(intent);
        }
    }

    /**
     * Mirrors saveCache for loading: starts AudioCacheLoader for the file and records it as in
     * flight; the loaded map arrives later in the LOADED broadcast, not as a return value.
     */
    final void loadCache(String file){
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.privinor.allmrbigsongs.extra.FILENAME", file);
            loading = true;
            loadingFileName = file;
            startService(intent);

            //a pending request for this file is now being served
            if(file.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the service to another cache file; file must be non-null. Example: with "a.dat"
     * loaded, requestCache("b.dat") stores "b.dat" as pending and saves "a.dat"; when the saver
     * reports for "a.dat", loadCache("b.dat") runs, and LOADED for "b.dat" makes it the loaded
     * file.
     */
    public final void requestCache(String file) {
        if (file.length() > 0) {
            // Nothing loaded yet, so there is no current map worth saving and the file is loaded
            // at once.
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(file);
            } else {
                if (!file.equals(loadedFileName)) {
                    //save loadedFileName first; pendingFileName is loaded when the save broadcast arrives
                    pendingFileName = file;
                    saveCache(loadedFileName);
                } else {
                    //already loaded
                    pendingFileName = "";
                }
            }
        }
    }


    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Sends an ERROR broadcast whose FILE extra is empty, so receivers learn only that something
     * failed, not which file.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILE", "");

        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the state as its enum constant name, so state must be non-null and receivers compare
     * against CacheState names.
     */
    final void broadcastState(String file, CacheItem.CacheState state ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILE", file);

        sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the saver and loader receivers; the cancelled cache file name travels in the
     * FILENAME extra.
     */
    final void broadcastCancelled(String file) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILENAME", file);

        sendBroadcast(broadcastIntent);
    }

    // You can also use the inner class to differentiate the responses for different callers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The DOWNLOADING test stands apart from the chain below it; since the actions differ,
            // at most one branch runs per broadcast.
            final String action = intent.getAction();

            if ("com.privinor.allmrbigsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    // Results for URIs the map does not know are dropped without any state change
                    // or re-broadcast.
                    if(cache.contains(from)) {
                        final String path = intent.getStringExtra("com.privinor.allmrbigsongs.extra.TO_PATH");
                        // Marks the item as downloading, which fires the map listener, then
                        // forwards the event with source and target path as an AudioCache
                        // DOWNLOADING broadcast.
                        cache.setState(from, CacheItem.CacheState.DOWNLOADING);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.TO_PATH", path);

                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.privinor.allmrbigsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if(cache.contains(from)) {
                        final String path = intent.getStringExtra("com.privinor.allmrbigsongs.extra.TO_PATH");
                        // Sets the downloaded flag before the state, so a listener reacting to
                        // DOWNLOADED already sees the file as present; the autoplay flag is passed
                        // through unchanged.
                        cache.setDownloaded(from, true);
                        cache.setState(from, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.TO_PATH", path);
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", autoplay);

                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.privinor.allmrbigsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    // A cancelled download only changes the item state; no AudioCache broadcast
                    // beyond the listener's STATUS_CHANGE is sent.
                    if(cache.contains(from))
                        cache.setState(from, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.privinor.allmrbigsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if(cache.contains(from)) {
                        // On failure the downloader's message, when present, is forwarded in the
                        // FILE extra of an AudioCache ERROR broadcast; without a message the
                        // generic broadcastError is used.
                        cache.setState(from, CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILE", message);

                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only a result for the file currently being saved is acted on; a late or foreign
            // SAVED broadcast leaves the state untouched.
            if ("com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);

                    // Clears the saving state before loading the pending file, so the save step of
                    // a later request is not blocked by this name.
                    saving = false;
                    savingFileName = "";

                    //once the save is finished, we do the loading for pendingFileName;
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");

                // Same handling as SAVED except that a CANCELLED broadcast goes out instead of
                // SAVED.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";

                    //once the save is finished, we do the loading for pendingFileName;
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.allmrbigsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");

                // Same handling again, with a generic ERROR broadcast in place of SAVED.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    //once the save is finished, we do the loading for pendingFileName;
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");

                // Ignores results for any file other than the one being loaded, so an older load
                // finishing late cannot overwrite the current map.
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // Replaces the whole map with the one parcelled by the loader; the old map's
                    // listener is not carried over, hence the new listener set just below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.allmrbigsongs.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Without attaching this listener, state changes in the newly loaded map would
                    // reach neither broadcast receivers nor the external listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(final String file, final CacheItem.CacheState state) {
                            broadcastState(file, state);
                            if (listener != null)
                                listener.onStateChanged(file, state);
                        }
                    });

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");

                // A cancelled or failed load leaves loadedFileName and the current map as they
                // were.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.allmrbigsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Retrieves the cache information for the file source passed.
    @Override
    public final CacheItem getItem(String file){
        return cache != null
                ? cache.getItem(file)
                : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null
                ? cache.getDirectory()
                : "";
    }



    /**
     * Updates are silently ignored while no map exists, matching the fallbacks of the getters.
     */
    @Override
    public final void setProgress(String file, int value) {
        if (cache != null) {
            cache.setProgress(file, value);
        }
    }

    @Override
     public final void setProgress(String file, int value, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgress(file, value, state);
        }
    }

    @Override
    public final void setState(String file, CacheItem.CacheState state){
        if (cache != null) {
            cache.setState(file, state);
        }
    }

    @Override
    public final void setPath(String file, String path){
        if (cache != null) {
            cache.setPath(file, path);
        }
    }

    @Override
    public final void setDownloaded(String file, boolean value) {
        if (cache != null) {
            cache.setDownloaded(file, value);
        }
    }

    @Override
    public final boolean contains(String file) {
        return cache != null
                ? cache.contains(file)
                : false;
    }

    @Override
    public final boolean hasFile(String file) {
        return cache != null
                ? cache.hasFile(file)
                : false;
    }

    @Override
    public final CacheItem.CacheState getState(String file){
        return cache != null
                ? cache.getState(file)
                : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String file) {
        return cache != null
                ? cache.getPath(file)
                : "";
    }

    @Override
    public final String getName(String file) {
        return cache != null
                ? cache.getName(file)
                : "";
    }

    @Override
    public final String createPath(String file) {
        return cache != null
                ? cache.createPath(file)
                : "";
    }

    /**
     * Returns true when a download is started or the file is already cached, and false when the
     * map is gone, the URI is null or empty, or caching is disabled while a download is needed.
     */
    public final boolean download(String from, boolean force, final boolean autoplay) {
        if(  cache != null
                && from != null
                && from.length() > 0 ) {

            //Do not download if already in cache, and not forcing a re-download
            if (force
                    || !cache.hasFile(from)
                    || !(new File(cache.getPath(from)).exists())) {

                // With caching disabled the method falls through to return false without changing
                // the item.
                if (CachePreferences.isCacheEnabled()) {
                    // QUEUED is set before the downloader starts, so cancelDownload in this window
                    // finds QUEUED and sends no cancel request.
                    cache.setState(from, CacheItem.CacheState.QUEUED);

                    // Creates the cache directory if it is missing; the destination path comes
                    // from createPath in both outcomes.
                    final String path = new File(cache.getDirectory()).mkdirs()
                            ? cache.createPath(from)
                            : cache.createPath(from);

                    cache.setPath(from, path);

                    final Intent msgIntent = new Intent(this, com.privinor.allmrbigsongs.FileDownloader.class);
                    msgIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", from);
                    msgIntent.putExtra("com.privinor.allmrbigsongs.extra.TO_PATH",cache.getPath(from));
                    msgIntent.putExtra("com.privinor.allmrbigsongs.extra.ACCEPT_HEADER","audio/*");
                    msgIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", autoplay);
                    msgIntent.putExtra("com.privinor.allmrbigsongs.extra.OVERWRITE", force);
                    // Lists text/html as a MIME type the downloader is told not to accept,
                    // alongside the audio Accept header.
                    ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                    unacceptable_mime_types.add("text/html");
                    msgIntent.putStringArrayListExtra("com.privinor.allmrbigsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                    startService(msgIntent);
                    return true;
                }
            } else {
                // The file is already on disk: its state is set to READY and an ALREADY_IN_CACHE
                // broadcast carries the existing path and the autoplay flag, so a caller can react
                // just as it would to DOWNLOADED.
                final String path = cache.getPath(from);
                cache.setState(from, CacheItem.CacheState.READY);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", from);
                broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", autoplay);

                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String from) {
        if(   cache != null
            && from != null
            && from.length() > 0) {
            // Only a running download gets a cancel request; a queued one gets none, and any other
            // state is left alone.
            CacheItem.CacheState state = cache.getState(from);
            //queued download would not have started yet
            if (state == CacheItem.CacheState.QUEUED) {
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                // The intent names both the CANCEL action and the FileDownloader component, so the
                // running downloader receives the cancel with the URI to stop.
                final Intent msgIntent = new Intent("com.privinor.allmrbigsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), com.privinor.allmrbigsongs.FileDownloader.class);
                msgIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", from);
                startService(msgIntent);
            }
        }
    }

    /**
     * Returns true once caching is enabled and the map has a file for the URI, even before the
     * asynchronous delete finishes or when the path is empty; otherwise false.
     */
    public final boolean deleteCachedFile(final String from) {
        //get item and check if there is a cache with that key
        if (   cache != null
            && from   != null
            && from.length() > 0) {

            if (CachePreferences.isCacheEnabled()) {
                if (cache.hasFile(from)) {
                    final String path = cache.getPath(from);

                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // Deletes on a background task; the callback re-checks cache because
                            // the service may have been destroyed before the deletion ended.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        if (cache != null) {
                                            cache.setDownloaded(from, false);
                                            // After a successful delete the item stays in the map
                                            // but is marked not downloaded and READY, and a
                                            // DELETED broadcast carries the URI and the removed
                                            // path.
                                            cache.setState(from, CacheItem.CacheState.READY);
                                        }

                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.DELETED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", from);
                                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.TO_PATH", path);

                                        sendBroadcast(broadcastIntent);
                                    } else {
                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.privinor.allmrbigsongs.AudioCache.broadcast.ERROR");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // A failed delete reports a formatted message naming the
                                        // path in ERROR_MESSAGE and the source URI in FILE.
                                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.extra.FILE", from);

                                        sendBroadcast(broadcastIntent);
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone from disk, so the entry is reset at once,
                            // with no delete task and no DELETED broadcast.
                            cache.setDownloaded(from, false);
                            cache.setState(from, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
