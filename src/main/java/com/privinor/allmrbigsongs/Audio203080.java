/*
 * Runs one audio list page: it builds or loads a playlist of tracks, shows it in a RecyclerView
 * and drives playback through a bound AudioService, while a bound AudioCacheService keeps each
 * row's download state. Commands go out as intents to the two services and to
 * Audio203080_PlaylistManager, and results come back through two ServiceConnection callbacks and
 * three broadcast receivers that live from onStart to onStop. The page and the service can hold
 * the very same Playlist object, so onServiceConnected, applyLoadedPlaylist and the receivers keep
 * deciding whose instance wins. Shuffle and repeat modes are stored in a shared preferences file,
 * the list's scroll row and player state in the activity's own preferences, and the track-info
 * dialog state in the saved instance bundle.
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

/**
 * Serves as the click listener of every control button and as the row-tap and context-menu
 * listener of the PlaylistAdapter, which refreshTrackList creates with this activity in all three
 * listener slots.
 */
public class Audio203080 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {

    static private boolean startLoadingAdEachResume = true;
    /**
     * One helper for every instance of the page; isParentReachable asks it whether the toolbar's
     * Up arrow has a page to lead to.
     */
    static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set once in onCreate, while still -1, to the application label resource id from
     * AppInfo.getAppNameResId; the share actions pass it to AppInfo.getAppName to build the
     * fallback text that names the app.
     */
    int colorIndex = -1;
    /**
     * Toolbar background colour last reported to onToolbarSwatchReady, which also paints it onto
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy;
     * almost every control checks it for null first, so before binding completes the buttons
     * quietly do nothing.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * binds anew while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop unbinds, so onStart does not bind the
     * same connection twice while the first bind is still pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * True once the cache connection reports connected; onStop unbinds on it or on a pending bind
     * request.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSession cacheHelper;

    /**
     * The playlist shown in the list. It is replaced by the one the playlist manager delivers or,
     * in onServiceConnected, by the service's own instance when both describe the same list, after
     * which page and service share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first of refreshTrackList or onServiceConnected that finds both a playlist
     * and the service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only one sync pass is kept: AudioServiceReceiver cancels the old task before starting a new
     * one, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A ringtone request waiting on a permission or on the settings screen: pendingType is 1, 2 or
     * 3 for ringtone, notification or alarm, pendingIndex the row position. Both are -1 when
     * nothing waits, and every refusal or answer resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Text last put in the track title view, kept even when the view is missing; it is saved as
     * StatusText and compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * A single Toast reused by showToast, so a second status replaces the text of the first
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; they stay null when the controls
     * layout lacks them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate both the entries onCreateTrackContextMenu adds and the handlers in
     * onContextItemSelected; only sharing is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Set only while needRefresh is true, when onCreateOptionsMenu finds the refresh item; the
     * spinner methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist can be expanded, so the options menu keeps a refresh entry; saved as
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;

    /**
     * Cached view lookups filled on first use; onStop drops seekBar and trackTitleView so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; then the
     * playlist is loaded, expanded and saved through that service instead of being built in place,
     * and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, so the time of a paused track
     * blinks. The timer is started when the service reports Paused and stopped, with the view
     * forced visible, on Stopped, Preparing and Playing, and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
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
     * Polls the service once a second while it plays: each run moves the seek bar and the time
     * text, then reposts itself only if isPlaying is still true, so it ends by itself on pause or
     * stop. A position of -1 means unknown and shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * When the player service connects, its instance is pulled from the binder, the seek bar is
     * synced, a paused state restarts the blink, and the playlist the service should hold is
     * settled before the shuffle and repeat buttons are redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Ensure the service playlist is correct for the current activity.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds the same non-empty list, so the page adopts the
                // service's object and both edit one list; it holds a different non-empty list,
                // which is left alone so another page's playback is not disturbed; or it holds
                // none or an empty one, so the page's playlist is handed over. The first and last
                // reset resumePosition to 0 and turn autoplay off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this playlist, use the service's instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter still shows the page's old object, so it is pointed at the
                        // service's instance to keep rows and playback on one list.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A start requested before the service was bound runs here, once the playlist has
                // been settled above.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            updateShuffleButton(loadPlaylistMode());
            updateRepeatButton(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is asked for this page's cache file and a CacheSyncTask
     * reconciles the rows with the files on disk and with playback. host must be set before
     * execute, because the task reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio203080_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio203080.this;
            cacheSyncTask.execute();
        }

        // cacheService itself is left as it was; onStop clears it.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for one track. With a title: the title, then the non-empty ones of
     * artist, album and year in parentheses joined by commas, then the uri for a remote track.
     * Example: title Song, artist A, no album, year 1999, remote uri u gives Song (A, 1999) u.
     * With no title only the uri is used. The result is always wrapped in the listening_to format,
     * even when the message is empty.
     */
    private String describeTrack(AudioItem track) {
        String message = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                message = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";

                    if (haveArtist) {
                        message += trackArtist;

                        if (haveAlbum) {
                            message = message + ", " + trackAlbum;
                        }

                        if (haveYear) {
                            message = message + ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        message += trackAlbum;

                        if (haveYear) {
                            message = message + ", " + trackYear;
                        }
                    } else if (haveYear) {
                        message += trackYear;
                    }

                    message += ")";
                }

                // Remote tracks get their address appended after a space, so the shared text can
                // be followed.
                if (track.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += track.uri;
                }
            } else {
                String s = track.uri;
                if (s != null && s.length() > 0) {
                    message = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Storage permission gate for setting a track as a system sound. The pending pair is stored
     * first because a permission answer arrives later in onRequestPermissionsResult, which reads
     * pendingIndex. The sound type doubles as the request code, so that callback knows which sound
     * to set. With the permission already held the sound is set at once and the pair cleared.
     */
    private void setTrackSoundWithPermission(int type, int pos) {
        pendingType = type;
        pendingIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first and the permission is
            // requested only after OK; Cancel or dismissing the dialog drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingType, still set from above, is the request code, matching
                                // the cases 1 to 3 of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio203080.this, permissions, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showChoiceDialog(message, listener, cancelListener);
            } else {
                // No rationale needed: the system prompt is shown straight away, again with the
                // type as request code.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // 1, 2 and 3 map to ringtone, notification and alarm, the same numbers used as context
            // menu groups in onContextItemSelected.
            switch (type) {
                case 1:
                    setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants WRITE_SETTINGS to this package, after a
     * dialog explaining why. The pending pair is kept so onActivityResult, on request code 50, can
     * continue with setTrackSoundWithPermission once canWriteSettings is true; Cancel or dismissal
     * clears it.
     */
    private void requestWriteSettings(int type, int pos) {
        pendingType = type;
        pendingIndex = pos;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file of this page;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     * maxAgeMilliseconds is passed through as MAX_AGE_MILLISECS; callers pass 0 or 86,400,000 ms,
     * which is one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.LOAD", null, this, Audio203080_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203080_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // current track info task
    String trackInfoTitle;
    /**
     * Contents of dialog 2, filled by showTrackInfo or by the fetch callbacks; onPrepareDialog
     * hides each section whose text is null or empty, and onSaveInstanceState keeps every one of
     * them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, saved from the live dialog in onSaveInstanceState and
     * reapplied in onPrepareDialog; 0 for a freshly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is up, cleared by OK or by cancelling it. A restored true value also
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or
     * destroying the page cancels it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Track whose information dialog 3 is fetching. It is saved as GettingTrackInfo, and a
     * restored value marks the start as isStartup in onCreate, which then loads the playlist with
     * a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Compared against a track uri by isNewBadHtml; saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields for a live stream and opens dialog 2. The task and pending track are
     * cleared at once, and the dialog work is posted to handler, which was created with the
     * activity on the main thread, so it runs there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    // Missing metadata, or the shared empty instance, shows just the track title
                    // and no stream section. Otherwise a song title is added after a blank line:
                    // track Radio with song Tune shows Radio, an empty line, then Tune.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // streamStatus 0 reads as offline and any other value as online, followed
                        // by current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }

                    // Tag fields do not apply to a stream, so they are blanked and their sections
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; onPrepareDialog fetches stream
     * metadata only when it is true and otherwise opens the dialog with empty metadata.
     */
    private boolean isNewBadHtml(String newUrl) {
        boolean isNew;

        if (newUrl != null && !newUrl.equals(lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * SHUFFLE tints the indicator with activeColor; SEQUENTIAL, and any other mode, resets the
     * icon and tints it with inactiveColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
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
     * Applies a shuffle mode to both the page's and the service's playlist, redraws the indicator,
     * stores the mode and shows the status text as a toast when one is given; the menu entries
     * pass null and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service list already has the page's order, as it does when both are the
                // same object just shuffled above, it is left alone; otherwise it is shuffled
                // separately.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        // Save the playlist mode to preferences.
        SharedPreferences pref = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                // The stored name is what loadPlaylistMode reads back, so the next tap on the
                // indicator toggles from this value.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * OFF shows the plain icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * ALL_TRACKS the plain icon tinted active; any other mode falls back to the OFF look.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The plain tint set here is followed by the SRC_IN tint on the next line,
                    // which is the one the icon ends up with.
                    button.setColorFilter(colorPrimary);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the page's playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE for loadRepeatMode and the indicator cycle, and toasts the status
     * when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences pref = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; back or a touch
     * outside goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while isPlaying is true and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playlistIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starting tint, replaced by applyToolbarColor when onCreate ends; inactiveColor starts equal
     * to it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = activeColor;

    /**
     * Works out the control colours and paints play, pause, previous, next, the title and both
     * times with activeColor and the shuffle and repeat indicators with inactiveColor. swatchIndex
     * carries a colour or -1; with -1 activeColor becomes a colour contrasting with the toolbar
     * theme's background, when the theme attribute resolves.
     */
    private void applyToolbarColor(int swatchIndex) {
        if (swatchIndex == -1) {
            int appThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (appThemeId != 0) {
                int appPrimaryColor = ThemeUtils.getBackgroundColor(this, appThemeId);
                activeColor = ThemeUtils.getContrastingColor(appPrimaryColor);
            }
        } else {
            activeColor = swatchIndex;
        }

        // inactiveColor equals activeColor unless the toolbar theme resolves, in which case a
        // secondary colour is derived from the theme background and activeColor.
        inactiveColor = activeColor;

        int appThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (appThemeId != 0) {
            int appPrimaryColor = ThemeUtils.getBackgroundColor(this, appThemeId);
            inactiveColor = ThemeUtils.getSecondaryColor(appPrimaryColor, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService with its folder and RingtoneManager type, after checks
     * in this order: external storage mounted, playlist present, valid pos, track not a live
     * stream, and for ringtones a phone radio. Each failed check shows a long toast instead; the
     * service answers with a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(pos)) {
                    track = playlist.getItem(pos);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes pos the current index and asks the service to play it. The track comes from the
     * adapter, so with no adapter yet, no track at pos or no service nothing is sent. The playlist
     * goes to the service first, so TRACK_INDEX refers to the same list.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(pos) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar read the now-playing
            // text again, since it only sets the title while this field is null.
            trackTitleView = null;

            // Not bound yet: bind with the same intent and let onServiceConnected sync the seek
            // bar; already bound: sync it now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    static private String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must map their 1 to 3 codes first.
     */
    private String soundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is kept even when the view cannot be found, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts a full rebuild by the playlist manager. An empty playlist carrying this page's id,
     * stored modes and class name is given to it through the static setCurrentPlaylist, and the
     * intent names the four resource arrays to expand and asks for a save afterwards. The spinner
     * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent launchIntent = new Intent("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203080_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203080/playlist_671587_652434_203080";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio203080_PlaylistManager.setCurrentPlaylist(expander.build());

        launchIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203080_track_files);
        launchIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203080_track_titles);
        launchIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203080_track_descriptions);
        launchIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203080_track_types);
        launchIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203080_playlist.json");
        launchIntent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        startRefreshSpinner();
    }

    /**
     * Shows playlist in the list: the first call creates the PlaylistAdapter, later calls swap the
     * playlist into it. The list then scrolls to the listIndex that savePosition stored, 0 when
     * none.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.privinor.allmrbigsongs.R.layout.audio_list_row_audio203080));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays track 0 only if the service is stopped, or paused on another
            // playlist; playback already running, or paused on this list, is left alone. The flag
            // is cleared either way.
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean playingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCorrectPlaylist)) {
                    playTrackAt(0);
                }

                startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes; OFF when nothing has
     * been stored yet.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences pref = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE from the preferences file that setPlaylistMode writes; SEQUENTIAL when
     * nothing has been stored yet.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences pref = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores in the activity's own preferences the first fully visible row as listIndex, for
     * refreshTrackList to scroll back to, plus the playlist's player state and current index. With
     * no fully visible row, an empty list for instance, 0 is stored.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each row's cache record in line with the files
     * on disk and with playback. It reads cacheService, playlist and audioService from host, so
     * host must be set before execute; doInBackground returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio203080 host;

        @Override
        protected final void onCancelled() {
        }

        /**
         * True when the cache service maps the uri to a path and a file exists there; with no
         * cache service or an empty uri it is false.
         */
        private boolean isCachedFile(String uri) {
            boolean cached = false;

            AudioCacheService cacheService = host.cacheService;
            if (cacheService != null && uri != null && uri.length() > 0) {
                String cachedFilePath = cacheService.getPath(uri);

                if ((new File(cachedFilePath)).exists()) {
                    cached = true;
                }
            }

            return cached;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioCacheService cacheService = host.cacheService;
            Playlist playlist = host.playlist;
            AudioService audioService = host.audioService;

            if (playlist != null && cacheService != null) {
                // With caching off, every record marked cached is unmarked; with it on, only
                // records whose file has gone from disk.
                boolean cleanFiles = CachePreferences.isCacheEnabled();
                boolean retryCaching = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceTrack;
                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // the rows instead of its real current track.
                    if (playingCurrentPlaylist) {
                        serviceTrack = audioService.getCurrentItem();
                    } else {
                        serviceTrack = AudioItem.empty();
                    }

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean serviceTrackMatch = track.isSameAs(serviceTrack);

                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (!cleanFiles || !isCachedFile(uri)) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A QUEUED record is downloaded again when auto download is on, unless
                            // the track is a live stream or not downloadable. A PLAYING or
                            // STREAMING record is reset to STOPPED unless it belongs to the
                            // service's current track in this playlist.
                            if (retryCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && track.type.isLiveStream() == false) {
                                    cacheService.download(track.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingCurrentPlaylist || !serviceTrackMatch) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // For the current track in the service,
                        // set the cache state to match the
                        // playback state, if we're playing the
                        // same playlist.
                        if (playingCurrentPlaylist && serviceTrackMatch) {
                            // A playing service marks its track STREAMING or PLAYING, a paused one
                            // PAUSED; a stopped service leaves the record as the checks above set
                            // it.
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
                } else {
                    // Without a bound player service only the cached marks are checked; playback
                    // states are left as they are.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        if (cacheService.contains(uri)) {
                            if (cacheService.getItem(uri).cached) {
                                if (!cleanFiles || !isCachedFile(uri)) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass leaves the rows alone, since a newer task has replaced it.
            if (!isCancelled()) {
                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, whatever its
     * playback state; callers that care about playing, such as updatePlayPauseButtons, check
     * isPlaying themselves.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            boolean playingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (playingCorrectPlaylist) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. With no menu item yet,
     * refreshSpinning records the request so onCreateOptionsMenu can start it once the menu is
     * built; the flag also survives recreation through the saved bundle.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even with no menu item, so a later menu build does not start a spinner
     * nobody needs.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Finds the seek bar again and, if the service holds this playlist, enables and syncs it:
     * maximum and total time from the duration, progress and current time from the position (-1
     * shows 0:00), the title from the now-playing text while no title view is cached, and the
     * once-a-second updater while playing. An unprepared service leaves progress at 0; otherwise
     * the bar is disabled.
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

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // text follows the thumb whenever the service is bound.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                // Play and pause visibility follow the service state on every sync.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is given to the manager through the static setCurrentPlaylist before the save
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.action.SAVE", null, this, Audio203080_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203080_playlist.json");
        Audio203080_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onTrackClicked(int pos) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (pos >= 0) {
            playTrackAt(pos);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * 50 is the request code used by requestWriteSettings. On return the write-settings check is
     * made again; if it passes and a request is waiting, it continues through the storage
     * permission step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setTrackSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play hands the playlist and its current index (0 with
     * no playlist) to the service with player type 0; pause and stop send the service's own
     * actions. All three do nothing until the service is bound.
     */
    public void onClick(View view) {
        if (view != null) {
            int v;
            v = view.getId();

            if (v == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move the page's own current index and redraw the rows without playing
                // anything.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's, so it flips
                // whatever the preferences say.
                Playlist.ShuffleMode mode = loadPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for row pos. The group id names the action and the item id
     * carries pos, which onContextItemSelected reads back with getItemId. Track info, group 6,
     * appears only for a real track; ringtone needs both its flag and a phone radio; notification,
     * alarm and share follow their flags. An invalid pos adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem track = playlist.getItem(pos);
            String menuTitle;

            if (track != null) {
                menuTitle = track.title;
                menu.setHeaderTitle(menuTitle);
                menu.add(6, pos, 0, com.privinor.allmrbigsongs.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the controls, list and playlist and restores dialog and refresh state. The order
     * matters: super.onCreate lays out the page and the toolbar, the controls stub must be
     * inflated before the buttons are looked up, and the saved bundle must be read before deciding
     * how the playlist is loaded.
     */
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        setToolbarTitle(R.string.Audio203080_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1, View.NO_ID, the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list has a fixed size, so row changes do not re-measure the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppInfo.getAppNameResId(this);
        }

        boolean isStartup = false;

        // Restores what onSaveInstanceState wrote under the same keys; a pending track fetch marks
        // this start as isStartup.
        if (savedInstanceBundle != null) {
            showingTrackInfo = savedInstanceBundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceBundle.getString("LastBad7Html");
            pendingTrack = savedInstanceBundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                isStartup = true;
            }
            trackInfoTitle = savedInstanceBundle.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceBundle.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceBundle.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceBundle.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceBundle.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceBundle.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceBundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceBundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceBundle.getBoolean("PlaylistIsExpandable");
        }

        startPlaybackPending = false;

        // If the manager is already loading, no new load starts and its broadcast will deliver the
        // playlist. On a fresh start expandability is worked out again for the refresh entry; the
        // spinner returns only if an expansion is running.
        if (Audio203080_PlaylistManager.isLoading(this)) {
            if (savedInstanceBundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio203080_track_types, R.array.Audio203080_track_files);
            }

            if (Audio203080_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Otherwise expandable lists are loaded through the manager and the result arrives in
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203080_track_types, R.array.Audio203080_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;

                // An open info dialog or a restored fetch makes the load pass 0; a plain start
                // passes 86,400,000 ms, one day.
                if (!showingTrackInfo && !isStartup) {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays with the stored modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio203080/playlist_671587_652434_203080";
                expander = expander.fromResources(this, R.array.Audio203080_track_files, R.array.Audio203080_track_titles, R.array.Audio203080_track_descriptions, R.array.Audio203080_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display when the page is created, kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme-derived contrast colour; onToolbarSwatchReady, which runs after
        // onCreate, repaints with the toolbar's real colours.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows the track information, dialog 3 the fetch progress. The inflated view is kept
     * in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // track before the dialog is removed, so a later show starts from scratch.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu, then trims it: share is pinned to the bar with an icon while
     * shareActionVisible is true and removed otherwise, and refresh exists only while needRefresh
     * is true. Keeping refreshMenuItem lets the spinner methods reach it, and a spinner requested
     * earlier starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a fetch still running and drops the service reference, so late callbacks find no
     * service.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;
    }

    /**
     * Handles the toolbar menu; an item left with result false also goes to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                // Share text prefers what the service is playing: its now-playing text unless
                // empty or no_track, plus the uri for a remote track. Without a prepared service
                // the playlist's current item is described, and an empty message falls back to the
                // app's name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first, so refreshTrackList can scroll back to it
                // once the expanded list arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle entries leave result false, so they also reach the base class after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one nothing changes and the item goes to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position and the group id the action; an id of -1 goes straight to
     * the base class. Groups 1 to 3 set the track as ringtone, notification or alarm, 4 shares it,
     * 6 shows its info, 11 and 12 download with and without autoplay, 13 cancels, 14 and 15 play,
     * 16 and 17 pause or stop, 18 rewinds and 19 deletes the cached file.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int pos = item.getItemId();

        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings screen comes first when needed; storage permission is
                        // checked afterwards in setTrackSoundWithPermission.
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(1, pos);
                        } else {
                            requestWriteSettings(1, pos);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(2, pos);
                        } else {
                            requestWriteSettings(2, pos);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(3, pos);
                        } else {
                            requestWriteSettings(3, pos);
                        }
                    }

                    result = true;
                    break;

                case 4:
                    Intent intent = null;

                    // The share text for one row comes from describeTrack, with the app name as
                    // fallback for an empty message.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(pos);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    result = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(pos);
                        if (selectedTrack != null) {
                            selectedTrack.type.isLiveStream();
                            // Opening dialog 3 starts the fetch, since onPrepareDialog reads
                            // pendingTrack.
                            pendingTrack = selectedTrack;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null && track.isDownloadable() && track.type.isLiveStream() == false) {
                            // A bound cache service downloads directly; without one the same
                            // request goes as a DOWNLOAD intent carrying the uri and the autoplay
                            // choice.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null && track.isDownloadable() && track.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    result = true;
                    break;

                case 14:
                    playTrackAt(pos);
                    eventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrackAt(pos);
                    eventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Acts only on the service's current track of this playlist, so pausing or
                        // stopping any other row does nothing.
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(pos);

                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(pos);

                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(pos);

                        // The current track is also sought back to 0 in the player; any other row
                        // only has its stored cache progress reset, which needs the cache service.
                        // The rows redraw only when something changed.
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            if (cacheService != null) {
                                // As with downloads, a missing cache service is reached through a
                                // DELETE intent instead.
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    protected void onPause() {
        super.onPause();

        // Stores the list position while the views still exist, for refreshTrackList to restore.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the view, hiding the heading, divider and text of each empty section. For dialog 3 it starts
     * the fetch for pendingTrack; with no pending track the progress dialog is removed on the next
     * pass of the main loop.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                View heading;
                View line;
                TextView text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // A track with no title shows the track_has_no_title text instead of an empty
                // line.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is the offset restored after recreation, 0 for a
                            // new dialog.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams fetch stream metadata when isNewBadHtml allows it and otherwise
                // open the dialog with empty metadata; other tracks read their tags from the asset
                // or the file.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        Audio203080_StreamInfoCallback callback = new Audio203080_StreamInfoCallback(this, track);
                        trackInfoTask = new MetadataFetchTask(callback);
                        String uri = track.uri;
                        trackInfoTask.execute(new String[]{uri});
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    Audio203080_TrackInfoCallback callback = new Audio203080_TrackInfoCallback(this, track);

                    if (track.isAsset()) {
                        AssetFileDescriptor fd;

                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String uri = track.uri;
                            // Assets sit under the playlist's folder when one is set: folder a
                            // with uri b.mp3 opens a/b.mp3.
                            if (playlist != null && playlist.folder != null && "".equals(playlist.folder) == false) {
                                uri = playlist.folder + "/" + track.uri;
                            }

                            // The descriptor is opened here and closed by AssetTrackInfoTask when
                            // it finishes reading.
                            fd = Audio203080.this.getAssets().openFd(uri);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // An unreadable asset clears the fetch state and opens the info
                            // dialog with the track's title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio203080_PlainTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        // Tracks that are not assets are read by uri in a FileMetadataTask that
                        // reports to the same callback.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        String uri = track.uri;
                        task.execute(new String[]{uri});
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed; posting lets the current
                // show finish first.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry; an unknown repeat mode checks off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                int id;

                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;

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
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the sound type setTrackSoundWithPermission used. A grant sets the track at
     * pendingIndex as that sound; a denial sets nothing. The pending pair is cleared in every
     * case, including codes handed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: the ad banner is refreshed and, from the manager's
        // status, the list is expanded again (EXPANDED) or the saved file is reloaded with a
        // one-day age limit (SAVED); any other status changes nothing.
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus status = Audio203080_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken live from the open dialog,
     * so a rotation keeps the description where the user left it.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start: the guard skips binding while a bind is pending, and
     * onStop clears it. Each receiver is created and registered only when none is left over, so
     * each is registered once per start and stop cycle. updateSeekBar then syncs with whatever
     * state the service already has.
     */
    protected void onStart() {
        super.onStart();

        // Refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.privinor.allmrbigsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the player's guard, which onStop relies on to unbind both.
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and errors from the audio
            // service.
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Success and failure of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of loading, saving and expanding this page's playlist.
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Tears down what onStart set up, in order: save an expandable playlist unless a save is
     * already running, cancel the cache sync, stop the blink, unbind both services, unregister the
     * receivers, drop the cached views and stop the spinner.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio203080_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // bindRequested is read before the flags are reset, so the cache connection, bound in the
        // same onStart branch, is unbound even if it never reported connected.
        boolean bindRequested = serviceBindRequested;
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource, which findParent in the base class tries
        // in order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the toolbar background colour and its text colour from the base class once onCreate
     * has run. A known background is copied onto the music controls bar; the text colour, or -1,
     * is passed to applyToolbarColor for all control tints.
     */
    protected void onToolbarSwatchReady(int swatchIndex, int swatchColor) {
        if (swatchIndex != -1) {
            toolbarColor = swatchIndex;

            LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
            if (llay != null) {
                llay.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchColor);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        String instance = getString(R.string.Audio203080_activity_title);

        return instance;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Up is shown only when one of the parent classes resolves to an activity of this app.
        return navigationHelper.canReachParent(this, "material");
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Read by onCreateOptionsMenu to keep or remove the share entry.
     */
    private boolean shareActionVisible = true;

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    private int lastRotation = -1;

    /**
     * Acts on the audio service's broadcasts only while the service holds this page's playlist, so
     * playback started from another page leaves this page untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (cacheSyncTask != null) {
                        // Cancelling the old pass keeps only the latest playback state in the row
                        // records.
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.host = Audio203080.this;
                    cacheSyncTask.execute();
                    // The state name is parsed into a PlaybackState constant; the switch below
                    // updates the controls for it.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE"));

                    intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);

                    switch (playbackState) {
                        case Stopped:
                            // Stopped: bar and time go back to 0:00, pause turns to play, the
                            // blink stops with the time visible, and the title is blanked unless
                            // it already says no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            // Paused: play is shown and the time starts blinking.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Preparing:
                            // Preparing: the new track's text is shown and the controls reset to
                            // 0:00 with pause visible.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing: updateSeekBar sets the duration and restarts the
                            // once-a-second updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows, which show per-track play and cache
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Applied only while the seek bar is cached; the position in the extra is also
                    // shown as the current time.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped is blanked, unless the title already reads no_track.
                    String displayTitle = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    if (displayTitle == null || displayTitle.length() == 0) {
                        displayTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                displayTitle = "";
                            }
                        }
                    }
                    setTrackTitle(displayTitle);
                } else if ("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a null message is ignored.
                    String message = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if ("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's playlist
     * with the stored modes, reconcile it with the service, redraw rows and indicators, and give
     * it to the service when the service had none or the same list; LOADED also saves it and syncs
     * the seek bar and blink, EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and
     * an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentPlaylist;

                // Decided before playlist is replaced, so it compares the service with the list
                // shown until now.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrentPlaylist = true;
                } else {
                    playingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio203080_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio203080.this.applyLoadedPlaylist(playlist);
                    Audio203080.this.refreshTrackList();
                    Audio203080.this.updateShuffleButton(loadPlaylistMode());
                    Audio203080.this.updateRepeatButton(loadRepeatMode());
                    // Saving right after a load keeps the manager's file in step with the modes
                    // applied above.
                    Audio203080.this.savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A paused service should blink the time as soon as the loaded list shows.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio203080.this.expandPlaylist();
            } else if ("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrentPlaylist = true;
                } else {
                    playingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio203080_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio203080.this.applyLoadedPlaylist(playlist);
                    Audio203080.this.refreshTrackList();
                    Audio203080.this.updateShuffleButton(loadPlaylistMode());
                    Audio203080.this.updateRepeatButton(loadRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshSpinner();
            } else if ("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.privinor.allmrbigsongs.Audio203080.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    /**
     * Reconciles a new playlist with the one the service holds before giving it to the service.
     * callers have already set the field playlist to loadedPlaylist. If the service list matches
     * it, or is the same list, the new list takes over the service's player state and is handed
     * over; if the lists differ, nothing is handed over. With no service playlist the new one is
     * given directly.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {

                        // The just-loaded playlist and the current service playlist match.
                        // Check whether the service playlist's current index is valid and
                        // still points at the current service track.
                        int position = servicePlaylist.getCurrentIndex();
                        // The service's index is kept if it still points at the service's current
                        // track; otherwise the track is searched in the new list by item, then by
                        // uri, giving -1 if absent. Example: the service index is -1 and its track
                        // has uri u, no equal item exists in the new list but u sits at 2, so 2
                        // becomes current.
                        if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                            // Either the index is invalid or they don't match. Get the currently
                            // playing track in the service.
                            AudioItem serviceTrack = audioService.getCurrentItem();
                            if (serviceTrack != null) {
                                // Try to find the currently-playing track from the service playlist in the just-loaded playlist.
                                position = loadedPlaylist.indexOf(serviceTrack);
                                if (position == -1) {
                                    // Still couldn't find it. Now look for the item URI.
                                    position = loadedPlaylist.indexOfUri(serviceTrack.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }

                        // An index not found, -1, leaves the new list's current index as it was.
                        if (loadedPlaylist.isValidIndex(position)) {
                            loadedPlaylist.setCurrentIndex(position);
                        }
                    } else {
                        // The just-loaded playlist and current service playlist don't match.
                        return;
                    }
                }

                // Copying the service's state lets the rows show play and pause marks for the new
                // list at once.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }
}
