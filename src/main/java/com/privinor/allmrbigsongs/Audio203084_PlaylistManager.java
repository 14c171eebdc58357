/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * announces each outcome with a broadcast, and saves a status string in SharedPreferences that
 * other components read through the static status getters. A successful load or expand stores its
 * result in the static currentPlaylist, and save and expand both work from that field, so one of
 * them must succeed before a save or expand has anything to use. A cancel request is handled on
 * the main thread in onStartCommand: it sets a flag, aborts the active loader or expander, and
 * stops the service. onDestroy also aborts unfinished work, unless a save is in progress.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio203084_PlaylistManager extends IntentService
    {
    // ..intents
        public static final String ACTION_LOAD = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.LOAD";
        /**
         * onHandleIntent chooses its branch from these actions; ACTION_CANCEL does its work in
         * onStartCommand and is ignored when it reaches the worker.
         */
        public static final String ACTION_SAVE = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.SAVE";
        public static final String ACTION_EXPAND = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.EXPAND";
        public static final String ACTION_CANCEL = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.CANCEL";
            
    // ..broadcasts
        public static final String BROADCAST_PLAYLIST_LOADED = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_LOADED";
        /**
         * Every broadcast carries CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry EXTRA_STATUS
         * so receivers can tell which outcome occurred.
         */
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_ERROR = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.ERROR";
            
    // ..extras
        public static final String EXTRA_FILENAME = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME";
        /**
         * A value of zero or less turns off the age check in loadPlaylist.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
        /**
         * These four resource IDs name the string arrays read by ACTION_EXPAND; a missing extra
         * reads as 0.
         */
        public static final String EXTRA_FILES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String EXTRA_PLAYLIST_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Honoured only when EXTRA_FILENAME is not the empty string.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String EXTRA_STATUS = "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS";

        /**
         * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before it is widened to
         * long.
         */
        public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours
            
        /**
         * Name of the private SharedPreferences file that holds KEY_STATUS, so status can be read
         * without a reference to the service.
         */
        public static final String SHARED_PREFERENCES_PREFIX = "com.privinor.allmrbigsongs.Audio203084.PlaylistManager";
    // ..preference keys & values
        public static final String KEY_STATUS = "STATUS";
    
    // ます..fields
        
        private static Playlist  currentPlaylist;

        /**
         * A new store is created for each load or save; the field is volatile so onStartCommand
         * and onDestroy on the main thread see the one currently in use.
         */
        private volatile Playlist.PlaylistStore  loader;
        private volatile Playlist.PlaylistExpander  expander;
        /**
         * Set to true only in onStartCommand and never cleared in this class.
         */
        private volatile boolean  cancelled;
        /**
         * Mirrored into preferences by setStatus; broadcastError reads this field, so callers set
         * the status before they broadcast.
         */
        private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..ctor() methods
    public Audio203084_PlaylistManager()
        {
        // IntentService uses this string to name its worker thread.
        super("Audio203084_PlaylistManager");
        }
        
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..public methods

    static Playlist  getCurrentPlaylist()
        {
        // Static, so it is shared across the process; it stays null until a load or expand
        // succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
        }  // Audio203084_PlaylistManager.getCurrentPlaylist() ##end##

    /**
     * Updates the in-memory field first, then persists the enum name so the static getters report
     * the same value.
     */
    private void  setStatus(PlaylistStatus newStatus)
        {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_PREFIX,MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
                {
                prefsEditor.putString(KEY_STATUS,newStatus.name());
                // commit() writes synchronously, so a reader that checks right after this call
                // sees the new value; this method runs on the worker thread for the request
                // handlers.
                prefsEditor.commit();
                }
            }
        }  // Audio203084_PlaylistManager.setStatus() ##end##
        
    /**
     * Reads only the persisted value, not the instance field, so it works from any component that
     * has a Context; it returns UNKNOWN when the key is absent.
     */
    static PlaylistStatus  getStatus(ContextWrapper context)
        {
        PlaylistStatus getStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_PREFIX,MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS)))
            {
            // The stored string is an enum name written by setStatus, so valueOf maps it back to
            // the matching constant.
            getStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
            }
            
        return getStatus;
        }  // Audio203084_PlaylistManager.getStatus() ##end##

    /**
     * Returns the stored playlist only when it is fresh, and sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING to match, ERROR_LOADING also when the store fails without an exception. If the
     * store is cancelled, it returns null and leaves the status as the caller set it.
     */
    private Playlist  loadPlaylist(String filename,long maxAge)
        {
        Playlist loadedPlaylist = null;
        
            // Stored in the field so a cancel or onDestroy can abort this load while it runs.
            loader = new Playlist.PlaylistStore();
            if (loader != null)
                {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the reverse order the code would not compile.
                try
                    {
                    // The time is taken before the read, so a slow load does not add to the
                    // measured age.
                    long now = System.currentTimeMillis();
                    loader.load(this,filename);
                    
                    if (!loader.isCancelled())
                        {
                        if (!loader.hasFailed())
                            {
                            // Example: with a stored timestamp 3,600,000 ms before now, age =
                            // 3,600,000 (one hour), which is within the default 86,400,000, so the
                            // playlist counts as fresh; a timestamp later than now gives a
                            // negative age and counts as stale unless maxAge <= 0.
                            long age = now - loader.timestamp;
                            if ((maxAge <= 0)
                            || ((age >= 0) && (age <= maxAge)))
                                {
                                loadedPlaylist = loader.toPlaylist(this);

                                setStatus(PlaylistStatus.FRESH);
                                }
                            else
                                {
                                // ..playlist found, but age not ok
                                loadedPlaylist = null;
                                setStatus(PlaylistStatus.STALE);
                                }
                            }
                        else
                            {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                        }
                    }
                catch (final FileNotFoundException e)
                    {
                    // ..playlist not found
                    setStatus(PlaylistStatus.NOT_FOUND);
                    }

                catch (final IOException e)
                    {
                    e.printStackTrace();
                    
                    // ..error loading playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                
        return loadedPlaylist;
        }  // Audio203084_PlaylistManager.loadPlaylist() ##end##

    /**
     * A null playlist, or a null or empty filename, skips the store and goes straight to the
     * ERROR_SAVING path at the end.
     */
    private void  savePlaylist(Playlist playlist,String filename)
        {
        boolean playlistSaved = false;
        
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
            {
            // While status is SAVING, onDestroy leaves the loader running and isSavingOrExpanding
            // reports true.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null)
                {
                try
                    {
                    loader.save(this,filename);
                    // The early return keeps the fallback below from reporting the same error a
                    // second time.
                    if (loader.isCancelled() || loader.hasFailed())
                        {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename,null);
                        return;
                        }

                    // SAVED and its broadcast happen only when save() returns without throwing, being
                    // cancelled or failing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    sendBroadcast(broadcastIntent);

                    // Only this assignment avoids the fallback; any IOException leaves it false.
                    playlistSaved = true;
                    }
                catch (final IOException e)
                    {
                    e.printStackTrace();
                    }
                }
            }
            
        if (!playlistSaved)
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            }
        }  // Audio203084_PlaylistManager.savePlaylist() ##end##
        
    /**
     * The receiver learns the failure kind from EXTRA_STATUS, which is the current status field;
     * the filename and playlist ID are added only when they are not null.
     */
    private void  broadcastError(String filename,String playlistID)
        {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
            { broadcastIntent.putExtra(EXTRA_FILENAME,filename); }
        if (playlistID != null)
            { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID); }
        sendBroadcast(broadcastIntent);
        }  // Audio203084_PlaylistManager.broadcastError() ##end##

    /**
     * These three checks read the persisted status, so an activity can poll progress without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper context)
        {
        PlaylistStatus getStatus = getStatus(context);
        
        return (getStatus == PlaylistStatus.EXPANDING);
        }  // Audio203084_PlaylistManager.isExpanding() ##end##
        
    static boolean isLoadingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus getStatus = getStatus(context);
        
        return ((getStatus == PlaylistStatus.LOADING) || (getStatus == PlaylistStatus.EXPANDING));
        }  // Audio203084_PlaylistManager.isLoadingOrExpanding() ##end##
        
    static boolean isSavingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus getStatus = getStatus(context);
        
        return ((getStatus == PlaylistStatus.SAVING) || (getStatus == PlaylistStatus.EXPANDING));
        }  // Audio203084_PlaylistManager.isSavingOrExpanding() ##end##
    
    /**
     * Lets other code replace the playlist that ACTION_SAVE and ACTION_EXPAND work on.
     */
    static void  setCurrentPlaylist(Playlist newCurrentPlaylist)
        {
        currentPlaylist = newCurrentPlaylist;
        }  // Audio203084_PlaylistManager.setCurrentPlaylist() ##end##
        
    ///////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////
    // ます..Service overrides

    @Override
    public void  onCreate()
        {
        super.onCreate();
        } // Audio203084_PlaylistManager.onCreate() ##end##
        
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..IntentService overrides

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself, so
     * you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void  onHandleIntent(Intent intent)
        {
        Playlist playlist;
        
        if (intent != null)
            {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
                {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the 24-hour default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);

                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                if ((filename != null) && (!"".equals(filename)))
                    {
                    playlist = loadPlaylist(filename,maxAge);
                    // A load counts as cancelled if the service flag is set, or if the loader or a
                    // leftover expander reports cancellation; in that case the result is discarded
                    // even if it loaded.
                    if ((!cancelled)
                    && ((loader == null) || (!loader.isCancelled()))
                    && ((expander == null) || (!expander.isCancelled())))
                        {
                        if (playlist != null)
                            {
                            // ..playlist fresh
                            
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a fresh load; stale, missing and
                            // failed loads leave the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            sendBroadcast(broadcastIntent);
                            }
                        else
                            {
                            // ..playlist stale/not found/error loading
                            
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            sendBroadcast(broadcastIntent);
                            }
                        }
                    else
                        {
                        // ..cancelled
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        // The error broadcast carries CANCELLED_LOADING together with the
                        // filename.
                        broadcastError(filename,null);
                        }
                    }
                else
                    {
                    // ..no filename given
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    // Here filename is null or empty, so EXTRA_FILENAME is added only when it is
                    // the empty string.
                    broadcastError(filename,null);
                    }
                }
            else if (ACTION_SAVE.equals(action))
                {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
                }
            else if (ACTION_EXPAND.equals(action))
                {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, so the whole expand works on one snapshot
                // even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio203084_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                    {
                    playlist = null;
                    // Captured before expanding so later error broadcasts carry the ID of the
                    // source playlist.
                    String playlistID = currentPlaylist.id;
                    final int  filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int  titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int  descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int  trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the extra says; filename "list"
                    // with the extra true gives true; a null filename also passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    
                    // A cancel that arrived before this point skips the resource reads and the
                    // expansion.
                    if (cancelled)
                        {
                        // ..cancelled
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null,currentPlaylist.id);
                        }
                    else
                        {
                        Resources appResources = getResources();
                        if (appResources != null)
                            {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.title);
                            if (expander != null)
                                {
                                final String[] files = appResources.getStringArray(filesResID);
                                final String[] titles = appResources.getStringArray(titlesResID);
                                final String[] descriptions = appResources.getStringArray(descriptionsResID);
                                final String[] trackTypes = appResources.getStringArray(trackTypesResID);

                                // The new expander copies the source playlist's metadata so the
                                // expanded playlist keeps it.
                                expander.creator = currentPlaylist.creator;
                                expander.category = currentPlaylist.category;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;

                                // expand() takes the four parallel arrays; build() produces the
                                // playlist that replaces currentPlaylist below.
                                playlist = expander.expand(files,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                        
                    // The cancellation at the start was already broadcast, so nothing more is
                    // sent.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                        {
                        // ..cancellation already reported
                        }
                    else if ((expander != null) && (expander.isCancelled()))
                        {
                        // ..cancelled

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // The expander was cancelled during expand(), so the result is discarded
                        // and currentPlaylist stays unchanged.
                        broadcastError(null,playlistID);
                        }
                    else if (playlist != null)
                        {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                            {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // the broadcast is sent, so receivers can read it at once.
                            Audio203084_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            sendBroadcast(broadcastIntent);
                            }

                        // The save is reported separately by savePlaylist, through PLAYLIST_SAVED
                        // or an error broadcast.
                        if (saveAfterExpanding)
                            { savePlaylist(playlist,filename); }
                        }
                    else
                        {
                        // Reached when getResources() returned null or the expander yielded no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null,playlistID);
                        }
                    }
                else
                    {
                    // ..no playlist to expand
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Sends neither a filename nor a playlist ID, because there is no source
                    // playlist.
                    broadcastError(null,null);
                    }
                }
            else if (ACTION_CANCEL.equals(action))
                {
                //.. handled in onStartCommand()
                }
            }
        }  // Audio203084_PlaylistManager.onHandleIntent() ##end##
        
    @Override
    public int  onStartCommand(Intent intent,int flags,int startID)
        {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect during
        // the current job instead of waiting in the queue behind it.
        if (intent != null)
            {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
                {
                // Sets the flag checked after a load and before an expand, aborts the loader,
                // cancels the expander, then calls stopSelf(); IntentService quits its worker
                // looper on destroy, so queued requests that have not started are dropped.
                cancelled = true;

                if (loader != null)
                    {
                    loader.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
                    }

                if (expander != null)
                    {
                    expander.cancel();
                    }
                    
                // ..cancel service
                stopSelf();
                }
            }
            
        // Also queues the cancel intent for onHandleIntent, which ignores it.
        return super.onStartCommand(intent,flags,startID);
        } // Audio203084_PlaylistManager.onStartCommand() ##end##

    /**
     * Aborts a loader that is still loading or saving, unless status is SAVING, so a save request
     * is not aborted; a running or pending expander is always cancelled.
     */
    @Override
    public void  onDestroy()
        {
        // ..abort playlist loader unless saving
        if ((status != PlaylistStatus.SAVING)
        && (loader != null)
            && ((loader.isLoading())
                ||  (loader.isSaving())))
            {
            loader.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
            }
            
        // ..cancel playlist expander if playlist expanding
        if ((expander != null)
            && ((expander.isRunning())
                ||  (expander.isPending())))
            {
            expander.cancel();
            }

        super.onDestroy();
        } // Audio203084_PlaylistManager.onDestroy() ##end##

    ///////////////////////////////////////////////////////////////////////////
    }  // Audio203084_PlaylistManager definition ##end##
