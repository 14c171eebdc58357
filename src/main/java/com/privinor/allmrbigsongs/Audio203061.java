/*
 * Drives an audio playlist screen: a RecyclerView of tracks, transport controls, a seek bar,
 * shuffle and repeat toggles, and a per-track context menu. Playback runs in AudioService and
 * downloads in AudioCacheService. Both are bound in onStart and unbound in onStop. Commands go out
 * as startService intents, and state comes back through broadcast receivers registered in onStart.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio203061_PlaylistManager, whose broadcasts replace it. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both the activity's playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.privinor.allmrbigsongs.AudioService.PlaybackState;
import com.privinor.allmrbigsongs.CacheItem.CacheState;
import com.privinor.allmrbigsongs.Playlist.AdvanceReason;
import com.privinor.allmrbigsongs.Playlist.PlaylistSource;
import com.privinor.allmrbigsongs.Playlist.RepeatMode;
import com.privinor.allmrbigsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and indicator button. It also receives row clicks
 * through onTrackClicked and builds each row's context menu through onCreateTrackContextMenu, so
 * all user input ends up in this class.
 */
public class Audio203061 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {

    private static boolean startupPending = true;
    /**
     * Shared by every instance, and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view while the dialog is up, onCreate restores it with a default of 0,
     * onPrepareDialog(2) applies it, and showTrackInfo resets it to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog(2). A null or empty value hides that section of the
     * dialog, except the title, which falls back to the track_has_no_title text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Context-menu group 6 sets it before showing dialog 3,
     * and onPrepareDialog(3) reads it to start the fetch. showTrackInfo, a cancelled progress
     * dialog, a failed asset open and onDestroy clear it. It is saved as the "GettingTrackInfo"
     * parcelable, so a recreated activity can pick the fetch up again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task that is running, if any. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is on screen. It is set by showTrackInfo and cleared by the dialog's OK
     * button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI in differsFromLastBadHtml. An equal URI skips the network fetch
     * and shows empty stream metadata instead. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * -1 means not set yet: onCreate then replaces it with AppInfo.getAppNameResId(this). The
     * value is later passed to AppInfo.getAppName when share text needs the fallback.
     */
    int accentColor = -1;
    /**
     * Both colours keep their initial values until applyThemeColors runs. toolbarTextColor tints
     * the transport buttons, the texts and an active shuffle or repeat indicator. secondaryColor
     * tints an inactive indicator.
     */
    private int toolbarTextColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance on
     * connection, or by a playlist the manager has loaded or expanded. It stays null until one of
     * those paths sets it, so every handler checks it.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again in onCreate.
     * The state handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread. showTrackInfo and
     * the error paths post through it.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    private int lastRotation = -1;
    /**
     * Reused by showToast, so each new message replaces the text of the same toast instead of
     * queueing another one.
     */
    private Toast toast = null;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager service: it is loaded in onCreate, reloaded or expanded in
     * onRestart, and saved in onStop. The flag is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. Whenever it is true, onServiceConnected and refreshList start
     * track 0 and then clear it.
     */
    private boolean pendingAutoPlay;
    private boolean configurationRetained;
    /**
     * -1 means no permission flow is pending. The request value is 1, 2 or 3 (ringtone,
     * notification, alarm) and is also used as the runtime permission request code. The item value
     * is the track index. Both are set before any dialog opens and are reset on denial, cancel or
     * result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * serviceBound is true once the player connection reports connected. serviceBindRequested
     * stops onStart from binding twice while a bind is pending. onStop unbinds when either flag is
     * set, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateTrackContextMenu leaves them
     * out. Sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True while a refresh spinner is wanted but the refresh menu item does not exist yet.
     * onCreateOptionsMenu then starts the spinner. The flag is saved as
     * "StartProgressWhenActionReady", so a spinner that was running survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu. It is true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time. A state change cancels the running task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;

    // Reference to app service
    private AudioService audioService;
    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks. It
     * is started when playback is paused, and stopped on any other state and in onStop. A null
     * label skips the tick without flipping blinkVisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Callback that binds activity to service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder type fails the cast with ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar was disabled while no service was known, so it is refreshed as soon as
            // the reference exists.
            updateSeekBar();
            // onStop stops the blink, so a service that is already paused must start it again
            // here.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist with the
            // same identity, the activity adopts that instance so the current index and shuffle
            // order match what is playing. If the service holds a different non-empty playlist, it
            // is left alone. If it holds none, or an empty one, it gets this playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the playlist instance the service is already using
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred autoplay waits for this point, because playTrack sends nothing while
                // audioService is null.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Shows the indicators from the stored preferences now that the service connection
            // exists.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Names the cache file the service should use, before the sync task reads cache
            // entries.
            audioCacheService.requestCache("Audio203061_cache.dat");
            // Runs a sync once the cache is bound, so row download states match the files actually
            // on disk.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio203061.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Polls the service once a second. It posts itself again only while playing, so pausing or
     * stopping ends the loop until updateSeekBar posts it again. A position of -1 still goes to
     * setProgress, which ProgressBar clamps to its minimum, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats the share text for one item as title followed by the known artist, album and year in
     * parentheses, then the URI for remote items. For example, title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". An item with no title uses its URI alone, or an
     * empty string. The result is always wrapped in the listening_to format string, including for
     * a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The first part present opens the parenthesis without a leading comma; each later
                // part adds ", " before itself.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // Remote items add their URI after a space, so the shared text carries a link to
                // the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        playingText += getString(R.string.listening_to, title);
        return playingText;
    }

    /**
     * Runs each time the menu is shown, so the radio items always reflect the stored modes, not
     * only the modes at menu creation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set radio button corresponding to current play mode to checked
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = loadPlaylistMode();
                // Any stored shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem subItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = loadRepeatMode();
                // Starts on the "off" item, so a repeat mode outside the three cases still checks
                // an item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for a non-null URL different from lastBadHtml. A null URL returns false,
     * so the track info path then shows empty stream metadata without fetching.
     */
    private boolean differsFromLastBadHtml(String url) {
        boolean differs = false;
        if (url != null && !url.equals(lastBadHtml)) {
            differs = true;
        }
        return differs;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Counts the cases that consumed the item. The shuffle cases change the mode but leave the
        // counter at 0, so their return value comes from the superclass.
        int handled = 0;

        switch (item.getItemId()) {
            case R.id.share:
                String playingText = "";
                // Prefers the service's own now-playing text while a track is prepared, unless
                // that text is the no_track placeholder. The current item's URI is appended when
                // it is remote. Without a prepared service, the text comes from this playlist's
                // current item.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    playingText = buildNowPlayingText(item1);
                }
                // Every path can leave the text empty, so the app name becomes the fallback
                // subject.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);
                handled++;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Commands go through startService with the action string the service reports,
                    // so the service handles them in its own command path whether or not it is
                    // bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled++;
                break;

            case R.id.refresh:
                // Stores the list position first; expandPlaylist then rebuilds the playlist
                // through the manager and starts the refresh spinner.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled++;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Each repeat item counts as handled only when a playlist exists. Without one, the
                // mode is not stored and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled++;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled++;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled++;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled++;
                break;

            default:
                break;
        }

