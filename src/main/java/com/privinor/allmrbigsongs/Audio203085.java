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
 * onClick receives every control button in the bottom bar. Row taps and row context menus come
 * back through the two PlaylistAdapter listener interfaces. All of them act on the single playlist
 * field and the bound audioService.
 */
public class Audio203085 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * -1 marks the value as not yet set. onCreate fills it from AppInfo.getAppNameResId, and both
     * share paths pass it to AppInfo.getAppName when they need a fallback message.
     */
    int accentColor = -1;
    /**
     * Together with pendingItemIndex this carries a ringtone request across the write-settings
     * screen and the storage permission prompt: 1 ringtone, 2 notification sound, 3 alarm sound,
     * and -1 for nothing pending. Each outcome (grant, denial, cancel, completion) resets both to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the visibility that the next blink tick applies to the elapsed time label;
     * blinkUpdater flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread.
     * showTrackInfo and the track info failure path use it to reach views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is kept and its text replaced, so a quick run of shuffle or repeat taps updates
     * the shown message instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Colour for active controls and texts. It keeps this start value until applyThemeColors
     * resolves the toolbar theme or a swatch supplies a title colour.
     */
    private int defaultColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators while their mode is off. applyThemeColors
     * derives it from the theme's secondary text colour and falls back to defaultColor.
     */
    private int tintColor = -536870913;
    /**
     * Background for the music controls bar once a toolbar swatch arrives.
     */
    private int toolbarColor;

    /**
     * Rows of the playlist. Many methods read its adapter without a null check, so onCreate must
     * have found this view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null or empty text is ignored. The Toast is created lazily with empty text and is then given
     * the real message.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Builds share text for one track. The title gets a bracketed tail of the non-empty parts in
     * artist, album, year order, joined by ", ": title "Song", artist "Ann", no album and year
     * "1999" give "Song (Ann, 1999)". For a remote item the URI follows after a space. Without a
     * title the URI is used alone, or an empty string if that is missing too. The result always
     * goes through the listening_to format string, so the returned text carries that string's
     * wording even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one of the three parts is non-empty, so
                // a bare title stays unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = trackTitle + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                    trackTitle = trackInfo;
                }
                // The URI tail is added only in the titled branch; an untitled item already uses
                // its URI as the whole text.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                // Untitled items fall back to their URI whether or not they are remote.
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
                else {
                    trackTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * The trackInfo fields hold exactly what the track info dialog displays. onSaveInstanceState
     * writes them and onCreate reads them back, so an open dialog shows the same text after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured when state is saved and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated once in onCreateDialog for the info dialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is closed by OK or by cancel. It is saved
     * across recreation, and onCreate uses it to pick the load age.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
     * to start the fetch, and it is saved as a Parcelable so a recreated activity still knows
     * which track it is.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so that onDestroy and cancelling the progress dialog can cancel
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile, so a write from any thread is visible to the others. A live stream whose URI
     * equals this value skips the metadata fetch and shows the dialog with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Ids for the managed showDialog and removeDialog calls; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * True only for a non-null value that differs from lastBadHtml. While lastBadHtml is null
     * every non-null URI counts as different, and a null URI never does.
     */
    private boolean isDifferentFromLastBad(final String value) {
        boolean result = false;
        if (value != null) {
            if (!value.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the info dialog for an item with the given stream metadata. currentTask and
     * pendingTrackItem are cleared first, so cancelling the progress dialog afterwards no longer
     * cancels or resets anything. The dialog work is posted to the handler because it touches
     * views and dialogs.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded rather than only hidden. The next
                    // showDialog for it therefore builds a fresh dialog and runs onPrepareDialog
                    // again.
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String streamInfo = "";
                    // Metadata counts as present only when it is non-null and is not the
                    // StreamMetadata.empty() instance itself; the comparison is by reference.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        final String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the track title, a blank
                        // line, then the song: "Radio One" and "Tune" give "Radio One", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status (online for any non-zero streamStatus), current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        streamInfo =
                                (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + separator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = streamInfo;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = streamInfo;
                    }
                    // This path clears artist, album and year, so onPrepareDialog hides those
                    // three sections and shows only the title, the stream text and the
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onCreateDialog builds the dialog on its first show; onPrepareDialog then
                    // copies the fields above into it on every show.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions are ignored; any other index starts playback of that row through
        // playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            Audio203085.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the "material" key.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203085_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * File name that the playlist manager loads from and saves to for this screen.
     */
    private static final String SAVE_FILENAME = "Audio203085_playlist.json";
    /**
     * Id given to every playlist built here by PlaylistExpander, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio203085/playlist_671587_652434_203085";
    /**
     * 86,400,000 ms, that is 24 hours. It is passed as the maximum age when a saved playlist file
     * is loaded at a normal start and in onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes. The list
     * position, track index and player state go to getPreferences instead.
     */
    private static final String PREFERENCES_FILENAME_SUFFIX = "com.privinor.allmrbigsongs.AudioActivity";
    /**
     * Keys in the mode preferences file; each holds the enum name of the shuffle or repeat mode.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own getPreferences file, written by
     * savePlaylistState. In this class only the list index is read back, in
     * refreshPlaylistAdapter.
     */
    private static final String TRACK_INDEX_PREF = "currentTrack";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Registered in onStart and unregistered in onStop. A null field means not registered, which
     * keeps onStart from registering twice.
     */
    AudioServiceReceiver audioServiceReceiver;
    PlaylistManagerReceiver playlistManagerReceiver;
    SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested becomes true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are added and whether their selections are
     * acted on; each handler checks its flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The list shown in the rows. onServiceConnected can make it the very object the service
     * plays, when isSamePlaylist holds, after which index changes made here are seen by the
     * service.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded. The list then
     * arrives asynchronously from the playlist manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0 and resets
     * the flag.
     */
    private boolean needsRefresh;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item. It is null before the options menu exists or when refresh is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True when the service is connected and its list is one that isSamePlaylist matches with this
     * activity's list. It says nothing about whether audio is actually running. Controls and
     * service broadcasts are applied only when it holds.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view while the playlist is being expanded. If the menu
     * does not exist yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the parked request, so a menu created later does not start an animation for a
     * finished job.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load SAVE_FILENAME with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED, after which the receiver adopts the list, or as
     * PLAYLIST_NOT_LOADED, after which it calls expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.LOAD", null, this,
                Audio203085_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the full list from the four track resource arrays and to
     * save it afterwards. The template playlist, which carries id, source, modes and activity
     * class, is handed over through the manager's static setter; the intent carries only resource
     * ids. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, ends the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio203085_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The template is stored before the intent is sent.
        Audio203085_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203085_track_files);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203085_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203085_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203085_track_types);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current list to the manager through the same static setter and asks it to write
     * SAVE_FILENAME. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.action.SAVE", null, this,
                Audio203085_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
        Audio203085_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as item and menu listener; later calls
     * only swap in the current list. The rows then scroll to the position saved by
     * savePlaylistState, or to row 0 when none was saved.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio203085));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                int listIndex = appPrefs.getInt(LIST_INDEX_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another list.
                // Stopped on this list plays track 0; paused on this list does not.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203085_activity_title);

        // The control bar is a ViewStub replaced by R.layout.music_controls. An inflated id of -1,
        // which is View.NO_ID, lets the inflated root keep the id from its own layout. The stub is
        // hidden when inflation returns nothing.
        ViewStub stubBottom = (ViewStub) findViewById(R.id.music_controls);
        if (stubBottom != null) {
            stubBottom.setLayoutResource(R.layout.music_controls);
            stubBottom.setInflatedId(-1);
            View inflatedView = stubBottom.inflate();
            if (inflatedView == null) {
                stubBottom.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick when present; a layout that lacks one of them
        // simply skips it.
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
        ImageButton button = null;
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

        // Unlike the buttons, the list view is used without a null check, so the layout must
        // contain R.id.recycler. A fixed size lets RecyclerView skip requesting a new layout of
        // itself when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean playlistCreated;
        // The restore keys must match those written in onSaveInstanceState, including
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // playlistCreated ends up true when a track info fetch was pending or the info dialog
            // was open before recreation.
            playlistCreated = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            playlistCreated = false;
        }
        needsRefresh = false;
        // A load or expansion that is still running is not started again; its broadcast will reach
        // the receiver registered in onStart.
        if (!Audio203085_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203085_track_types, R.array.Audio203085_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start loads with the 24-hour maximum age; a restore with the info dialog
                // open or pending passes 0 instead. Example: rotating while the info dialog shows
                // restores showingTrackInfo as true, so autoSync is false and the age is 0.
                boolean autoSync = (!this.showingTrackInfo && !playlistCreated);
                loadPlaylistFile(autoSync ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_KEY;
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio203085_track_files,
                        R.array.Audio203085_track_titles,
                        R.array.Audio203085_track_descriptions,
                        R.array.Audio203085_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // With a job still running, only a fresh start needs to compute the expandable flags;
            // a restore already read them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio203085_track_types, R.array.Audio203085_track_files);
            }
            // Restarts the refresh animation for an expansion that is still running.
            if (Audio203085_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, containerLayout);

        // getDefaultDisplay can yield null, in which case displayRotation stays -1.
        Display dsp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dsp != null) {
            displayRotation = dsp.getRotation();
        }

        // -1 means no swatch colour yet, so the theme's toolbar text colour is used.
        applyThemeColors(-1);
    }

    /**
     * A swatch of -1 leaves the bar background untouched. The title colour is passed on, and -1
     * there again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextRgb);
    }

    /**
     * Play, pause, previous, next and the three texts get defaultColor; shuffle and repeat get
     * tintColor, the look of an inactive mode. The indicator update methods later switch an active
     * mode to defaultColor. If the toolbar theme attribute resolves to 0, defaultColor keeps its
     * previous value.
     */
    private void applyThemeColors(int titleTextRgb) {
        if (titleTextRgb == -1) {
            int r1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (r1 != 0) {
                this.defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, r1));
            }
        }
        else {
            defaultColor = titleTextRgb;
        }
        // tintColor starts as defaultColor so that it has a value even when the theme lookup below
        // fails.
        this.tintColor = this.defaultColor;
        int r1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (r1 != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, r1), this.defaultColor);
        }
        ImageView v;
        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t;
        t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(defaultColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(defaultColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(defaultColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now granted and a
        // request is pending, the flow continues with the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Binding and receivers are already released in onStop. Here the running info fetch is
        // cancelled, and the pending item and the service reference are dropped.
        super.onDestroy();

        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        // Stores the visible list row and the playback index each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists re-sync when the activity comes back from the stopped state. A
     * manager state of EXPANDED expands again, SAVED reloads the file with the 24-hour age, and
     * any other state leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio203085_PlaylistManager.readState(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pairs with the restore block in onCreate. The scroll position is read live from the dialog
     * only while the dialog shows; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * Last text put in the track title, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track text by the service receiver.
     */
    private String statusText;

    /**
     * The view lookup is cached in titleView. playTrackAt and onStop set titleView to null, which
     * also tells updateSeekBar to fetch a fresh now-playing text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup and cache as the title, here for the elapsed time label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play hands the activity's list to the service and starts the list's current index, or index
     * 0 without a list. Previous and next go to the service only while it plays this list;
     * otherwise they just move the list's cursor and redraw the rows without starting playback.
     * Shuffle toggles between sequential and shuffle.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list first so that the TRACK_INDEX extra refers to it;
                    // resumePosition 0 starts the track from its beginning.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String event = getEventName();
                    final String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Moving the cursor of a list the service is not playing changes only which
                    // row is marked as current.
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF, with a toast naming the new mode.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Request code for the write-settings screen. It differs from ringtone request types 1 to 3,
     * which double as permission request codes.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Below API 23 writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of a ringtone request when the write-settings grant is missing. The request is
     * parked in the pending fields, then a confirm dialog offers the system settings screen for
     * this package; its result comes back through onActivityResult. Cancel, back, or any other
     * button drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                            startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. If that is already granted, the sound is
     * set at once and the pending fields are cleared. If not, the permission is requested, after a
     * rationale dialog when the platform asks for one; the pending fields stay set so
     * onRequestPermissionsResult can find the row.
     */
    private void requestRingtonePermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType serves as the request code, matching the
                                    // type cases in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio203085.this, new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // The request type doubles as the permission request code
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        }
        else {
            // Request types map to RingtoneManager kinds: 1 ringtone, 2 notification, 3 alarm. Any
            // other value does nothing.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone request types, and the row comes from pendingItemIndex
     * stored before the prompt. An empty grant array, as for an interrupted request, or a denial
     * sets nothing. The pending values are cleared for every code, including codes passed on to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Display name used in error toasts. Any type other than the three RingtoneManager kinds
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Only a reported phone type of NONE counts as no cellular service; a missing TelephonyManager
     * counts as service present.
     */
    private boolean hasCellularService() {
        boolean result = true;
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            final int phoneType = telManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks run in this order, and each failure ends in a long toast: external storage mounted, a
     * playlist present, a valid row with an item, not a live stream, and cellular service for the
     * ringtone kind only. The item, the playlist folder and the kind then go to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    currentItem = playlist.getItem(itemIndex);
                }
                if (currentItem != null) {
                    if (!currentItem.type.isLiveStream()) {
                        if (hasCellularService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id;
     * onContextItemSelected reads both back. The groups added here are 6 track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. An invalid position or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry also needs cellular service, matching the check in
                    // setRingtoneFromItem.
                    if (hasCellularService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The item id is the row position and the group id is the action; -1 ids go to the base class.
     * Groups 1 to 3 route through the write-settings step when that grant is missing, then through
     * the storage step. An unknown group returns the base result directly, and every handled group
     * returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                // The row's details become the share text; an empty result falls
                                // back to a listening_to message naming the app.
                                String trackTitle = buildNowPlayingText(currentItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            final boolean isStream = currentItem.type.isLiveStream();
                            // Only the item is stored here. Opening the progress dialog leads to
                            // onPrepareDialog, which starts the matching fetch task.
                            pendingTrackItem = currentItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                }
                break;
                case 11: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        // Downloads are carried out only for downloadable items that are not live
                        // streams. A bound cache service is called directly; otherwise a DOWNLOAD
                        // intent to AudioCacheService carries the URI with AUTOPLAY true.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            final String event = getEventName();
                            final String category = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case 12: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        // Same as group 11, but AUTOPLAY is false.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                break;
                case 14: {
                    // Groups 14 and 15 both start the row through playTrackAt.
                    playTrackAt(position);
                    final String event = getEventName();
                    final String category = getActivityTitleForAnalytics();
                }
                break;
                case 15: {
                    playTrackAt(position);
                    final String event = getEventName();
                    final String category = getActivityTitleForAnalytics();
                }
                break;
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service plays this list and the row is its
                        // current track. Autoplay is turned off and resumePosition reset before
                        // the pause intent is sent.
                        boolean stopNow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (stopNow) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null && playlist != null) {
                        // Same guard as group 16, but the stop action is sent instead.
                        boolean stopNow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (stopNow) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the track the service is playing, playback is rewound to 0 and the
                        // cached progress zeroed. For any other row only the cached progress is
                        // zeroed, which needs the cache service. Rows are redrawn only when
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes straight to a bound cache service, or as a DELETE
                                // intent when the service is not bound.
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView, and OK and cancel both clear showingTrackInfo. The
     * progress dialog's cancel listener stops the fetch and discards the dialog, but only while a
     * task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream text, description) has a heading, a
            // divider line and a text. All three are shown only when the field is non-empty and
            // are set to GONE otherwise. An empty title shows the track_has_no_title text.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the pending layout pass for
                        // the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        }
        else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackItem. Live streams
            // use MetadataFetchTask, unless their URI equals lastBadHtml, in which case the dialog
            // shows at once with empty metadata. Assets use AssetTrackInfoTask on an opened file
            // descriptor; other items use FileMetadataTask on the URI. Without a pending item, the
            // dialog is removed again.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingTrackItem = item;
                        Audio203085_TrackLoadCallback callback = new Audio203085_TrackLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    TrackInfoReadyListener callback = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        currentTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the folder, "/", and the item URI, or the URI
                            // alone when the folder is null or empty: folder "audio" and "a.mp3"
                            // give "audio/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Posted so that the dialog is removed after the current show call has finished.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a refresh
     * animation parked before the menu existed starts now. The base overload receives the inflater
     * and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, then the matching repeat
        // entry; an unknown repeat mode checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // While the service has a prepared track, its now-playing text is used whether or not
            // it plays this list. The no_track placeholder is skipped, and the URI is added for
            // remote items. Otherwise the list's current item is formatted, and any empty result
            // becomes a listening_to message naming the app.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : trackTitle;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved first so that the rows can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle entries return false, so the base class also sees the selection through the
            // final expression.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one, the selection falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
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
     * Moves the list cursor, then starts playback only when the adapter has an item at the index
     * and the service is connected. The play intent carries the index, and clearing titleView
     * makes updateSeekBar fetch the new title. If the player is not bound, it is bound here with
     * the same intent, and onServiceConnected refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ?
            (AudioItem) adapter.getItem(index) :
            null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private static final String S_CACHE_PLAYLIST_FILE_NAME = "Audio203085_cache.dat";

    /**
     * False without a cache service or for a null or empty URI; otherwise true when a file exists
     * at the service's path for that URI.
     */
    private boolean isCachedOnDisk(String uri) {
        final AudioCacheService service = audioCacheService;
        return service != null && uri != null && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    /**
     * The stored name in the mode preferences file decides, with OFF for a missing key. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPrefs = getSharedPreferences(PREFERENCES_FILENAME_SUFFIX, Context.MODE_PRIVATE);
        Playlist.RepeatMode result = null;
        if (appPrefs != null) {
            result = Playlist.RepeatMode.valueOf(appPrefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                }
                else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL for a missing key.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences appPrefs = getSharedPreferences(PREFERENCES_FILENAME_SUFFIX, Context.MODE_PRIVATE);
        Playlist.ShuffleMode result = null;
        if (appPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(appPrefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and to the list, updates the indicator, and writes the
     * preference synchronously with commit. A toast appears only for non-empty status text, so
     * menu selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences appPrefs = getSharedPreferences(PREFERENCES_FILENAME_SUFFIX, Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's list. The service's list gets the same mode
     * and may be shuffled on its own, as below. The mode is then shown and stored in the same way
     * as the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when it is not the list just shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences appPrefs = getSharedPreferences(PREFERENCES_FILENAME_SUFFIX, Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK shows the repeat-one icon in
     * defaultColor, and ALL_TRACKS shows the plain icon in defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor. SHUFFLE keeps the current drawable and only
     * recolours it with defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both stored modes and redraws the indicators; used after a new list is adopted.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state name and current index, all in the activity's own preferences. Nothing is
     * written before the layout manager exists.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                final SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(TRACK_INDEX_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only while playing and while
     * the service plays this list; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it is playing, reposting itself through the seek bar.
     * It stops once playback ends or the service or the seek bar is gone. A position of -1 shows
     * "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the elapsed time label between visible and invisible. BlinkTimer is given
     * this runnable; blinking starts on pause and stops on play, prepare or stop.
     */
    private final Runnable blinkUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(blinkUpdater);

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time label to have been looked up. The label is left visible so that blinking
     * never ends with it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: progress and elapsed time go back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. The bar is enabled only
     * while the service plays this list. Its maximum is then the track duration, both times are
     * shown, polling starts while playing, and a listener turns user drags into seeks. Until the
     * service is prepared, the bar just shows 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((this.audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null titleView marks the title as stale; playTrackAt and onStop set it so.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call, so only the latest one is attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list.
                        // The time label follows the thumb in both cases.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Binds the player and cache services once per start and stop cycle, registers the three
     * receivers, then refreshes the seek bar. On a first start audioService is still null, so the
     * bar stays disabled until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.privinor.allmrbigsongs.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0, the same value the play button sends.
            intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the player and shares the bindRequested guard.
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results reported by SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Replies to the requests sent by loadPlaylistFile, expandPlaylist and savePlaylist.
            IntentFilter intentFilter = new IntentFilter("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, so it compares the service's list
                // with the list the activity had before the load. A service without a list counts
                // as the same, and the value is false while audioService is null.
                boolean isSameList = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio203085_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored shuffle and repeat modes, is merged with
                    // the service's list, shown, and saved back. When isSameList holds, it is
                    // handed to the service once more with resumePosition 0.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergePlaylist(Audio203085.this, playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A paused player on this list gets its blinking time label back after the
                    // swap.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without saving and without touching the seek bar.
                // The refresh animation ends whether or not a list came back.
                boolean isSameList = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio203085_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergePlaylist(Audio203085.this, playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.privinor.allmrbigsongs.Audio203085.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException. Only ERROR_EXPANDING needs handling; it ends the
                    // refresh animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new list to the service; the caller has already set activity.playlist to it.
         * When the service's list differs from it but isSamePlaylist still matches, the track
         * position carries over. That position is the service list's index if its item is the one
         * the service holds; otherwise the item is looked up in the new list by equality, then by
         * URI. Example: index -1 with the service holding "b.mp3", which is row 5 of the new list,
         * sets row 5. A service list that does not match is left in place.
         */
        private void mergePlaylist(Audio203085 activity, Playlist newPlaylist) {
            if ((activity.audioService != null) && (newPlaylist != null)) {
                Playlist existingPlaylist = activity.audioService.getPlaylist();
                if (existingPlaylist != null) {
                    Playlist.ensureInitialized();

                    // Keep the service's current track when the loaded list replaces the one it plays
                    if (!existingPlaylist.matches((Object) activity.playlist)) {
                        if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int currentIndex = existingPlaylist.getCurrentIndex();
                        if ((currentIndex == -1) || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                            AudioItem currentItem = activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The new list records the service's current playback state.
                    newPlaylist.playerState = activity.audioService.getState();
                }
                activity.audioService.setPlaylist(newPlaylist);
                activity.audioService.resumePosition = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the cache service is asked for the cache named by S_CACHE_PLAYLIST_FILE_NAME.
     * A CacheSyncTask then reconciles the rows' cache records with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache(S_CACHE_PLAYLIST_FILE_NAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio203085.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private boolean cacheBound;
    private CacheSession cacheLoadTask;

    /**
     * Service broadcasts are ignored unless the service is playing this activity's list.
     * STATE_CHANGED restarts the cache sync, updates the controls and redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR
     * shows its message as the title; TRACK_CHANGED leads to no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (cacheSyncTask != null) {
                        // A sync still running is cancelled before the new one starts, so
                        // cacheSyncTask tracks at most one.
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio203085.this;
                    cacheSyncTask.execute();
                    final String state = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
                    intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; a missing or unknown name
                    // makes valueOf throw.
                    final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        // Preparing shows the pause button and zeroes progress. Stopped resets the
                        // bar and blanks the title unless it reads no_track. Playing restarts the
                        // seek bar updates. Paused shows play and starts blinking the elapsed
                        // time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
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
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        final int seekPosition = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    // An empty text reads as no_track. After a stop, non-empty text is blanked
                    // while the title shows anything other than no_track, so stopped playback
                    // keeps an empty title.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitleText(trackTitle);
                }
                else if (!"com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setTrackTitleText(status);
                    }
                }
            }
        }
    }

    /**
     * On connection the seek bar, blinking and mode indicators are brought up to date, and the two
     * lists are reconciled. A service with no list, or an empty one, receives this activity's
     * list. A service on the same playlist has its list adopted here and by the adapter, so both
     * work on one object. A service on another list keeps it; a pending needsRefresh then starts
     * track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            final ServiceBinder aBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) aBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag changes; the service reference stays set until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding; then the cache sync and blinking stop, both services are unbound, the receivers
     * are unregistered, and cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio203085_PlaylistManager.isSavingOrExpanding(this)) {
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
        // Read before the player branch clears bindRequested, so the cache branch below still sees
        // a bind that was requested but not yet connected.
        final boolean bindPending = bindRequested;
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped after unbinding, so row actions that have an
            // intent fallback use it instead.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The sync task in flight, or null. It is replaced when the cache service connects and on each
     * state change, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's per-URI records with the playlist and the player.
     * onPreExecute runs on the main thread and copies the services and the list's items into
     * fields, so the loop reads rows from the array rather than from the live list. The result
     * tells onPostExecute whether the rows need redrawing.
     */
    private class CacheSyncTask extends AsyncTask {
        Audio203085 activity;
        AudioCacheService cacheService;
        Playlist list;
        AudioService audioService;
        AudioItem[] items;

        @Override
        protected void onPreExecute() {
            cacheService = activity.audioCacheService;
            list = activity.playlist;
            audioService = activity.audioService;
            if (list != null) {
                items = new AudioItem[list.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = list.getItem(i);
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            boolean changed = false;
            if ((items != null) && (cacheService != null)) {
                // A cached flag is cleared when isCacheEnabled is false or the file is gone from
                // disk. Caching on with the file present keeps the flag; caching on with no file
                // clears it; caching off clears it regardless.
                boolean deleteUncachedUriOnSwitch = CachePreferences.isCacheEnabled();
                boolean startServiceForQueuedItems = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = list.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, and
                    // isCurrentItem counts only together with isSamePlaylist below.
                    AudioItem currentItem = (isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = items.length;
                    // isCancelled is checked on every row, so a newer sync or onStop ends this one
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = items[i];
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached && (!deleteUncachedUriOnSwitch || !activity.isCachedOnDisk(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are handed to the cache service. Otherwise a row
                                // still marked playing or streaming that is not the service's
                                // current track in this list is set to STOPPED.
                                if (startServiceForQueuedItems && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is then marked STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped player leaves its record
                            // unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only the downloaded flags are checked.
                    int count = items.length;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = items[i];
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached && (!deleteUncachedUriOnSwitch || !activity.isCachedOnDisk(uri))) {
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object contentChanged) {
            // Rows are redrawn only for a run that was not cancelled and that changed something.
            if (!isCancelled() && ((Boolean) contentChanged) && (this.activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
