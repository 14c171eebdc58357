package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs long-running tasks to load, and possibly expand and/or save, a playlist.
 */
public class Audio203081_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the prefix of every action and broadcast
     * name below.
     */
    static final String PLAYLIST_PREF_ALIAS = "com.privinor.allmrbigsongs.Audio203081.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore plistFile;
    private volatile Playlist.PlaylistExpander plistExpander;
    /**
     * Only ever set to true, so once CANCEL arrives every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance. Successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Audio203081_PlaylistManager() {
        super("Audio203081_PlaylistManager");
    }

    final static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from disk. When maxAge is positive, a file that is
     * older than maxAge (or dated in the future) is not loaded and the status
     * is set to STALE.
     *
     * @param plistName The name of the file on disk to load
     * @param maxAge    The maximum age in milliseconds of the file to load
     * @return The in-memory version of the playlist, or null if it was not loaded
     */
    private final Playlist loadPlaylist(String plistName, long maxAge) {
        Playlist plist = null;
        plistFile = new Playlist.PlaylistStore();

        if (plistFile != null) {
            try {
                // Taken before open, so time spent opening does not add to the file's age.
                final long now = System.currentTimeMillis();
                plistFile.load(this, plistName);
                // A cancelled open changes no status here (LOADING stays) and returns null. A
                // failed open sets ERROR_LOADING and returns null.
                if (!plistFile.isCancelled()
                        && !plistFile.hasFailed()) {
                    final long age = now - plistFile.timestamp;
                    // Zero or negative maxAge disables the check. Example: maxAge 86400000 and a
                    // file written two days ago gives age 172800000, so STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        plist = plistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!plistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) { // just means there is no local serialized version
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * Reads the persisted status, so callers can query it whether or not the service is running.
     */
    final static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContext.getSharedPreferences(PLAYLIST_PREF_ALIAS, Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return st;
    }

    final static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast.
     * Success sends PLAYLIST_SAVED with the filename.
     */
    private final void savePlaylist(Playlist plist, String plistName) {
        if (plist != null
                && plistName != null
                && !"".equals(plistName)) {
            setStatus(PlaylistStatus.SAVING);
            plistFile = new Playlist.PlaylistStore(plist);

            if (plistFile == null)
                return;
            try {
                plistFile.save(this, plistName);
                if (plistFile.isCancelled() || plistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(plistName, null);
                    return;
                }

                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(PLAYLIST_PREF_ALIAS + ".broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", plistName);
                sendBroadcast(result);
                // Skips the error path below, which every other way out of this method reaches,
                // including an IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(plistName, null);
    }

    /**
     * Uses commit, not apply, so the status is written before the next step runs and readStatus
     * sees it at once.
     */
    private final void setStatus(PlaylistStatus st) {
        this.status = st;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF_ALIAS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", st.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status name. Filename and id are added only when non-null.
     */
    private final void broadcastError(String plistName, String plistId) {
        Intent failed = new Intent();
        failed.setAction(PLAYLIST_PREF_ALIAS + ".broadcast.ERROR");
        failed.addCategory(Intent.CATEGORY_DEFAULT);
        failed.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (plistName != null)
            failed.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", plistName);
        if (plistId != null)
            failed.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", plistId);
        sendBroadcast(failed);
    }

    final static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    final static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    final static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts here too, as an expand can end in a save.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Aborts running PlaylistStore and PlaylistExpander operations; a save in
     * progress is left to finish.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not aborted, so the write can complete.
        if (this.status != PlaylistStatus.SAVING
                && plistFile != null
                && (plistFile.isLoading()
                || plistFile.isSaving())) {
            plistFile.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        }
        if (plistExpander != null
                && (plistExpander.isRunning()
                || plistExpander.isPending())) {
            plistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs a load, expand or save operation on the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Load: reads a saved playlist from disk. Default max age is 1 day.
            if ((PLAYLIST_PREF_ALIAS + ".action.LOAD").equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);
                final String plistFileName = intent.getStringExtra(PlaylistExtras.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(PlaylistExtras.EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
                Playlist plist = null;

                if (plistFileName != null
                        && !"".equals(plistFileName)) {

                    // Leaves status as STALE, FRESH, NOT_FOUND, ERROR_LOADING or still LOADING.
                    // PLAYLIST_NOT_LOADED reports that status name.
                    plist = loadPlaylist(plistFileName, maxAge);

                    // Checked after the load, since CANCEL can set these flags from the main
                    // thread while it runs. Cancellation wins over a loaded result and leaves
                    // currentPlaylist unchanged.
                    if (this.cancelled
                            || (plistFile != null
                            && plistFile.isCancelled())
                            || (plistExpander != null
                            && plistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(plistFileName, null);
                    } else if (plist != null) {
                        if (plist != null) {
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_PREF_ALIAS + ".broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = plist;
                            result.putExtra(PlaylistExtras.EXTRA_FILENAME, plistFileName);
                            sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_PREF_ALIAS + ".broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(PlaylistExtras.EXTRA_STATUS, this.status.name());
                        result.putExtra(PlaylistExtras.EXTRA_FILENAME, plistFileName);
                        sendBroadcast(result);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(plistFileName, null);
                }
            }
            // Expand: builds the current playlist from string-array resources,
            // and saves it afterwards if requested.
            else if ((PLAYLIST_PREF_ALIAS + ".action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
                // Without one it ends in ERROR_EXPANDING with no id.
                Playlist baseList = getCurrentPlaylist();
                Playlist plist = null;

                if (baseList != null) {
                    String plistUuid = baseList.id;
                    // All four ids are required. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int iFilesId = intent.getIntExtra(PlaylistExtras.EXTRA_FILES_RES_ID, 0);
                    int iTitlesId = intent.getIntExtra(PlaylistExtras.EXTRA_TITLES_RES_ID, 0);
                    int iDescrsId = intent.getIntExtra(PlaylistExtras.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int iTrackTypesId = intent.getIntExtra(PlaylistExtras.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String plistFileName = intent.getStringExtra(PlaylistExtras.EXTRA_FILENAME);
                    // A missing filename (null) passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean save = !"".equals(plistFileName)
                            && intent.getBooleanExtra(PlaylistExtras.EXTRA_SAVE_AFTER_EXPANDING, false);

                    final boolean cancelledBefore = this.cancelled;
                    if (cancelledBefore) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                    } else if (baseList != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded list keeps the base list's id and title. Its other
                            // metadata is copied below.
                            plistExpander = new Playlist.PlaylistExpander(baseList.id, baseList.title);

                            if (plistExpander != null) {
                                String[] files = res.getStringArray(iFilesId);
                                String[] titles = res.getStringArray(iTitlesId);
                                String[] descrs = res.getStringArray(iDescrsId);
                                String[] trackTypes = res.getStringArray(iTrackTypesId);
                                plistExpander.description = baseList.description;
                                plistExpander.category = baseList.category;
                                plistExpander.creator = baseList.creator;
                                plistExpander.artwork = baseList.artwork;
                                plist = plistExpander.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }

                    if (cancelledBefore) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if ((plistExpander != null && plistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plistUuid);
                    } else if (plist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (plist != null) {
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_PREF_ALIAS + ".broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expand broadcast carries the playlist id, not a filename.
                            currentPlaylist = plist;
                            result.putExtra(PlaylistExtras.EXTRA_PLAYLIST_ID, plist.id);
                            sendBroadcast(result);
                        }
                        // Runs after the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(plist, plistFileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plistUuid);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PLAYLIST_PREF_ALIAS + ".action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                Playlist plist = getCurrentPlaylist();
                String plistFileName = intent.getStringExtra(PlaylistExtras.EXTRA_FILENAME);
                savePlaylist(plist, plistFileName);
            } else if ((PLAYLIST_PREF_ALIAS + ".action.CANCEL").equals(action)) {
                // Not much to do here.  The job has already been cancelled.
            }
        }
    }    // end onHandleIntent

    /**
     * Handles CANCEL as soon as it arrives, before queued intents: sets the
     * cancelled flag, aborts a running PlaylistStore and PlaylistExpander and
     * stops the service.
     *
     * @param intent   The description of the action to be performed
     * @param aFlags   Additional data about this start request
     * @param aStartId A unique ID representing this start request
     */
    @Override
    public int onStartCommand(Intent intent, int aFlags, int aStartId) {
        // Runs on the main thread as soon as the intent is delivered, while onHandleIntent may
        // still be busy with an earlier one.
        if (intent != null
                && (PLAYLIST_PREF_ALIAS + ".action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (plistFile != null) {
                plistFile.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
            }
            if (plistExpander != null) {
                plistExpander.cancel();
            }
            stopSelf();
        }
        // Also queues CANCEL for onHandleIntent, where it has no further effect.
        return super.onStartCommand(intent, aFlags, aStartId);
    }

    /**
     * Names of the intent extras read and sent by this service.
     */
    static public class PlaylistExtras {

        /**
         * The filename to use as the serialization source or destination.
         */
        public static final String EXTRA_FILENAME = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME";

        /**
         * The maximum age in milliseconds (ms) of the playlist file on disk.
         * If the file is older than the specified age, then reject the file.
         * If the extra is missing, 24 hours is used; zero or less disables the check.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * The name of the current PlaylistStatus.
         */
        public static final String EXTRA_STATUS = "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS";

        /**
         * The id of the playlist that was expanded or failed to expand.
         */
        public static final String EXTRA_PLAYLIST_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * If true then save the playlist after expanding it, else leave it in memory.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String EXTRA_FILES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }
}