        return handled > 0 || super.onOptionsItemSelected(item);
    }

    /**
     * The group id picks the action and the item id carries the track index. These are the same
     * values onCreateTrackContextMenu passes to menu.add. An item id of -1, or an unknown group, goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int handled = 0;

        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (groupId) {
                // Groups 1 to 3 work the same way. If the app may already write system settings,
                // only the storage permission is checked; otherwise the settings screen is opened
                // first. Both paths record the request type and track, and the sound is set
                // asynchronously once permission is granted.
                case 1: // Set as phone ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, trackIndex);
                        } else {
                            // Must ask for WRITE_SETTINGS permission first
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        handled++;
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, trackIndex);
                        } else {
                            // Must ask for WRITE_SETTINGS permission first
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        handled++;
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, trackIndex);
                        } else {
                            // Must ask for WRITE_SETTINGS permission first
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        handled++;
                    }
                    break;

                // Shares the text for the chosen row, not for whatever the service is playing. An
                // empty text falls back to the app name, as in the options-menu share.
                case 4: // Share track
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String playingText = buildNowPlayingText(item1);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The third argument to download is the auto-play flag: true here, false in group
                // 12. When the cache service is not bound, the same request is sent as intent
                // extras through startService, so the download is still queued.
                case 11: // Enqueue track for download and autoplay
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable()) {
                            if (!item1.type.isLiveStream()) { // Can't download stream
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                handled++;
                            }
                        }
                    }
                    break;

                case 12: // Enqueue track for download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable()) {
                            if (!item1.type.isLiveStream()) { // Can't download stream
                                // Enqueue for download only
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                handled++;
                            }
                        }
                    }
                    break;

                // Unlike download and delete, cancelling needs the bound cache service; without it
                // nothing is sent.
                case 13: // Cancel track download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;

                case 14: // Play track
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play track
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;


                // Pause and stop act only on the track the service is playing from this same
                // playlist. Any other row is ignored, so a menu on a stale row cannot pause
                // unrelated playback.
                case 16: // Pause track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the track that is playing, this seeks to 0 and clears the stored cache
                // progress. For any other track only the stored progress is cleared, which needs
                // the cache service. Rows are redrawn only when something was reset, so the
                // progress shown on them updates.
                case 18: // Reset track
                    if (audioService != null && playlist != null) {
                        boolean ok;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Reset the cached play position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            ok = true;
                        } else if (audioCacheService != null) {
                            // Reset the cached play position
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            ok = true;
                        } else {
                            ok = false;
                        }
                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion falls back to a DELETE intent when the cache service is not bound, so
                // the request still reaches the service.
                case 19: // Delete track from cache
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                // Let the cache service delete the item even if it is not bound
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the metadata fetch for pendingTrackInfoItem.
                case 6: // Show track information
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group reaches this point after its break, so the method returns
            // true even when the group's flag was off or nothing was sent.
            handled++;
        } else {
            return super.onContextItemSelected(item);
        }

        return handled > 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any metadata fetch still running and drops the pending item, so nothing from
        // this activity waits on the task after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Stores the request type (1 to 3) and track index, then makes sure storage writing is
     * allowed. If a rationale is due, a confirm dialog asks first and OK requests the permission.
     * Otherwise the permission is requested at once. Either way the answer arrives in
     * onRequestPermissionsResult. When the permission is already held, the sound service starts
     * immediately and the pending pair is cleared.
     */
    private void requestSetSoundPermission(int request, int item) {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the request type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio203061.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission already granted
            switch (request) {
                case 1:
                    startSetSoundService(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types used in requestSetSoundPermission. An empty
     * grantResults, as happens when the request is interrupted, starts nothing. The track comes
     * from pendingPermissionItem, which is why the pending pair is cleared only after the switch,
     * for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. The grant is checked directly with canWriteSettings, not through resultCode. If
        // it is granted, the flow goes on to the storage check for the same request and track;
        // otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Try the requested operation again
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestSetSoundPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns true below API 23, where no runtime grant exists. From API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Records the pending request and asks the user for confirmation. OK opens the system screen
     * that grants write-settings access to this package, with request code 50, and the answer
     * comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int request, int item) {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    /**
     * Routes each control by view id. Play hands the playlist to the service and starts its
     * current index. Pause and stop forward the service's own actions. Previous and next go to the
     * service only when it plays this playlist; otherwise they move the local current track. The
     * shuffle indicator toggles the mode, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Track 0 is used when no playlist exists; otherwise the playlist's current
                    // index is sent.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", track);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Checked first, because audioService is used without a null check on this branch;
                // isPlayingThisPlaylist is true only when the service exists.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this playlist: just move the current track
                    playlist.previous();
                    // Only the playlist's current index changed, so the rows are redrawn to move
                    // the highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this playlist: just move the current track
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = loadPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode and shows a toast naming it, for example OFF
                // goes to ONE_TRACK with repeating_current_song.
                RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the list position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configurationRetained = false;
    }

    /**
     * Id 2 builds the track info dialog from an inflated layout and keeps that view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel both clear
     * showingTrackInfo. Id 3 builds an indeterminate progress dialog shown during the fetch. Other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2: // Show track information
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Show 'Getting info' dialog while metadata is being retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and calls removeDialog, so the next showDialog(3)
                // creates a fresh dialog. When no task is set, cancelling has no further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the trackInfo fields into the views; for id 3
     * it starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;

            case 2: // Show track information
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section below (artist, album, year, shoutcast, description) shows its
                    // heading, divider line and text together when its value is non-empty, and
                    // hides all three otherwise, so no empty heading is left.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling before that would be limited by the old content
                                // height.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // Show 'Getting info' dialog while metadata is being retrieved
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Streams go to MetadataFetchTask with their URI. Asset tracks read from an
                    // AssetFileDescriptor, and other files read by URI; all three tasks report
                    // through a callback built with this activity and the item.
                    if (item.type.isLiveStream()) {
                        // Skip the download if the last attempt for this stream found
                        // no shoutcast information
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio203061_StreamInfoCallback listener = new Audio203061_StreamInfoCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else { // we failed to get shoutcast info last time, and assume it's still unavailable
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Not a stream: read the file's own metadata
                        pendingTrackInfoItem = item;
                        Audio203061_TrackInfoCallback listener = new Audio203061_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // Assets are opened under the playlist folder when it is set;
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio203061.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Reached when no item is pending, for example when nothing was restored; the
                    // dialog is removed and an error shown, again through a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio203061.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. If the manager reports the playlist expanded, it
        // is expanded again; if it reports it saved, the saved copy is loaded with a max age of
        // 86400000 ms, which is 24 hours. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio203061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps or removes the share and refresh actions according to their flags. If a spinner was
     * requested before the refresh item existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater as well, so it sees the menu after the
        // removals above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Every key written here is read back in onCreate under the same name. The scroll offset is
     * written only while the info dialog is showing; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound only once per start: the flag stays set until onStop unbinds.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service
            serviceBindRequested = true;
            Intent intent = new Intent("com.privinor.allmrbigsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets it back to null, so a start–stop cycle never registers the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Disables the seek bar until the service connection confirms that this playlist is
        // playing.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hands the playlist to the manager for saving, unless a save is already in progress.
        if (playlistExpandable) {
            if (!Audio203061_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Unbinding keys off the request flag as well as the bound flags, so a bind whose
        // connection has not arrived yet is released too. The cache connection uses the same
        // request flag because both binds were made together.
        boolean bindRequested = serviceBindRequested;
        if (serviceBound || bindRequested) {
            // Unbind from service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView also tells updateSeekBar to fetch the now-playing text again
        // after the next start; seekBar is looked up again there.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change kept a retained instance; onPause clears the flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A bottomColor of -1 leaves the control bar background unchanged; the title colour is still
     * passed on for tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int bottomColor, int titleColor) {
        // Tint the music controls with the swatch color
        if (bottomColor != -1) {
            toolbarColor = bottomColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203061_activity_title);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores any saved dialog and menu
     * state, and then obtains a playlist. While the manager is still loading, only the
     * expandability flag and the spinner are set, and the playlist arrives by broadcast. Otherwise
     * an expandable playlist is loaded through the manager, and a plain one is built at once from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203061_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the inflated layout's root already has.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfo2 = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was up or a fetch was pending at save time; it decides the
            // max age of the playlist load below.
            showingTrackInfo2 = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        if (Audio203061_PlaylistManager.isLoading(this)) {
            // Only a fresh launch recomputes the flags; a recreated activity already restored them
            // from the bundle.
            if (savedInstanceState == null) {
                // Determine from track types if playlist is expandable,
                // to decide if the action bar should have a refresh menu item
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio203061_track_types, R.array.Audio203061_track_files);
            }
            if (Audio203061_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Determine from track types if playlist is expandable,
            // to decide if the action bar should have a refresh menu item
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203061_track_types, R.array.Audio203061_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0; // playlist max age in milliseconds
                if (!showingTrackInfo && !showingTrackInfo2) {
                    // 86400000 ms is 24 hours. While track info was showing or being fetched, 0 is
                    // sent instead.
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, so no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio203061/playlist_671587_652434_203061";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio203061_track_files, R.array.Audio203061_track_titles, R.array.Audio203061_track_descriptions, R.array.Audio203061_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Volume knob controls stream volume on this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the text colour from the toolbar theme until a swatch
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing the age limit as the max
     * age extra. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.LOAD", null, this, Audio203061_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203061_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter. It then scrolls to the index savePreferences stored. A pending autoplay
     * starts track 0 only when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203061));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisAlbum = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisAlbum)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. An unknown stored name makes
     * valueOf throw IllegalArgumentException. The fallback chain after it applies only when no
     * preferences object is returned.
     */
    private ShuffleMode loadPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadPlaylistMode for the repeat mode, defaulting to OFF.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * True only when the service exists, this playlist exists, and isSamePlaylist says the service
     * holds this playlist. Many handlers use it to ignore events from other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return isPlaying;
    }

    /**
     * SHUFFLE tints the current icon with the text colour. Any other mode resets the icon and dims
     * it with secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            if (mode == ShuffleMode.SHUFFLE) {
                shuffleIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so the icon ends up tinted
                    // with toolbarTextColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and, if one exists, on the service's playlist; SHUFFLE
     * reshuffles them. The service playlist is shuffled only when its order differs from this one,
     * so an adopted shared instance is shuffled once, not twice. The mode is then stored with
     * commit, which writes synchronously, and the toast appears only when a message is given; menu
     * items pass null.
     */
    private void setPlaylistMode(ShuffleMode mode, String feedbackMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * Tells the service through its setter, updates this playlist, redraws the indicator, and
     * stores the mode synchronously.
     */
    private void setRepeatMode(RepeatMode mode, String feedbackMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a touch
     * outside the dialog reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only while playing this playlist and play otherwise, so exactly one of the two
     * is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            hidePlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * With -1, the text colour is chosen to contrast with the toolbar theme's background, and the
     * previous colour stays when no theme resolves. secondaryColor is derived from the background
     * and the text colour, or equals the text colour without a theme. All indicators get
     * secondaryColor here; updateShuffleIndicator and updateRepeatIndicator tint them again when
     * they next run.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int backgroundColor = ThemeUtils.getBackgroundColor(this, themeId);
                titleColor = ThemeUtils.getContrastingColor(backgroundColor);
                toolbarTextColor = titleColor;
            }
        } else {
            toolbarTextColor = titleColor;
        }
        secondaryColor = toolbarTextColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int backgroundColor = ThemeUtils.getBackgroundColor(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(backgroundColor, toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Marks the track as current on the playlist first, then looks it up through the adapter,
     * which onCreate or refreshList must already have set. If no item is found, or no service is
     * known, nothing is sent, but the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        // Update play status in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch the new now-playing
                // text.
                trackTitleView = null;
                // If the connection is not marked bound, the same intent is used to bind again, so
                // onServiceConnected refreshes the controls later; otherwise they are refreshed
                // now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again each time, because onStop drops the reference. It is enabled
     * only while the service plays this playlist. Once prepared, the maximum becomes the track
     * duration, the position and time labels are set, and polling starts if playing. User drags
     * seek only on this playlist, though the time label follows the drag in any case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Names a RingtoneManager sound type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Needs external storage in the "mounted" state, a valid track index and a track that is not a
     * live stream. A ringtone also needs telephony. Each failed check shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the sound type; an
     * index of -1 fails the index check and shows the item error.
     */
    private void startSetSoundService(int item, int soundType) {
        boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            // Get file path for track
            if (playlist != null) {
                AudioItem item2 = null;
                if (playlist.isValidIndex(item)) {
                    item2 = playlist.getItem(item);
                }
                if (item2 != null) {
                    if (item2.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", item2);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), together with the player state and current index. refreshList reads listIndex back.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view acts as the spinner. Without the item yet, the
     * request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Hands the manager a bare playlist carrying the id, source, modes and activity class, then
     * asks it to expand using the four resource array ids and save the result. The static handoff
     * must come before startService. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, which
     * stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203061/playlist_671587_652434_203061";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio203061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203061_track_files);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203061_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203061_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203061_track_types);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203061_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The manager reads the playlist from the static holder, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.action.SAVE", null, this, Audio203061_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203061_playlist.json");
        Playlist audioPlaylist = playlist;
        Audio203061_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(intent);
    }

    /**
     * Only the instance that StreamMetadata.empty() returns is treated as "no data", because the
     * comparison is by reference. With data, the title becomes the item title, a blank line, and
     * then the stream's song title. The stream block has five lines: status (online when
     * streamStatus is non-zero), current and unique listeners, peak, maximum, and bitrate. Artist,
     * album and year are always cleared, so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared for every item, including non-stream tracks shown
        // through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, on the calling thread. The dialog work is posted
     * to the UI thread, where fillTrackInfo must run before showDialog(2), because onPrepareDialog
     * reads the fields it sets.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the playlist to the service, keeping the current track when the
    // service is already playing the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field first, so newPlaylist and
        // playlist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // When the service holds a playlist of a different identity, the method
                    // returns before handing anything over, so that playback is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the item being
                    // played. Otherwise the item is looked up in the new playlist, first as an
                    // item and then by URI, and any index found that is valid becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist copies the service's playback state before the handover.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Called from CacheSyncTask on its background thread. It is true only with a bound cache, a
     * non-empty URI, and a file at the cache path for that URI.
     */
    private boolean isCachedFilePresent(String uri) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Uses the track index as each entry's item id and the action as its group id;
     * onContextItemSelected decodes both. The info entry appears only when the item exists, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the service's playback broadcasts. Every action is ignored unless the service is
     * playing this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Respond only to notifications that a change occurred while the
            // current playlist was playing
            if (isPlayingThisPlaylist()) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    // Each state change replaces any running sync with a new one, so row cache
                    // states follow playback.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio203061.this;
                    cacheSyncTask.execute();
                    String stateString = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
                    intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws NullPointerException when the STATE extra is absent and
                    // IllegalArgumentException for an unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            SeekBar seekBar = Audio203061.this.seekBar;
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                                Audio203061.this.seekBar = seekBar;
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio203061.this.setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // true shows the pause button, because the check above already
                            // confirmed this playlist is playing.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            SeekBar seekBar1 = Audio203061.this.seekBar;
                            if (seekBar1 != null) {
                                seekBar1.setProgress(0);
                            }
                            Audio203061.this.setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar sets the duration and starts the one-second polling
                            // again.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar seekBar2 = Audio203061.this.seekBar;
                    if (seekBar2 != null) {
                        int position = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                        seekBar2.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        Audio203061.this.setCurrentTimeText(timeString);
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // A non-empty text arriving while stopped becomes blank when the title
                        // shows anything other than no_track; for example, title "Song" and new
                        // text "Next" give "".
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    Audio203061.this.setTrackTitle(text);
                } else if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts. Loaded or expanded playlists replace the current one, keep
     * the stored modes and are synced to the service. A failed load starts an expansion. A failed
     * expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service holds
                // this playlist or holds none, and it is never true without a service, which the
                // later audioService calls rely on.
                boolean playingThisAlbum = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        playingThisAlbum = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        playingThisAlbum = true;
                    }
                }
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode playlistMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio203061_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the loaded playlist back through the manager after applying the
                    // stored modes.
                    savePlaylist();
                    if (playingThisAlbum) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    Audio203061.this.updateSeekBar();
                    // The blink started before the load is not running here, so it is started
                    // again for a paused service on this playlist.
                    if (audioService != null && Audio203061.this.isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (Audio203061.this.blinkTimer != null) {
                                Audio203061.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisAlbum = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        playingThisAlbum = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        playingThisAlbum = true;
                    }
                }
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode playlistMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio203061_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playingThisAlbum) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.privinor.allmrbigsongs.Audio203061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            } else if ("com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action)) {
                // Errors are ignored
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the playback on a background thread. The
     * activity field must be set before execute, as both creators do. It returns whether any entry
     * changed, so onPostExecute redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio203061 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            boolean changed = false;
            final AudioCacheService cache = activity.audioCacheService;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && cache != null) {
                // Synchronize cache state with the playlist
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    String cacheUri;
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used instead of the
                    // service's item, and the current-item branch below needs
                    // playingCurrentPlaylist anyway.
                    AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on every track, so cancel(true) from a newer sync or from onStop
                        // ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            cacheUri = item.uri;
                            boolean cacheThisCurrentPos = item.isSameAs(currentItem);
                            if (cache.contains(cacheUri)) {
                                CacheItem cacheItem = cache.getItem(cacheUri);
                                // An entry flagged as cached is marked not downloaded when caching
                                // is disabled or its file is gone.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFilePresent(cacheUri))) {
                                    // Mark the item as no longer cached
                                    cache.setDownloaded(cacheUri, false);
                                    changed = true;
                                }
                                CacheState cacheItemState = cacheItem.state;
                                // If queuing is enabled, re-enqueue items still waiting for download
                                if (queueCacheEnabled && cacheItemState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !cacheThisCurrentPos)) {
                                    cache.setState(cacheUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, depending
                            // on whether the service streams it, and PAUSED while paused; any
                            // other state leaves it unchanged.
                            if (playingCurrentPlaylist && cacheThisCurrentPos) {
                                // The service is playing this item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setState(cacheUri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setState(cacheUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cache.setState(cacheUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service not bound
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (cache.contains(cacheUri)
                                    && cache.getItem(cacheUri).cached
                                    && !(cacheEnabled && activity.isCachedFilePresent(cacheUri))) {
                                // Mark the item as no longer cached
                                cache.setDownloaded(cacheUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            boolean changed = ((Boolean) paramObject).booleanValue();
            // Rows are redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled()) {
                if (changed) {
                    // Update the view if synchronizing changed the cache state
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
