/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast, while CANCEL is acted on in onStartCommand on the main
 * thread. The LOAD step reads a cached file and rejects it when it is too old. The EXPAND step
 * builds a new playlist from four string-array resources, and SAVE writes a playlist back to a
 * file. Every status change is kept in a volatile field and also committed to SharedPreferences,
 * so the static readStatus and is* queries work from other components. The static currentPlaylist
 * is set by a successful LOAD or EXPAND and read by EXPAND and SAVE, so one of those, or
 * setCurrentPlaylist, must come first.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load, expand and save
 * requests in a service on a separate handler thread.
 */
public class Audio203061_PlaylistManager extends IntentService {
    /**
     * Intent actions this service dispatches on; LOAD, SAVE and EXPAND are handled in
     * onHandleIntent, CANCEL in onStartCommand.
     */
    private static final String ACTION_PLAYLIST_MGR_LOAD = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MGR_SAVE = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MGR_EXPAND = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MGR_CANCEL = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.CANCEL";
    /**
     * Extra keys read from request intents and written into result broadcasts.
     */
    private static final String EXTRA_PLAYLIST_MGR_FILENAME = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MGR_STATUS = "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MGR_MAX_AGE_MILLISECS = "com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MGR_TITLES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MGR_FILES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MGR_DESCRIPTIONS_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MGR_TRACK_TYPES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MGR_SAVE_AFTER_EXPANDING = "com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MGR_PLAYLIST_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_MGR_PLAYLIST_LOADED = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_MGR_PLAYLIST_NOT_LOADED = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_MGR_PLAYLIST_EXPANDED = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MGR_PLAYLIST_SAVED = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_MGR_ERROR = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which updateStatus stores the status enum name.
     */
    private static final String SHARED_PREFS_PLAYLIST_MGR = "com.privinor.allmrbigsongs.Audio203061.PlaylistManager";
    private static final String SHARED_PREFS_PLAYLIST_MGR_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it before
     * broadcasting success.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore fileTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    /**
     * Set only by CANCEL in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled = false;


    /**
     * The name is passed to IntentService, which uses it to name the worker thread.
     */
    public Audio203061_PlaylistManager() {
        super("Audio203061_PlaylistManager");
    }

