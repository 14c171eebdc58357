/*
 * Shows a playlist of audio tracks in a RecyclerView, with player controls, and drives playback
 * through a bound AudioService and caching through a bound AudioCacheService. The playlist is
 * built straight from resource arrays, or, when those arrays mark it expandable, it is loaded and
 * expanded by Audio203081_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver applies. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so audioCacheService and the bound state change between those calls.
 * Shuffle and repeat modes are stored in a shared preferences file and pushed to both the local
 * playlist and the service's playlist. Row context menus can share a track, set it as a system
 * sound after a write-settings and storage permission chain, show its info through a progress
 * dialog and background tasks, or control its download and playback.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio203081 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * The permission types also serve as request codes for requestPermissions, so
     * onRequestPermissionsResult can map the returned code straight back to a RingtoneManager
     * sound type; they are also the values held in pendingPermissionType.
     */
    private static final int PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone permission chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids: onContextItemSelected switches on the group id, while the item id of
     * each entry carries the track index of the row the menu was opened on.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_MANUAL_SELECT = 14;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_AUTO_SELECT = 15;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_MENU_TRACK_DELETE = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * getting-info dialog starts the background fetch, and the result replaces it with the track
     * info dialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean sInitialized = true;
    /**
     * Current background pass that reconciles cache states with the playlist; a new pass cancels
     * the old one, and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold the last
     * service object after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Receivers are registered in onStart only while their field is null and are unregistered and
     * nulled in onStop, which keeps each registered at most once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Dark toolbar colour from the swatch callback, used as the background of the music controls.
     */
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Starts at -1; onCreate fills it from AppInfo.getAppNameResId, and it is later passed to
     * AppInfo.getAppName when a share message needs a fallback.
     */
    int accentColor = -1;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can
     * find its child views.
     */
    private View trackInfoView;
    /**
     * The pending type and row survive the asynchronous dialog, settings screen and permission
     * prompt that sit between the menu choice and setAsSound; -1 means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * highlightColor tints active controls and defaultColor inactive indicators; both begin as
     * 0xDFFFFFFF until applyThemeColors replaces them.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int defaultColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceStarted
     * marks that a bind was requested, so onStart does not bind twice and onStop unbinds even if
     * the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both adding each entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread; background
     * info tasks use it to get back to the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track info fields are filled by fillTrackInfo and written to and read back from the saved
     * instance state, so the info dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is pending, and
     * saved as "GettingTrackInfo" so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written and read under the "LastBad7Html" key and compared with a stream uri by
     * isDifferentFromLastHtml to decide whether a metadata fetch is started.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio203081_PlaylistManager must
     * expand; then loading, expanding and saving go through that service.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both a playlist and a bound service exist plays track 0;
     * onCreate clears it, and both places that act on it reset it.
     */
    private boolean playlistPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's progress may be requested before the options menu exists;
     * startProgressWhenReady records that request so onCreateOptionsMenu can replay it, and
     * needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by this screen; it can be the same object the service holds, after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Player views are looked up lazily and cached; onStop nulls some of them so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder carries the service object in serviceRef; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            serviceBound = true;
            // onStart ran setupSeekBar before this connection existed, so the controls are set up
            // again now that the service can be queried.
            setupSeekBar();
            // onStop stops the blink timer, so reconnecting to a paused player must start it
            // again.
            if (audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                // An empty service receives this playlist without autoplay. If the service already
                // holds the same playlist, its copy is adopted so the current index and state
                // match what is playing, and the adapter is pointed at it. A different playlist in
                // the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                // A play request made before the service was bound is carried out here.
                if (playlistPending) {
                    playTrackAt(0);
                    playlistPending = false;
                }
            }
            // The indicators are redrawn now that the service exists, in case the modes come from
            // its fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds to AudioCacheService and asks for its index "Audio203081_cache.dat" on every
     * connect; an index already loaded is kept. A disconnect drops cacheSession along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio203081_cache.dat");
            // Right after the cache index is requested, a background pass reconciles the cache
            // states of the rows with the files on disk and the player.
            cacheStatusTask = new CacheStatusTask();
            // The task reads the cache service, playlist and player through this reference from
            // its background thread.
            cacheStatusTask.activity = Audio203081.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if the flag was set and hides it otherwise, then flips
                // the flag, so visibility alternates on every tick of the timer.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second: progress is set from the position, a position of -1 resets
     * the label to "0:00", and the runnable reposts itself only while the player is playing, so
     * pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". A remote item then gets a space and its uri appended. With
     * no title the uri alone is used, or an empty string. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket part is only added when at least one of album, artist or year is
                // non-empty, and the first present field has no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = "";
                    extra = extra + text + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) extra = extra + ", " + artist;
                        if (hasYear) extra = extra + ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            extra = extra + artist;
                            if (hasYear) extra = extra + ", " + year;
                        }
                        else {
                            if (hasYear) extra = extra + year;
                        }
                    }
                    extra = extra + ")";
                    text = extra;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + audioItem.uri;
                }
            }
            else {
                text =
                        (audioItem.uri != null && audioItem.uri.length() > 0) ?
                                audioItem.uri : "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases the type label and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts or completes the storage permission step for setting a sound. The pending pair is
     * stored first because the answer arrives later in onRequestPermissionsResult. If permission
     * is already granted the sound is set at once; if a rationale is due a dialog explains it
     * first; otherwise the system prompt is shown directly with the type as request code.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonHandler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface,
                                    int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // onRequestPermissionsResult turns back into a sound type.
                                        ActivityCompat.requestPermissions(Audio203081.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, buttonHandler, cancelHandler);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Already granted: the permission type is mapped to its RingtoneManager constant, and
            // the pending pair is cleared because no asynchronous step follows.
            switch (type) {
                case PERMISSION_REQUEST_TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_TYPE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_TYPE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays. The current
     * playlist is set on the manager before the intent is sent, carrying the id, modes and
     * activity class. SAVE_AFTER_EXPANDING makes the manager write the JSON file afterwards. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, which hides the refresh progress started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.privinor.allmrbigsongs.Audio203081.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio203081_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203081/playlist_671587_652434_203081";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio203081_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203081_track_files);
        intent.putExtra(
                "com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203081_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203081_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203081_track_types);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                "Audio203081_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMillis along; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.privinor.allmrbigsongs.Audio203081.PlaylistManager.action.LOAD", null, this,
                Audio203081_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                "Audio203081_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The adapter is created once and later only given the new playlist, so row views survive
     * reloads. The scroll position saved by saveListState under "listIndex" is restored each time.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio203081);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A pending play starts track 0 only if the service is stopped, or paused on a
            // different playlist; a service playing or paused on this playlist keeps going. The
            // flag is cleared only once both playlist and service exist.
            if (playlistPending) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isLoadedInService = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !isLoadedInService)) {
                        playTrackAt(0);
                    }
                    playlistPending = false;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it once the item is found.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu built later does not show progress that has
     * already ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Repeat mode lives in the "com.privinor.allmrbigsongs.AudioActivity" preferences, so every
     * screen using that file shares one setting, defaulting to OFF. valueOf throws
     * IllegalArgumentException on a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks run only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the "PLAYLIST_MODE" key in the shared "AudioActivity"
     * preferences, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException on a stored
     * name that is not a ShuffleMode constant, and the playlist, service and SEQUENTIAL fallbacks
     * run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first completely visible row so setupAdapter can scroll back to it. When no row is
     * fully visible, for example on an empty list, NO_POSITION is stored as 0. The player state
     * name and current index are stored alongside, and commit writes synchronously before the
     * method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager is given the playlist object before the SAVE intent starts, because the intent
     * carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.privinor.allmrbigsongs.Audio203081.PlaylistManager.action.SAVE", null, this,
                Audio203081_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME",
                "Audio203081_playlist.json");
        Audio203081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist initialisation is ensured before the playlists are compared.
                Playlist.ensureInitialized();
                // Callers assign the new playlist to the playlist field first, so this checks
                // whether the service already holds a matching playlist. If it does not and it is
                // not even the same playlist, the method returns and the service keeps the other
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it still points at the item being
                    // played. Example: the service index is 3 and item 3 is the playing item, so
                    // the new playlist is set to 3. If the index is -1 or points elsewhere, the
                    // playing item is searched for in the new playlist, first as an item, then by
                    // uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the player's real state before it replaces the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is on and the service is
     * playing this playlist, so playback of another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only Marshmallow
     * and later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio; a missing TelephonyManager counts as
     * having telephony, which keeps the ringtone option allowed.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony =
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Explains the need for write-settings access. OK opens the system screen for this package
     * with REQUEST_WRITE_SETTINGS, and onActivityResult re-checks access and carries on with
     * requestStoragePermission using the pending pair. Cancel, the negative button or dismissing
     * clears that pair.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                        int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.privinor.allmrbigsongs"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, buttonHandler, cancelHandler);
    }

    /**
     * The same click handler serves OK and Cancel and tells them apart by whichButton; dismissing
     * with back goes to the cancel handler.
     */
    private void showPermissionDialog(String message,
                                 DialogInterface.OnClickListener buttonHandler,
                                 DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(
                cancelHandler).create().show();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml, so a null lastBadHtml makes
     * any non-null uri count as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferent = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isDifferent = true;
            }
        }
        return isDifferent;
    }

    /**
     * With real metadata the title gets the song title after a blank line. Example: item "Radio"
     * and song "Tune" give "Radio", two line separators, then "Tune". The stream block holds five
     * lines: online or offline from a non-zero streamStatus, current and unique listeners, peak,
     * maximum and bitrate. Without metadata only the item title remains. Artist, album and year
     * are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty case is found by comparing references with what StreamMetadata.empty()
        // returns, not by content.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and item are cleared first, so the progress dialog's cancel handler has nothing to
     * cancel and onSaveInstanceState stops saving "GettingTrackInfo". The dialog work is posted to
     * the main-thread handler, where the progress dialog is removed, the fields are filled, the
     * scroll is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs telephony. Each failure
     * shows its own long toast. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int selectedIndex, int type) {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }
        else {
            mExternalStorageAvailable = false;
        }
        if (mExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    selectedItem = playlist.getItem(selectedIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone radio.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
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
     * A swatch accent of -1 means the toolbar theme's text colour becomes the highlight, if the
     * theme resolves. defaultColor starts equal to the highlight and is replaced by the theme's
     * secondary text colour when the theme resolves. Play, pause, previous, next, title and both
     * time labels take the highlight; the shuffle and repeat indicators take the default colour.
     */
    private void applyThemeColors(int swatchAccentColor) {
        if (swatchAccentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                highlightColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainStyle(this, themeId));
            }
        }
        else {
            highlightColor = swatchAccentColor;
        }
        defaultColor = highlightColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, themeId), highlightColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(
                R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView currentTime = (TextView) findViewById(
                R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(
                R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    /**
     * Looks the seek bar up again, because onStop nulls it. It is enabled only while the service
     * plays this playlist. When the player is prepared, the maximum becomes the duration and the
     * progress and labels are set, a position or duration of -1 showing "0:00". The once-a-second
     * updater starts if playback is on.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when the title view is not yet
                    // cached, which playTrackAt and onStop cause by nulling it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only when this playlist is the one
                                // playing; the time label follows the thumb either way, so
                                // setProgress from the updater does not loop back into seekTo.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(
                                            TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar) {
                                // Ignored.
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar) {
                                // Ignored.
                            }
                        }
                );
                // The play and pause buttons are synced at the same time as the seek bar.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The label view is found once and cached; onStop does not null this one, so it stays cached.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * OFF shows the repeat icon in the default colour, ONE_TRACK the repeat-one icon highlighted,
     * ALL_TRACKS the repeat icon highlighted; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already shows; the
     * other modes reset the drawable to the shuffle icon in the default colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText mirrors the title shown, because it is saved in the instance state and compared
     * with the no_track text when playback stops.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is shuffled only when its order
     * now differs from the local one, or when there is no local playlist, so a service holding the
     * same object is not shuffled twice. The mode is then drawn, stored under "PLAYLIST_MODE" and,
     * if a message is given, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = true;
                if (playlist != null) {
                    samePlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.privinor.allmrbigsongs.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0) {
            showToast(extraMessage);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the "REPEAT_MODE"
     * preference, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(
            Playlist.RepeatMode newMode, String extraMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.privinor.allmrbigsongs.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0) {
            showToast(extraMessage);
        }
    }

    /**
     * "This playlist" means the service's playlist isSamePlaylist ours; false while unbound or before a
     * playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Selects the track locally even when it cannot be played yet. The item is taken from the
     * adapter, and playback needs both an item and a service reference. The service receives this
     * playlist without autoplay plus a play intent with the track index. The title view is
     * uncached so setupSeekBar fetches the new title. When not bound, the same intent is used to
     * bind; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * Dispatches by view id. Play sends the current index, or 0 without a playlist, with player
     * type 0. Pause and stop forward to the service. Previous and next go to the service when it
     * plays this playlist; otherwise they only move the local cursor and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service before starting, so it
                    // replaces whatever playlist the service held.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    else {
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                Intent intent = new Intent(
                                        audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else {
                                if (playlist != null) {
                                    // With nothing of this playlist playing, the rows are redrawn
                                    // so the moved current track is visible.
                                    playlist.previous();
                                    RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                                else {
                                    Toast toast = Toast.makeText(
                                            this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    Intent intent = new Intent(
                                            audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter =
                                                recyclerView.getAdapter();
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                    else {
                                        Toast toast = Toast.makeText(
                                                this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                            else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    if (shuffleMode ==
                                            Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    }
                                    else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else {
                                    if (id == R.id.indicator_repeat) {
                                        // The cycle starts from the stored mode, so a mode changed
                                        // on another screen sharing the preferences is honoured;
                                        // each step toasts its new state.
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        switch (repeatMode) {
                                            case OFF:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ONE_TRACK,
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
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * menuInfo is the row index and becomes the item id of every entry, which is how
     * onContextItemSelected gets the track back. The info entry and the item title need a non-null
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuInfo) {
        if (playlist != null && playlist.isValidIndex(menuInfo)) {
            AudioItem item = playlist.getItem(menuInfo);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, menuInfo, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, menuInfo, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, menuInfo, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, menuInfo, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, menuInfo, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track and goes to the base class. Every group handled here
     * returns true, even when its enabling flag is off; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked before storage permission; when it is
                        // missing, onActivityResult later continues into the storage step with the
                        // same pending type and row.
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    PERMISSION_REQUEST_TYPE_RINGTONE, selectedIndex);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_TYPE_RINGTONE, selectedIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    PERMISSION_REQUEST_TYPE_NOTIFICATION, selectedIndex);
                        }
                        else {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_TYPE_NOTIFICATION, selectedIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    PERMISSION_REQUEST_TYPE_ALARM, selectedIndex);
                        }
                        else {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_TYPE_ALARM, selectedIndex);
                        }
                    }
                    break;
                // The share text comes from buildNowPlayingText; the app-name fallback applies
                // only when that text is empty. Missing items and playlists toast instead of
                // sharing.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String msg = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if (track != null) {
                                String titleOrURL = buildNowPlayingText(track);
                                if (titleOrURL.length() != 0) msg = titleOrURL;
                                else
                                    msg = getString(
                                            R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(
                                    this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_RESET: {
                    // Stops the track if it is the current one and rewinds it to the start.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the track the service is on, playback is rewound to 0 without
                        // autoplay and its stored cache progress is cleared. For any other track
                        // only the cache progress is cleared, which needs a bound cache service.
                        // Rows are redrawn only when something was reset.
                        if (samePlaylist && playlist.isCurrentIndex(
                                selectedIndex)) {
                            changed = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the service's current track of this playlist;
                        // other rows are ignored.
                        if (samePlaylist && playlist.isCurrentIndex(
                                selectedIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(
                                selectedIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            // Only downloadable items that are not live streams are fetched. With
                            // a bound cache service the call is direct; otherwise a DOWNLOAD
                            // intent carries the uri and an AUTOPLAY flag, false here.
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri,
                                            false, false);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.privinor.allmrbigsongs.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra(
                                            "com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            // Same as download, but autoplay is true, so the track plays once it
                            // is fetched.
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri,
                                            false, true);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.privinor.allmrbigsongs.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra(
                                            "com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_DELETE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            // The cached file is removed directly when the cache service is bound,
                            // or through a DELETE intent carrying the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.privinor.allmrbigsongs.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.privinor.allmrbigsongs.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_DOWNLOAD_CANCEL: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_AUTO_SELECT: {
                    // Both selection groups start the track the same way.
                    playTrackAt(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case CONTEXT_MENU_GROUP_MENU_TRACK_MANUAL_SELECT: {
                    playTrackAt(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(selectedIndex);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            // Storing the item before showing the progress dialog matters, because
                            // onPrepareDialog reads trackInfoItem to start the fetch.
                            this.trackInfoItem = trackInfoItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
        // Back from the write-settings screen: if access was granted the pending request continues
        // into the storage step; otherwise the pending pair is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType,
                            pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the player controls, wires the buttons and the list, and restores the saved state.
     * Then it obtains a playlist. When the manager is not loading, an expandable playlist is
     * loaded from its file, and any other is built directly from the resource arrays with the
     * stored modes. While the manager is loading, the screen waits for its broadcast and shows
     * refresh progress if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203081_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(
                R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(
                R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout set by setContentView must contain R.id.recycler; the rest of the class uses
        // recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(
                R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppInfo.getAppNameResId(this);
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror those written in onSaveInstanceState. A pending info fetch or an
            // open info dialog sets needTrackInfo, and a saved title is shown at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = showingTrackInfo;
            if (trackInfoItem != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playlistPending = false;
        // When no load is under way, the screen decides afresh whether the track arrays need
        // expanding.
        if (!Audio203081_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio203081_track_types,
                            R.array.Audio203081_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With an info dialog open or pending, maxAge is 0; otherwise it is 86400000 ms,
                // which is 24 hours.
                long maxAge = showingTrackInfo || needTrackInfo ? 0L
                        : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio203081/playlist_671587_652434_203081";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio203081_track_files,
                        R.array.Audio203081_track_titles,
                        R.array.Audio203081_track_descriptions,
                        R.array.Audio203081_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                // A non-expandable playlist needs no manager round trip, so it is built and shown
                // right away.
                playlist = loaded.build();
                setupAdapter();
            }
        }
        else {
            // During a load already running, only a fresh start works out expandability; after
            // recreation the restored flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio203081_track_types,
                                R.array.Audio203081_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio203081_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay is read without a null check on the WindowManager.
        if (display != null) lastRotation = display.getRotation();
        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog discards them. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog. The progress dialog's cancel handler stops a running fetch and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when hidden. The refresh
     * item is kept only when needRefreshAction holds, and a progress request made before the menu
     * existed is replayed here. Otherwise refreshMenuItem is nulled so later calls only set the
     * deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(
                    R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A running info task is cancelled, and the item and service references are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position, then re-expands the playlist. Share uses the service's
     * now-playing text when the player is prepared, skipping the no_track text and appending a
     * remote uri. Otherwise it uses the local current item, falling back to the app name. The
     * repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(
                                    getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(playlistItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // handled stays false here, so the base class also receives the shuffle items.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The list position is saved whenever the screen leaves the foreground, so setupAdapter can
     * restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, the title falls back to track_has_no_title.
     * Artist, album, year, stream and description each show their heading, rule and text only when
     * non-empty, and are otherwise GONE. For the progress dialog, the fetch for trackInfoItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }
                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier could clamp against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id == DIALOG_ID_GETTING_TRACK_INFO) {
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    // Live streams start a MetadataFetchTask on the uri unless the uri equals
                    // lastBadHtml, in which case the dialog is shown at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(
                                item.uri)) {
                            trackInfoItem = item;
                            AudioResultListener listener =
                                    new AudioResultListener(this, item);
                            MetadataFetchTask metadataFetchTask =
                                    new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoHandler infoHandler =
                                new TrackInfoHandler(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task =
                                    new AssetTrackInfoTask(infoHandler);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackDialogRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset tracks read their metadata from the uri in a
                            // FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(infoHandler);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(selectedId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(selectedId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the permission type and maps to its sound type; only the first grant
     * result is checked. The pending pair is cleared afterwards for every code, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_TYPE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, and a
     * SAVED status reloads the file with a 24-hour age; any other status leaves the playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status =
                    Audio203081_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read only while that dialog is showing; otherwise the
     * previous trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services only when neither a bind nor a connection is already
     * active; the player bind carries the START action and player type 0. The three receivers are
     * then registered for player, ringtone and playlist-manager broadcasts. Last, the controls are
     * set up from whatever audioService holds, and onServiceConnected repeats this once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                    "com.privinor.allmrbigsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privinor.allmrbigsongs.Audio203081.PlaylistManager." +
                            "broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.Audio203081.PlaylistManager." +
                            "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.Audio203081.PlaylistManager." +
                            "broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.Audio203081.PlaylistManager." +
                            "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.privinor.allmrbigsongs.Audio203081.PlaylistManager." +
                            "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * pass, stops the blink, unbinds, unregisters the receivers and uncaches views. bindRequested
     * is read before the flags are reset, so a bind that never connected is still unbound. Refresh
     * progress is hidden because the broadcast that would end it can no longer arrive.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio203081_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        boolean bindRequested = serviceStarted;
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The "material" argument is passed to the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203081_activity_title);
    }

    /**
     * A primaryDarkColor of -1 keeps the controls' background; the accent, which may also be -1,
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor,
                                         int accentColor) {
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries with the files and the player. Entries marked
     * cached lose that mark when keeping is disabled or their file is missing. Queued downloadable
     * tracks are downloaded when auto-download is on. Playing or streaming marks move to STOPPED
     * on tracks that are not current. The current track is marked STREAMING, PLAYING or PAUSED
     * from the player. It returns whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio203081 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null &&
                    cacheService != null) {
                boolean keepEnabled = CachePreferences.isCacheEnabled();
                boolean autoEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), and the later
                    // state updates also require samePlaylist.
                    AudioItem serviceItem = samePlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // Cancellation is checked before each track, so a replaced pass stops early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean current = trackItem.isSameAs(serviceItem);
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    File file = null;
                                    // When keeping is disabled, file stays null, so every entry
                                    // marked cached is set to not downloaded.
                                    if (keepEnabled &&
                                            cacheService != null &&
                                            fromUri != null &&
                                            fromUri.length() > 0) {
                                        file = new File(
                                                cacheService.getPath(fromUri));
                                    }
                                    if (file == null || !file.exists()) {
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded only if it
                                // is downloadable and not a live stream; entries in other states
                                // go to the playing-state check.
                                if (autoEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() &&
                                            !trackItem.type.isLiveStream()) {
                                        cacheService.download(
                                                trackItem.uri, false, false);
                                    }
                                }
                                else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !current) {
                                            cacheService.setState(
                                                    fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(
                                                fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setState(
                                                fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (audioService.isPaused()) {
                                        cacheService.setState(
                                                fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the file checks run.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    File file = null;
                                    if (keepEnabled && cacheService != null &&
                                            fromUri != null && fromUri.length() > 0) {
                                        file = new File(
                                                cacheService.getPath(fromUri));
                                    }
                                    if (file == null || !file.exists()) {
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the rows are redrawn there, and only when
            // the pass was not cancelled and changed something.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies player broadcasts only while the service plays this playlist, so another screen's
     * playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    cacheStatusTask.activity = Audio203081.this;
                    cacheStatusTask.execute();
                    String newState = intent.getStringExtra(
                            "com.privinor.allmrbigsongs.extra.STATE");
                    intent.getIntExtra(
                            "com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name. Stopped resets the
                    // progress, shows play, stops the blink and clears the title unless it reads
                    // no_track. Preparing shows the title and pause. Playing re-runs setupSeekBar,
                    // which restarts the progress loop. Paused shows play and starts the blink.
                    // The rows are redrawn after every state change.
                    switch (AudioService.PlaybackState.valueOf(newState)) {
                        default:
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                    }
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // A missing position extra counts as 0.
                            int newPosition = intent.getIntExtra(
                                    "com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(newPosition);
                            setCurrentTime(TimeFormatter.format(newPosition));
                        }
                    }
                    else {
                        if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                                action)) {
                            String newTitle = intent.getStringExtra(
                                    "com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                            if (newTitle != null && newTitle.length() != 0) {
                                // A stopped player shows no title unless it shows "No Track".
                                if (audioService != null &&
                                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                                        statusText != null &&
                                        !statusText.equals(
                                                getString(R.string.no_track))) {
                                    newTitle = "";
                                }
                            }
                            else {
                                // An empty or missing now-playing text shows the no_track string.
                                newTitle = getString(R.string.no_track);
                            }
                            setTrackTitle(newTitle);
                        }
                        else {
                            if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra(
                                        "com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                                // A player error replaces the title with its message, when one is
                                // given.
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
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
     * Applies playlist-manager results. LOADED replaces the playlist, syncs it with the service,
     * redraws the list and indicators, saves it and restarts the controls. NOT_LOADED falls back
     * to expanding. EXPANDED does the same as LOADED without saving and ends the refresh progress.
     * ERROR ends the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.Audio203081.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist also counts as same.
                boolean samePlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences before the swap and are put back afterwards, so
                // a loaded file does not override the stored shuffle and repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist pl =
                        Audio203081_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode; // Restore.
                    playlist.shuffleMode = oldShuffleMode; // Restore.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that held no playlist or this playlist receives the new object
                    // with the resume position reset.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    setupSeekBar();
                    // A paused player of this playlist gets its blinking time back after the
                    // reload.
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else {
                if ("com.privinor.allmrbigsongs.Audio203081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                }
                else {
                    if ("com.privinor.allmrbigsongs.Audio203081.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        // Same order as the loaded case: compare first, keep the stored modes,
                        // then swap and sync.
                        boolean samePlaylist =
                                audioService != null && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                        Playlist pl =
                                Audio203081_PlaylistManager.getCurrentPlaylist();
                        if (pl != null) {
                            playlist = pl;
                            playlist.repeatMode = oldRepeatMode; // Restore.
                            playlist.shuffleMode = oldShuffleMode; // Restore.
                            syncWithServicePlaylist(playlist);
                            setupAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (samePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                        // The expansion request is finished, so the refresh progress ends whether
                        // or not a playlist came back.
                        hideRefreshItem();
                    }
                    else {
                        if ("com.privinor.allmrbigsongs.Audio203081.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
                            String statusName = intent.getStringExtra(
                                    "com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // valueOf throws on a status name that is not a PlaylistStatus
                                // constant; a missing name is ignored.
                                PlaylistStatus status =
                                        PlaylistStatus.valueOf(statusName);
                                switch (status) {
                                    default:
                                        break;
                                    case ERROR_EXPANDING:
                                        hideRefreshItem();
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
