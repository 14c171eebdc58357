package com.privinor.allmrbigsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a worker thread.
 * 
 */
public class Audio203060_PlaylistManager
	extends IntentService
{

	// Broadcast actions.

	// We report success or failure.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.ERROR";
	// What we can do.
	public static final String ACTION_CANCEL = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.SAVE";
	// Optional Intent extras.
	public static final String EXTRA_FILENAME = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * If true save the expanded playlist to the filename given by EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The name of the current status.
	 */
	public static final String EXTRA_STATUS = "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS";

	// An R.array of filenames.
	public static final String EXTRA_FILES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID";
	// An R.array of titles to attach to the files.
	public static final String EXTRA_TITLES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID";
	// An R.array of descriptions to attach to the files.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// An R.array of track types.
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Both constants name the same preferences file and key, so getStoredStatus called from
	 * another component reads what setStatus wrote here.
	 */
	private static final String PREFERENCES_NAME = "com.privinor.allmrbigsongs.Audio203060.PlaylistManager";
	private static final String STATUS_PREFERENCE_NAME = "STATUS";
	/*
	 * Only the playlist status is stored in SharedPreferences, not the playlist itself, so the playlist is kept here
	 * statically.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * onStartCommand and onDestroy write these on the main thread, and onHandleIntent reads them
	 * on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus. Broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.
	 */
	public Audio203060_PlaylistManager()
	{
		// This name labels the worker thread that runs onHandleIntent.
		super("Audio203060_PlaylistManager");
	}

	/**
	 * Return the static <code>Playlist</code>.
	 * 
	 * @return The last playlist loaded, expanded or set by <code>setPlaylist(playlist)</code>.
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Return the last known state of the <code>Playlist</code>, as stored in
	 * <code>android.content.SharedPreferences</code>.
	 * 
	 * @param activity
	 * @return The last state saved by <code>PlaylistStatus</code>, or <code>PlaylistStatus.UNKNOWN</code> if status
	 *         can't be found in preferences.
	 */
	/* package */
	static PlaylistStatus getStoredStatus(final ContextWrapper activity)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences)
		{
			if (preferences.contains(STATUS_PREFERENCE_NAME))
			{
				// The stored string must be a PlaylistStatus name, because Enum.valueOf throws on
				// any other.
				ret = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Stores the playlist statically.
	 * 
	 * @param playlist
	 */
	static void setPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * @param activity
	 * @return <tt>true</tt> if the last known status was <code>PlaylistStatus.EXPANDING</code>.
	 * 
	 * @see {@link #getStoredStatus(ContextWrapper)}
	 */
	static boolean isExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus storedStatus = getStoredStatus(activity);
		return PlaylistStatus.EXPANDING == storedStatus;
	}

	/**
	 * Is the <code>Playlist</code> being loaded from disk or expanded in memory?
	 * 
	 * @param activity
	 * @return <tt>true</tt> if the last known status was <code>PlaylistStatus.LOADING</code> or
	 *         <code>PlaylistStatus.EXPANDING</code>.
	 * 
	 * @see {@link #getStoredStatus(ContextWrapper)}
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus storedStatus = getStoredStatus(activity);
		return PlaylistStatus.LOADING == storedStatus || PlaylistStatus.EXPANDING == storedStatus;
	}

	/**
	 * Is the <code>Playlist</code> being saved to disk or expanded in memory?
	 * 
	 * @param activity
	 * @return <tt>true</tt> if the last known status was <code>PlaylistStatus.SAVING</code> or
	 *         <code>PlaylistStatus.EXPANDING</code>.
	 * 
	 * @see {@link #getStoredStatus(ContextWrapper)}
	 */
	static boolean isSavingOrExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus storedStatus = getStoredStatus(activity);
		return PlaylistStatus.SAVING == storedStatus || PlaylistStatus.EXPANDING == storedStatus;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		/*
		 * If we're in the middle of a save, we need to let it complete.
		 */
		if (PlaylistStatus.SAVING != status)
		{
			if (null != store)
			{
				if (store.isLoading() || store.isSaving())
				{
					store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
				}

			}
		}
		if (null != expander)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Look at the Intent's action and arguments, decide what to do.
	 * 
	 * @see <code>android.app.IntentService</code>
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86 400 000 ms, which is 24 h. Zero or a negative
				// value turns off the staleness check in loadPlaylist.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);

				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// The user might have cancelled while we were loading.
					if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// null covers NOT_FOUND, STALE and ERROR_LOADING, the last also for a failed
						// store load. Receivers tell these apart by EXTRA_STATUS.
						if (null == playlist)
						{
							/*
							 * Specify which filename was being loaded.
							 */
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							/*
							 * They can get the failure reason from EXTRA_STATUS.
							 */
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				/*
				 * The playlist loaded earlier, to be expanded with the resource arrays given in the extras.
				 */
				final Playlist initial = currentPlaylist;
				Playlist playlist = null;

				if (null == initial)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// For the broadcast.
					final String playlistId = initial.id;

					// Each id must name a string-array resource, since the default 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int filenames_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initial.id);
						return;
					}
					else
					{
						if (null != initial)
						{
							final Resources resources = getResources();
							if (null != resources)
							{
								expander = new Playlist.PlaylistExpander(initial.id, initial.title);
								if (null != expander)
								{
									final String[] files = resources.getStringArray(filenames_id);
									final String[] titles = resources.getStringArray(titles_id);
									final String[] descriptions = resources.getStringArray(descriptions_id);
									final String[] trackTypes = resources.getStringArray(trackTypes_id);

									expander.creator = initial.creator;
									expander.category = initial.category;
									expander.description = initial.description;
									expander.artwork = initial.artwork;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The user might have cancelled while we were expanding.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null == playlist)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one only when expansion
							// succeeded.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// EXPANDED is broadcast before saving starts. The save then sends its own
						// SAVED or ERROR broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever playlist is current. No playlist, or a null or empty
				// filename, gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Handled in onStartCommand().
				 */
			}
		}
	}

	/**
	 * IntentService handles intents one at a time, so a cancel queued behind a long load would
	 * only be seen after that load ends. Here it is acted on as soon as it is delivered, on the
	 * main thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Other threads will check this one.
				 */
				cancelled = true;

				if (null != store)
				{
					store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
				}
				if (null != expander)
				{
					expander.cancel();
				}

				/*
				 * Then stop our service.
				 */
				stopSelf();
			}
		}

		// The cancel intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist to the named file and broadcast the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so onDestroy and ACTION_CANCEL can reach it.
			store = new Playlist.PlaylistStore(playlist);
			if (null != store)
			{
				try
				{
					store.save(this, filename);
					if (store.isCancelled() || store.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
						return;
					}

					// SAVED is set only after store.save returns without throwing, being cancelled or failing.
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Load the playlist from the named file, unless it is older than <code>maxAgeInMillisecs</code>.
	 * 
	 * @param filename
	 * @param maxAgeInMillisecs
	 * @return The <code>Playlist</code>, or <tt>null</tt> if loading failed, or <tt>null</tt> if user cancelled
	 *         asynchronous task.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field before loading, so a cancel that arrives mid-load can mark it.
		store = new Playlist.PlaylistStore();
		if (null != store)
		{
			try
			{
				// Taken before the load, so the time the load itself takes does not count toward
				// the file's age.
				final long millisecsThen = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed())
				{
					final long duration = millisecsThen - store.timestamp;
					// Example: with a maximum of 86 400 000 ms, a file written 90 000 000 ms
					// earlier is STALE. A negative duration, meaning a timestamp in the future, is
					// also STALE.
					if (0 < maxAgeInMillisecs && (0 > duration || duration > maxAgeInMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!store.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Write the new status into android.content.SharedPreferences.
	 * 
	 * @param playlistStatus
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString(STATUS_PREFERENCE_NAME, playlistStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows. This runs on the worker thread, so the wait does not hold up the UI.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		/*
		 * They can get the failure reason from EXTRA_STATUS as a String-encoded enum.
		 */
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			/*
			 * Specify which filename was being loaded.
			 */
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			/*
			 * Specify which playlist was being expanded.
			 */
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

}
