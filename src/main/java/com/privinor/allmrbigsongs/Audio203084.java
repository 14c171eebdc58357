package com.privinor.allmrbigsongs;

import android.Manifest;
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
 * Serves as the click listener for the transport buttons and as both adapter callbacks, one for
 * row taps and one for building row context menus; setupAdapter passes this activity to the
 * PlaylistAdapter constructor three times for these roles.
 */
public class Audio203084 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Managed dialog id for the finished track info dialog; onCreateDialog inflates trackInfoView
     * for it, and onPrepareDialog fills it from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate progress dialog; onPrepareDialog starts a metadata
     * fetch for trackInfoItem each time this dialog is shown, and showTrackInfo removes it when
     * the result arrives.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Values 1 to 3 serve both as the ringtone kind and as the permission request code:
     * requestRingtonePermission passes its type argument as the request code, and
     * onRequestPermissionsResult maps each code back to a RingtoneManager type, so these must stay
     * distinct from any code handled by super.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened in requestSettingsPermission;
     * onActivityResult matches it before rechecking canWriteSettings.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Named preferences file that holds only the shuffle and repeat modes; the list index and
     * player state go to getPreferences(MODE_PRIVATE), which is a different file.
     */
    private static final String PREFS_NAME = "com.privinor.allmrbigsongs.AudioActivity";

    /**
     * Cache name handed to AudioCacheService.requestCache each time the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "Audio203084_cache.dat";

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Context menu group ids: onContextItemSelected dispatches on the group id, while the item id
     * carries the track position. onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6;
     * groups 11 to 19 are handled in onContextItemSelected but never added there.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION = 2;

    private static final int MENU_GROUP_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int MENU_GROUP_DOWNLOAD = 12;

    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_REPLAY = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_CLEAR_ERROR = 18;

    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with R.string.no_track to decide whether a stop or a late
     * now-playing update blanks the title.
     */
    private String statusText;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set on cache service connect and cleared on disconnect or in onStop; onStop also unbinds
     * when only a bind request is pending.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Restarted on every STATE_CHANGED broadcast after cancelling the previous task, started on
     * cache service connect, and cancelled and cleared in onStop, so normally only the newest pass
     * can refresh the list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * Track info dialog contents: showTrackInfo writes them, onPrepareDialog displays them, and
     * onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value at save time makes onCreate treat a
     * fetch as pending and reload the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo clears it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's metadata is fetched; volatile, so
     * a write on any thread is visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager; it gates saving in onStop and reloading in onRestart, and it survives recreation
     * through instance state.
     */
    private boolean playlistExpandable;

    /**
     * onCreate sets it to false; when it is true, onServiceConnected and setupAdapter start track
     * 0 and then clear it.
     */
    private boolean pendingRefresh;

    private boolean retainedInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows progress; it is null until onCreateOptionsMenu
     * runs, or when that method removes the refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a showRefreshAction request made before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved in instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onCreate uses it to load the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheSession cacheStore;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not yet set; onCreate fills it once, and the share actions pass it to
     * AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * Pending ringtone kind (1 to 3) and track position for the ringtone flow; -1 means none. Both
     * are set by requestRingtonePermission or requestSettingsPermission, read after the permission
     * result or the settings screen, and reset to -1 afterwards.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new mode message updates the same toast.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and for active shuffle or repeat; this starting value lasts until
     * applyThemeColors runs at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;

    /**
     * Tint for shuffle and repeat when the mode is off; applyThemeColors derives it from
     * activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound is set on connect; serviceStarting is set when a bind has been requested.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is released too.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run dialog work on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * On connect, takes the AudioService instance from the binder, refreshes the seek bar,
     * restarts the blink if paused, and reconciles playlists. If the service already holds a
     * non-empty copy of the same playlist, this activity adopts that instance so both share one
     * object; if the service holds none or an empty one, it receives this activity's playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder makes this cast throw ClassCastException.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // The blink restarts here because onStop stopped it before unbinding.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // A different non-empty playlist in the service is left in place;
                    // isPlayingPlaylist then stays false, so playback broadcasts are ignored by
                    // this screen.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Each handover of a playlist to the service in this class resets
                        // resumePosition to 0. The track to play is sent separately as the TRACK_INDEX
                        // extra of the play intent.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was connected starts the first track now
                // that playTrackAt has a service to send to.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are repainted from the stored preferences, not from the service's
            // modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect, requests the named cache and starts a CacheSyncTask. The task starts after
     * audioCacheService is assigned, because doInBackground reads that field and changes nothing
     * while it is null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(CACHE_FILE_NAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio203084.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility. The stop paths in AudioServiceReceiver force VISIBLE
            // after stopping the timer, so the label is not left hidden mid-blink.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second while playing. Each run reschedules itself only
     * when isPlaying is true, so the loop ends on its own after a pause or stop; updateSeekBar
     * starts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless isPlayingPlaylist holds, then dispatches on the action to
     * update the title, seek bar, times, buttons and blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (cacheSyncTask != null) {
                        // The old task is cancelled before it is replaced; its loop checks
                        // isCancelled between rows and onPostExecute skips the refresh, so only
                        // the newest pass redraws the list.
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio203084.this;
                    cacheSyncTask.execute();
                    // Enum.valueOf below throws NullPointerException if this extra is missing and
                    // IllegalArgumentException if it is not a PlaybackState name.
                    String state = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
                    intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            // Preparing: shows the service's now-playing text and the pause
                            // button, stops the blink with the time visible, and resets progress
                            // to 0:00.
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // onStop drops the cached seek bar, so it is looked up again here.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Example: statusText "Song A" on stop blanks the title; if the title
                            // already shows the no_track string, it is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: shows the play button and starts blinking the current time; the
                        // Playing and Preparing cases stop the blink again.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, defaulting to 0 when
                        // absent.
                        int currentPosition = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. Otherwise, if the
                    // service is stopped and the title shows something other than no_track, the
                    // title is blanked; for example, stopped while showing "Song A", an arriving
                    // "Song B" becomes "".
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, it enables
     * the bar, installs a fresh listener and syncs the buttons. If the service is prepared, it
     * also sets max to the duration, shows the position and total times (0:00 for -1), and starts
     * progressUpdater while playing; otherwise it resets progress to 0. In every other case the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrackAt and onStop null trackTitleView, so the first refresh after
                    // either one pulls the title from the service.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by progressUpdater or broadcasts
                        // (fromUser false) never triggers a seek. The time label follows the drag
                        // even when the service holds another playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing and the service
        // holds this playlist; for example, while the service plays another playlist, play stays
        // visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always moves the local current index. It then needs both an adapter item at that position
     * and a service reference; without them nothing is sent. It hands the playlist to the service
     * and starts it with the track position in TRACK_INDEX, then either binds (not bound yet) or
     * refreshes the seek bar.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next updateSeekBar or onServiceConnected refresh pulls the new
            // track's title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // The play intent doubles as the bind intent, and onServiceConnected completes the
                // UI refresh.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no menu at all. Each added item uses the track position as its
        // item id, and onContextItemSelected reads the position back from it.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, since setRingtoneForItem rejects
            // ringtones without telephony.
            if (ringtoneEnabled && isTelephonySupported()) menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled) menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled) menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps playlist manager broadcasts: a loaded playlist is applied, a failed load falls through
     * to expandPlaylist, an expanded one is applied, and an expansion error hides the refresh
     * progress. Saved and other error statuses change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                applyLoadedPlaylist();
            } else if ("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                applyExpandedPlaylist();
            } else if ("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adopts the playlist the manager loaded, keeps the user's stored shuffle and repeat modes,
     * syncs it with the service, rebuilds the list, saves it back, and refreshes the seek bar and
     * blink. Nothing happens when the manager has no current playlist.
     */
    private void applyLoadedPlaylist() {
        // Computed before the playlist field is replaced, so it compares the service's playlist
        // with the old one; it is also true when the service holds no playlist.
        boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        // Modes are read from preferences before the swap, so the loaded playlist's own modes are
        // overwritten by the user's stored choice.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio203084_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = savedRepeatMode;
            playlist.shuffleMode = savedShuffleMode;
            syncWithServicePlaylist(playlist);
            setupAdapter();
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
            savePlaylist();
            if (isPlaying) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
            }
            updateSeekBar();
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }
        }
    }

    /**
     * Like applyLoadedPlaylist, but it does not save (the expand request already asked the manager
     * to save after expanding) and does not touch the seek bar. It hides the refresh progress even
     * when the manager has no playlist.
     */
    private void applyExpandedPlaylist() {
        boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio203084_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = savedRepeatMode;
            playlist.shuffleMode = savedShuffleMode;
            syncWithServicePlaylist(playlist);
            setupAdapter();
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
            if (isPlaying) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
            }
        }
        hideRefreshAction();
    }

    // Carries the service's current track over to a newly loaded copy of the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist and newPlaylist are the same object
        // here. If the service's playlist neither matches nor is the same playlist, nothing is
        // handed over. Otherwise, unless it matches, the current index is found again: the
        // service's index is kept when its item equals the playing item; else the playing item is
        // looked up by item, then by uri. The player state is copied, and the service then
        // receives the new playlist, also when it had none.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: service index 3 whose item is the playing item keeps 3; with index
                    // -1 and playing item X at position 5 of the new list, 5 is used; if X is
                    // found neither by item nor by uri, the index stays -1 and is not applied.
                    if ((currentIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Hands the manager a playlist built without the resource arrays (the non-expandable path in
     * onCreate calls fromResources), then sends EXPAND with the array ids and the file name. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203084_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203084/playlist_671587_652434_203084";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio203084_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203084_track_files);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203084_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203084_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203084_track_types);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203084_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; for example, with lastBadHtml
     * null, any non-null uri is new, and a null uri never is.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String uri) {
        // Read once into a local, so the null check and the use cannot see different values when
        // onStop clears the field while CacheSyncTask calls this from its background thread. A
        // null or empty uri yields false.
        AudioCacheService cacheService = audioCacheService;
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Clears the pending task and item at once, then does all UI work in a Runnable posted to
     * handler, so it may be called from any thread. The Runnable removes the progress dialog,
     * builds the dialog texts from the item and metadata, and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String EOL = System.getProperty("line.separator");
                    // A reference comparison: only the instance returned by StreamMetadata.empty()
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // Example: title "Radio" and song "Hit" give "Radio", two line separators,
                        // then "Hit"; with an empty song title only "Radio" remains.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (any non-zero streamStatus counts as
                        // online), current and unique listeners, peak, maximum and bitrate, joined
                        // by the platform line separator.
                        trackInfoShoutcast = ((metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + EOL
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL
                                + getString(R.string.metadata_bitrate, metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly fetched result opens scrolled to the top; only a restored dialog
                    // keeps a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203084_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved fields, then picks
     * where the playlist comes from: an idle manager with an expandable playlist gets a load
     * request, an idle manager otherwise means building directly from resources, and a busy
     * manager means waiting for its broadcast. Volume keys, the ad, the display rotation and the
     * theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203084_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares on its own root instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // No click listener is attached to a stop control here, although onClick has a branch for
        // R.id.stop.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain R.id.recycler; this line and later getAdapter calls use
        // recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when a metadata fetch was pending at save time; showing the
        // progress dialog again restarts it through onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // While the manager is loading or expanding, no new request is sent; its broadcast later
        // delivers the playlist.
        if (!Audio203084_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203084_track_types, R.array.Audio203084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 while a track info dialog is showing or pending, otherwise one
                // day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int and widens to
                // long.
                loadPlaylistWithMaxAge((showingTrackInfo || gettingTrackInfo) ? 0 : (1000 * 60 * 60 * 24));
            } else {
                // Non-expandable playlists skip the manager: they are built from the four resource
                // arrays here, and the adapter is set at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio203084/playlist_671587_652434_203084";
                expander = expander.fromResources(this, R.array.Audio203084_track_files, R.array.Audio203084_track_titles, R.array.Audio203084_track_descriptions, R.array.Audio203084_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start with the manager busy, expandability is computed for the menu;
            // after recreation the restored flags already hold.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203084_track_types, R.array.Audio203084_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio203084_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColors(-1);
    }

    private void setTrackTitle(String trackTitle) {
        // Recorded even when the title view is missing, so onSaveInstanceState can keep the text
        // and comparisons with no_track still work.
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the listIndex
     * that savePlaybackState stored (0 by default), and when a refresh is pending with a connected
     * service, it may start track 0.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203084));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service starts track 0; a paused service starts it only when
                // it is paused on a different playlist; a playing service is left alone. In all
                // three cases the flag is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Background pass that reconciles the cache entries of every playlist row with files on disk
     * and with the service's playback state. It returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the list only then and only if not cancelled. The
     * activity field must be set before execute; both creators do so.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        Audio203084 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            // Read once, since onStop may clear them and a broadcast replace the playlist meanwhile.
            AudioCacheService cacheService = activity.audioCacheService;
            // These references are read once here and used for the whole pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (cacheService != null)) {
                // Both cache preferences are read once per pass.
                boolean cacheAvailable = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service holds another playlist, the empty item stands in for the
                    // current one, so no row matches it and rows left PLAYING or STREAMING are
                    // reset to STOPPED.
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatches = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Example: a row marked cached whose file was deleted, or any
                                // cached row while caching is disabled, is marked not downloaded
                                // and counts as a change.
                                if (cacheItem.cached && !(cacheAvailable && activity.isCachedFileOnDisk(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued rows start downloading unless they
                                // are not downloadable or are live streams; that call does not
                                // count as a change.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // PLAYING or STREAMING rows that are not the service's current
                                    // item revert to STOPPED, which clears the marker left by the
                                    // previous track.
                                    if (!currentPlaylist || !currentItemMatches) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's row becomes STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other service states leave it as set above.
                            if (currentPlaylist) {
                                if (currentItemMatches) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk check runs.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).cached && !(cacheAvailable && activity.isCachedFileOnDisk(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean done = (Boolean)result;
            if (!isCancelled() && done && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The parameter shadows the themeColor field, and the field is left untouched. A value of -1
     * takes the accent color from the toolbar theme. Without a toolbar theme, the active color
     * keeps its previous value. The inactive color starts equal to the active one and is derived
     * from it when a theme exists. Shuffle and repeat are painted according to their stored
     * mode.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), activeColor);
        }
        // Play, pause, prev and next are tinted with SRC_IN, which recolors the icon and keeps its
        // alpha; the title and both time labels take the text color. The indicators are repainted
        // only after both colors are computed, because they use each of them.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) statusView.setTextColor(activeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * Central guard for UI updates and transport commands: it is false while the service is not
     * connected, when there is no playlist, or when the service holds a different playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Stores the pending kind and position first, because the permission result and the rationale
     * dialog arrive in later callbacks. Without storage permission, it shows a rationale dialog or
     * requests the permission directly, using the kind as the request code. With permission
     * already granted, it sets the sound at once; for example, kind 2 maps to TYPE_NOTIFICATION.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code comes from the field, since the listener runs
                                // later; it equals the kind stored on entry unless another request
                                // has replaced it.
                                ActivityCompat.requestPermissions(Audio203084.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            default: {
                                // The negative button shares this listener, so cancel lands here
                                // and clears the pending values.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Reset pending values.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled or interrupted, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled or interrupted, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled or interrupted, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset pending values.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request,
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request, so a later menu
     * creation does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 (M) this always returns true; from M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    private boolean isTelephonySupported() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // unsupported.
        boolean supported = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) supported = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return supported;
    }

    /**
     * Both buttons go to confirmListener, which tells them apart by its which argument; back or
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult continues; any other choice clears the pending
     * pair.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen, it rechecks the permission: if writing is now
        // allowed and both pending values are set, it continues with the storage step; otherwise
        // it clears them.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Reset pending values.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony present for ringtones. Each failure shows a long toast. When all pass,
     * the work goes to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonySupported() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and setRingtoneForItem passes only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    private void showToast(String statusText) {
        // Null or empty text shows nothing.
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Stored preference first, defaulting to SEQUENTIAL. valueOf never returns null and throws for
     * an unknown stored name, so the fallback to the playlist or service mode runs only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            playlistMode = (playlist != null) ? playlist.shuffleMode
                    : (audioService != null) ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Same pattern as getPlaylistMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode
                    : (audioService != null) ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value set
     * the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color; OFF and unknown values show the
     * plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this one, so the shown tint is activeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE. The service's playlist gets
     * the same mode but is shuffled only when its order differs from the local one, which avoids a
     * second shuffle when both hold the same order. The mode is then repainted, persisted with a
     * synchronous commit and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0)) showToast(statusText);
    }

    /**
     * Pushes the mode to the service and the local playlist, repaints the indicator, persists it
     * with a synchronous commit, and shows the status text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0)) showToast(statusText);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist reaches the manager through
     * setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.SAVE", null, this, Audio203084_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203084_playlist.json");
        Audio203084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first is in flight. The START intent is
        // used only for binding here, with BIND_AUTO_CREATE creating the service if needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntentForService = new Intent("com.privinor.allmrbigsongs.audio.action.START", null, this, AudioService.class);
            startIntentForService.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(startIntentForService, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same condition, and onStop unbinds it under the
            // matching flags.
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and, with a playlist, its
     * player state and current index, in the activity's own preferences. setupAdapter reads
     * listIndex back. It runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203084.PlaylistManager.action.LOAD", null, this, Audio203084_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203084_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the local current index (0 without a playlist) to the service. Prev and next go
     * through the service only when it holds this playlist; otherwise they move the local cursor
     * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without this playlist in the service, only the local selection moves and
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the sync task, stops
        // the blink, unbinds both services, unregisters all receivers, drops cached views and
        // collapses the refresh progress.
        super.onStop();
        if (playlistExpandable && !Audio203084_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Captured before the first block clears serviceStarting, because the cache unbind below
        // also depends on whether a bind was requested.
        boolean bindRequested = serviceStarting;
        if (serviceBound || bindRequested) {
            // Unbinding while the bind is still pending also cancels it, so no later
            // onServiceConnected arrives after this screen stops.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Dropped so the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference, which onServiceDisconnected
        // leaves in place.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        // Only for expandable playlists: it refreshes the ad and, by manager status, expands again
        // after an expansion, or reloads the saved file with a one-day maximum age after a save.
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio203084_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    protected void onPause() {
        // Persists list position and player state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    // Each sound type first needs system settings write access and only then
                    // storage permission; both steps carry the pending kind and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // The fallback share text names the app when the track text is
                                // empty.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stored before showDialog so onPrepareDialog finds the item and
                            // starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The third argument is true here and false in MENU_GROUP_DOWNLOAD,
                            // matching the AUTOPLAY extra of the fallback intent sent when the
                            // cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP_DOWNLOAD: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_REPLAY: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Pause and stop apply only when this row is the current track of the
                    // service's playlist; other rows are ignored.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the row's cache progress to 0. When the row is the current track of the
                // service's playlist, playback also seeks to 0. The list is redrawn only if
                // something changed.
                case MENU_GROUP_CLEAR_ERROR: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item appends a space and its uri; without a title, the uri or "" is used. The result is
     * always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) trackTitle += ", " + album;
                        if (hasYear) trackTitle += ", " + year;
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) trackTitle += ", " + year;
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    headingTextView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    headingTextView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    headingTextView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after layout; the saved offset is
                                // applied only when a description is shown.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadHtml is not fetched again and shows
                    // the dialog with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoDialogListener callback = new TrackInfoDialogListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new PlainTrackInfoRunnable(this, item));
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed in a posted Runnable,
                    // after this preparation returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                String nowPlayingText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }
}
