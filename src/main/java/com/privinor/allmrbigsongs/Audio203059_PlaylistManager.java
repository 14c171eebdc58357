/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying CATEGORY_DEFAULT. Progress is kept twice: in
 * the volatile status field, and as the "STATUS" string in the shared preferences file named by
 * SETTINGS_KEY_PREFIX, so the static helpers can read it from any context. The static
 * currentPlaylist links the actions: a load sets it, an expand reads it and replaces it with the
 * expanded result, and a save writes it out. A cancel request is handled in onStartCommand on the
 * main thread, which flags cancellation, aborts the active store and expander through the volatile
 * fields, and stops the service.
 */
package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203059_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched in onHandleIntent; ACTION_CANCEL_PLAYLIST_TASK is acted on in
	 * onStartCommand instead, so it can reach a task already in progress.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_TASK = "com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.CANCEL";

	/**
	 * Serves as the shared preferences file name for the persisted status and as the base of every
	 * broadcast action below.
	 */
	public static final String SETTINGS_KEY_PREFIX = "com.privinor.allmrbigsongs.Audio203059.PlaylistManager";

	private static final String EXTRA_KEY_PREFIX = "com.privinor.allmrbigsongs.PlaylistManager.extra";

	public static final String EXTRA_PLAYLIST_FILE_NAME = EXTRA_KEY_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =  EXTRA_KEY_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + ".SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + ".PLAYLIST_ID";

	public static final String BROADCAST_KEY_PREFIX = SETTINGS_KEY_PREFIX + ".broadcast"; 
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_KEY_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_KEY_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_KEY_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_KEY_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_KEY_PREFIX + ".ERROR";

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name, and onDestroy reads it to decide whether to abort the store.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and stays reachable through
	 * getCurrentPlaylist between separate intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to abort or cancel.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio203059_PlaylistManager() {
		super("Audio203059_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio203059_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers get an answer even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio203059_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio203059_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio203059_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SETTINGS_KEY_PREFIX, MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio203059_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call made after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String statusName = status.name(); 
		SharedPreferences sp = getSharedPreferences(SETTINGS_KEY_PREFIX, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("STATUS", statusName);
				spe.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when the stored one is fresh. Example: with maxAgeMillis 86,400,000
	 * and a timestamp 90,000,000 ms before now, the age exceeds the limit, so the status becomes
	 * STALE and null is returned. A cancelled load sets no status here, leaving LOADING in place.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so a cancel request or onDestroy can set its abort mode while the load
		// runs.
		store = new Playlist.PlaylistStore();
		if(store != null) {
			try {
				// Captured before the load, so the time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if(!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// A negative age, meaning a timestamp in the future, counts as stale unless
					// the age check is off.
					if(maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null source, a null file name or an empty one by falling through to the
	 * ERROR_SAVING broadcast at the end; an IOException from the store takes the same path.
	 */
	private void savePlaylist(Playlist source, String fileName) {
		if(source != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(source);
			if(store == null) {
				return;
			}
			try {
				store.save(this, fileName);
				if(store.isCancelled() || store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					return;
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio203059_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio203059_PlaylistManager.EXTRA_PLAYLIST_FILE_NAME, fileName);
				sendBroadcast(intent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sends the current status name so receivers can tell which stage failed; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio203059_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio203059_PlaylistManager.EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(Audio203059_PlaylistManager.EXTRA_PLAYLIST_FILE_NAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(Audio203059_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Leaves the store running when a save is in progress, so the file write can finish; loads
		// are aborted. A running or pending expander is cancelled either way.
		if(status != PlaylistStatus.SAVING) {
			if(store != null && (store.isLoading() || store.isSaving())) {
				store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// value used to determine if successfully expanded playlist should be saved
		boolean shouldSavePlaylist = false;
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
				// If the intent gives no age, the default is 24 hours, that is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancellation sources turns the result into
					// CANCELLED_LOADING, even if a playlist was built.
					if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if(playlist != null) {
							if(playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								Audio203059_PlaylistManager.setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status says why nothing loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio203059_PlaylistManager.getCurrentPlaylist(), fileName);
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Playlist id, kept so that it can be included in any error broadcast resulting from the expansion
				String source = null;
				// name of file where playlist should be saved, if successfully expanded and marked as should be saved
				String expandedPlaylistFileName = null;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = Audio203059_PlaylistManager.getCurrentPlaylist();
				if(playlistToExpand != null) {
					source = playlistToExpand.id;
					// A missing resource id extra becomes 0, which getStringArray below rejects
					// with Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(Audio203059_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(Audio203059_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(Audio203059_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(Audio203059_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedPlaylistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
					// An empty file name turns saving off; a missing one still enables it, and
					// savePlaylist then reports ERROR_SAVING.
					shouldSavePlaylist = !"".equals(expandedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any work starts, so a cancel that arrived earlier skips the
					// expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source);
						return;
					}
					else if(playlistToExpand != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field so onStartCommand can cancel it; the source
							// playlist's id, title, creator, description, artwork and category
							// carry over to the result.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								expander.creator = playlistToExpand.creator;
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.category = playlistToExpand.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
						}
					}

					// Cancellation takes precedence over a playlist that was built anyway.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and it is the playlist that gets saved below.
							Audio203059_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if(shouldSavePlaylist) {
							savePlaylist(playlist, expandedPlaylistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source);
					}
				}
				else {
					// Without a current playlist there is no id to report, so the error broadcast
					// carries none.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, which lets a
	 * cancel reach the store or expander while the worker thread is busy; stopSelf then leads to
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(Audio203059_PlaylistManager.ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
				cancelled = true;
				if(store != null) {
					store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
