/*
 * Runs a playlist screen for an audio player. It builds or loads the playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat requests to a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers, and onStop releases them, so the receiver and cache fields are live only between
 * those calls. Expandable playlists are loaded from, expanded into and saved to a JSON file by
 * Audio203076_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. A background CacheSweepTask keeps each track's cache state in line with
 * the files and the player, and context menu actions turn tracks into ringtones once the needed
 * permissions are granted.
 */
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

import java.io.File;
import java.io.IOException;

public class Audio203076 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {

  /**
   * Starts at -1 to mean "not yet set"; onCreate fills it from AppInfo.getAppNameResId, and share
   * actions pass it to AppInfo.getAppName when they need the app name as fallback text.
   */
  int themeColorIndex = -1;

  private static boolean isFirstRun = true;

  /** Helps with navigating to other top-level activities */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Returned as the analytics activity type by getActivityTypeForAnalytics.
   */
  private final static String CATEGORY_AUDIO = "Audio";

  /** Preferences file holding the shuffle and repeat modes */
  private static final String PREFERENCES_FILE = "com.privinor.allmrbigsongs.AudioActivity";
  /** Stores the shuffle mode enum as a string */
  public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  /** Stores the repeat mode enum as a string */
  public static final String REPEAT_MODE = "REPEAT_MODE";
  /** We can restart the playlist where we left off */
  public static final String LIST_INDEX = "listIndex";
  /** Keeps track of the playerState */
  public final static String PLAYER_STATE = "playerState";
  /** The track index within the playlist */
  public final static String CURRENT_TRACK = "currentTrack";

  /**
   * Sent as the FILENAME extra with every load, expand and save request to the playlist manager,
   * so all three work on the same file.
   */
  private static final String PLAYLIST_FILE = "Audio203076_playlist.json";
  /**
   * Handed to AudioCacheService.requestCache as soon as the cache service connects, before the
   * first cache sweep runs.
   */
  private static final String CACHE_FILE = "Audio203076_cache.dat";

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. They let the track info
   * dialog, a fetch in progress, the status line and the refresh state survive a configuration
   * change.
   */
  private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Managed dialog ids. onCreateDialog builds each dialog once and onPrepareDialog runs on every
   * showDialog; preparing the GETTING_TRACK_INFO progress dialog is what starts the metadata
   * fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /** Maximum age of a saved playlist before it is reloaded: one day */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  /**
   * The first three codes serve both as permission request codes and as the pending permission
   * type; setRingtoneWithPermission and onRequestPermissionsResult map each one to a
   * RingtoneManager sound type. REQUEST_WRITE_SETTINGS_PERMISSIONS is the result code for the
   * system write-settings screen.
   */
  private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
  private static final int REQUEST_ALARM_PERMISSIONS = 3;
  protected static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

  /**
   * Context menu group ids. onContextItemSelected switches on the group, while each menu item's id
   * carries the track position within the playlist.
   */
  private static final int GROUP_ID_SHOW_RINGTONE_MENU = 1;
  private static final int GROUP_ID_SHOW_NOTIFICATION_MENU = 2;
  private static final int GROUP_ID_SHOW_ALARM_MENU = 3;
  private static final int GROUP_ID_SHARE = 4;
  private static final int GROUP_ID_TRACK_INFO = 6;
  private static final int GROUP_ID_CONTEXT_CACHE = 11;
  private static final int GROUP_ID_CONTEXT_RECACHE = 12;
  private static final int GROUP_ID_CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_ID_CONTEXT_START_TRACK = 14;
  private static final int GROUP_ID_CONTEXT_PLAY = 15;
  private static final int GROUP_ID_CONTEXT_PAUSE = 16;
  private static final int GROUP_ID_CONTEXT_STOP = 17;
  private static final int GROUP_ID_CONTEXT_RESET = 18;
  private static final int GROUP_ID_CONTEXT_DELETE = 19;

  /**
   * Set in onCreateOptionsMenu only when the refresh item is kept; its action view is expanded to
   * show refresh progress and collapsed to hide it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a showRefreshProgress call that came before the menu existed, so onCreateOptionsMenu
   * can replay it; it is also saved across configuration changes.
   */
  private boolean refreshAnimationPending;
  /**
   * True only for expandable playlists; it decides whether the refresh item stays in the options
   * menu.
   */
  private boolean needRefreshAction;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  private CacheSession cacheSession;
  /**
   * State of the track info dialog. setTrackInfo fills the strings, onPrepareDialog reads them,
   * and onSaveInstanceState stores them so the dialog can be rebuilt after rotation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  /**
   * The list the adapter shows. It is replaced whenever the playlist manager delivers a loaded or
   * expanded list, and it is handed to the service on play.
   */
  private Playlist playlist;
  /**
   * True when the track resources need expanding through the playlist manager rather than being
   * built directly in onCreate.
   */
  private boolean playlistExpandable;

  /**
   * When true, track 0 starts once the service connects or the track list is refreshed; each path
   * clears it after it acts.
   */
  private boolean autoPlayPending;

  /**
   * The sweep currently running. A new one replaces it on every playback state change, and onStop
   * cancels it.
   */
  private CacheSweepTask cacheSweepTask;
  /**
   * A live stream uri equal to this value skips the network fetch, and its info dialog opens with
   * empty metadata. The value is saved across configuration changes.
   */
  volatile String lastBadHtml;

