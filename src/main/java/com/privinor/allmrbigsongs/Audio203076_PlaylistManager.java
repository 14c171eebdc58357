/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. onHandleIntent
 * picks the work by intent action, and queued intents are handled one at a time. The result lives
 * in the static currentPlaylist. EXPAND and SAVE act on whatever that field holds, so a successful
 * LOAD or a setPlaylist call must come before them. Each step is written to a private
 * SharedPreferences "STATUS" key, which the static query helpers read, and each outcome goes out
 * as a broadcast. CANCEL is acted on in onStartCommand on the main thread, where it aborts the
 * store or expander that the worker is using.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio203076_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist stays in memory after this IntentService stops itself. This lets
	 * getPlaylist callers and later EXPAND or SAVE intents see it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them and set abort flags from the main thread.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus value so broadcastError and onDestroy can read it without going
	 * to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio203076_PlaylistManager() {
		super("Audio203076_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. A cancelled
	 * read raises no exception, so the status stays LOADING; a failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filePathname, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// The store is put in the field before load starts, so a CANCEL or onDestroy on the main
		// thread can set its abortMode while the load is running.
		fileStore = new Playlist.PlaylistStore();
		if (fileStore != null) {
			try { 
	            // Read playlist from file
	            // But first check if file is older than max age
	            long currentMillisecs = System.currentTimeMillis();
	            fileStore.load(this, filePathname);
	            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {     // if not cancelled
		            long playlistAgeMillisecs = currentMillisecs - fileStore.timestamp;
		            // A maxAge of zero or less turns the age check off. A timestamp in the future
		            // gives a negative age, which counts as STALE. With the default 86,400,000 ms,
		            // a file saved 2 hours earlier (7,200,000 ms) is FRESH and one saved 25 hours
		            // earlier is STALE.
		            if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
			            playlist = fileStore.toPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
		            }
		            else {
			            setStatus(PlaylistStatus.STALE);
		            }
	            }
	            else if (!fileStore.isCancelled()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			}
	        catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the status field, so callers that hold no service
	 * instance still see the last status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.privinor.allmrbigsongs.Audio203076.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// Enum.valueOf needs the stored string to be an exact constant name. setStatus
				// only ever writes status.name().
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePathname) {
		boolean error = false;
		
		// A null playlist, a null path or an empty path skips the file entirely and falls through
		// to the error block below.
		if ((playlist != null) && (filePathname != null) && !"".equals(filePathname)) {

			setStatus(PlaylistStatus.SAVING);
			
			fileStore = new Playlist.PlaylistStore(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filePathname);
					// A cancelled save is reported as ERROR_SAVING, not as a separate cancelled
					// status. The early return keeps the error block below from broadcasting a
					// second time.
					if (fileStore.isCancelled() || fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filePathname, null);
						return;
					}
					setStatus(PlaylistStatus.SAVED);
	            	
					// Send broadcast triggered when playlist has been saved
					Intent i = new Intent();
					i.setAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filePathname);
					sendBroadcast(i);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		else {
			error = true;
		}
		
		// This is set both for invalid arguments and for an IOException thrown by save.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePathname, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.privinor.allmrbigsongs.Audio203076.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries the current status field, so callers must call setStatus before this to
	 * tell receivers which failure happened.
	 */
	private void broadcastError(String filePathname, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
		if (filePathname != null) {
			i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filePathname);
		}
		if (playlistId != null) {
			i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * All three helpers read the persisted status through getStatus, so they can be called from
	 * any component that has a Context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Things any service must do when it is instantiated.  
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any reading or expanding still in progress so as
		// not to waste CPU and memory resources
		if (status != PlaylistStatus.SAVING) {
			if ((fileStore != null) && (fileStore.isLoading() || fileStore.isSaving())) {
				fileStore.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePathname = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);
				if ((filePathname != null) && !"".equals(filePathname)) {
					playlist = loadPlaylist(filePathname, maxAgeMillisecs);
					// A cancel can come from the flag set in onStartCommand, from the store's own
					// state or from the expander, and any one of them marks the load
					// CANCELLED_LOADING.
					if (cancelled || ((fileStore != null) && (fileStore.isCancelled())) || 
						((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePathname, null);
					}
					else if (playlist != null) {
		            	if (playlist != null) {
			            	// Send broadcast triggered when playlist has been fully loaded
			            	Intent i = new Intent();
			            	i.setAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            	i.addCategory(Intent.CATEGORY_DEFAULT);
			            	// currentPlaylist is replaced only by a fresh load. A stale, missing
			            	// or failed file leaves the previous playlist in place.
			            	currentPlaylist = playlist;
			            	i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filePathname);
			            	sendBroadcast(i);
		            	}
		            }
		            else {
		            	// Send broadcast triggered when playlist has not been able to be loaded from file
		            	Intent i = new Intent();
		            	i.setAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	i.addCategory(Intent.CATEGORY_DEFAULT);
		            	// This carries whatever status loadPlaylist() left: STALE, NOT_FOUND
		            	// or ERROR_LOADING.
		            	i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", status.name());
		            	i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filePathname);
		            	sendBroadcast(i);
		            }
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePathname, null);
				}
	        }
			else if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist already held. If none is held, it reports
				// ERROR_EXPANDING with neither a file name nor an id.
				playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The resource ids default to 0, which is never a valid resource id, so
					// callers must supply all four for getStringArray to succeed.
					final int streamsResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePathname = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null path passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					if (!"".equals(filePathname) && intent.getBooleanExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}

					// Checked before any work is done, so a CANCEL that arrives before this intent
					// is dequeued stops the expansion early.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Each expansion gets a new expander kept in the field, so
							// onStartCommand and onDestroy can cancel the one in progress.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            	if (expander != null) {
			            		String[] streams = resources.getStringArray(streamsResId);
				            	String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
		
			            		// Set all the properties of the expander equal to those of the playlist.
			            		expander.creator = playlist.creator;
			            		expander.category = playlist.category;
			            		expander.description = playlist.description;
			            		expander.artwork = playlist.artwork;
			            		
			            		// Metadata is copied first because the expander is built from only
			            		// the id and title. expand(...).build() returns a new Playlist,
			            		// which takes the place of the local reference.
			            		playlist = expander.expand(streams, titles, descriptions, trackTypes).build();
			            	}
			            	else {
			            		playlist = null;
			            	}
						}
						else {
							playlist = null;
						}
					}
					
					// The id was captured before expansion, so this error still names the playlist
					// even when playlist is now null.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
			            if (playlist != null) {
			            	setStatus(PlaylistStatus.EXPANDED);
			            	if (playlist != null) {
				            	// Send broadcast triggered when playlist has been fully expanded after loading
				            	Intent i = new Intent();
				            	i.setAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            	i.addCategory(Intent.CATEGORY_DEFAULT);
				            	// currentPlaylist is replaced before the optional save, so a later
				            	// SAVE intent also writes the expanded playlist.
				            	currentPlaylist = playlist;
				            	i.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            	sendBroadcast(i);
			            	}
			            	if (saveAfterExpanding) {
			            		// Runs on the same worker pass, so the status goes EXPANDED, then
			            		// SAVING, then SAVED or ERROR_SAVING.
			            		this.savePlaylist(playlist, filePathname);
			            	}
			            }
			            else {
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			            	broadcastError(null, playlistId);
			            }
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        }
			else if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePathname = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing path ends in ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(currentPlaylist, filePathname);
	        }
			else if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.CANCEL".equals(action)) {
				// No need to do anything here because we only get here if already
				// handled by onStartCommand()
			}
		}
        
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, so CANCEL takes effect while
		// onHandleIntent is still busy. cancelled stays true for the rest of this instance's life.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
    }

}
