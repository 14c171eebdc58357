/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, acting on one
 * static current playlist. Progress is tracked in a volatile status field and mirrored into
 * private SharedPreferences, so the static helpers can read it through any ContextWrapper.
 * onHandleIntent branches on the intent action: LOAD reads and age-checks a file through
 * Playlist.PlaylistStore, EXPAND rebuilds the current playlist from four string-array resources
 * through Playlist.PlaylistExpander and may then save it, and SAVE writes the current playlist.
 * Each outcome is announced by a broadcast. CANCEL takes effect in onStartCommand on the main
 * thread, where it flags whichever store or expander the worker is using.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203083_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; the service replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread; it holds the store of the latest load or
     * save.
     */
    private volatile Playlist.PlaylistStore playlistStore = null;
    /**
     * Shared across threads in the same way as playlistStore, and holds the expander of the latest
     * EXPAND request.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * In-memory copy of the last value passed to updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send it as an extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by onHandleIntent after a load
     * and before an expand.
     */
    private volatile boolean cancelled = false;

    public Audio203083_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio203083_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on a cancelled or failed load, a stale or missing file, or an IO error. On a
     * cancelled load the status stays at the caller's LOADING; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Cancellation is tested first so that an aborted read is not reported as
                // ERROR_LOADING; onHandleIntent later turns it into CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // the load was aborted, so don't do anything else
                    if (!playlistStore.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the default one-day limit of 86400000, a file stamped two days ago
                    // gives an age of 172800000 and is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A limit of zero or less turns the check off.
                    final long age = now - playlistStore.timestamp;
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the same preferences file and key that updateStatus writes. It returns UNKNOWN when
     * nothing has been stored yet, and Enum.valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = wrapper.getSharedPreferences("com.privinor.allmrbigsongs.Audio203083.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, an IOException, or a cancelled or failed save all
     * end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Also needed on the EXPAND path, where the status is EXPANDED at this point.
            // onDestroy does not abort a store while the status is SAVING.
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // Unlike a load, a cancelled save has no separate cancelled status and is
                    // reported as ERROR_SAVING.
                    if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                        return;
                    }

                    updateStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);

                    // Returning here skips the error status and broadcast at the end of the
                    // method.
                    return;
                } catch (final IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        // Reached when the arguments fail the check above or when save throws an IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        // The field is set first so that broadcastError, which reads it, reports the new value.
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences("com.privinor.allmrbigsongs.Audio203083.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set it with updateStatus before calling
     * this. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast the status message
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status rather than the field. The result is the last status
     * any instance wrote, and it stays stored after the service stops.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is working while the status is SAVING is left to finish; a load, or a store
        // still running from an earlier request, is told to abort.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        }
        if (playlistExpander != null) {
            // Only an expander that is still running or pending is cancelled.
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check so that isLoadingOrExpanding reports true right
                // away.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel seen here overrides the load result. A playlist that did load is
                // dropped, and currentPlaylist keeps its old value.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // Broadcast that the playlist was loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that the playlist was NOT loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so a setCurrentPlaylist call during the expand does not change
                // its source.
                final Playlist oldPlayList = currentPlaylist;
                final String expandedPlaylistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                if (oldPlayList != null) {
                    expandedPlaylistId = oldPlayList.id;
                    // Resource ids default to 0 when the extra is missing.
                    filesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                // The cancel flag is checked before any resource arrays are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlayList.id);
                    return;
                } else if (oldPlayList != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the old id and title, and the lines below copy
                        // the rest of the old playlist's metadata onto it.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlayList.id, oldPlayList.title);
                        if (playlistExpander != null) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = oldPlayList.description;
                            playlistExpander.category = oldPlayList.category;
                            playlistExpander.creator = oldPlayList.creator;
                            playlistExpander.artwork = oldPlayList.artwork;

                            newPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // Checked before the result, so a playlist from a cancelled expand is never
                // installed.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {
                        // Broadcast that the playlist was expanded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast for the same reason as in LOAD.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and it sends its own broadcast.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if ("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");

                // Saves whatever the static playlist holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled using onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives, even while the
            // worker is busy, so it can flag the store or expander currently in use.
            if ("com.privinor.allmrbigsongs.Audio203083.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, and IntentService drops any queued
                // intents that have not been handled.
                stopSelf();
            }
        }
        // The super call also queues this intent, so a CANCEL reaches onHandleIntent as well,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
