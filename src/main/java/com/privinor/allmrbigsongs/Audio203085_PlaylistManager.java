/*
 * Runs playlist jobs on a background worker: loading a saved playlist file, expanding the
 * currently loaded playlist from four string-array resources, and saving it back to a file, each
 * chosen by an intent action. Every job records its progress through setState, both in the state
 * field and in shared preferences, and reports its outcome by broadcast, with error broadcasts
 * carrying the current state name. The static loadedPlaylist passes results between jobs: LOAD and
 * EXPAND replace it, EXPAND reads it as its source and SAVE writes it, so EXPAND and SAVE need a
 * prior successful LOAD or setLoadedPlaylist. A CANCEL intent is acted on in onStartCommand, which
 * flags the service and aborts the running store or expander.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203085_PlaylistManager
extends IntentService {
    /**
     * Static, so it outlives a single job and service instance; this is how a later EXPAND or SAVE
     * intent finds the playlist an earlier LOAD produced.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it once set.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus state;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can reach the store or
     * expander of the job running on the worker thread and abort it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    public Audio203085_PlaylistManager() {
        super("Audio203085_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; shared preferences keep whatever was last
        // committed until setState runs.
        this.state = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and is recent enough, with state FRESH;
     * otherwise returns null with state STALE, NOT_FOUND or ERROR_LOADING, or with state untouched
     * when the store reports cancellation, which the caller then detects.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // The clock is read before loading, so time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                this.store.load(this, fileName);
                // If the store was cancelled, the state stays as the caller set it and null is
                // returned. If it failed, the state becomes ERROR_LOADING and null is returned.
                if (!this.store.isCancelled() && this.store.hasFailed()) {
                    this.setState(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    // With a positive maximum of 86,400,000 ms, a store stamped 25 hours ago gives
                    // an age of 90,000,000 and is STALE; a timestamp later than now gives a
                    // negative age and is STALE as well.
                    long age = now - this.store.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setState(PlaylistStatus.STALE);
                    } else {
                        playlist = this.store.toPlaylist(this);
                        this.setState(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setState(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setState(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component query the last committed state without a reference to the service,
     * returning UNKNOWN when nothing was written; setState stores enum names, so valueOf maps them
     * back.
     */
    static PlaylistStatus readState(ContextWrapper contextWrapper) 
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.privinor.allmrbigsongs.Audio203085.PlaylistManager",
                0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Invalid input and an IOException both fall through to the ERROR_SAVING report at the end,
     * while a cancelled or failed store reports the same status inside the try and returns, so
     * exactly one error broadcast is sent per failed save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setState(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, fileName);
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    this.setState(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Success is recorded before the broadcast, so a receiver that calls readState
                // sees SAVED.
                this.setState(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                        fileName);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.setState(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The field feeds broadcastError and the checks in onHandleIntent; the preferences feed
     * readState. commit writes synchronously, so a readState call made right after this returns
     * sees the new value.
     */
    private void setState(PlaylistStatus playlistStatus) {
        this.state = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.privinor.allmrbigsongs.Audio203085.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is copied from the current state, so every caller sets the failure state
     * first; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS",
                this.state.name());
        if (fileName != null) {
            intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * These helpers answer from the persisted state, so they reflect the latest setState of any
     * service instance, not a live check of a running job.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readState(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readState(contextWrapper);
        if (playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readState(contextWrapper);
        if (playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the state is SAVING the store is not aborted, so a save under way is left to
        // finish; in other states a store that is still loading or saving is aborted.
        if (this.state != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            String action = intent.getAction();
            // Sets LOADING before touching the file, so pollers of readState see the job as
            // started.
            if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.LOAD".equals(action)) {
                this.setState(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
                // Missing extra defaults to 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over any load result; loadPlaylist leaves the state at
                    // LOADING when the store was cancelled, and it is replaced here with
                    // CANCELLED_LOADING.
                    if (this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) 
                    {
                        this.setState(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else {
                        Intent resultIntent;
                        if (playlist != null) {
                            if (playlist != null) {
                                resultIntent = new Intent();
                                resultIntent.setAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory("android.intent.category.DEFAULT");
                                // Published before the broadcast so receivers that call
                                // getLoadedPlaylist get the new playlist; the state stays FRESH
                                // from loadPlaylist.
                                loadedPlaylist = playlist;
                                resultIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                                        fileName);
                                this.sendBroadcast(resultIntent);
                            }
                        } else {
                            // The STATUS extra tells receivers why nothing loaded, for example
                            // STALE or NOT_FOUND as set by loadPlaylist.
                            resultIntent = new Intent();
                            resultIntent.setAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory("android.intent.category.DEFAULT");
                            resultIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS",
                                    this.state.name());
                            resultIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                                    fileName);
                            this.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    this.setState(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.EXPAND".equals(action)) {
                this.setState(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setLoadedPlaylist call from another thread cannot
                // swap the source mid-expansion.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Missing resource id extras default to 0.
                    int filesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
                    // A null file name passes this empty-string check; savePlaylist then rejects
                    // it and reports ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            "com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist playlist = null;
                    // A CANCEL that arrived before this job started is reported here, and the
                    // state check below keeps it from being reported twice.
                    if (this.cancelled) {
                        this.setState(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id,
                                    source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata of the source playlist is copied so the expanded
                                // playlist keeps it alongside the tracks from the four arrays.
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.description = source.description;
                                currentExpander.category = source.category;
                                currentExpander.creator = source.creator;
                                currentExpander.artwork = source.artwork;
                                playlist = currentExpander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (this.state == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported before expansion started.
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        this.setState(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setState(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so receivers fetching the loaded
                            // playlist see the expanded one.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.sendBroadcast(resultIntent);
                        }
                        // savePlaylist moves the state on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED persists only briefly when saving follows.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.setState(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Without a loaded source there is no id to report, so the error broadcast
                    // carries neither extra.
                    this.setState(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null loadedPlaylist or an empty or missing
                // file name ends in ERROR_SAVING.
                this.setState(PlaylistStatus.SAVING);
                this.savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME"));
            } else {
                "com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the job already running instead of waiting behind it.
        if (intent != null && "com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued; when onHandleIntent reaches it, that branch takes no
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

}