  /**
   * The last text given to setTrackTitle. It is saved so the title line is restored after
   * rotation, and the stopped-state handlers compare it with the no_track string.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * These two carry the requested sound type and track position across the permission dialogs and
   * the system settings screen. -1 means no request is pending, and every outcome resets both to
   * -1.
   */
  private int pendingPermissionType = -1;
  private int pendingItemId = -1;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so quick mode changes replace its text instead of queuing a
   * toast each.
   */
  private Toast toast = null;
  private View trackInfoView;
  /**
   * Both colors are recomputed by applyToolbarTheme. highlightColor tints active controls and lit
   * mode icons, and normalColor tints inactive mode icons.
   */
  private int highlightColor = 0xDFFFFFFF;
  private int normalColor = 0xDFFFFFFF;

  private SeekBar seekBar;

  /**
   * audioServiceBound becomes true only in onServiceConnected. bindRequested is set as soon as
   * bindService is called and guards onStart against binding twice while a connection is still
   * pending.
   */
  private boolean audioServiceBound = false;
  private boolean bindRequested = false;
  /**
   * Direct reference taken from the service binder. It is null until the first connection, and
   * only onDestroy clears it again.
   */
  private AudioService audioService;

  private boolean showRingtoneMenu = false;
  private boolean showNotificationMenu = false;
  private boolean showAlarmMenu = false;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * The binding flag and service for the download cache; onStop clears both, and
   * onServiceDisconnected clears only the flag.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The metadata fetch in flight. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared when info is shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The track whose info is being fetched. It is saved as a Parcelable so onCreate knows a fetch
   * was in progress after rotation.
   */
  AudioItem pendingTrackItem;

  /** Blinks the current time while playback is paused. */
  private BlinkTimer blinker;
  /**
   * Flipped on every blink tick to choose whether the next tick shows or hides the current time.
   */
  private boolean blinkOn;
  /**
   * Created in the constructor and used to post dialog changes from fetch callbacks onto this
   * handler's thread.
   */
  private final Handler handler;

  /**
   * Display rotation read in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Builds the blink timer and the handler. Each tick of the blink runnable shows the current time
   * if blinkOn is set and hides it otherwise, then flips blinkOn, so the time alternates between
   * shown and hidden on successive ticks. The runnable does nothing while currentTimeView has not
   * been looked up yet.
   */
  public Audio203076() {
    super();

    blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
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
    blinkOn = false;

    handler = new Handler();
  }

  /**
   * Runs once a second while playback is in progress.
   */
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself after 1000 ms only while the service reports playing, so the loop ends on its
    // own when playback pauses or stops; updateSeekBar starts it again. It does nothing while
    // seekBar is null, for example after onStop clears it.
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            // The position is -1 while the player is not yet prepared.
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Lowercases the category, giving "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return CATEGORY_AUDIO;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The title comes from the same string resource as the toolbar title set in onCreate.
    return getString(R.string.Audio203076_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() { return navigationHelper.canReachParent(this, "material"); }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names the base activity consults for parent navigation, read from a string array
    // resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected void setContentView() {
    // onCreate looks up the music_controls stub, the buttons and the recycler in this layout, so
    // it must be set before those lookups.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio203076_activity_title);

    // The control bar is a ViewStub, and it must be inflated before the button lookups below. With
    // the inflated id set to NO_ID, the inflated root keeps whatever id its own layout gives it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when the fields are still null. Every button routes its clicks to
    // onClick, which dispatches on the view id.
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

    // prev, next, shuffle and repeat buttons are local lookups, and the later methods find them
    // again by id when they need them.
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The recycler is used without a null check, so audio_main must contain it. Rows get a fixed
    // size and a vertical LinearLayoutManager, whose first fully visible position
    // savePlaybackState later stores.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Audio203076.this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColorIndex == -1)
      themeColorIndex = AppInfo.getAppNameResId(this);

    // Handle orientation changes etc
    boolean trackInfoPending;
    // Restoring after a configuration change. trackInfoPending becomes true when a fetch was in
    // progress or the info dialog was showing, and it forces a fresh playlist load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);

      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      // The restored status line is put back right away; setTrackTitle also stores it in
      // statusText again.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshAnimationPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

    } else {
      trackInfoPending = false;
    }
    // Auto-play is never pending after onCreate, whatever the saved state held.
    autoPlayPending = false;

