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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio203082_PlaylistManager extends IntentService {

  /**
   * Mirrored into SharedPreferences by setStatus, so the static getters can read the last state
   * without a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore storage;
  /**
   * Shared by all requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  public Audio203082_PlaylistManager() {
    super("Audio203082_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the header reads without cancel or failure and its age is within maxAge;
   * maxAge of 0 or less skips the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    this.storage = new Playlist.PlaylistStore();
    if (this.storage != null) {
      try {
        // Taken before the header read, so the read's own duration is not added to the age.
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        // On cancel no status is set here, so the caller's LOADING stays in place; a failure sets
        // ERROR_LOADING. Both return null.
        if (storage.isCancelled() == false && storage.hasFailed() == false) {
          long age = now - storage.timestamp;
          // A timestamp in the future gives a negative age, which counts as stale. With the
          // default 86,400,000 ms, a header 25 hours old is STALE.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            result = storage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (storage.isCancelled() == false) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
   * the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.privinor.allmrbigsongs.Audio203082.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(name);
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
   * early, so the error path runs only on failure.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistStore(playlist);
      if (this.storage != null) {
        try {
          this.storage.save(this, filename);
          if (this.storage.isCancelled() || this.storage.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
          }
          setStatus(PlaylistStatus.SAVED);
          // Broadcast information about the audio playlist saved.
          Intent broadcast = new Intent();
          broadcast.setAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so getStatus sees the new value before any broadcast that
   * follows.
   */
  private void setStatus(PlaylistStatus value) {
    this.status = value;
    SharedPreferences prefs = this.getSharedPreferences("com.privinor.allmrbigsongs.Audio203082.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the current field, so setStatus must run before this call.
   * FILENAME and PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String filename, String id) {
    // Broadcast information about the error.
    Intent broadcast = new Intent();
    broadcast.setAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }


  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override public void onCreate() {
    super.onCreate();
  }

  @Override public void onDestroy() {
    // Abort a running storage operation, unless a save is in progress.
    if (this.status != PlaylistStatus.SAVING && this.storage != null
    && (this.storage.isLoading() || this.storage.isSaving())) {
      this.storage.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
    }
    // The expander is cancelled even while a save is in progress.
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(Intent)}.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
        // Defaults to 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms. Pass 0 or less to accept any
        // age.
        final long maxAge = intent.getLongExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
        // Validate that there is a valid filename to load from.
        if (filename != null && !"".equals(filename)) {
          final Playlist data = loadPlaylist(filename, maxAge);
          // Loading counts as cancelled if the service, the storage or the expander was cancelled.
          boolean cancelled = (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())));
          // PLAYLIST_NOT_LOADED carries whatever loadPlaylist left: NOT_FOUND, STALE
          // or ERROR_LOADING.
          if (cancelled || data == null) {
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            } else {
              // Broadcast information about the failure to load audio.
              Intent broadcast = new Intent();
              broadcast.setAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          } else if (data != null) {
            // Broadcast information about the audio playlist loaded.
            Intent broadcast = new Intent();
            broadcast.setAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Status stays FRESH from loadPlaylist. The playlist is stored before the broadcast so
            // receivers can read it.
            currentPlaylist = data;
            broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken once, so a later change to currentPlaylist does not affect this request.
        final Playlist template = currentPlaylist;
        if (template != null) {
          final String templateId = template.id;
          // All four resource IDs must be supplied; 0 is not a valid resource ID, so
          // getStringArray throws Resources.NotFoundException.
          final int filesId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
          // An empty filename disables the save; a null one passes here, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist data = null;
          final boolean cancelledBefore = this.cancelled;
          if (cancelledBefore) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
          } else if (template != null) {
            Resources res = getResources();
            if (res != null) {
              // Create the expander and remember it, as we have to provide a cancel handler.
              this.expander = new Playlist.PlaylistExpander(template.id, template.title);
              if (this.expander != null) {
                // Load the resources from the designated IDs.
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] types = res.getStringArray(typesId);
                // Copy the template details to the expander.
                this.expander.description = template.description;
                this.expander.category = template.category;
                this.expander.creator = template.creator;
                this.expander.artwork = template.artwork;
                // Begin expanding.
                data = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // A cancelled expander wins even when expand() returned data.
          boolean cancelled = (this.expander != null && expander.isCancelled());
          if (!cancelledBefore && (cancelled || data == null)) {
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, templateId);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, templateId);
            }
          } else if (data != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Broadcast information about the audio playlist expanded.
            Intent broadcast = new Intent();
            broadcast.setAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get EXPANDED before any SAVING or SAVED status from the save below.
            currentPlaylist = data;
            broadcast.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", data.id);
            sendBroadcast(broadcast);
            // Save the playlist, if required and a filename is supplied.
            if (saveAfterExpanding) {
              savePlaylist(data, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.SAVE".equals(action)) {
        // With no current playlist this ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME"));
      } else if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread. onHandleIntent takes queued requests one at a time, so a queued
   * CANCEL would wait behind the running request.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.storage != null) {
        storage.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
      }
      if (this.expander != null) {
        expander.cancel();
      }
      // onDestroy then aborts any storage read or write, except during a save.
      this.stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
