/*
 * Shows a list of audio tracks in a RecyclerView with a transport bar, and drives playback through
 * a bound AudioService while a bound AudioCacheService keeps download and playback state for each
 * row. The playlist is built directly from resource arrays, or, when those arrays mark it
 * expandable, it is loaded or expanded by the playlist manager service, which reports back through
 * broadcasts that PlaylistManagerReceiver applies. onStart binds both services and registers three
 * receivers; onStop unbinds and unregisters them, so every callback null-checks the service
 * fields. Shuffle and repeat modes live in one shared preference file and are pushed into both the
 * activity's playlist and the service's playlist. Track-info dialogs, per-track context actions
 * and the permission flows for system sounds pass their request between steps through the pending*
 * fields.
 */
package com.privinor.allmrbigsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the transport buttons and receives row taps and row context-menu requests from
 * PlaylistAdapter; all state is held in the instance fields declared near the end of the class.
 */
public class Audio203082 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener,
		PlaylistAdapter.TrackMenuListener
{
	/**
	 * Lowercases the type name and adds a suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reports the localized activity title as the analytics title; the type reported below is the
	 * fixed string "Audio".
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio203082_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Inflates the control bar, wires the buttons, then picks the playlist source: built at once
	 * from resources, handed to the playlist manager to load, or left to a load or expansion
	 * already in progress in the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio203082_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Passing -1 (View.NO_ID) as the inflated id leaves the root of music_controls with
			// its own layout id, which onToolbarSwatchReady later looks up as R.id.music_controls.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate()==null) stub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need a click listener.
		if (playButton==null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null) playButton.setOnClickListener(this);

		if (pauseButton==null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton!=null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton!=null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton!=null) repeatButton.setOnClickListener(this);

		// The recycler is expected to exist in audio_main; later code calls
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the field as unset; the looked-up value is later passed to AppInfo.getAppName
		// to build the fallback share text.
		if (themeColor==-1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}

		// Becomes true when a saved track-info request is restored, so loadPlaylist below is
		// called with a zero age limit instead of the one-day limit.
		boolean playlistQueued = false;

		// Each key read here is written by onSaveInstanceState under the same name; restored text
		// is also pushed to the title view at once.
		if (savedInstanceState!=null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem!=null) playlistQueued = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText!=null) setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// refreshPending gates the automatic playTrackAt(0) in refreshList and onServiceConnected;
		// each creation starts with it cleared.
		refreshPending = false;

		// When the manager is not busy, expandability is read from the track types and files
		// arrays and decides between an asynchronous load and a synchronous build.
		if (!Audio203082_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio203082_track_types,
				R.array.Audio203082_track_files);

			if (playlistExpandable)
			{
				// Expandable playlists show the refresh action; the age limit passed on is
				// 86400000 ms (24 hours) unless a track-info dialog was showing or a track-info
				// request was pending, in which case it is 0.
				needRefreshAction = true;
				// a saved playlist may be up to one day old
				loadPlaylist( !showingTrackInfo && !playlistQueued ? 86400000L : 0L );
			}
			else
			{
				// Builds the playlist synchronously from the four parallel resource arrays; the
				// playlistId string is the same one expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio203082/playlist_671587_652434_203082";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio203082_track_files,
						R.array.Audio203082_track_titles,
						R.array.Audio203082_track_descriptions,
						R.array.Audio203082_track_types);
				// Stored shuffle and repeat modes are applied before build, so the new playlist
				// starts in the user's last modes.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already loading: on a fresh start expandability is computed here,
			// while after recreation the restored flags are kept.
			if (savedInstanceState==null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio203082_track_types,
						R.array.Audio203082_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If an expansion is running, the progress action is shown now or, when the menu does
			// not exist yet, deferred through startProgressWhenReady.
			if (Audio203082_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the display rotation at creation in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the active color from the toolbar theme's text color.
		applyThemeColors(-1);
	}

	/**
	 * A top value of -1 leaves the control bar background unchanged; the bottom value goes to
	 * applyThemeColors, where -1 again means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int top,int bottom)
	{
		if (top!=-1)
		{
			toolbarColor = top;
			LinearLayout controllerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controllerLayout!=null) controllerLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(bottom);
	}

	/**
	 * Inflates the options menu, then removes the share and refresh items when their flags are
	 * off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);

		// With shareMenuVisible, share is promoted to an always-visible action with the share
		// icon; otherwise the item is removed.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem!=null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when the playlist can expand, so showRefreshAction and
		// hideRefreshAction can expand or collapse its action view; a progress request that
		// arrived before the menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes; for example, a stored REPEAT_MODE of
	 * "ALL_TRACKS" checks repeat_mode_all, and any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem!=null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu!=null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem2 = shuffleMenu.findItem(shuffleModeId);
				if (shuffleItem2!=null)
				{
					shuffleItem2.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem!=null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu!=null)
			{
				int repeatItemId;

				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatSubItem = repeatMenu.findItem(repeatItemId);
				if (repeatSubItem!=null)
				{
					repeatSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, stop, refresh, the mode submenus and goto_current_track; any case left
	 * unhandled falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Share text prefers the service's now-playing text, then adds the URI when the
				// current item is remote; for example, now-playing "Song" and a remote item give
				// the listening_to text for "Song" followed by a space and the URI.
				String shareText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// getNowPlayingText already wraps its result in the listening_to format.
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				// An empty result falls back to the listening_to text built from the app name.
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Stop is sent as an intent to the service's own class with its stop action, rather
			// than by a direct call.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The scroll position is saved first, because the expansion replaces the list and
			// refreshList restores listIndex afterwards.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Both shuffle cases leave handled false after changing the mode, so the return value
			// comes from the base class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The repeat cases change the mode only when a playlist exists; without one, nothing
			// changes and the base class decides the result.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			// Only shows a toast; it does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the track index, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as reported by canUseTelephony.
			if (ringtoneOptionEnabled && canUseTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationOptionEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmOptionEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareOptionEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the track index; an item id of -1 goes
	 * straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 first make sure system settings can be written, through the
				// settings screen if needed, and then storage permission. Group 3 later becomes
				// sound type 4, because setAsSystemSound and getSoundTypeName use 1, 2 and 4.
				case 1:
				{
					if (ringtoneOptionEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermissionAndSet(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					result = true;
					break;
				}
				case 2:
				{
					if (notificationOptionEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermissionAndSet(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					result = true;
					break;
				}
				case 3:
				{
					if (alarmOptionEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermissionAndSet(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					result = true;
					break;
				}
				// Shares one row's text, built by getNowPlayingText, or shows a toast when there
				// is no playlist or no item at that index.
				case 4:
				{
					if (shareOptionEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null)
							{
								String shareText = getNowPlayingText(item2);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
					}
					result = true;
					break;
				}
				// pendingTrackInfoItem must be set before showDialog(3), because onPrepareDialog
				// reads it to start the metadata fetch.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							item2.type.isLiveStream();
							pendingTrackInfoItem = item2;
							showDialog(3);
						}
					}
					result = true;
					break;
				}
				// Groups 11 and 12 download a non-live, downloadable track with autoplay on or
				// off, through the bound cache service or, when it is not bound, a DOWNLOAD intent
				// carrying the URI and autoplay extras.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", item2.uri);
								intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", item2.uri);
								intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				// Cancelling a download works only through the bound cache service; without it the
				// selection is still reported as handled.
				case 13:
				{
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null)
							{
								cacheService.cancelDownload(item2.uri);
							}
						}
					}
					result = true;
					break;
				}
				// Groups 14 and 15 both just play the chosen row.
				case 14:
				{
					playTrackAt(trackIndex);
					result = true;
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrackAt(trackIndex);
					result = true;
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop (17) act only when the row is the current track of the playlist
				// the service holds; resumePosition is reset and autoplay turned off before the
				// intent goes out.
				case 16:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				case 17:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				// Resets a track's position to 0: the current service track is also seeked; any
				// other track only has its saved cache progress cleared, which needs the cache
				// service.
				case 18:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean updatePosition = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
								updatePosition = true;
							}
							else
							{
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
									updatePosition = true;
								}
							}
							// The list is redrawn only if some position actually changed, so the
							// rows show the new progress.
							if (updatePosition)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					result = true;
					break;
				}
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent to AudioCacheService.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item2.uri);
							}
							else
							{
								Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while it loads; other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Both OK and cancel clear showingTrackInfo, so a recreated activity does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) creates it again and onPrepareDialog starts a new fetch;
						// if no task is running, the cancel changes nothing here.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	/**
	 * Class names of the parent screens come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One static helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean isParentReachable()
	{
		return (navigationHelper.canReachParent(this,"material"));
	}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	protected void setContentView() {setContentView(R.layout.audio_main);}

	@Override
	protected boolean isDetailActivity() {return false;}

	/**
	 * Binds both services once per start and registers receivers for playback, ringtone and
	 * playlist manager broadcasts.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting blocks a second bind while a bind is still pending; onServiceConnected
		// sets serviceBound and onStop clears both flags.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.privinor.allmrbigsongs.audio.action.START",
				null, this, AudioService.class);
			// The START intent asks for player type 0; the playerType field read above is not put
			// into it.
			intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE",0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same branch, so its unbind in onStop also depends
			// on the audio bind flags.
			bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, so they stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver,filter);
		}

		if (ringtoneReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver,filter);
		}

		if (playlistManagerReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver,filter);
		}

		// Before the service connects this only disables the seek bar; onServiceConnected calls it
		// again with the service present.
		updatePlaybackControls();
	}

	/**
	 * One file name is shared by the load, expand and save requests, so all three act on the same
	 * saved playlist.
	 */
	private static String PLAYLIST_FILENAME = "Audio203082_playlist.json";

	/**
	 * Asks the playlist manager to load the saved file; the answer arrives as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.LOAD",
			null,this,Audio203082_PlaylistManager.class);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts an asynchronous expansion in the playlist manager and shows progress until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.EXPAND",
			null,this.getApplicationContext(),Audio203082_PlaylistManager.class);

		// This expander gets only identity and modes; the manager receives the resource array ids
		// below and reads the tracks itself.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio203082/playlist_671587_652434_203082";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The playlist is handed over through a static setter on the manager, which must happen
		// before the intent is started.
		Audio203082_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",R.array.Audio203082_track_files);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio203082_track_titles);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio203082_track_descriptions);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio203082_track_types);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
		// With save-after-expanding on, the manager saves the file itself, which is why the
		// EXPANDED handler does not call savePlaylistToFile.
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

		startService(intent);

		showRefreshAction();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track-info and status fields under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only while a fetch is in progress; on restore its presence
		// also makes onCreate pass a zero age limit.
		if (pendingTrackInfoItem!=null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView!=null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);

		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}

	/**
	 * Sets retainingInstance before the base class retains state for a configuration change;
	 * onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Each pause stores the list scroll position and player state.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's private preferences; refreshList reads listIndex back.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager!=null)
		{
			// NO_POSITION, for an empty list or one where no row is fully visible, is stored as 0.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos==RecyclerView.NO_POSITION) firstPos = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPos);
					if (playlist != null)
					{
						// Player state is stored by enum name and the current track as its index,
						// which may be -1.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// moves on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist, stops background work and the blink, then unbinds services and
	 * unregisters every receiver registered in onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving, so two saves of the same file
		// do not overlap.
		if (playlistExpandable && !Audio203082_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// onServiceConnected starts the blink again after the next bind if playback is paused.
		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}

		// serviceStarting means bindService was called even if no connection arrived yet, so the
		// unbind is still needed.
		boolean bindRequested = serviceStarting;
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Both bindService calls happen in the same onStart branch, so bindRequested also covers
		// the cache connection.
		if (cacheServiceBound || bindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next updatePlaybackControls take the title from the
		// service again; both views are looked up again when needed.
		trackTitleView = null;
		progressBar = null;

		// Collapses the progress action and clears any pending request to show it.
		hideRefreshAction();
	}

	/**
	 * Asks the manager to write the current playlist to the shared file.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.action.SAVE",
				null,this,Audio203082_PlaylistManager.class);
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
		// As with expansion, the playlist is handed over through the manager's static setter
		// before the SAVE intent starts.
		Audio203082_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancels any track-info fetch and drops the service reference after the base class has torn
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask!=null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * On return to an expandable playlist, picks up what the manager finished while the activity
	 * was stopped.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdBanner.refresh();

			// EXPANDED starts a new expansion and SAVED reloads the file with the one-day limit;
			// any other status changes nothing here.
			PlaylistStatus status = Audio203082_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	private int lastRotation = -1;

	private static boolean firstLaunch = true;

	/**
	 * Routes each transport button by view id; shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each step with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view!=null)
		{
			int id = view.getId();
			if (id==R.id.play)
			{
				if (audioService!=null)
				{
					// The service receives this activity's playlist before the PLAY intent, so the
					// track index refers to it.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// Without a playlist the service is told to play index 0.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE",0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id==R.id.pause)
			{
				if (audioService!=null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id==R.id.stop)
			{
				if (audioService!=null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id==R.id.prev)
			{
				// When the service holds this playlist, previous and next go through the service;
				// otherwise only the local cursor moves and the list is redrawn to show the new
				// current row.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
						null,this,audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist!=null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id==R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null,this,audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist!=null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id==R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id==R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClicked(int trackIndex)
	{
		if (trackIndex>=0)
		{
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission; if writing is now allowed, the stored request continues to
	 * the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// The request continues only while both pending fields hold values; -1 in
					// either means it was already cleared.
					if (pendingPermissionType!=-1  && pendingPosition!=-1)
					{
						ensureStoragePermissionAndSet(pendingPermissionType,pendingPosition);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPosition = -1;
				}
				break;
		}
		// The base class sees every result, including code 50.
		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Dialog 2 is filled from the trackInfo* fields; dialog 3 starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id==2)
		{
			// Filled only while showingTrackInfo is true, which showTrackInfo sets before
			// showDialog(2).
			if (showingTrackInfo && trackInfoView!=null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView!=null)
				{
					// A null or empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a rule line and a text, shown or hidden
				// together depending on whether its string is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
					if (artistLine!=null) artistLine.setVisibility(View.GONE);
					if (artistText!=null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
					if (albumLine!=null) albumLine.setVisibility(View.GONE);
					if (albumText!=null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
					if (yearLine!=null) yearLine.setVisibility(View.GONE);
					if (yearText!=null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText!=null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only when a description is present,
						// since the other sections do not set up the scroll view here.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null)
						{
							// Posting the scroll lets it run after the scroll view has laid out
							// the new text.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText!=null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id==3)
		{
			// Picks a fetch by track kind: stream metadata for live streams, asset metadata for
			// packaged files, and file metadata for everything else.
			final AudioItem item = pendingTrackInfoItem;
			if (item!=null)
			{
				// A live stream is fetched unless its URL equals lastBadHtml; then the dialog
				// opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						TrackInfoAudioCallback callback = new TrackInfoAudioCallback(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						// showTrackInfo clears the task fields and opens dialog 2 on the handler.
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
					// Assets are opened by file descriptor under the playlist folder; folder
					// "music" and URI "a.mp3" open "music/a.mp3", while a null or empty folder
					// opens the URI as given.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String url = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String path = assetFolder!=null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// On an open failure the request is cleared and a reset runnable is
							// posted for this item.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler!=null) handler.post(new TrackInfoResetRunnable(this, item));
						}
					}
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With nothing pending, the progress dialog is removed in a post, so it runs after
				// this prepare call returns.
				if (handler!=null) handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * The request code is the action type passed by ensureStoragePermissionAndSet, so 1, 2 and 3
	 * here become sound types 1, 2 and 4.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingPosition, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingPosition, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingPosition, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, whether granted, denied or handled by
		// the base class.
		pendingPermissionType = -1;
		pendingPosition = -1;
	}

	/**
	 * Formats a track as its title with artist, album and year in parentheses, wrapped in the
	 * listening_to text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the fields present are joined with ", "; for example, title "Song" with
				// artist "A" and year "1999" but no album gives "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				// Remote tracks get the URI added after a space, so shared text can point at the
				// stream.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				// With no title the URI stands in, or an empty string when there is no URI either.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a system sound once storage permission is granted, asking for it first when needed.
	 */
	private void ensureStoragePermissionAndSet(int type, int position)
	{
		// The request is stored first, because the dialog buttons and onRequestPermissionsResult
		// complete it later.
		pendingPermissionType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, the app's explanation dialog
			// appears before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPosition = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio203082.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				// The action type doubles as the permission request code, which
				// onRequestPermissionsResult switches on.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else
		{
			// Already granted: the action runs now, with type 3 mapped to sound type 4, and the
			// pending fields are cleared.
			switch (type)
			{
				case 1:
					setAsSystemSound(position, 1);
					break;
				case 2:
					setAsSystemSound(position, 2);
					break;
				case 3:
					setAsSystemSound(position, 4);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Explains why settings access is needed, then on OK opens the system screen that grants this
	 * package settings access; onActivityResult picks the request up again.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Request code 50 is the one onActivityResult checks.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingPermissionType = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionType = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Fills the dialog fields for a live stream: the station title, plus the current song and
	 * listener and bitrate lines when metadata arrived.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// The empty metadata is compared by reference to the StreamMetadata.empty() instance,
		// which showTrackInfo passes for streams that are not fetched.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// Station title and song title are separated by a blank line, made from two
				// platform line separators.
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// streamStatus 0 reads as offline, and any other value as online.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a track-info request: clears the task fields at once, then swaps the progress
	 * dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			// The handler was created with this activity on the main thread, so the dialog work is
			// posted there.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator for the mode; SHUFFLE changes only the tint and keeps the
	 * current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode and shows the message if one is given; menu callers pass null, so
	 * no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// Choosing SHUFFLE reshuffles the local playlist each time.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		// Without a bound service, only the local playlist and the stored preference change.
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// don't shuffle the same list twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored under PLAYLIST_MODE in the file that getShuffleMode reads.
		SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Picks the repeat drawable and tint; only ONE_TRACK uses the repeat-one icon, and OFF keeps
	 * the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the mode to the service, the local playlist and the stored REPEAT_MODE preference, in
	 * that order; any of the first two may be missing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when playback is on and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and the cached file exists
	 * on disk.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		AudioCacheService service = cacheService;
		return service != null && url != null && url.length() > 0
			&& new File(service.getPath(url)).exists();
	}

	/**
	 * False for a null URL or for the URL stored in lastBadHtml; the field is volatile, so a write
	 * from another thread is seen here.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track; in both
	 * callers the argument is the playlist field itself.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist does not match, the index is moved only if it is the
				// same playlist; a different playlist returns here and the service keeps its own.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept if its item is still the playing item; otherwise
					// the playing item is searched in the new list, by item first and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports the same state as the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is kept and reused, so each message replaces the text of the same toast; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the active and inactive control colors and tints the transport views; -1 takes the
	 * active color from the toolbar theme's text color.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = color;
		}
		// Inactive starts equal to active and is replaced by the theme's secondary text color
		// whenever a toolbar theme resolves.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateModeIndicators sets their tint
		// for the stored modes.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Sends a track to SetRingtoneService as ringtone (1), notification (2) or alarm (4), after
	 * checking storage, the index and the track kind, with a toast for each refusal.
	 */
	private void setAsSystemSound(int position, int type)
	{
		// External storage must be mounted; otherwise the refusal names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					// Live streams cannot become system sounds.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
							.show();
					}
					else if (!canUseTelephony() && type == 1)
					{
						// A ringtone also needs telephony; the other two types do not.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist folder and the type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Looks up the total-time view on first use and caches it.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then starts playback only when the adapter has an item at that
	 * index and a service reference exists.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The cursor moves even when this check fails, so a click without a service still changes
		// the current row.
		if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the title view makes the next updatePlaybackControls take the title from
			// the service.
			trackTitleView = null;
			// If the connection dropped while a service reference remains, the play intent is also
			// used to bind again; otherwise the controls refresh at once.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackControls();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to display names and throws for any other value, such as 3, so
	 * callers must map action 3 to type 4 first.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText keeps the text for onSaveInstanceState; the title view is looked up once and
	 * cached.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll row and, when refreshPending is
	 * set, may start the first track.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once and afterwards only receives the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio203082));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// listIndex comes from savePlaylistPosition and defaults to 0.
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !isCurrentList): autoplay when nothing
				// plays, or when the pause belongs to another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; the playlist, service and OFF fallbacks
	 * apply only when the preference file is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True when the service holds this same playlist, whatever its playback state; many callers
	 * use it to decide whether the service controls this list.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs Settings.System.canWrite; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean canUseTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise onCreateOptionsMenu
	 * does it once the item is created.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// the menu isn't ready yet; show the progress once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action if it exists and always cancels a deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * timeBlinker is created with the activity, so the null check passes in practice.
	 */
	private void startBlinking()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/**
	 * Visibility is restored only when the time view is known, so a blink stopped mid-cycle does
	 * not leave the time hidden.
	 */
	private void stopBlinking()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and elapsed time back to zero.
	 */
	private void resetProgress()
	{
		if (progressBar == null)
		{
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes both indicators from the stored preferences.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service; everything is
	 * disabled unless the service holds this playlist.
	 */
	private void updatePlaybackControls()
	{
		// The seek bar is looked up on every call, because onStop clears the field.
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			// When the player is not prepared, only the bar is reset; the times are left as they
			// are.
			if (audioService != null && isPlaylistPlaying())
			{
				progressBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					progressBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					// A position or duration of -1 is shown as "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// While playing, progressUpdater runs every 1000 ms; it posts itself again
					// only while playback goes on.
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}
				// User drags seek the service only when it holds this playlist; the elapsed-time
				// text follows the thumb either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * These fixed switches decide behavior: progress updates on, progress logging off, now-playing
	 * text on, autostart off, which makes the setAutoPlay calls pass false.
	 */
	private static boolean isProgressUpdateEnabled()
	{
		return true;
	}

	private static boolean isProgressLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isAutoStartEnabled()
	{
		return false;
	}

	/**
	 * View references are looked up lazily and cached; onStop clears the title and seek bar
	 * references.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate sets it.
	 */
	int themeColor = -1;

	/**
	 * -1 in either field means no request; together they carry a context-menu choice through the
	 * permission dialogs, the settings screen and the permission result.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null when the menu has no refresh item or has not been created yet.
	 */
	private MenuItem refreshMenuItem;

	private Toast toast = null;

	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Set by onServiceConnected and cleared in onDestroy; it stays set after an unexpected
	 * disconnect.
	 */
	private AudioService audioService;

	protected LinearLayoutManager layoutManager;

	/**
	 * True when progress was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshPending;

	/**
	 * serviceStarting marks a pending bind and serviceBound a live connection; both are cleared in
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private boolean playlistExpandable;

	/**
	 * As initialized, only the share option appears in the track context menu; the same flags are
	 * checked again when an option is chosen.
	 */
	private boolean ringtoneOptionEnabled = false;
	private boolean notificationOptionEnabled = false;
	private boolean alarmOptionEnabled = false;
	private boolean shareOptionEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean needRefreshAction; // true when this activity is for a playlist that could expand.
	private boolean retainingInstance; // set while the instance is retained for a configuration change.

	private boolean blinkVisible = false;

	private String statusText;

	protected RecyclerView recyclerView;
	/**
	 * Replaced by playlist manager results and by the service's playlist when it is the same list.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	private CacheCheckTask cacheCheckTask;

	/**
	 * Created with the activity on the main thread; track-info results are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The running track-info fetch; it is cleared by showTrackInfo, by cancelling the progress
	 * dialog and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * These fields feed the track-info dialog and are saved in the instance state so the dialog
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds one stream URL for which the dialog opens with empty metadata instead of fetching.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The track whose info is loading; onPrepareDialog reads it when dialog 3 is shown.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Connects this activity to the playback service and reconciles the two playlists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service, which is taken directly, so calls below
			// go straight to the object.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackControls();
			isProgressLoggingEnabled();
			// A paused player on connect restarts the blink that onStop stopped.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays the same non-empty playlist, its object is
					// adopted, so both sides share index and order; a different playlist is left
					// untouched.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(isAutoStartEnabled());
						isAutoStartEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				// A pending refresh starts the first track once the service is available.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateModeIndicators();
		}

		// Only the bound flag is cleared; audioService keeps its reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service, selects this activity's cache file and starts a scan of row states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache must be selected before the scan reads its entries.
			cacheService.requestCache("Audio203082_cache.dat");
			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.activity = Audio203082.this;
			cacheCheckTask.execute();
			isAutoStartEnabled();
		}

		// Clears the flag and session; cacheService keeps its reference until onStop.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheSession = null;
			isAutoStartEnabled();
		}
	};

	// blinks the elapsed time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips blinkVisible and applies the opposite visibility, so the time
			// alternates between shown and hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and elapsed time to the service position once per second while playback
	 * continues.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable posts itself again only while playing, so the loop ends by
					// itself after a pause or stop.
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(Audio203082.this.progressUpdater, 1000L);
					}
				}
				else
				{
					isProgressLoggingEnabled();
				}
			}
		}
	};

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: load, failed load, expansion and errors; SAVED needs
	 * no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// updateService is decided before the playlist is replaced: false with no service, or
			// when the service holds a different playlist.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is read from the manager's static slot, the same slot
				// expandPlaylist and savePlaylistToFile write.
				Playlist loaded = Audio203082_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is saved again after the stored modes are applied.
					savePlaylistToFile();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isProgressUpdateEnabled();
					updatePlaybackControls();
					isProgressLoggingEnabled();
					if (audioService != null && isPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isAutoStartEnabled();
				}
			}
			else if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is expanded from the resources.
				expandPlaylist();
			}
			else if ("com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the load case, without saving again, because expansion was started
				// with save-after-expanding; progress is hidden afterwards.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio203082_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isAutoStartEnabled();
				}
				hideRefreshAction();
			}
			else if (!"com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.privinor.allmrbigsongs.Audio203082.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name; only ERROR_EXPANDING hides the progress.
				String statusName = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoStartEnabled();
		}
	}

	/**
	 * Applies playback broadcasts, but only while the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts for another playlist are dropped, so its state never reaches this list.
			if (isPlaylistPlaying())
			{
				if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action))
				{
					// The task updates the cache states of the rows from the new playback state.
					if (cacheCheckTask != null)
					{
						cacheCheckTask.cancel(true);
					}
					cacheCheckTask = new CacheCheckTask();
					cacheCheckTask.activity = Audio203082.this;
					cacheCheckTask.execute();
					// The state name must match an AudioService.PlaybackState constant, since
					// valueOf throws otherwise.
					String stateName = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
					intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (progressBar != null)
							{
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped resets progress and blanks the title unless it already shows the
						// no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;
						case Playing:
							isProgressUpdateEnabled();
							updatePlaybackControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws the rows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action))
				{
					// A seek moves the bar and the time text to the reported position, which
					// defaults to 0.
					if (progressBar != null)
					{
						int position = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						isProgressLoggingEnabled();
					}
				}
				else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
					// Empty text becomes no_track; while stopped, real text is blanked unless the
					// title already shows no_track.
					String nowPlaying = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0)
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						nowPlaying = getString(R.string.no_track);
					}
					setTitleText(nowPlaying);
				}
				else if (!"com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.privinor.allmrbigsongs.broadcast.ERROR".equals(action))
				{
					// Only ERROR is handled here; TRACK_CHANGED changes nothing in this receiver.
					String errorMessage = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist in the background, corrects each row's cache flags and playback state,
	 * and redraws the list when anything changed.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio203082 activity;
		private Playlist playlist;
		private AudioCacheService cacheService;
		private AudioService audioService;

		@Override
		protected final void onPreExecute()
		{
			// Runs on the main thread, so the scan works on a fixed set of references.
			playlist = activity.playlist;
			cacheService = activity.cacheService;
			audioService = activity.audioService;
		}

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean changed;

			// activity must be set before execute, because onPreExecute copies its fields for
			// this scan.
			if (playlist!=null && cacheService!=null)
			{
				// deleteUnused reflects whether the cache is enabled and downloadQueued whether
				// auto-download is on.
				boolean deleteUnused = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				if (audioService!=null)
				{
					// For a different playlist, the empty item stands in for the current item, so
					// no row matches it.
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem =
						isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					changed = false;

					// The loop stops early once the task is cancelled, as onStop and a new
					// STATE_CHANGED do.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fileUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (cacheService.contains(fileUri))
							{
								CacheItem cacheItem = cacheService.getItem(fileUri);
								// A cached entry stays marked only if the cache is enabled and the
								// file exists; for example, with the cache off, every cached entry
								// is cleared.
								if (cacheItem.cached && !(deleteUnused && activity.isCachedFileAvailable(fileUri)))
								{
									cacheService.setDownloaded(fileUri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued non-live downloadable tracks are
								// started without autoplay.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem))
								{
									// A row still marked playing or streaming that is not the
									// service's current item is set to STOPPED.
									cacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row gets STREAMING or PLAYING while playing and PAUSED
							// while paused; other service states leave it as is.
							if (isCurrentList && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// don't touch playback state if the service isn't running.
					int size = playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fileUri = item.uri;
							// Without the service, only the downloaded flag is checked, by the
							// same rule as above.
							if (cacheService.contains(fileUri)
								&& cacheService.getItem(fileUri).cached
								&& !(deleteUnused && activity.isCachedFileAvailable(fileUri)))
							{
								cacheService.setDownloaded(fileUri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The redraw is skipped after a cancel, or when nothing changed, so the list keeps its
			// scroll and no extra redraws happen.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