    // While the playlist manager is idle, an expandable list is requested from the saved file and
    // anything else is built synchronously. While it is busy loading or expanding, its result
    // arrives later through PlaylistManagerReceiver, so nothing is requested here.
    if (!Audio203076_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio203076_track_types, R.array.Audio203076_track_files);
      if (playlistExpandable) {
        // Expandable lists keep the refresh item. The load passes the one-day age limit normally
        // and 0 when dialog state was restored.
        needRefreshAction = true;
        // Reload the saved playlist at once if track info is being shown.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
      } else {
        // The non-expandable list is built from four parallel resource arrays. It carries a fixed
        // playlist id, so isSamePlaylist can recognise it in the service, and the persisted
        // shuffle and repeat modes; refreshTrackList then creates the adapter at once.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistId = "Audio203076/playlist_671587_652434_203076";
        pe = pe.fromResources(this, R.array.Audio203076_track_files, R.array.Audio203076_track_titles,
                R.array.Audio203076_track_descriptions, R.array.Audio203076_track_types);
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = getClass().getName();
        playlist = pe.build();
        refreshTrackList();
      }

    } else {
      // On a fresh start with the manager busy, the expandability flags cannot come from a bundle
      // and are recomputed. A restored start keeps the values read from the bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio203076_track_types, R.array.Audio203076_track_files);
      }

      // If an expansion is running, the progress indicator is requested now; showRefreshProgress
      // defers it until the menu exists.
      if (Audio203076_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.load(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is read only when the window manager returns a display.
    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 colors the controls from the toolbar theme until a palette swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarTheme(-1);

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Everything below mirrors fields into the bundle; onCreate reads the same keys back.
    super.onSaveInstanceState(outState);

    // The item is stored only when a fetch is in flight, so a missing key in onCreate means no
    // fetch was pending.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);

    outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);

    // The scroll offset of the info dialog can be read only from its live view, so it is captured
    // here and saved only while the dialog is showing.
    if (this.showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimationPending);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a non-configuration instance is being retained; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is re-read on each start, so preference changes made elsewhere take effect
    // when the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // Both services are bound together under the one bindRequested flag, and onStop relies on that
    // flag to release both bindings even before they connect.
    if (!audioServiceBound && !bindRequested) {
      bindRequested = true;
      Intent audioIntent = new Intent(
          "com.privinor.allmrbigsongs.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and nulls the field, so each start registers a new one.
    if (audioServiceReceiver == null) {
      IntentFilter audioIntentFilter =
          new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter audioIntentFilter =
          new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, audioIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter audioIntentFilter =
          new IntentFilter("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_LOADED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_SAVED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      audioIntentFilter.addAction("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, audioIntentFilter);
      }
    }

    // Brings the seek bar in line with whatever service reference is held now; onServiceConnected
    // calls this again once the binding completes.
    updateSeekBar();
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is expected to be a ServiceBinder that holds a reference to the service.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioServiceBound = true;
      updateSeekBar();

      // If the audio is paused, blink the text
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciles the two playlists. If the service already holds a non-empty list with the same
      // identity, the activity adopts the service's instance so both share one current index. If
      // the service has no list or an empty one, the activity's list is handed over. A different
      // non-empty list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(p);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
        }

        // A pending auto-play starts track 0 only after the playlists have been reconciled above.
        if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Refreshes the shuffle and repeat indicators from the persisted modes now that the service
      // is available.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; the audioService reference is kept until onDestroy.
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cache has to be requested before the sweep starts, and the sweep needs cacheService,
      // so it can only begin here.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.requestCache(CACHE_FILE);
      cacheSweepTask = new CacheSweepTask();
      cacheSweepTask.activity = Audio203076.this;
      cacheSweepTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Dropping cacheSession here means nothing keeps the old session once the service has gone.
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist
    if (playlistExpandable && !Audio203076_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    // The sweep is cancelled before the cache service is unbound, because the sweep reads the
    // service field from a background thread.
    if (cacheSweepTask != null) {
      cacheSweepTask.cancel(true);
      cacheSweepTask = null;
    }

    // onServiceConnected starts the blink again after the next bind if playback is paused.
    if (blinker != null) {
      blinker.stop();
    }
    // A binding is released also while it still waits for its connection. Resetting bindRequested
    // lets the next onStart bind again.
    boolean bindPending = bindRequested;
    if (audioServiceBound || bindPending) {
      unbindService(audioConnection);
      audioServiceBound = false;
      bindRequested = false;
    }
    // The cache binding was requested under the same bindRequested flag, so a pending request
    // releases it as well.
    if (cacheServiceBound || bindPending) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheService = null;
    }
    // Each receiver field is nulled after it is unregistered, so the next onStart registers a
    // fresh one.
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
    // Forget the controls
    trackTitleView = null;
    seekBar = null;

    // Any refresh progress is hidden. onRestart may start a new expansion, which shows it again.
    hideRefreshProgress();

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on every pause keeps the stored scroll position and current track up to date even if
    // the process is later killed.
    savePlaybackState();

    // The retain flag lasts only until the next pause.
    retainingInstance = false;

  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View view) {
    // Dispatches on the view id. Play, pause and stop act only once the service is connected; prev
    // and next fall back to moving the local selection.
    if (view != null) {
      int id = view.getId();

      // Hands the activity's playlist to the service and starts the play action at the playlist's
      // current index, or at 0 when there is no playlist. Example: a current index of 3 sends
      // TRACK_INDEX 3.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent startServiceIntent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }
          startServiceIntent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
          startServiceIntent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);

          startService(startServiceIntent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }

      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }

      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

      } else if (id == R.id.prev) {
        // If our playlist is playing let the service handle it, otherwise just select the track.
        if (isPlayingPlaylist()) {
          Intent previousIntent = new Intent(
              audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(previousIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Audio203076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (id == R.id.next) {
        // When this list is not the one playing, next only advances the local selection with
        // reason MANUAL and redraws the rows.
        if (isPlayingPlaylist()) {
          Intent nextIntent = new Intent(
              audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Audio203076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (id == R.id.indicator_shuffle) {
        // Shuffle has two states, so each tap toggles it and shows a toast naming the new state.
        Playlist.ShuffleMode playlistMode = getShuffleMode();
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Each tap cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
        // for the new mode.
        switch (repeatMode) {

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

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once per id and reused, and onPrepareDialog refreshes them every
    // time showDialog is called.
    switch (id) {

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(Audio203076.this);
        // The inflated view is kept in a field so onPrepareDialog can fill its sections and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(Audio203076.this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch, forgets the pending track and
            // discards the managed dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Update the track info dialog with any current information
    if (id == DIALOG_TRACK_INFO) {
      // Fills the dialog only while showingTrackInfo is set. The title falls back to the
      // track_has_no_title string, and each optional section (artist, album, year, stream
      // statistics, description) shows its heading, divider and text only when its text is
      // non-empty. Otherwise all three are set to GONE so they take no space.
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (labelView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            labelView.setText(trackInfoTitle);
          } else {
            labelView.setText(getString(R.string.track_has_no_title));
          }
        }

        View titleView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        labelView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (titleView != null)
            titleView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (labelView != null) {
            labelView.setText(trackInfoArtist);
            labelView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null)
            titleView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (labelView != null)
            labelView.setVisibility(View.GONE);
        }

        titleView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        labelView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (titleView != null)
            titleView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (labelView != null) {
            labelView.setText(trackInfoAlbum);
            labelView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null)
            titleView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (labelView != null)
            labelView.setVisibility(View.GONE);
        }

        titleView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        labelView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (titleView != null)
            titleView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (labelView != null) {
            labelView.setText(trackInfoYear);
            labelView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null)
            titleView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (labelView != null)
            labelView.setVisibility(View.GONE);
        }

        titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        labelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (titleView != null)
            titleView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (labelView != null) {
            labelView.setText(trackInfoShoutcast);
            labelView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null)
            titleView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (labelView != null)
            labelView.setVisibility(View.GONE);
        }

        titleView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        labelView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (titleView != null)
            titleView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (labelView != null) {
            labelView.setText(trackInfoDescription);
            labelView.setVisibility(View.VISIBLE);

            // The saved offset is applied in a posted runnable, after the new description text has
            // been laid out, because scrolling before layout has nothing to scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (titleView != null)
            titleView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (labelView != null)
            labelView.setVisibility(View.GONE);
        }

      }
    }

    // Start fetching the track info for the pending track.
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Works on a local copy of the pending track. The error paths below clear the field, and the
      // callbacks receive this same item.
      final AudioItem pendingTrackItem = this.pendingTrackItem;
      if (pendingTrackItem != null) {
        if (pendingTrackItem.type.isLiveStream()) {
          // Live streams: fetch the server statistics unless that page failed before.
          if (isNewTrackHtml(pendingTrackItem.uri)) {
            this.pendingTrackItem = pendingTrackItem;
            // A successful fetch reaches the callback, which is given this activity and the track.
            Audio203076_StreamInfoCallback infoListener = new Audio203076_StreamInfoCallback(this, pendingTrackItem);
            MetadataFetchTask metadataTask = new MetadataFetchTask(infoListener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{pendingTrackItem.uri});
          } else {
            // The stream page is known to have failed before, so the dialog opens at once with
            // empty metadata and no network request.
            showTrackInfo(pendingTrackItem, StreamMetadata.empty());
          }

        } else {
          this.pendingTrackItem = pendingTrackItem;

          // Local and asset tracks read their metadata through this callback instead of the stream
          // statistics path.
          Audio203076_TrackInfoCallback infoListener = new Audio203076_TrackInfoCallback(this, pendingTrackItem);

          // Asset paths are prefixed with the playlist folder when it is non-empty. Example:
          // folder "music" and uri "a.mp3" give "music/a.mp3", while an empty or null folder
          // leaves "a.mp3".
          if (pendingTrackItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
            trackInfoTask = assetTask;
            try {
              String uri = pendingTrackItem.uri;
              String folderName = playlist != null ? playlist.folder : null;
              String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              this.pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio203076_TrackInfoErrorRunnable(this));
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(infoListener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{pendingTrackItem.uri});
          }
        }
      } else if (handler != null) {
        handler.post(new Audio203076_TrackInfoErrorRunnable(this));
      }
    }
  }

  private boolean isNewTrackHtml(String trackUrl) {
    // True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
    // non-null uri counts as new.
    return trackUrl != null && !trackUrl.equals(lastBadHtml);
  }

  private boolean isCachedFilePresent(String url) {
    // Reads the service field once into a local, because this is called from the sweep's
    // background thread. It is false without a bound service or for a null or empty url, and
    // otherwise checks that the service's path for the url exists on disk.
    AudioCacheService service = cacheService;
    return service != null && url != null && url.length() > 0
        && new File(service.getPath(url)).exists();
  }

  void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
    // The task and pending track are cleared at once on the caller's thread. The dialog work is
    // posted to the handler so it runs on the handler's thread.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The order matters here: the progress dialog is removed first, then the fields are
          // filled and the scroll reset to the top, and showingTrackInfo is set before showDialog
          // because onPrepareDialog fills the sections only while that flag is true.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(trackItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackHtml(trackItem.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
    // Real metadata means anything other than the shared empty instance, compared by identity. The
    // song title is appended after two line separators, so "Radio" playing "Tune" becomes "Radio",
    // a blank line, then "Tune". The statistics text reads online for any non-zero stream status
    // and lists listeners, peak, maximum and bitrate on separate lines.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = trackItem.title + newline + newline + metadata.getSongTitle();
      } else {
        trackInfoTitle = trackItem.title;
      }

      String onlineString = metadata.streamStatus != 0
          ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
      trackInfoShoutcast = onlineString + newline
          + getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline
          + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline
          + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
    } else {
      trackInfoTitle = trackItem.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always emptied, so onPrepareDialog hides those sections; only the
    // description comes from the track item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A fetch still running is cancelled so its callback does not act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // Stores the first fully visible row. When no row is fully visible the layout manager
      // returns -1, which is stored as 0.
      int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisiblePosition == -1)
        lastVisiblePosition = 0;

      // Uses the activity's own preferences, which are kept apart from PREFERENCES_FILE where the
      // shuffle and repeat modes live. commit writes synchronously.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, lastVisiblePosition);
          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager to load the saved file, accepting it only if it is younger than
    // maxAgeMillis, so 0 forces a reload. The answer arrives as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
    Intent intent = new Intent(
        "com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.LOAD", null, this,
        Audio203076_PlaylistManager.class);
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio203076_PlaylistManager.class);
    // The manager is seeded through its static setPlaylist with a builder playlist that carries
    // only the id, source, modes and activity class. The track resources go separately as resource
    // ids in the intent extras.
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.playlistId = "Audio203076/playlist_671587_652434_203076";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.activityClassName = getClass().getName();
    Audio203076_PlaylistManager.setPlaylist(pe.build());
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio203076_track_files);
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio203076_track_titles);
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio203076_track_descriptions);
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio203076_track_types);

    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // The expanded list is to be saved to the same file, and progress stays visible until
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();

  }

  private void refreshTrackList() {
    // The adapter is created on the first call and afterwards only receives the new playlist, so
    // the scroll position and listeners stay with the one adapter.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203076));

      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      // Scroll to the last visible position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int lastVisiblePosition = preferences.getInt(LIST_INDEX, 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(lastVisiblePosition);
      }

      // A pending auto-play starts track 0 only when the service is stopped, or paused on a
      // different list, so a paused track of this same list is not restarted. The flag is cleared
      // in every case.
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingPlaylist)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled, the share item is forced into the toolbar with a share icon;
    // otherwise it is removed.
    if (showShareAction) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // This item is only available when we expect to refresh the playlist dynamically.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimationPending)
        showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.share:
        // The share text prefers the service's now-playing text while it is prepared, unless that
        // text is the no_track placeholder, and appends the uri of a remote track. Without a
        // prepared service it describes the playlist's current item, and an empty text falls back
        // to the app name.
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.isRemote()) {
            if (text.length() > 0)
              text += " ";
            text += trackItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeTrack(playlist.getCurrentItem());
        }
        if (text.length() == 0)
          text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(share);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.refresh:
        // The scroll position and track are saved first, so refreshTrackList can restore them
        // after the expanded list arrives.
        savePlaybackState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // The shuffle items report unhandled, so the base activity's handling also runs after the
      // mode is set.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      // Repeat items take effect only when a playlist exists; otherwise they are passed to the
      // base handler.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(Audio203076.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      default:
        handled = false;
    }

    // Items not handled here go to the base activity.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Determines if our playlist is the playlist of the audio service.
   */
  private boolean isPlayingPlaylist() {
    // False when either the service or the playlist is missing. The playback controls, seek bar
    // and receivers all act only when this is true.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void showRefreshProgress() {
    // Expanding the refresh item's action view is what shows the progress indicator.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimationPending = false;
    } else {
      // Shown once the menu item exists.
      refreshAnimationPending = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared even when there is no menu item, so a deferred request is dropped as well.
    refreshAnimationPending = false;
  }

  private void savePlaylistFile() {
    // The playlist reaches the manager through its static setPlaylist, set before the service is
    // started; the intent carries only the file name.
    Intent intent = new Intent(
        "com.privinor.allmrbigsongs.Audio203076.PlaylistManager.action.SAVE", null, this,
        Audio203076_PlaylistManager.class);
    intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio203076_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClicked(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Builds the menu only for a valid position. Each item's id is the track position, so
    // onContextItemSelected knows which track it belongs to. The ringtone entry appears only on
    // devices with a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneMenu && hasCellularPhone()) {
        menu.add(GROUP_ID_SHOW_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(GROUP_ID_SHOW_NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(GROUP_ID_SHOW_ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    // The item id is the track position.
    int index = item.getItemId();
    // The item id is -1 when no track position was attached, and such items go to the base
    // handler.
    if (index != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {

        // The ringtone, notification and alarm entries all follow one chain. With write-settings
        // access, the chain goes straight to the storage permission step. Without it, a dialog
        // offers the system settings screen, and onActivityResult continues from there.
        case GROUP_ID_SHOW_RINGTONE_MENU:
          if (showRingtoneMenu) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSIONS, index);
            } else {
              requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, index);
            }
          }
          break;

        case GROUP_ID_SHOW_NOTIFICATION_MENU:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, index);
            } else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, index);
            }
          }
          break;

        case GROUP_ID_SHOW_ALARM_MENU:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_ALARM_PERMISSIONS, index);
            } else {
              requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, index);
            }
          }
          break;

        case GROUP_ID_SHARE:
          if (showShareMenu) {
            Intent selectionIntent;
            // Shares a description of the chosen track, or the app name when the description is
            // empty, and shows a toast instead when the track or playlist is missing.
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                String sharedText = describeTrack(trackItem);
                if (sharedText.length() == 0) {
                  sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
                }

                selectionIntent = new Intent(Intent.ACTION_SEND);
                selectionIntent.setType("text/plain");
                selectionIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

              } else {
                Toast.makeText(Audio203076.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                selectionIntent = null;
              }
            } else {
              Toast.makeText(Audio203076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              selectionIntent = null;
            }
            if (selectionIntent != null) {
              startActivity(selectionIntent);
            }
          }
          break;

        case GROUP_ID_TRACK_INFO:
          // Only records the track and shows the progress dialog; preparing that dialog starts the
          // metadata fetch.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              trackItem.type.isLiveStream();
              pendingTrackItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case GROUP_ID_CONTEXT_CACHE:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            // Live streams and tracks that cannot be downloaded are skipped. The download runs
            // through the bound service when available; otherwise a DOWNLOAD intent starts the
            // cache service with AUTOPLAY set.
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              // The track will play as soon as it downloads.
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, true);
              } else {
                Intent downloadIntent = new Intent(
                    "com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case GROUP_ID_CONTEXT_RECACHE:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            // Same as caching, but with auto-play off in both the direct call and the intent.
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, false);
              } else {
                Intent downloadIntent = new Intent(
                    "com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case GROUP_ID_CONTEXT_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it the request is dropped.
          if (playlist != null && cacheService != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              cacheService.cancelDownload(trackItem.uri);
            }
          }
          break;

        case GROUP_ID_CONTEXT_START_TRACK:
          // Both the start and play entries begin playback at the chosen position.
          playTrackAt(index);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_ID_CONTEXT_PLAY:
          playTrackAt(index);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_ID_CONTEXT_PAUSE:
          // Pause and stop act only when the chosen row is the service's current track in this
          // same playlist. Auto-play is switched off before the request so the service does not
          // start again by itself.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case GROUP_ID_CONTEXT_STOP:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(
                audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        case GROUP_ID_CONTEXT_RESET:
          if (audioService != null && playlist != null) {
            boolean setList;
            // If this track is the one playing, also rewind the player.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.resumePosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                // The cache records this track's playback progress as 0 as well, so the row no
                // longer shows a partial position.
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              setList = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
              setList = true;
            } else {
              setList = false;
            }
            // The rows are redrawn only when some progress was actually reset.
            if (setList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case GROUP_ID_CONTEXT_DELETE:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              // The cached file is deleted through the bound service when available; otherwise a
              // DELETE intent goes to the cache service.
              if (cacheService != null) {
                cacheService.deleteCachedFile(trackItem.uri);
              } else {
                // Let the service handle the request.
                Intent deleteIntent = new Intent(
                    "com.privinor.allmrbigsongs.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", trackItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          handled = false;
      }
    } else {
      handled = false;
    }
    // Anything not handled here goes to the base handler.
    return handled || super.onContextItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private String describeTrack(AudioItem trackItem) {
    // Builds "title (artist, album, year)" using only the parts present. Example: title "Song",
    // artist "A" and year "1999" give "Song (A, 1999)". A remote track gets a space and its uri
    // appended. Without a title the uri alone is used. The result is always wrapped in the
    // listening_to string.
    String label = "";
    if (trackItem != null) {
      String title = trackItem.title;
      if (title != null && title.length() > 0) {
        String artist = trackItem.artist;
        String album = trackItem.album;
        String year = trackItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          label = title + " (";
          if (hasArtist) {
            label += artist;
            if (hasAlbum) {
              label += ", " + album;
            }
            if (hasYear) {
              label += ", " + year;
            }
          } else if (hasAlbum) {
            label += album;
            if (hasYear) {
              label += ", " + year;
            }
          } else if (hasYear) {
            label += year;
          }
          label += ")";
        } else {
          label = title;
        }
        if (trackItem.isRemote()) {
          if (label.length() > 0)
            label += " ";
          label += trackItem.uri;
        }
      } else {
        String url = trackItem.uri;
        if (url != null && url.length() > 0) {
          label = trackItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, label);
  }

  // Makes the selected track current and starts playing it.
  private void playTrackAt(int position) {
    // The index is set on the playlist first, so the service receives a list whose current track
    // already matches.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // The track is looked up through the adapter. Nothing is sent when the adapter has no item at
    // that position or the service is not connected.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoPlay(false);
      Intent startServiceIntent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());
      startServiceIntent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", position);
      startService(startServiceIntent);

      // Clearing the title view makes the next setTrackTitle look it up again. If the service is
      // not bound yet, it is bound with the same play intent and onServiceConnected completes the
      // setup; otherwise the seek bar is refreshed now.
      trackTitleView = null;
      if (!audioServiceBound) {
        bindRequested = true;
        bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    // Switching to shuffle reorders the activity's list at once. Switching back to sequential only
    // changes the flag.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only if its order differs from the activity's list. When
        // both fields point at the same object, it has the same order, so it is not shuffled
        // twice.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // Save the playlist mode in the preferences so we can restore it the next time that
    // the activity is started
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Get the shuffle mode from the remembered preference, the playlist or the audioService.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    // The stored preference wins, defaulting to SEQUENTIAL when nothing has been stored yet. Enum
    // valueOf throws IllegalArgumentException for a stored name that is not a constant.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if (preferences != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE only recolors the button in the highlight color. SEQUENTIAL and any other value
      // reset the shuffle drawable and the normal color.
      switch (playlistMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    // The mode is pushed to the service and to the playlist, then persisted like the shuffle mode.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    // Save the repeat mode in the preferences so we can restore it the next time that
    // the activity is started
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Popup toast.
   *
   * @param text - Text to toast
   */
  private void showToast(String text) {
    // Empty or null text shows nothing. Otherwise the shared toast gets the new text and is shown
    // again.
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
   * Shows the current repeat mode on the repeat indicator.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      // ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are lit in the highlight
      // color, and OFF and anything else use the normal color.
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
              R.attr.colorPrimary));
          repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Get the repeat mode from the remembered preference, the playlist or the audioService.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    // The stored preference wins, defaulting to OFF when nothing has been stored.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void updateModeIcons() {
    // Both indicators are redrawn from the persisted modes.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Each time the menu opens, the shuffle and repeat submenu items matching the persisted modes
    // are checked.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleOnMenuItem;
        Playlist.ShuffleMode playlistMode = getShuffleMode();
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleOnMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
        } else {
          shuffleOnMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
        }
        if (shuffleOnMenuItem != null) {
          shuffleOnMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        MenuItem repeatModeMenuItem;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {

          case OFF:
            repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
            break;

          case ONE_TRACK:
            repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_single);
            break;

          case ALL_TRACKS:
            repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_all);
            break;

          default:
            repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
        }
        if (repeatModeMenuItem != null) {
          repeatModeMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the pending permission type, so it chooses the sound type to apply. A
    // grant sets the pending track as that sound. An empty result array counts as denial.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSIONS:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSIONS:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSIONS:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared whatever the outcome, and for unrelated codes as well.
    pendingPermissionType = -1;
    pendingItemId = -1;
  }

  /**
   * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
   * list, a failed load triggers an expansion, and an expansion error hides the progress
   * indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The decision is made before the field is replaced. The service takes the new list when
        // it has none, or when its list has the same identity as the old one.
        boolean playNow = false;
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          if (p == null || p.isSamePlaylist(playlist)) {
            playNow = true;
          }
        }

        // The persisted modes override whatever modes the loaded list carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newList = Audio203076_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyPlaylist carries the service's current track over into the new list before the
          // adapter and icons are refreshed.
          applyPlaylist(playlist);
          refreshTrackList();
          updateModeIcons();
          // The loaded list, now carrying the current modes, is written back to the file.
          savePlaylistFile();

          if (playNow) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          // The seek bar and blinking are brought in line with the service, since the new list may
          // now be the one it plays.
          updateSeekBar();

          // If the audio is paused, blink the text
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }

      else if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or expired file falls back to building the list from the resources.
        expandPlaylist();
      }

      else if ("com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, except that nothing is saved here, and the progress indicator is
        // hidden at the end whether or not a list arrived.
        boolean playNow = false;
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          if (p == null || p.isSamePlaylist(playlist)) {
            playNow = true;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newList = Audio203076_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshTrackList();
          updateModeIcons();

          if (playNow) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshProgress();
      }

      else if (!"com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.privinor.allmrbigsongs.Audio203076.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the ERROR_EXPANDING status acts, by hiding the progress indicator. The status
        // string is turned into a PlaylistStatus with valueOf.
        String statusString = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {

            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's result and error actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (!"com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the activity's list is the one the service plays, so another
   * screen's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
          // The task updates the cache states of the rows from the new playback state.
          if (cacheSweepTask != null) {
            cacheSweepTask.cancel(true);
          }
          cacheSweepTask = new CacheSweepTask();
          cacheSweepTask.activity = Audio203076.this;
          cacheSweepTask.execute();
          String stateString = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
          intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);

          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
          switch (playbackState) {

            case Preparing:
              // Preparing shows the service's now-playing text and the pause button, stops any
              // blinking and resets the progress to 0:00.
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseVisibility(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            case Stopped:
              // Stopped resets the progress, shows the play button, stops blinking and clears the
              // title unless it already shows the no_track text.
              resetProgress();
              updatePlayPauseVisibility(false);
              stopBlinking();
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Playing:
              // Playing refreshes the seek bar, which also restarts the once-a-second progress
              // loop.
              updateSeekBar();
              updatePlayPauseVisibility(true);
              stopBlinking();
              break;

            case Paused:
              // Paused shows the play button and blinks the current time.
              updatePlayPauseVisibility(false);
              startBlinking();
              break;

            default:
              break;
          }
          // The rows are redrawn so each track's play and cache state is current.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
          // Seek updates from the service move the bar and the time text together.
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }

        } else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText =
              intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder. While the service is stopped, other text
          // is replaced by an empty title, unless the title already shows the placeholder.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
          String errString = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
          // A service error message replaces the title line.
          if (errString != null) {
            setTrackTitle(errString);
          }
        }
      }
    }
  }

  private boolean canWriteSettings() {
    // Before API level 23 the write-settings permission is granted at install, so this returns
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A device without a phone cannot use a ringtone.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A null telephony manager counts as having a phone. Only an explicit PHONE_TYPE_NONE hides
    // the ringtone option.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected void onToolbarSwatchReady(int palette, int lightVibrant) {
    // -1 means no palette swatch; otherwise the swatch colors the control bar background. The
    // light swatch, or -1, then decides the control colors.
    if (palette != -1) {
      toolbarColor = palette;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(lightVibrant);
  }

  private void applyToolbarTheme(int highlight) {
    // Without a swatch, the highlight is the toolbar theme's text color, and it keeps its previous
    // value when the theme attribute does not resolve.
    if (highlight == -1) {
      // Without a swatch color use the toolbar theme.
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
      }
    } else {
      this.highlightColor = highlight;
    }

    // normalColor starts equal to the highlight and becomes the theme's secondary text color when
    // the toolbar theme resolves. Play, pause, prev, next and the time texts take the highlight,
    // and the shuffle and repeat indicators take the normal color.
    normalColor = highlightColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), highlightColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(highlightColor);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(highlightColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTotalTimeView = (TextView) findViewById(R.id.time_total);
    if (trackTotalTimeView != null) {
      trackTotalTimeView.setTextColor(highlightColor);
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is updated even when the view cannot be found, so the saved state always has the
    // latest title.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTime(String trackTime) {
    // The view is looked up once and cached in the field. The blinker and stopBlinking rely on the
    // same field.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(trackTime);
    }
  }

  private void setTotalTime(String trackTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(trackTime);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Stops only once the time view exists, and forces it visible so it is not left hidden in the
    // middle of a blink.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // The seek bar is looked up if onStop cleared it, and the bar and time text are both reset to
    // zero.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updatePlayPauseVisibility(boolean isPlaying) {
    // The pause button shows only when playback is active and this list is the service's; in every
    // other case the play button shows. Example: while another screen's list plays, this screen
    // still offers play.
    boolean playingPlaylist = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingPlaylist)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateSeekBar() {
    // The bar is re-found on each call and is enabled only while this list is the service's. Its
    // max is the track duration, and a duration or position of -1 shows as 0:00.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());

          int timeElapsed = audioService.getCurrentPosition();
          if (timeElapsed != -1) {
            seekBar.setProgress(timeElapsed);
            setCurrentTime(TimeFormatter.format(timeElapsed));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          } else {
            setTotalTime("0:00");
          }

          // If we are playing, run the track updater once a second
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only changes made by the user seek the player, and only while this list is playing;
            // progress set by code never seeks.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });
        // The play and pause buttons follow the service's playing state.
        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void requestWriteSettingsPermission(final int permissionType, final int itemId) {
    // The request is recorded first, so onActivityResult can resume it after the system screen
    // returns.
    pendingPermissionType = permissionType;
    pendingItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Launch system preferences, which allows app to change settings.
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The data uri names this app's own package, so the system screen opens this app's
                // permission toggle.
                permissionIntent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                break;

              default:
                // Cancel the operation.
                pendingPermissionType = -1;
                pendingItemId = -1;

            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel the operation.
            pendingPermissionType = -1;
            pendingItemId = -1;

          }
        }
    );
  }

  // Informs us when the user returns from setting the WRITE_SETTINGS permission.
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not used; write access is checked again on return, and the pending
    // request either continues or is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingItemId != -1) {
          setRingtoneWithPermission(pendingPermissionType, pendingItemId);
        }
      } else {
        // Cancel the operation.
        pendingPermissionType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void setRingtoneWithPermission(int permissionType, int itemId) {
    // The request is recorded before asking, so onRequestPermissionsResult can finish it. The
    // storage permission request uses the permission type as its request code.
    pendingPermissionType = permissionType;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When a rationale is due, a confirm dialog explains the request first, and declining or
      // cancelling clears the pending state.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio203076.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;

                  default:
                    // Cancel the operation.
                    pendingPermissionType = -1;
                    pendingItemId = -1;

                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancel the operation.
                pendingPermissionType = -1;
                pendingItemId = -1;

              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(Audio203076.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
      }

    } else {
      // With storage access already granted, the sound is set at once and the pending state is
      // cleared.
      switch (permissionType) {
        case REQUEST_RINGTONE_PERMISSIONS:
          setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSIONS:
          setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSIONS:
          setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingItemId = -1;
    }
  }

  private void setItemAsSound(int itemId, int type) {
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and a phone radio for ringtones. Each failure shows its own toast. Only when all
    // pass does SetRingtoneService receive the item, the playlist folder and the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      if (playlist != null) {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(itemId)) {
          trackItem = playlist.getItem(itemId);
        }

        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            Toast.makeText(Audio203076.this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Audio203076.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(Audio203076.this, SetRingtoneService.class);
            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(Audio203076.this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio203076.this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio203076.this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int type) {
    // Maps only the three RingtoneManager types used here and throws IllegalArgumentException for
    // any other value.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; back-press
    // cancellation goes to the separate cancel listener.
    new android.support.v7.app.AlertDialog.Builder(Audio203076.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Hands the new playlist to the audio service, keeping the current track
   * when the service was playing an equivalent playlist.
   */
  private void applyPlaylist(Playlist newPlaylist) {
    // Hands the new list to the service. When the service's list fails matches() against the
    // current playlist field, the current track is carried over only if that list isSamePlaylist the new
    // one. If it is a different list altogether, the method returns without touching the service.
    if (audioService != null && newPlaylist != null) {
      // When the service has no list, the new list is handed over without any track matching.
      Playlist appPlaylist = audioService.getPlaylist();
      if (appPlaylist != null) {
        // Playlist is initialised before matches() is called.
        Playlist.ensureInitialized();
        if (!appPlaylist.matches(playlist)) {
          if (!appPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's current index only if it still points at the item the service is
          // playing. Otherwise the new list is searched for that item, first by identity and then
          // by uri. Example: the service is playing the uri of row 5 of the new list, so 5 becomes
          // the current index.
          int trackIndex = appPlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(
              appPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackIndex = newPlaylist.indexOf(item);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // The new list takes over the service's playback state, so the rows can show play and
        // pause correctly.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists are reconsidered on restart, and the banner is refreshed as well. An
    // EXPANDED status triggers a fresh expansion, and a SAVED status reloads the file with the
    // one-day age limit.
    if (playlistExpandable) {
      AdBanner.refresh();
      PlaylistStatus playlistStatus = Audio203076_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  // Brings the cache state of the playlist's tracks in line with the files and the player.
  final class CacheSweepTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set before execute. The background work reads this activity's fields through it.
     */
    Audio203076 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      // The playlist and both services are read once into locals, because the activity may change
      // or clear its fields while this runs off the main thread. The result tells onPostExecute
      // whether any row changed.
      boolean listChanged;
      AudioCacheService cacheService = activity.cacheService;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;

      if (playlist != null && cacheService != null) {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another list, an empty item stands in, so no track here counts
          // as playing.
          AudioItem playingTrack = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          listChanged = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem trackItem = playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.uri;
              boolean isPlayingTrack = trackItem.isSameAs(playingTrack);
              if (cacheService.contains(url)) {
                CacheItem item = cacheService.getItem(url);
                // Unmark downloads whose file is gone or when caching is off.
                if (item.cached && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                  cacheService.setDownloaded(url, false);
                  listChanged = true;
                }

                CacheItem.CacheState itemState = item.state;
                // With auto-download on, queued downloadable tracks that are not live streams are
                // started without auto-play.
                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    cacheService.download(trackItem.uri, false, false);
                  }
                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                    && (!playingPlaylist || !isPlayingTrack)) {
                  cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  listChanged = true;
                }
              }

              // The service's current track is marked STREAMING or PLAYING while playing, and
              // PAUSED while paused. Any other state leaves its mark unchanged.
              if (playingPlaylist && isPlayingTrack) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setState(url, CacheItem.CacheState.STREAMING);
                    listChanged = true;
                  } else {
                    cacheService.setState(url, CacheItem.CacheState.PLAYING);
                    listChanged = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  listChanged = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only stale download marks are cleared, because there is no
          // playback state to reflect.
          int trackCount = playlist.size();
          listChanged = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem trackItem = playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.uri;
              if (cacheService.contains(url) && cacheService.getItem(url).cached
                  && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                cacheService.setDownloaded(url, false);
                listChanged = true;
              }
            }
          }
        }
      } else {
        listChanged = false;
      }

      return listChanged;
    }

    @Override
    protected void onPostExecute(Boolean updateNeeded) {
      // The rows are redrawn only when the sweep was not cancelled, changed something, and the
      // recycler still exists.
      if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

}