    /*
     * loadPlaylist returns loaded Playlist or null
     */
    private Playlist loadPlaylist(String playlistFileName, long cacheTimeoutMs) {
        // Returns null for a cancelled, failed, missing or stale file, each leaving a different
        // status behind.
        Playlist p = null;

        fileTask = new Playlist.PlaylistStore();
        if (fileTask != null) {
            try {
                // read the playlist file from the app local cache; if it is older than
                // cacheTimeoutMs (when positive), it is reported as stale and not loaded
                final long now = System.currentTimeMillis();

                fileTask.load(this, playlistFileName);
                // A cancelled read returns null without setting a status here; a failed one sets
                // ERROR_LOADING.
                if (! fileTask.isCancelled() && ! fileTask.hasFailed() ) {
                    // Example: with the default 86400000 ms limit, a file stamped 90000000 ms ago
                    // is older than the limit and becomes STALE with no playlist. A negative age,
                    // meaning a timestamp in the future, is also STALE. A cacheTimeoutMs of zero
                    // or less skips the age check.
                    long fileAgeMs = now - fileTask.timestamp;
                    if (cacheTimeoutMs > 0 && (fileAgeMs < 0 || fileAgeMs > cacheTimeoutMs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileTask.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (! fileTask.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Yields UNKNOWN when no status has been stored yet; stored values always come from name(), so
     * valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_PLAYLIST_MGR, MODE_PRIVATE);

        if (sp != null && sp.contains(SHARED_PREFS_PLAYLIST_MGR_STATUS)) {
            curStatus = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_PLAYLIST_MGR_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return curStatus;
    }

    /*
     * savePlaylist saves valid Playlist & fileNameOrPath to app local cache
     * status is set to SAVED on success or ERROR_SAVING on failure
     * broadcast intent includes BROADCAST_PLAYLIST_MGR_PLAYLIST_SAVED / BROADCAST_PLAYLIST_MGR_ERROR
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null or empty file name, or no playlist, skips straight to the error path at the end.
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);

            fileTask = new Playlist.PlaylistStore(playlist);

            if (fileTask != null) {
                try {
                    fileTask.save(this, fileName);
                    // A cancelled save is reported the same way as a failed one, and the early
                    // return keeps SAVED from being set.
                    if (fileTask.isCancelled() || fileTask.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(fileName, null);
                        return;
                    }

                    updateStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_MGR_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, fileName);
                    Audio203061_PlaylistManager.this.sendBroadcast(broadcast);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached for invalid arguments or an IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus elsewhere sees the new value once this returns.
     */
    private void updateStatus(final PlaylistStatus s) {
        status = s;
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_PLAYLIST_MGR, MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString(SHARED_PREFS_PLAYLIST_MGR_STATUS, s.name());
                spe.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; file name and id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_MGR_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_MGR_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_MGR_PLAYLIST_ID, playlistId);
        }
        Audio203061_PlaylistManager.this.sendBroadcast(broadcast);
    }

    /**
     * These read the persisted status, not the field, so any component with a ContextWrapper can
     * call them.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may be followed by a save.
     */
    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A task still loading or saving is switched to ABORT, except while the status is SAVING,
        // so an active save is not aborted here.
        if (status != PlaylistStatus.SAVING && fileTask != null
            && (fileTask.isLoading() || fileTask.isSaving()) ) {
            fileTask.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /*
     * onHandleIntent runs on the worker thread and handles LOAD, EXPAND and SAVE requests,
     * with their parameters passed in Intent extras; results are reported by broadcast
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_MGR_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MGR_FILENAME);

                // Default maximum age is 86400000 ms, that is 24 hours.
                long cacheTimeoutMs = intent.getLongExtra(EXTRA_PLAYLIST_MGR_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && ! "".equals(fileName)) {
                    // load from local cache
                    final Playlist p = loadPlaylist(fileName, cacheTimeoutMs);

                    // Checked after the load. A cancel flag, a cancelled file task or a cancelled
                    // expander each turns the result into CANCELLED_LOADING, even when a playlist
                    // was read.
                    if (! cancelled && (fileTask == null || ! fileTask.isCancelled())
                                    && (expandTask == null || ! expandTask.isCancelled())) {

                        if (p != null) {

                            if (p != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_MGR_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can fetch it through
                                // getCurrentPlaylist.
                                currentPlaylist = p;
                                broadcast.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, fileName);
                                Audio203061_PlaylistManager.this.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra says why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_MGR_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PLAYLIST_MGR_STATUS, status.name());
                            broadcast.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, fileName);
                            Audio203061_PlaylistManager.this.sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name counts as a load error.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_PLAYLIST_MGR_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is current; with none, the error broadcast
                // carries no id.
                final Playlist p = getCurrentPlaylist();
                Playlist ep = null;
                String playlistId = null;

                if (p != null) {
                    playlistId = p.id;

                    // Each extra is used as the id of a string-array resource; a missing extra
                    // gives 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_MGR_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_MGR_TITLES_RES_ID, 0);
                    final int descrsResourceId = intent.getIntExtra(EXTRA_PLAYLIST_MGR_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_MGR_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MGR_FILENAME);
                    // "".equals(null) is false, so a missing file name still passes this test;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveIt = ! "".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_PLAYLIST_MGR_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the work without touching
                    // resources.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descrsResourceId);
                                final String[] types = resources.getStringArray(typesResourceId);

                                expandTask.description = p.description;
                                expandTask.category = p.category;
                                expandTask.creator = p.creator;
                                // The expanded playlist keeps the source's description, category,
                                // creator and artwork.
                                expandTask.artwork = p.artwork;

                                // Expansion runs synchronously on this worker thread, so a cancel
                                // from onStartCommand can only be seen through isCancelled
                                // afterwards.
                                ep = expandTask.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a successfully built playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (ep != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (ep != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_MGR_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as current before
                            // receivers are told its id.
                            currentPlaylist = ep;
                            broadcast.putExtra(EXTRA_PLAYLIST_MGR_PLAYLIST_ID, ep.id);
                            Audio203061_PlaylistManager.this.sendBroadcast(broadcast);
                        }
                        // if save requested, save
                        if (saveIt) {
                            // Runs after the EXPANDED broadcast, so the final stored status
                            // becomes SAVED or ERROR_SAVING.
                            savePlaylist(ep, fileName);
                        }
                    } else {
                        // expand failed
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // expand failed
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_MGR_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // A null playlist or file name is handled inside savePlaylist as ERROR_SAVING.
                final Playlist p = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MGR_FILENAME);

                savePlaylist(p, fileName);
            } else if (ACTION_PLAYLIST_MGR_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    /*
     * onStartCommand is called for every intent received;
     * a CANCEL request flags the current work as cancelled, aborts the running tasks and stops the service
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for every start, before the intent is queued, so a cancel
        // reaches tasks the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_MGR_CANCEL.equals(action)) {
                // cancel requested
                cancelled = true;
                if (fileTask != null) {
                    fileTask.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the tasks again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
