/*
 * Runs a music-player screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService and shows per-track cache state kept by a bound AudioCacheService. The playlist is
 * built straight from string-array resources, or it is loaded, expanded and saved by a
 * playlist-manager service that answers with broadcasts handled by PlaylistManagerReceiver. The
 * activity's playlist field and the service's playlist are reconciled when the service connects
 * and when the manager reports a loaded or expanded playlist. State broadcasts from the service
 * drive the play/pause buttons, title, seek bar and blinking time text through
 * AudioServiceReceiver. Shuffle and repeat modes are stored in shared preferences and pushed into
 * both playlists. onStart binds both services and registers the receivers and onStop undoes them
 * in matching pairs, while context menu actions lead to track-info dialogs, share intents, cache
 * downloads and a ringtone flow gated by write-settings and storage permissions.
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

public class Audio203059 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by all instances of this activity; isParentReachable asks it
     * whether the parent screen can be reached with the "material" style.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when the swatch supplies one other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; saved under
     * "StatusText" so the title survives recreation, and compared with the no_track string when
     * stop broadcasts decide whether to blank the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected runs and again after onDestroy, so nearly every caller checks
     * it first; binding is asynchronous, so code that runs right after onStart cannot count on it.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart is
     * what keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects and cleared in onStop; CacheSyncTask reads it from its
     * background thread, which is why that task copies it into a local first.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that rewrites the cache state of each playlist row; started when the cache
     * service connects and restarted on each STATE_CHANGED broadcast, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, reset to 0 for a new track, captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are written by fillTrackInfo, rendered by onPrepareDialog for
     * dialog 2, and saved and restored with the instance state so the dialog can be rebuilt with
     * the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; onPrepareDialog reads it
     * to start the fetch, showTrackInfo and the cancel path clear it, and a non-null value is
     * saved as "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running background info fetch, one of MetadataFetchTask, AssetTrackInfoTask or
     * FileMetadataTask; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask task;
    /**
     * URI of the last live stream whose metadata fetch called onError; isNewHtml compares against
     * it so the same stream is not fetched again and gets an empty info dialog instead. Volatile
     * because the fetch callback writes it.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources must be expanded by the playlist manager; in that case the
     * playlist is loaded and saved through the manager in onCreate, onRestart and onStop rather
     * than being built from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is started as soon as both a playlist and the service are
     * available; onServiceConnected and refreshTrackList each clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when needRefreshAction is true; null before the options menu
     * exists, in which case refresh requests are queued through startProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed so onCreateOptionsMenu can
     * replay it; saved with the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be filled; set just before showDialog(2), cleared by the
     * dialog's OK and cancel handlers, and saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist; the service-connection callback may swap it for the
     * service's own instance when both describe the same playlist, after which changes made
     * through either reference are shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the application-name string id has not been resolved yet; onCreate fills it once
     * through AppInfo.
     */
    int appNameResId = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * prompt or the write-settings screen; -1 in both means nothing is pending, and every exit
     * from the flow puts them back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints until applyColorTheme runs in onCreate and again on each toolbar swatch;
     * primary tints the transport controls and active mode icons, secondary the inactive mode
     * icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected; bindingService is true from the bind call
     * until onStop. Together they stop onStart and playTrackAt from binding twice and tell onStop
     * that an unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Feature switches read when building the context and options menus and when handling their
     * items; ringtone, notification and alarm start off, sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking time text; flipped on each blink tick and not reset when blinking
     * stops.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it; background callbacks use
     * it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Reconciles playlists when the audio service connects: if the service already holds a
     * non-empty copy of the same playlist the activity adopts the service's instance, otherwise it
     * hands the service its own playlist without starting playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the binder is a ServiceBinder; any other binder type makes the cast throw
            // ClassCastException.
            Audio203059.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio203059.this.serviceBound = true;
            // Run as soon as the service is known so the seek bar, title and times reflect a track
            // that was already playing before the activity started.
            Audio203059.this.bindSeekBar();
            // A service that is already paused resumes the blinking time text that onStop stopped.
            if (Audio203059.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio203059.this.startBlinking();
            }
            if (Audio203059.this.playlist != null && Audio203059.this.audioService != null) {
                Playlist servicePlaylist = Audio203059.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance rather than keeping the activity's means the
                    // current index and player state the service holds show in the list; the
                    // adapter is pointed at the same object.
                    if (Audio203059.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio203059.this.playlist = servicePlaylist;
                        Audio203059.this.audioService.resumePosition = 0;
                        Audio203059.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio203059.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it gets the activity's;
                    // resume position 0 and auto-play off keep the bind from starting playback by
                    // itself.
                    Audio203059.this.audioService.setPlaylist(Audio203059.this.playlist);
                    Audio203059.this.audioService.resumePosition = 0;
                    Audio203059.this.audioService.setAutoPlay(false);
                }
                // A pending auto-play waits until the service exists, since playTrackAt does
                // nothing without it.
                if (Audio203059.this.autoPlayPending) {
                    Audio203059.this.playTrackAt(0);
                    Audio203059.this.autoPlayPending = false;
                }
            }
            Audio203059.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio203059.this.serviceBound = false;
        }
    };
    /**
     * When the cache service connects it is asked to load this screen's cache file, then a
     * CacheSyncTask brings the row cache states in line with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio203059.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio203059.this.cacheServiceBound = true;
            Audio203059.this.audioCacheService.requestCache("Audio203059_cache.dat");
            Audio203059.this.cacheSyncTask = new CacheSyncTask();
            // doInBackground dereferences activity, so it has to be set before execute.
            Audio203059.this.cacheSyncTask.activity = Audio203059.this;
            Audio203059.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio203059.this.cacheServiceBound = false;
            // Clearing the bound flag lets onStop skip the cache unbind unless a bind was
            // requested.
            Audio203059.this.cacheObserver = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible so the time blinks while
     * playback is paused; from the initial false phase the first tick hides it and the second
     * shows it. stopBlinking stops the timer and forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio203059.this.currentTimeView != null) {
                if (Audio203059.this.blinkVisible) {
                    Audio203059.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio203059.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio203059.this.blinkVisible = !Audio203059.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once a second by reposting itself while the service
     * reports playing; once playback stops the chain ends, and bindSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio203059.this.audioService != null && Audio203059.this.seekBar != null) {
                int position = Audio203059.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio203059.this.seekBar.setProgress(position);
                    Audio203059.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // A position of -1 means the service has none; the SeekBar keeps progress
                    // within its range, so the bar shows the start while the text reads 0:00.
                    Audio203059.this.seekBar.setProgress(position);
                    Audio203059.this.setCurrentTimeText("0:00");
                }
                if (Audio203059.this.audioService.isPlaying()) {
                    Audio203059.this.seekBar.postDelayed(Audio203059.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share line for a track: the title plus any artist, album and year
     * in parentheses, then the URI for remote items. Example: title "Song", artist "A", no album,
     * year "2000", local file gives "Song (A, 2000)"; as a remote item " " and its URI follow.
     * With no title it falls back to the URI alone with no details; a null item gives an empty
     * label inside the resource text.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String str;
        if (audioItem != null) {
            str = audioItem.title;
            if (str == null || str.length() <= 0) {
                str = audioItem.uri;
                if (str == null || str.length() <= 0) {
                    str = "";
                } else {
                    str = audioItem.uri;
                }
            } else {
                String str2 = audioItem.artist;
                String str3 = audioItem.album;
                String str4 = audioItem.year;
                boolean z = str2 != null && str2.length() > 0;
                boolean z2 = str3 != null && str3.length() > 0;
                boolean z3 = str4 != null && str4.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and the present ones are joined with ", ".
                if (z || z2 || z3) {
                    str = str + " (";
                    if (z) {
                        str = str + str2;
                        if (z2) {
                            str = str + ", " + str3;
                        }
                        if (z3) {
                            str = str + ", " + str4;
                        }
                    } else if (z2) {
                        str = str + str3;
                        if (z3) {
                            str = str + ", " + str4;
                        }
                    } else if (z3) {
                        str = str + str4;
                    }
                    str = str + ")";
                }
                if (audioItem.isRemote()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.uri;
                }
            }
        } else {
            str = "";
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Storage step of the sound-setting flow: stores the request, then with WRITE_EXTERNAL_STORAGE
     * already granted (0 is PERMISSION_GRANTED) calls setAsSound at once; otherwise asks for the
     * permission, first through a rationale dialog when the system says one should be shown. The
     * request type doubles as the permission request code so onRequestPermissionsResult can map it
     * back.
     */
    private void requestStoragePermissionThenSave(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 is the dialog's negative button and -1 its positive one; both
                            // buttons share this listener in showConfirmDialog.
                            case -2:
                                Audio203059.this.pendingRequestType = -1;
                                Audio203059.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses the stored request type as request code, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio203059.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio203059.this.pendingRequestType);
                                break;
                            default:
                                Audio203059.this.pendingRequestType = -1;
                                Audio203059.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio203059.this.pendingRequestType = -1;
                        Audio203059.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types 1, 2 and 3 become sound types 1, 2 and 4, the values getSoundTypeName
            // and SetRingtoneService take for ringtone, notification and alarm.
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending state is cleared; any other type is
            // dropped silently.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load this screen's saved playlist file; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when
     * restoring a track-info dialog and 86,400,000 ms (24 hours) otherwise, and onRestart passes
     * the 24-hour value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.LOAD", null, this, Audio203059_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203059_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog strings for a track. With stream metadata, the title gets two line
     * breaks and the stream's song title appended when it has one, and the stream text lists
     * status, current and unique listeners, peak, max listeners and bitrate on five lines. Without
     * metadata the title is the item title and the stream text is empty, which hides that section.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides their rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * End point of every track-info fetch. The fields are cleared at once so a later
     * onSaveInstanceState no longer records a fetch in progress; the dialog work is posted to the
     * handler because fetch callbacks may arrive off the UI thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.task = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog, fills the text, and sets showingTrackInfo before
                    // showDialog(2) because onPrepareDialog fills the views only while that flag
                    // is true.
                    Audio203059.this.removeDialog(3);
                    Audio203059.this.fillTrackInfo(audioItem, metadata);
                    Audio203059.this.trackInfoScrollY = 0;
                    Audio203059.this.showingTrackInfo = true;
                    Audio203059.this.showDialog(2);
                    Audio203059.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary tint; SHUFFLE keeps the
     * current drawable and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, shuffling when
     * switching to SHUFFLE; stores the mode name under "PLAYLIST_MODE" with a synchronous commit
     * and shows the toast when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled separately only when there is no activity playlist or
            // hasSameOrder reports the orders differ, so a copy already in the activity playlist's
            // order is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary tint. Unknown values fall back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode through the service and to the activity's playlist, stores its name
     * under "REPEAT_MODE", updates the icon and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this screen's
     * playlist; otherwise the play button shows. The buttons are looked up lazily because onStop
     * does not clear them but they may not have been found yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the URI is non-empty and a file exists at the cache
     * path for it. CacheSyncTask calls this from a background thread, so the service is read into
     * a local once.
     */
    private boolean isCachedFileAvailable(String uri) {
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URL other than the last live stream whose metadata fetch failed.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * First step of the sound-setting flow when the app cannot yet write system settings: stores
     * the request, asks for confirmation, and on OK opens the system screen for this package with
     * request code 50, which onActivityResult picks up to continue with the storage step.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio203059.this.pendingRequestType = -1;
                        Audio203059.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                        Audio203059.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio203059.this.pendingRequestType = -1;
                        Audio203059.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio203059.this.pendingRequestType = -1;
                Audio203059.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. Callers assign this.playlist first, so the matches check compares the service
     * copy with the new playlist. A different playlist in the service makes it return early and
     * keep its own.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI. Example: the service's item moved from
                    // index 4 to 2 in the new list, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service had a playlist, so the list shows
                // the right play or pause marker.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist or the same one; resume position 0 keeps it
            // from resuming a stale offset.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Reuses one Toast, so quick repeated mode changes replace the shown text rather than queueing
     * several toasts; empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the controls. -1 means use the text colour of the toolbar theme; otherwise the given
     * colour is primary. The secondary tint comes from the same theme based on that primary, or
     * equals it when no toolbar theme resolves. onCreate calls with -1 and onToolbarSwatchReady
     * with the swatch text colour.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeRes));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeRes), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Validates and starts a sound change: external storage must be mounted, the index valid, the
     * item not a live stream, and a ringtone (type 1) needs a phone radio. The item, playlist
     * folder and type go to SetRingtoneService; each failure shows a long toast naming the sound
     * type instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to index and, when the adapter has an item there and the service
     * is bound, gives the service the playlist and starts it with the play action and TRACK_INDEX.
     * titleView is nulled so the next bindSeekBar fetches the new now-playing text.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // Not yet bound: the bind is started here and its connection callback runs
            // bindSeekBar; when already bound the seek bar is refreshed now.
            if (!this.serviceBound) {
                this.bindingService = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts 1, 2 and 4 only; any other value throws IllegalArgumentException, so callers map
     * request types first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so it is still saved with the
     * instance state.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A skeleton
     * with this playlist's id, current shuffle and repeat modes and this class name is handed over
     * through the static setCurrentPlaylist before the service starts; the manager saves after
     * expanding and answers with PLAYLIST_EXPANDED or ERROR. The refresh action shows progress
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203059_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203059/playlist_671587_652434_203059";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio203059_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203059_track_files);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203059_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203059_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203059_track_types);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203059_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list: creates the adapter the first time, with this
     * activity as the click, item and menu listener, or swaps the playlist into the existing one.
     * It scrolls back to the row saved under "listIndex" and carries out a pending auto-play.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203059));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // A pending auto-play starts track 0 only when the service is stopped, or paused on a
            // different playlist, so a track already playing from this playlist is not restarted.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException for an unknown stored name, so the fallbacks through the playlist
     * and the service apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for shuffle, with "PLAYLIST_MODE" and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, for refreshTrackList to scroll back to,
     * plus the playlist's player state and current index, in the activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever its
     * playback state; gates seeking, prev/next routing and broadcast handling.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check and the app counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the time text visible, since the timer may stop in the hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A phone type of 0 means no radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view and cancels any queued request.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar and syncs it with the service. The bar is enabled only when the
     * service holds this playlist; when the player is prepared it takes the duration as max,
     * position and times, fills the title if its view was reset, and starts the once-a-second
     * updater while playing.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist; otherwise
                // the time text follows the drag without moving playback.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio203059.this.audioService != null) {
                            if (Audio203059.this.isServicePlayingPlaylist()) {
                                Audio203059.this.audioService.seekTo(progress);
                            }
                            Audio203059.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to save to
     * this screen's file; the answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.action.SAVE", null, this, Audio203059_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203059_playlist.json");
        Audio203059_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203059_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen; if permission was granted and a
     * request is pending, the flow continues with the storage step, otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionThenSave(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play gives the service this playlist and starts the playlist's
     * current index (0 with no playlist). Prev and next go to the service when it holds this
     * playlist, else only move the local cursor and redraw. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context items by group id, with the item id as the track index; an item id of -1
     * and unknown groups go to the base class. Sound groups pass through the write-settings step
     * first when needed, share builds a text intent, 6 opens the info progress dialog, and groups
     * 11 to 19 drive playback and the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(1, itemId);
                        } else {
                            // Without write-settings permission the request is parked and the
                            // system screen is opened; onActivityResult then resumes at
                            // requestStoragePermissionThenSave.
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareTrackEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String formatTrackLabel = formatTrackLabel(audioItem);
                                // Falls back to a "listening to" line with the app name when the
                                // label is empty.
                                String text = formatTrackLabel.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : formatTrackLabel;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts fetching for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable non-live track, with and without
                // auto-play; a bound cache service is called directly, otherwise a DOWNLOAD intent
                // starts it with the same flag.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the service's current
                // track in this playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds: the playing track seeks to 0 and its stored cache progress
                // resets; another track only has its stored progress reset, which needs the cache
                // service. The list redraws when anything changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved dialog and title state, then chooses where the playlist comes from. When the manager
     * is idle, an expandable playlist is loaded from file and a plain one is built from resources
     * at once; while the manager is busy, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio203059_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A dialog that was showing or still fetching at save time counts as being restored,
            // which makes loadPlaylist run with a maximum age of 0.
            restoringTrackInfo = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on each create, so only a later assignment can request auto-play.
        this.autoPlayPending = false;
        if (!Audio203059_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio203059_track_types, R.array.Audio203059_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio203059/playlist_671587_652434_203059";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio203059_track_files,
                        R.array.Audio203059_track_titles, R.array.Audio203059_track_descriptions, R.array.Audio203059_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flag is recomputed and copied into
                // needRefreshAction; after recreation the saved values are kept.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio203059_track_types, R.array.Audio203059_track_files);
            }
            if (Audio203059_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, 3 the indeterminate "getting track info"
     * progress. The activity caches each one after creation and calls onPrepareDialog on every
     * show, so content is filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio203059.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio203059.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the fetch and removes the dialog so the next
                // showDialog(3) builds a fresh one; with no task running the dialog is simply
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio203059.this.task != null) {
                            Audio203059.this.task.cancel(true);
                            Audio203059.this.task = null;
                            Audio203059.this.trackInfoItem = null;
                            Audio203059.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed when disabled; the
     * refresh item stays only when needed, and a refresh requested before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch so its callback does not show a dialog on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Share uses the service's now-playing text when a track is prepared (skipping the no_track
     * text) plus the URI of a remote item, else the label of the playlist's current item, else an
     * app-name line. Shuffle items leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String str = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = formatTrackLabel(this.playlist.getCurrentItem());
                }
                String text = str.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shows a fixed "no current track" toast whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on each pause so refreshTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo strings when showingTrackInfo is set: the title, or a "no
     * title" text, is always set, and artist, album, year, stream status and description each show
     * heading, divider and text only when non-empty. For dialog 3 it starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its new text; an
                            // immediate scrollTo would hit a view without its full height yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio203059.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams get stream metadata, unless this URI's last fetch failed, in which
                // case the dialog opens straight away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                Audio203059.this.showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Recording the failed URI makes the next request for this stream
                                // skip the network.
                                Audio203059.this.lastBad7Html = audioItem.uri;
                                Audio203059.this.showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        });
                        this.task = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    Audio203059_TagInfoListener listener = new Audio203059_TagInfoListener(this, audioItem);
                    // Assets open from the playlist folder: folder "music" and URI "a.mp3" give
                    // "music/a.mp3", a null or empty folder leaves "a.mp3". An IOException from
                    // openFd clears the fetch and posts a runnable for the dialog instead.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.task = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.task = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio203059_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other items are read through FileMetadataTask by URI; both tag tasks
                        // report to Audio203059_TagInfoListener.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        this.task = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio203059.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                int i;
                switch (getRepeatMode()) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu2.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound request types used in requestStoragePermissionThenSave; a
     * grant calls setAsSound with sound types 1, 2 and 4. The pending request is cleared on every
     * outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the screen re-runs the manager step its status
     * calls for: EXPANDED expands again, SAVED reloads with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio203059_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state that onCreate reads back; the scroll position is read from
     * the live dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services once, guarded by both flags, registers the service,
     * ringtone and playlist-manager receivers, and refreshes the seek bar. The service connection
     * usually completes later, so this bindSeekBar may find no service yet and disable the bar
     * until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            Intent intent = new Intent("com.privinor.allmrbigsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        bindSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing and blinking, unbinds both services, unregisters receivers
     * and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio203059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // Captured before the flags are cleared; both services were bound together in onStart, so
        // a pending audio bind also means a cache bind to undo even if its callback has not run.
        boolean bindRequested = this.bindingService;
        if (this.serviceBound || bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.cacheServiceBound || bindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 keeps the current controls colour; the text colour always goes through
     * applyColorTheme, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Matches the two ringtone broadcasts registered in onStart without changing any screen state.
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

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it with the service and refresh the list; NOT_LOADED falls back
     * to expanding from resources; an ERROR with status ERROR_EXPANDING hides the refresh
     * progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist when
                // it has none or the same one as the old activity playlist, not when it is unbound
                // or playing a different playlist.
                boolean updateService = true;
                if (Audio203059.this.audioService == null
                        || Audio203059.this.audioService.getPlaylist() != null && !Audio203059.this.audioService.getPlaylist().isSamePlaylist(Audio203059.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio203059.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio203059.this.getShuffleMode();
                Playlist currentPlaylist = Audio203059_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio203059.this.playlist = currentPlaylist;
                    Audio203059.this.playlist.repeatMode = repeatMode;
                    Audio203059.this.playlist.shuffleMode = shuffleMode;
                    Audio203059.this.syncPlaylistFromService(Audio203059.this.playlist);
                    Audio203059.this.refreshTrackList();
                    Audio203059.this.updateModeIndicators();
                    // A loaded playlist is saved back at once; the expanded case skips this
                    // because the expand request asked the manager to save after expanding.
                    Audio203059.this.savePlaylist();
                    if (updateService) {
                        Audio203059.this.audioService.setPlaylist(Audio203059.this.playlist);
                        Audio203059.this.audioService.resumePosition = 0;
                    }
                    Audio203059.this.bindSeekBar();
                    // A paused service on this playlist restarts the blinking time text.
                    if (Audio203059.this.audioService != null && Audio203059.this.isServicePlayingPlaylist()
                            && Audio203059.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio203059.this.startBlinking();
                    }
                }
            } else if ("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio203059.this.expandPlaylist();
            } else if ("com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio203059.this.audioService == null
                        || Audio203059.this.audioService.getPlaylist() != null && !Audio203059.this.audioService.getPlaylist().isSamePlaylist(Audio203059.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio203059.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio203059.this.getShuffleMode();
                Playlist currentPlaylist = Audio203059_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio203059.this.playlist = currentPlaylist;
                    Audio203059.this.playlist.repeatMode = repeatMode;
                    Audio203059.this.playlist.shuffleMode = shuffleMode;
                    Audio203059.this.syncPlaylistFromService(Audio203059.this.playlist);
                    Audio203059.this.refreshTrackList();
                    Audio203059.this.updateModeIndicators();
                    if (updateService) {
                        Audio203059.this.audioService.setPlaylist(Audio203059.this.playlist);
                        Audio203059.this.audioService.resumePosition = 0;
                    }
                }
                Audio203059.this.hideRefreshAction();
            } else if (!"com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privinor.allmrbigsongs.Audio203059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio203059.this.hideRefreshAction();
                            break;
                        default:
                            break;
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
     * Applies service broadcasts only while the service holds this screen's playlist, so state
     * from another playlist does not reach these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio203059.this.isServicePlayingPlaylist()) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (Audio203059.this.cacheSyncTask != null) {
                        Audio203059.this.cacheSyncTask.cancel(true);
                    }
                    Audio203059.this.cacheSyncTask = new CacheSyncTask();
                    Audio203059.this.cacheSyncTask.activity = Audio203059.this;
                    Audio203059.this.cacheSyncTask.execute();
                    String stringExtra = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
                    intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    // Preparing shows the pause button and resets the time; Stopped resets the bar
                    // and blanks the title unless it already reads no_track; Playing re-syncs the
                    // seek bar, which restarts the progress updater; Paused shows play and starts
                    // blinking.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing:
                            if (Audio203059.this.audioService != null) {
                                Audio203059.this.setTitleText(Audio203059.this.audioService.getNowPlayingText());
                            }
                            Audio203059.this.updatePlayPauseButtons(true);
                            Audio203059.this.stopBlinking();
                            if (Audio203059.this.seekBar != null) {
                                Audio203059.this.seekBar.setProgress(0);
                            }
                            Audio203059.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio203059.this.resetSeekBar();
                            Audio203059.this.updatePlayPauseButtons(false);
                            Audio203059.this.stopBlinking();
                            if (Audio203059.this.statusText != null
                                    && !Audio203059.this.statusText.equals(Audio203059.this.getString(R.string.no_track))) {
                                Audio203059.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            Audio203059.this.bindSeekBar();
                            Audio203059.this.updatePlayPauseButtons(true);
                            Audio203059.this.stopBlinking();
                            break;
                        case Paused:
                            Audio203059.this.updatePlayPauseButtons(false);
                            Audio203059.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Redraws the list so rows pick up the new play state.
                    RecyclerView.Adapter adapter = Audio203059.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio203059.this.seekBar != null) {
                        int intExtra = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                        Audio203059.this.seekBar.setProgress(intExtra);
                        Audio203059.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track; while stopped, a new text is
                    // blanked unless the title already reads no_track.
                    String stringExtra = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (Audio203059.this.audioService != null && Audio203059.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio203059.this.statusText != null
                                && !Audio203059.this.statusText.equals(Audio203059.this.getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    } else {
                        stringExtra = Audio203059.this.getString(R.string.no_track);
                    }
                    Audio203059.this.setTitleText(stringExtra);
                } else if (!"com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio203059.this.setTitleText(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Background pass that makes each row's cache record match reality and returns whether
     * anything changed, so onPostExecute redraws the list only then. The cancellation check in
     * each loop lets onStop or a newer broadcast cut a long playlist short.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio203059 activity;

        @Override
        protected final Object doInBackground(Object... objects) {
            boolean changed;
            // Read once, since onStop may clear them and a broadcast replace the playlist meanwhile.
            AudioCacheService cacheService = this.activity.audioCacheService;
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Outside the service's playlist, currentItem is AudioItem.empty(), the value
                    // the loop compares items to.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record marked cached is reset when caching is off or its file
                                // is gone.
                                if (cacheItem.cached && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading; otherwise a row still marked playing or streaming
                                // that is not the service's current item is set to STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                } else {
                    // Without the service only the cached-file check runs, since play states
                    // cannot be known.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).cached
                                    && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The isCancelled check keeps a task cancelled by onStop or a newer broadcast from
            // redrawing the list.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
