/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Outcomes are reported in two ways: a status persisted to SharedPreferences, which any component
 * can poll through the static getters, and broadcasts. The static current playlist links the
 * actions: LOAD sets it on success, EXPAND reads it and replaces it with the expanded result, and
 * SAVE writes it to a file. CANCEL is intercepted in onStartCommand on the main thread, which
 * flags the request and aborts the live store or expander. onHandleIntent checks those flags after
 * its work returns.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203080_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each service instance, which stops once its queue empties,
     * and activities can reach it through getCurrentPlaylist or replace it through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status given to setStatus; volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, and volatile so onStartCommand and onDestroy on the main
     * thread see the store the worker is using and can abort it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Replaced by every EXPAND; kept in a field so a cancel arriving mid-expansion can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    public Audio203080_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super( "Audio203080_PlaylistManager" );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( final Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running; with no STATUS key it returns UNKNOWN, and a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must name the same preferences file that setStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.privinor.allmrbigsongs.Audio203080.PlaylistManager", Context.MODE_PRIVATE );
        if ( null != prefs )
        {
            if ( prefs.contains( "STATUS" ) )
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }

    /**
     * Gets a value indicating whether a playlist is currently expanding.
     *
     * @return A value indicating whether a playlist is currently expanding.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether a playlist is currently loading or expanding.
     *
     * @return A value indicating whether a playlist is currently loading or expanding.
     */
    static boolean isLoading( ContextWrapper context )
    {
        // EXPANDING counts as both loading and saving, so callers waiting on either one also wait
        // out an expansion.
        final PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether a playlist is currently saving or expanding.
     *
     * @return A value indicating whether a playlist is currently saving or expanding.
     */
    static boolean isSaving( ContextWrapper context )
    {
        final PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish even when the service is destroyed; the expander
        // below is cancelled whatever the status.
        if ( this.status != PlaylistStatus.SAVING )
        {
            // Cancel all in-progress store-data or load-data operations.
            if ( null != playlistStore && ( playlistStore.isLoading() || playlistStore.isSaving() ) )
            {
                // Aborting is done by setting the store's abortMode field rather than calling a
                // method.
                playlistStore.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
            }
        }
        if ( null != this.playlistExpander && ( this.playlistExpander.isPending() || this.playlistExpander.isRunning() ) )
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( null != intent )
        {
            final String action = intent.getAction();
            if ( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.LOAD".equals( action ) )
            {
                // Persisted before the extras are read, so pollers see LOADING at once, even for a
                // request that then fails.
                this.setStatus( PlaylistStatus.LOADING );
                final String fileName = intent.getStringExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME" );
                // The default maximum age is 86400000 ms, that is 24 hours; a value of 0 or less
                // turns off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( null != fileName && !"".equals( fileName ) )
                {
                    final Playlist playlist = this.loadPlaylist( fileName, maxAgeMillis );

                    // Checked after loading because onStartCommand can flag a cancel while the
                    // load runs; the expander tested here is one left by an earlier EXPAND on this
                    // instance.
                    if ( this.cancelRequested
                            || ( null != this.playlistStore && this.playlistStore.isCancelled() )
                            || ( null != this.playlistExpander && this.playlistExpander.isCancelled() ) )
                    {
                        // Overrides whatever status loadPlaylist left, so the error broadcast
                        // reports CANCELLED_LOADING.
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( fileName, null );
                    }
                    else
                    {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if ( playlist == null )
                        {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            intentLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status extra tells receivers why nothing loaded, for example
                            // STALE when the file is older than the maximum age.
                            intentLoaded.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", this.status.name() );
                            intentLoaded.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", fileName );
                            this.sendBroadcast( intentLoaded );
                        }
                        else if ( null != playlist )
                        {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            intentLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                            // Assigned before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist finds the new playlist; the LOADED broadcast
                            // carries no status extra, and FRESH is only in the preferences.
                            Audio203080_PlaylistManager.currentPlaylist = playlist;
                            intentLoaded.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", fileName );
                            this.sendBroadcast( intentLoaded );
                        }
                    }
                }
                else
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError( fileName, null );
                }
            }
            else if ( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.EXPAND".equals( action ) )
            {
                // Expansion works on the current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first; without one the request ends at the
                // ERROR_EXPANDING branch below.
                this.setStatus( PlaylistStatus.EXPANDING );
                final Playlist playlist = Audio203080_PlaylistManager.currentPlaylist;
                Playlist result = null;
                boolean savePlaylist = false; // Save afterwards if there is a filename.

                if ( playlist != null )
                {
                    // A missing resource extra gives 0, which is not a valid resource id, so the
                    // getStringArray call below throws Resources.NotFoundException.
                    final int albumIdResourceId = intent.getIntExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titleResourceId = intent.getIntExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionResourceId = intent.getIntExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int typeResourceId = intent.getIntExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String fileName = intent.getStringExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME" );
                    // A missing FILENAME is null, and null passes the empty-string test, so a save
                    // can be requested with no name; savePlaylist then reports ERROR_SAVING.
                    savePlaylist = !"".equals( fileName ) &&
                            intent.getBooleanExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    // Catches a cancel that arrived before expansion began; the status set here
                    // stops the later checks from broadcasting a second time.
                    if ( this.cancelRequested )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, playlist.id );
                    }
                    else if ( playlist != null )
                    {
                        final Resources resources = this.getResources();
                        if ( null != resources )
                        {
                            // The expander is stored in its field before expanding so that
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            this.playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                            if ( null != this.playlistExpander )
                            {
                                // The four resource arrays are passed to expand together as file
                                // ids, titles, descriptions and track types.
                                final String[] fileIds = resources.getStringArray( albumIdResourceId );
                                final String[] titles = resources.getStringArray( titleResourceId );
                                final String[] descriptions = resources.getStringArray( descriptionResourceId );
                                final String[] types = resources.getStringArray( typeResourceId );
                                // The constructor takes only the id and title, so the remaining
                                // metadata is copied from the source playlist before expanding.
                                this.playlistExpander.creator = playlist.creator;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.description = playlist.description;
                                result = this.playlistExpander.expand( fileIds, titles, descriptions, types ).build();
                            }
                        }
                    }

                    // Tested first so that a cancel already reported above is not broadcast again.
                    if ( this.status == PlaylistStatus.CANCELLED_EXPANDING )
                    {
                        // Already reported above.
                    }
                    else if ( null != this.playlistExpander && this.playlistExpander.isCancelled() )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, playlist.id );
                    }
                    else if ( null == result )
                    {
                        // An error occurred while trying to expand the playlist.
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        this.broadcastError( null, playlist.id );
                    }
                    else
                    {
                        // EXPANDED is persisted before the broadcast; an optional save afterwards
                        // moves the stored status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus( PlaylistStatus.EXPANDED );
                        if ( null != result )
                        {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            intentExpanded.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded result replaces the current playlist before receivers
                            // are told, so a later SAVE writes the expanded form.
                            Audio203080_PlaylistManager.currentPlaylist = result;
                            intentExpanded.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", result.id );
                            this.sendBroadcast( intentExpanded );
                        }
                        if ( savePlaylist )
                        {
                            // The save runs on the same worker thread after the EXPANDED broadcast
                            // has been sent.
                            this.savePlaylist( result, fileName );
                        }
                    }
                }
                else
                {
                    // With no current playlist there is neither a file name nor an id, so the
                    // error broadcast carries only the status.
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );
                }
            }
            else if ( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.SAVE".equals( action ) )
            {
                // Set here and again inside savePlaylist; with no current playlist or file name,
                // savePlaylist replaces it with ERROR_SAVING.
                this.setStatus( PlaylistStatus.SAVING );
                this.savePlaylist( Audio203080_PlaylistManager.currentPlaylist,
                        intent.getStringExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a CANCEL takes
     * effect at once instead of waiting behind queued work. The CANCEL intent is still queued by
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( null != intent )
        {
            // Intercept cancellation request.
            if ( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
            {
                this.cancelRequested = true;
                if ( null != playlistStore )
                {
                    // Unlike onDestroy, this aborts the store even during a save.
                    playlistStore.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
                }
                if ( null != playlistExpander )
                {
                    playlistExpander.cancel();
                }
                // After the stop request, onDestroy runs its own cancellation checks on the same
                // store and expander.
                this.stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Loads a playlist from a file with the specified name.
     *
     * @param fileName The name of the file.
     * @param maxAgeMillis The maximum age (in milliseconds) before loaded playlist data is considered stale.
     * @return The loaded {@link Playlist} object, or <code>null</code> if the playlist data is stale or
     *     there was an error loading it.
     */
    private Playlist loadPlaylist( final String fileName, final long maxAgeMillis )
    {
        Playlist playlist = null;

        // A new store for each load keeps no state from an earlier request and gives a cancel the
        // store that is actually in use.
        this.playlistStore = new Playlist.PlaylistStore();
        if ( null != this.playlistStore )
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the computed age.
                final long now = System.currentTimeMillis();
                this.playlistStore.load( this, fileName );
                // On cancel or error this returns null and sets a cancelled or error status.
                if ( !playlistStore.isCancelled() && !playlistStore.hasFailed() )
                {
                    // Example: with the default maximum of 86400000 ms and a timestamp 90000000 ms
                    // before now, the age exceeds the maximum, so the status is STALE and null is
                    // returned. A timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    final long actualAgeMillis = now - this.playlistStore.timestamp;
                    if ( maxAgeMillis > 0 && ( actualAgeMillis < 0 || actualAgeMillis > maxAgeMillis ) )
                    {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = this.playlistStore.toPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );
                    }
                }
                else
                {
                    // A cancelled or failed load returns null, and the status set here tells the
                    // caller which of the two happened.
                    this.setStatus( playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e )
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise never be matched.
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to the specified file.
     *
     * @param playlist The playlist to save.
     * @param fileName The name of the file where the playlist will be saved.
     */
    private void savePlaylist( final Playlist playlist, final String fileName )
    {
        // An empty or missing name or a null playlist fails at once with ERROR_SAVING, and nothing
        // is written.
        if ( null == playlist || null == fileName || "".equals( fileName ) )
        {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            this.broadcastError( fileName, null );
        }
        else
        {
            this.setStatus( PlaylistStatus.SAVING );

            boolean saved = false;
            // The field is replaced so that a cancel during this save aborts this store.
            this.playlistStore = new Playlist.PlaylistStore( playlist );
            if ( null != this.playlistStore )
            {
                try
                {
                    this.playlistStore.save( this, fileName );
                    // A cancelled save is reported as ERROR_SAVING; saving has no cancelled status
                    // of its own.
                    if ( this.playlistStore.isCancelled() || this.playlistStore.hasFailed() )
                    {
                        this.setStatus( PlaylistStatus.ERROR_SAVING );
                        this.broadcastError( fileName, null );
                        // Returning here skips the check at the end, so the error is broadcast
                        // only once.
                        return;
                    }
                    this.setStatus( PlaylistStatus.SAVED );

                    final Intent intentSaved = new Intent();
                    intentSaved.setAction( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    intentSaved.addCategory( Intent.CATEGORY_DEFAULT );
                    intentSaved.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", fileName );
                    this.sendBroadcast( intentSaved );
                    saved = true;
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }

            // Bail out if an error occurred.
            if ( !saved )
            {
                // Reached only when save threw an IOException, since every other failure has
                // already returned.
                this.setStatus( PlaylistStatus.ERROR_SAVING );
                this.broadcastError( fileName, null );
            }
        }
    }

    /**
     * Saves for later retrieval the current status of the playlist manager.
     *
     * @param status A {@link PlaylistStatus} value indicating the
     * current playlist status.
     */
    private void setStatus( final PlaylistStatus status )
    {
        // The field is updated first for broadcastError and onDestroy. commit() then writes the
        // preferences synchronously, so getStatus in another component sees the new value once
        // this returns.
        this.status = status;
        // Save the status in persistent storage.
        final SharedPreferences prefs = this.getSharedPreferences( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager", Context.MODE_PRIVATE );
        if ( null != prefs )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( null != editor )
            {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message to any interested listeners.
     * @param fileName The name of the file related to the error.
     * @param playlistId The playlist ID.
     */
    private void broadcastError( final String fileName, final String playlistId )
    {
        // The status extra comes from the field, so every caller sets the status before calling
        // this method; the file name and playlist id extras are added only when they are non-null.
        final Intent intentError = new Intent();
        intentError.setAction( "com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.ERROR" );
        intentError.addCategory( Intent.CATEGORY_DEFAULT );
        intentError.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", this.status.name() );
        if ( null != fileName )
        {
            intentError.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", fileName );
        }
        if ( null != playlistId )
        {
            intentError.putExtra( "com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        this.sendBroadcast( intentError );
    }
}
