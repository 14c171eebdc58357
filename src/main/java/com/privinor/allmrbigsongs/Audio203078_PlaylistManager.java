/*
 * An IntentService that loads, expands and saves one playlist kept in a static field, handling
 * LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences under "STATUS", so the static
 * readStatus and is… helpers can report progress from any context. Outcomes go out as broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_EXPANDED or PLAYLIST_SAVED on success, PLAYLIST_NOT_LOADED or ERROR
 * otherwise. EXPAND and SAVE act on loadedPlaylist, which a successful LOAD or setLoadedPlaylist
 * must fill first. CANCEL is caught in onStartCommand, which sets flags and aborts the store or
 * expander that the worker thread then checks.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203078_PlaylistManager extends IntentService {

    public Audio203078_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio203078_PlaylistManager");
    }

    /**
     * The playlist is static, so it outlives each service instance and is shared by all of them.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. In those
     * cases the status says which, except that a cancelled store leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        // A new store replaces playlistFile on every call, so onDestroy and onStartCommand can
        // abort the load that is running now.
        playlistFile = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                // The time is read before loading, so the load's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;

                    // A non-positive max age disables the staleness check.
                    if (maxFileAge > 0L && (age < 0  ||  age > maxFileAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e1) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * This reads the persisted status, so it shows the last value written by any instance, or
     * UNKNOWN if none was ever written. The stored name must match a PlaylistStatus constant,
     * since valueOf rejects any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.privinor.allmrbigsongs.Audio203078.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusKey = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusKey);
            }
        }

        return status;
    }

    /**
     * This lets other code supply the playlist that EXPAND and SAVE then work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected inputs still produce an ERROR broadcast, which carries the filename when it is
        // not null.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING here also stops onDestroy from aborting this store, so a save that has
        // started runs to completion.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistStore(playlist);
        if (playlistFile == null)
            return;

        try
        {
            playlistFile.save(this, filename);

            // Unlike loading, a cancelled save is not reported separately; both cancellation and
            // failure give ERROR_SAVING.
            if (playlistFile.isCancelled()  ||  playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);

            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(bcastIntent);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

    }

    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.Audio203078.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before this. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is aborted unless a save is in progress, which keeps a partly written file
        // from being abandoned. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING  &&  playlistFile != null  &&  (playlistFile.isLoading()  ||  playlistFile.isSaving())) {
            playlistFile.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        }

        if (playlistBuilder != null  &&  (playlistBuilder.isPending()  ||  playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename is checked, so a bad request still shows
            // that a load was attempted.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxFileAge = intent.getLongExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist = null;

            if (filename == null  ||  "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxFileAge);

            // Cancellation overrides whatever status loadPlaylist set, including the LOADING it
            // leaves in place after a cancelled store.
            if (cancelled  ||  (playlistFile != null  &&  playlistFile.isCancelled())
                            ||  (playlistBuilder != null  &&  playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
                bcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcastIntent);
            }
            else {
                Playlist oldPlaylist = playlist;

                if (oldPlaylist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist changes only on success, so a failed or stale load keeps the
                    // previous playlist.
                    loadedPlaylist = oldPlaylist;
                    bcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bcastIntent);
                }
            }
        }
        else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String pid = oldPlaylist.id;
            // Each resource id defaults to 0, which is never a valid resource, so getStringArray
            // throws unless the caller passes all four ids.
            int fileResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typeResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveToFile = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
            // A missing filename extra is null, not "", so it passes this test; savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveToFile)
                                && intent.getBooleanExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // This catches a CANCEL that arrived before the expander was built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if (oldPlaylist != null) {
                Resources res = getResources();

                if (res != null) {
                    // The new expander keeps the old id and title, and the lines below copy the
                    // rest of the metadata, so the expanded playlist keeps them.
                    playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                    if (playlistBuilder != null) {
                        String[] filenames = res.getStringArray(fileResId);
                        String[] trackTitles = res.getStringArray(titleResId);
                        String[] trackDescriptions = res.getStringArray(descrResId);
                        String[] trackTypes = res.getStringArray(typeResId);
                        playlistBuilder.description = oldPlaylist.description;
                        playlistBuilder.category = oldPlaylist.category;
                        playlistBuilder.creator = oldPlaylist.creator;
                        playlistBuilder.artwork = oldPlaylist.artwork;
                        expandedPlaylist = playlistBuilder.expand(filenames, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }

            // This catches a cancel that came through playlistBuilder.cancel() while expand or
            // build was running.
            if (playlistBuilder != null  &&  playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pid);
                return;
            }

            if (expandedPlaylist != null) {
                // EXPANDED is set before the optional save, which then replaces it with SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                oldPlaylist = expandedPlaylist;

                if (oldPlaylist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = oldPlaylist;
                    bcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", oldPlaylist.id);
                    sendBroadcast(bcastIntent);
                }

                if (saveAfterExpanding)
                    savePlaylist(oldPlaylist, saveToFile);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, pid);
            }
        }
        else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.SAVE".equals(action)) {
            // This saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist oldPlaylist = loadedPlaylist;
            String filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
            savePlaylist(oldPlaylist, filename);
        }
        else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile boolean cancelled;

    private static Playlist loadedPlaylist;
}
