/*
 * An Android screen that plays a list of audio tracks through a bound AudioService and shows each
 * track's cache state from a bound AudioCacheService. Each row offers track info, share, download,
 * and setting the track as a ringtone, notification or alarm sound. onCreate builds or loads the
 * Playlist; onStart binds both services and registers three broadcast receivers; onStop saves the
 * playlist and undoes those bindings and registrations. Commands go out as service intents and
 * results come back as broadcasts that update the seek bar, title, buttons and rows. When the
 * service holds the same playlist, both sides share one Playlist object, so index and mode changes
 * reach both.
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
import android.content.res.Resources;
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
 * Implements the button click listener and both PlaylistAdapter listener interfaces, so rows
 * report taps and ask this activity to build their context menus.
 */
public class Audio203078 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Used directly as the analytics activity type, and lowercased with "_event" appended as the
     * event name, giving "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Bundle keys for onSaveInstanceState; onCreate reads the same keys back, and a key that goes
     * missing restores false, 0 or null instead of the saved value.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Despite its name, this key holds the pending AudioItem parcelable, not a boolean; onCreate
     * treats a non-null value as a track-info fetch to resume.
     */
    private static final String STATE_IS_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Named preferences file holding the shuffle and repeat modes, shared by every method that
     * reads or writes them.
     */
    private static final String PREFS_NAME = "com.privinor.allmrbigsongs.AudioActivity";
    /**
     * These three keys go to the activity's own getPreferences store, written by
     * savePlaybackState; only the list index is read back in this class, by refreshTrackList.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Modes are stored as enum names and parsed with valueOf, so a stored string must match a
     * constant of Playlist.ShuffleMode or Playlist.RepeatMode exactly.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean defaultFlag = true;

    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the value is
     * later passed to AppInfo.getAppName for the share fallback text.
     */
    int defaultColor = -1;

    /**
     * Last text put in the track title label by setTrackTitle; saved across recreation and
     * compared with the no-track text in the Stopped branch.
     */
    private String statusText;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Overwritten by applyColors during onCreate before any icon is tinted; secondaryColor is then
     * derived from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Menu item whose action view serves as the refresh busy indicator; null when the menu is not
     * built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator was requested before the options menu existed;
     * onCreateOptionsMenu starts the indicator then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; in onCreate it becomes true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources describe a playlist the manager service loads, saves and
     * expands; this decides between the asynchronous and the direct playlist paths.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh may start track 0; onCreate sets it
     * false.
     */
    private boolean needsRefresh;
    private Playlist playlist;

    /**
     * serviceBound is set by the connection callback, while serviceStartRequested is set as soon
     * as a bind is requested; together they stop onStart from binding twice and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one cache check is referenced at a time; a new one replaces it after a cancel, and
     * onStop cancels and drops it.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Feature switches read both when the context menu is built and when an entry is handled, so a
     * disabled action does nothing even if its entry exists.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Context menu group IDs. onCreateTrackContextMenu passes one as the group and the row index
     * as the item ID, and onContextItemSelected switches on the group, so every group ID in this
     * class, including those declared further down, must stay distinct.
     */
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_SETAS_RINGTONE = 1;
    private static final int MENU_CONTEXT_SETAS_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_SETAS_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CACHE_REMOVE = 19;

    private boolean showShareAction = true;

    /**
     * Used both as pendingPermissionType and as the runtime permission request code, so
     * onRequestPermissionsResult can map the code back to a ringtone type. The write-settings
     * request code uses a separate value.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means no request in progress. Type and index are always set and cleared together, and
     * they carry the chosen action across the dialogs, the settings screen and the permission
     * prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * IDs for the managed dialogs opened with showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * State of the track-info dialog, saved in onSaveInstanceState and restored in onCreate so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched. Non-null means onPrepareDialog should start a fetch
     * for it; cleared when the fetch completes, is cancelled or fails.
     */
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; reset to 0 for each new dialog and
     * restored after recreation.
     */
    int trackInfoScrollY;

    TrackInfoTask trackInfoTask;

    /**
     * Set from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Compared by isNewErrorHtml against a track URI. Declared volatile, so a write on any thread
     * is visible to the main thread's check.
     */
    volatile String lastErrorHtml;

    /**
     * Starts false, so the first blink tick hides the current time label.
     */
    private boolean blinkOn = false;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applying the flag before flipping it makes ticks alternate: first tick
                // INVISIBLE, second VISIBLE, third INVISIBLE, and so on.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Cache and playback context actions; their group IDs share the switch in
     * onContextItemSelected with the IDs declared above.
     */
    private static final int MENU_CONTEXT_CACHE_PLAY = 11;
    private static final int MENU_CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CACHE_CANCEL = 13;
    private static final int MENU_CONTEXT_PLAY_TRACK = 14;
    private static final int MENU_CONTEXT_STREAM_TRACK = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RESET_POSITION = 18;

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared NavigationHelper whether this screen's parent can be reached, passing the
     * "material" argument unchanged.
     */
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * Parent screen class names come from a string array resource, not from code.
     */
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the event name from the category, e.g. "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203078_activity_title);
    }

    /**
     * Builds the long-press menu for one row. The header is the track title, followed by the track
     * info entry and then each set-as and share entry whose flag is on. A missing playlist or an
     * invalid index leaves the menu empty; a null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem listItem = playlist.getItem(itemIndex);
                if (listItem != null) {
                    String listTitle = listItem.title;
                    menu.setHeaderTitle(listTitle);
                    menu.add(MENU_CONTEXT_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry also needs a phone radio; setRingtoneFromItem repeats
                    // this check because it can be reached later through the permission flow.
                    if (hasPhoneService()) {
                        menu.add(MENU_CONTEXT_SETAS_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(MENU_CONTEXT_SETAS_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(MENU_CONTEXT_SETAS_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_CONTEXT_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onTrackClicked(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            String eventName = getEventName();
            String analyticsTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Reads the row index from the item ID and the action from the group ID. An item ID of -1 and
     * unknown groups go to the superclass. Every known group returns true even when a guard inside
     * it skips the work.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                case MENU_CONTEXT_SETAS_RINGTONE:
                    if (ringtoneEnabled) {
                        // From API 23 on, changing a system sound needs the write-settings grant
                        // first. With it, the flow moves on to the storage permission; without it,
                        // the user is sent to the settings screen and onActivityResult resumes the
                        // flow.
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(PERMISSION_SET_RINGTONE, itemIndex);
                        }
                        else {
                            requestSettingsPermission(PERMISSION_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case MENU_CONTEXT_SETAS_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                        else {
                            requestSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case MENU_CONTEXT_SETAS_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(PERMISSION_SET_ALARM_SOUND, itemIndex);
                        }
                        else {
                            requestSettingsPermission(PERMISSION_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;
                case MENU_CONTEXT_SHARE:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedTrackItem = playlist.getItem(itemIndex);
                            if (selectedTrackItem != null) {
                                String nowPlaying = formatNowPlaying(selectedTrackItem);
                                // Falls back to the app name when the formatted text comes out
                                // empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; the fetch starts in
                // onPrepareDialog, which runs on each showDialog call.
                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem albumTitle = playlist.getItem(itemIndex);
                        if (albumTitle != null) {
                            boolean isLiveStream = albumTitle.type.isLiveStream();
                            pendingTrackItem = albumTitle;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CONTEXT_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem selectedTrackItem = playlist.getItem(itemIndex);
                        if (selectedTrackItem != null) {
                            // Live streams and non-downloadable items are skipped. The third
                            // download argument matches the AUTOPLAY extra of the intent path:
                            // true here, false for a plain download.
                            boolean tryingToDownload = selectedTrackItem.isDownloadable();
                            boolean isLiveStream = selectedTrackItem.type.isLiveStream();
                            tryingToDownload = tryingToDownload && !isLiveStream;
                            if (tryingToDownload) {
                                // A bound service takes the request directly; otherwise an intent
                                // starts the cache service with the same URI and flag, so the
                                // request does not depend on the binding.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedTrackItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", selectedTrackItem.uri);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String title = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedTrackItem = playlist.getItem(itemIndex);
                        if (selectedTrackItem != null) {
                            boolean tryingToDownload = selectedTrackItem.isDownloadable();
                            boolean isLiveStream = selectedTrackItem.type.isLiveStream();
                            tryingToDownload = tryingToDownload && !isLiveStream;
                            if (tryingToDownload) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedTrackItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", selectedTrackItem.uri);
                                    intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_CACHE_CANCEL:
                    // Cancelling needs the bound service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedTrackItem = playlist.getItem(itemIndex);
                        if (selectedTrackItem != null) {
                            audioCacheService.cancelDownload(selectedTrackItem.uri);
                        }
                    }
                    break;
                case MENU_CONTEXT_PLAY_TRACK: {
                    playTrackAt(itemIndex);
                    String eventName = getEventName();
                    String analyticsTitle = getActivityTitleForAnalytics();
                    break;
                }
                case MENU_CONTEXT_STREAM_TRACK: {
                    playTrackAt(itemIndex);
                    String eventName = getEventName();
                    String analyticsTitle = getActivityTitleForAnalytics();
                    break;
                }
                case MENU_CONTEXT_PAUSE:
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; other rows are ignored. resumePosition and autoplay
                    // are cleared before the action is sent.
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (wasPlaying) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (wasPlaying) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_CONTEXT_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        // For the current track, the player seeks to 0 and the stored cache
                        // progress is zeroed. For any other track only the cache progress is
                        // zeroed, which needs the cache service. The list is redrawn only when one
                        // of these happened.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            listChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            listChanged = true;
                        }
                        else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_CACHE_REMOVE:
                    if (playlist != null) {
                        AudioItem selectedTrackItem = playlist.getItem(itemIndex);
                        if (selectedTrackItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes through the bound service when there is one,
                                // otherwise through a DELETE intent carrying the URI.
                                audioCacheService.deleteCachedFile(selectedTrackItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", selectedTrackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Last step of the set-as flow, run once permissions are in place. It refuses with a toast
     * when external storage is not mounted, when there is no playlist or the index is invalid,
     * when the item is a live stream, or when a ringtone is requested on a device without phone
     * service. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver is registered for its two result actions.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        boolean isReadyToWrite = false;

        String extStorage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
            isReadyToWrite = true;
        }
        if (!isReadyToWrite) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem selectedTrackItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                selectedTrackItem = playlist.getItem(itemIndex);
            }
            if (selectedTrackItem != null) {
                boolean isLiveStream = selectedTrackItem.type.isLiveStream();
                if (isLiveStream) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", selectedTrackItem);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to a display word for the toasts. Any
     * other type throws IllegalArgumentException, so callers may pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Stores the request in the pending fields. If storage writing is already granted,
     * setRingtoneFromItem runs at once and the pending fields are cleared here. Otherwise the
     * permission is requested with permissionType as the request code, and
     * onRequestPermissionsResult clears them. When a rationale is due, a dialog explains first and
     * only its OK button sends the request.
     */
    private void requestWriteStoragePermission(int permissionType, int audioIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = audioIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending field rather than the parameter because the
                                // listener runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio203078.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, back or any other button drops the pending request, so a
                                // later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else {
            // Maps the permission type to a ringtone type, e.g. PERMISSION_SET_NOTIFICATION_SOUND
            // (2) becomes TYPE_NOTIFICATION; an unknown type does nothing but still clears the
            // pending fields.
            switch (permissionType) {
                case PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromItem(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the write-settings need and, on OK, opens the system screen for that setting with
     * WRITE_SETTINGS_REQUEST_CODE, so onActivityResult can pick the flow up again. The pending
     * fields keep the type and track across that round trip.
     */
    private void requestSettingsPermission(int permissionType, int audioIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = audioIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names the app whose write-settings switch the system
                        // screen shows.
                        intent.setData(Uri.parse("package:" + "com.privinor.allmrbigsongs"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, okListener);
        builder = builder.setNegativeButton(android.R.string.cancel, okListener);
        builder = builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Handles only the three set-as request codes and passes any other code to the superclass. An
     * empty grantResults array counts as a denial. The pending fields are cleared in every case,
     * including codes passed up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permission_granted = false;
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                permission_granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permission_granted) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                permission_granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permission_granted) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                permission_granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permission_granted) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the write-settings round trip is handled here. The result code is ignored and the
     * setting is checked directly; when it is now granted and a request is pending, the storage
     * permission step follows, otherwise the pending request is dropped. The superclass is always
     * called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no runtime grant for this setting, so the result is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE,
     * e.g. a tablet without a radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasService = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                // Play needs a bound service. It gives the service this playlist and starts at the
                // current index, or 0 without a playlist; PLAYER_TYPE 0 is the value onStart also
                // sends.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String analyticsTitle = getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewID == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it.
                // Otherwise only the highlighted row moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, not on the playlist object, so it works
                // before a playlist exists.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Supplies the main layout; recycler, music_controls and the button IDs looked up in onCreate
     * must exist in it or in the inflated controls.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and restores dialog and status state from the
     * bundle. It then gets the playlist in one of three ways: load a saved expandable playlist
     * through the manager service, build a fixed one from resource arrays at once, or, while the
     * manager is already busy, wait for its broadcast. Volume keys, ads, display rotation and
     * colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203078_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the ID from its own layout.
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            // Hides the stub when inflation yields no view.
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }
        boolean checkForMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_IS_GETTING_TRACK_INFO);
            // A saved pending item or an open info dialog means track info must be rebuilt; this
            // changes the max age passed to loadPlaylist below.
            checkForMetadata = (showingTrackInfo || pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the title before the service connects; the title text from the service may
            // replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        needsRefresh = false;
        // While the manager is loading or expanding, no second request is started; its broadcast
        // will deliver the playlist instead.
        if (!Audio203078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203078_track_types,
                    R.array.Audio203078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. When a dialog has to be restored, 0 is passed instead.
                long maxAge = (showingTrackInfo || checkForMetadata) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist without expandable entries is built synchronously from the four
                // resource arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio203078/playlist_671587_652434_203078";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio203078_track_files,
                        R.array.Audio203078_track_titles, R.array.Audio203078_track_descriptions,
                        R.array.Audio203078_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshTrackList();
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start they are computed again
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203078_track_types,
                        R.array.Audio203078_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the busy indicator; showRefreshProgress defers it when the
            // menu is not built yet.
            boolean isExpanding = Audio203078_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors use the toolbar theme's text color.
        applyColors(-1);
    }

    /**
     * True when the bound service's playlist is the same playlist as this screen's by
     * isSamePlaylist, not by object identity. Most controls and every AudioServiceReceiver branch
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingPlaylist;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * -1 marks a color that is not available: the control bar keeps its background when
     * windowColor is -1, and applyColors falls back to the theme when headerColor is -1.
     */
    protected void onToolbarSwatchReady(int windowColor, int headerColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(headerColor);
    }

    /**
     * Reuses one Toast, so quick taps replace the text instead of queueing several toasts. Null or
     * empty text shows nothing.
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
     * primaryColor comes from headerColor, or, for -1, from the toolbar theme's text color,
     * keeping the old value when the theme attribute is missing. secondaryColor starts as
     * primaryColor and is refined from the same theme. Transport icons and time texts take
     * primaryColor; shuffle and repeat start with secondaryColor and are recolored by mode in the
     * update indicator methods.
     */
    private void applyColors(int headerColor) {
        if (headerColor == -1) {
            int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeID));
            }
        }
        else {
            primaryColor = headerColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeID), primaryColor);
        }
        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        final ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Saves the scroll row, player state and current index each time the screen leaves the
     * foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes the player type, binds both services unless a bind is already live or requested,
     * registers the three receivers once each, and redraws the playback controls. Each step is
     * undone in onStop, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Both binds share the serviceStartRequested guard; onStop uses the same flag to decide
        // whether to unbind the cache connection too.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.privinor.allmrbigsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All five service broadcasts go to one receiver, which drops them unless the service
            // is playing this playlist.
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Often runs before the service connects; the seek bar then stays disabled until
        // onServiceConnected calls this again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache check and blinking, unbinds both services,
     * unregisters the receivers and forgets cached views. Nothing here stops playback; the service
     * keeps running on its own.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isWorking = Audio203078_PlaylistManager.isSavingOrExpanding(this);
            // Saves only while the manager is idle, so a running save or expansion is not
            // overlapped.
            if (!isWorking) {
                savePlaylist();
            }
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // The cache connection uses the player's request flag because onStart binds both together.
        boolean bindRequested = serviceStartRequested;
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheConnection);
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
        // Forgetting these views makes the next updatePlaybackUi and setTrackTitle look them up
        // again; updatePlaybackUi takes the title from the service only while trackTitleView is
        // null. It also ends the progressUpdater loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator and clears the deferred flag, so a stopped screen does
        // not restart the spinner on its own.
        hideRefreshProgress();
    }

    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running when the activity is destroyed is cancelled so its result is not
        // delivered to a finished screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * pendingTrackItem is written only when set, and onCreate reads back null when it is absent.
     * The scroll offset is taken from the live dialog only while it is showing; otherwise no
     * offset is written and onCreate restores 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_IS_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastErrorHtml);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTION, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the screen returns after being stopped, not on the first start. For an expandable
     * playlist the ad is refreshed and the manager's status decides: EXPANDED leads to a new
     * expansion, SAVED reloads the file with a 24-hour max age, and any other status leaves the
     * playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus playlistStatus = Audio203078_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Creates the two managed dialogs. The activity keeps each one until removeDialog, while
     * onPrepareDialog runs on every showDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder = dialogBuilder.setView(trackInfoView);
                dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag, so the dialog is not rebuilt after a
                        // later recreation.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder = dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressBar = new ProgressDialog(this);
                dialog = progressBar;
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request creates a fresh one. Without a running task the dialog simply
                // closes.
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) is hidden
                // together with its heading and divider when its value is null or empty. A missing
                // title shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
                    else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
                    else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
                    else {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the text has
                            // been laid out. This happens only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Runs on every showDialog(DIALOG_GETTING_TRACK_INFO), so each showing starts a fresh
            // fetch for pendingTrackItem. A live stream is queried unless its uri is the last one
            // that failed. A status page that can't be read records the uri in lastErrorHtml, so the next request for
            // that stream goes straight to the empty result.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    boolean isLiveStream = trackItem.type.isLiveStream();
                    if (isLiveStream) {
                        boolean isNew = isNewErrorHtml(trackItem.uri);
                        if (isNew) {
                            this.pendingTrackItem = trackItem;
                            TrackLoadCallback callback = new TrackLoadCallback(this, trackItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        this.pendingTrackItem = trackItem;
                        TrackInfoLoadListener callback = new TrackInfoLoadListener(this, trackItem);
                        // Bundled assets are opened by their path inside the assets folder,
                        // prefixed with the playlist folder when it is set, e.g. folder "music"
                        // and uri "a.mp3" give "music/a.mp3".
                        boolean isLocal = trackItem.isAsset();
                        if (isLocal) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String trackURI = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    trackURI = folderName + "/" + trackURI;
                                }
                                // openFd fails for a missing asset or one stored compressed. The
                                // catch then clears the task and the pending item and posts
                                // ShowTrackInfoTask for the item.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackURI)});
                            }
                            catch (IOException ioex) {
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, trackItem));
                                }
                            }
                        }
                        else {
                            // Any other non-stream item is read by its URI through
                            // FileMetadataTask.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    // Stream metadata is only fetched for a stream other than the last one that failed.
    private boolean isNewErrorHtml(String html) {
        // Null never counts as new, so an item without a URI is not fetched.
        boolean result = (html != null && !html.equals(lastErrorHtml));
        return result;
    }

    /**
     * Finishes a fetch. The task and the pending item are cleared at once. The dialog swap is
     * posted to the main-thread handler, where it fills the fields, resets the scroll offset to 0
     * and opens the info dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * With metadata, the title gets the stream's current song after a blank line, e.g. "Station"
     * and "Song" give Station, two line separators, then Song. A five-line status block follows:
     * on air when streamStatus is not 0, current and unique listeners, peak, maximum and bitrate.
     * Null metadata, or the same object StreamMetadata.empty() returns, keeps only the item title
     * and clears the status. Artist, album and year are always set empty, so those sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = trackItem.title;
            }
            boolean isOnAir = metadata.streamStatus != 0;
            String onAirText = isOnAir ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String shoutcast = onAirText + lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcast;
        }
        else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Builds the share text for one item. With a title, any artist, album and year are appended in
     * parentheses, and a remote item adds its URI. For example, title T, artist A, no album, year
     * Y and a remote uri U give "T (A, Y) U". Without a title, only the URI is used, with no
     * extras. The result is always wrapped in the listening_to string, even for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            nowPlaying = title;
        }
        String formattedText = getString(R.string.listening_to, nowPlaying);
        return formattedText;
    }

    /**
     * Redraws the seek bar, time labels and buttons from the service when it plays this playlist;
     * otherwise it only disables the seek bar. The bar's maximum is the track duration, so bar
     * progress and the time labels share one unit.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // audioService is known to be non-null inside this branch because the flag requires
            // it.
            boolean showBarText = (audioService != null && isPlayingPlaylist()) ? true : false;
            if (showBarText) {
                seekBar.setEnabled(true);
                boolean isPrepared = audioService.isPrepared();
                if (isPrepared) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the bar and label then fall
                    // back to 0 and "0:00". The duration follows the same rule below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeText = TimeFormatter.format(duration);
                        setTotalTimeText(timeText);
                    }
                    else {
                        String timeText = "0:00";
                        setTotalTimeText(timeText);
                    }
                    boolean isPlaying2 = audioService.isPlaying();
                    if (isPlaying2) {
                        // Starts the progressUpdater loop, which reschedules itself only while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    // An unprepared player has no duration yet, so only the progress is reset and
                    // the labels stay as they were.
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags seek, and only when the
                // service plays this playlist; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlayingPlaylist = isPlayingPlaylist();
                            if (isPlayingPlaylist) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ticks every 1000 ms while the service reports playing and the seek bar reference is set;
     * onStop clears seekBar, so the loop ends at the next tick after the screen stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * When both buttons exist, exactly one is visible: pause only when isPlaying is true and the
     * service plays this playlist, otherwise play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes to getPreferences, the store private to this activity. NO_POSITION, e.g. for an empty
     * list or no fully visible row, becomes 0. Player state and current index are written only
     * when a playlist exists. commit writes synchronously, so the values are stored before the
     * method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listStartIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listStartIndex == RecyclerView.NO_POSITION) {
                listStartIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREFS_LIST_INDEX, listStartIndex);
                    if (playlist != null) {
                        ed.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, reshuffling each one in
     * SHUFFLE mode. The service's playlist is shuffled only when its order differs from this
     * screen's, e.g. after onServiceConnected made both fields the same object it is not shuffled
     * twice. The mode is then stored and shown, and the toast is skipped for null text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!isSameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode, while this screen's playlist field is set
     * directly. The stored preference is what getRepeatMode reads, so it decides the mode after a
     * restart.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor. ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS keeps the plain icon, both in primaryColor. Any other value is drawn like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handles the toolbar actions; anything left unhandled, including the shuffle items, is passed
     * to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // A prepared service supplies the text, unless it is the no-track text. A remote
                // current track adds its URI, separated by a space when text came before.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        boolean isStream = currentTrack.isRemote();
                        if (isStream) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentTrack.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentTrack);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh: {
                // Saves the scroll row and player state before expanding, so the list can return
                // to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String analyticsActivityTitle = getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle items report unhandled after applying the mode, so the superclass
                // also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items take effect only with a playlist; without one the superclass gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Keeps the share action always visible or removes it, and keeps the refresh item only when a
     * refresh action is needed. A busy indicator requested before this point is started now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // Without a refresh action, the item is removed and refreshMenuItem stays null, so
        // showRefreshProgress only records its flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean wasHandled = super.onCreateOptionsMenu(inflater, menu, false);
        return wasHandled;
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu is
     * prepared; a repeat mode outside the three known ones checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem checkItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemID = 0;
                switch (repeatMode) {
                    case OFF:
                        checkItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkItemID);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        boolean wasHandled = super.onPrepareOptionsMenu(menu);
        return wasHandled;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the menu does not exist
     * yet, startProgressWhenReady is set instead and onCreateOptionsMenu starts the indicator; the
     * flag is saved across recreation, so a rotation during expansion keeps the indicator.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if it exists and clears the deferred flag in every case.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The current index moves even when nothing can be played. Playback starts only with a bound
     * service and an adapter item at that index. resumePosition and the resume flag are reset so
     * earlier failures do not carry over.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        boolean canPlay = audioItem != null;
        if (canPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Forgetting the title view makes updatePlaybackUi take the title from the service
                // again.
                trackTitleView = null;
                // If the connection has dropped, the play intent is reused to bind again, and
                // onServiceConnected refreshes the controls; with a live binding they are
                // refreshed at once.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Keeps statusText in step with the label, so it can be saved across recreation and compared
     * in the Stopped and now-playing branches.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both time setters look up their label once and then reuse it; if the view is missing, the
     * text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Gets the service object through the ServiceBinder's serviceRef, redraws the controls and
     * matches playlists. A service with no playlist, or an empty one, is given this screen's
     * playlist. A service already holding the same playlist keeps it, and this screen and its
     * adapter switch to that object, so both see one current index. The indicators are then
     * redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            AudioService.PlaybackState playbackState = audioService.getState();
            // A paused service starts the blinking here, as a Paused broadcast would; onStop stops
            // it again.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean addPlaylist = servicePlaylist == null || servicePlaylist.size() == 0;
                    if (addPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        boolean copyPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (copyPlaylist) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Track 0 is started only once per needsRefresh request.
                    if (needsRefresh) {
                        playTrackAt(0);
                        needsRefresh = false;
                    }
                }
            }
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only marks the binding as gone; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // Each connection asks for this screen's own cache file; one already loaded is kept.
            audioCacheService.requestCache("Audio203078_cache.dat");
            // A check runs on each connection, so rows reflect cache files that vanished and
            // downloads that were queued while the screen was away.
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio203078.this;
            cacheCheckTask.execute();
        }

        // playTask is dropped with the connection; audioCacheService itself is cleared only in
        // onStop.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playTask = null;
        }
    };

    /**
     * Registered in onStart and removed in onStop, so it receives broadcasts only while the screen
     * is started. Every action is ignored unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
                if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action)) {
                    // The task updates the cache states of the rows from the new playback state.
                    if (cacheCheckTask != null) {
                        cacheCheckTask.cancel(true);
                    }
                    cacheCheckTask = new CacheCheckTask();
                    cacheCheckTask.activity = Audio203078.this;
                    cacheCheckTask.execute();
                    final String stateName = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
                    int playerType = intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact constant name, so the service must send a
                    // PlaybackState name in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already counts as playing for the buttons; it stops any
                        // blinking and resets the bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null) {
                                if (blinkHelper != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null) {
                                if (blinkHelper != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts blinking the time label; the
                        // position stays as it was.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar may have been forgotten in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (currentTimeView != null) {
                                if (blinkHelper != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Stopped clears the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows follow the new playback
                    // state.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The service sends positions in the same unit as the bar's maximum, so
                        // the value is used as progress and formatted directly.
                        int position = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                }
                else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track text. While the service is stopped, incoming
                    // text is blanked unless the title already shows the no-track text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorText != null) {
                        setTrackTitle(errorText);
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
            if ("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager service's results. A load or expansion replaces this screen's playlist,
     * with the stored modes applied over those in the file. A missing saved playlist triggers an
     * expansion, and an expansion error hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or holds this screen's previous
                // playlist.
                boolean expandThePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio203078_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the stored modes back to the file.
                    savePlaylist();
                    if (expandThePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The service now holds the new playlist object, so controls and blinking are
                    // redrawn as after a fresh connection.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resources by
                // expansion.
                expandPlaylist();
            }
            else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that nothing is saved here, because the expansion request
                // asked the manager to save afterwards.
                boolean canUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio203078_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (canUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The busy indicator is hidden even when no playlist was delivered.
                hideRefreshProgress();
            }
            else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the exact PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
     * Moves the service over to newPlaylist while keeping its place. If the service plays a
     * different playlist, it is left alone. If it plays an older copy of the same playlist, the
     * current track is located in the new list and made current there. Example: the service is at
     * index 3, but its current item is no longer at index 3; the item is found at index 5 by
     * identity or URI, so newPlaylist gets index 5.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The receivers assign the field before calling, so playlist and newPlaylist are
                // the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    boolean isSamePlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (!isSamePlaylist) {
                        return;
                    }
                    int fromIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at it is still the one
                    // the service is playing.
                    if (fromIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(fromIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            fromIndex = newPlaylist.indexOf(currentTrackItem);
                            if (fromIndex == -1) {
                                fromIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            fromIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(fromIndex)) {
                        newPlaylist.setCurrentIndex(fromIndex);
                    }
                }
                // Copying the service state lets the rows show whether the current track is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the manager service to read Audio203078_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts are handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.LOAD", null, Audio203078.this,
                Audio203078_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203078_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.SAVE", null, this,
                Audio203078_PlaylistManager.class);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203078_playlist.json");
        // The playlist is handed over through the manager's static setLoadedPlaylist before the
        // service starts, so the intent carries only the file name.
        Audio203078_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built with this screen's ID, source, modes and class name
     * but no track resources. The four resource array IDs and the file name go in the intent, with
     * saving requested after expansion. The busy indicator stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203078.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Audio203078_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203078/playlist_671587_652434_203078";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio203078_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio203078_track_files);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio203078_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio203078_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio203078_track_types);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", "Audio203078_playlist.json");
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the PlaylistAdapter on the first call and swaps its playlist on later calls, then
     * scrolls to the row saved by savePlaybackState. With needsRefresh set and a bound service,
     * track 0 starts when the service is stopped or paused on another playlist; otherwise playback
     * is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio203078);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isOwnTrack = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !isOwnTrack) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored preference wins, and a missing key yields OFF. The playlist and service fallbacks
     * are reached only when prefs is null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same precedence as getRepeatMode: stored name first, SEQUENTIAL when the key is missing, and
     * the playlist or service value only when prefs is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the field once into a local, so the null check and the path lookup use the same
     * service object even if the main thread clears the field meanwhile. A cache entry counts as
     * available only when its file exists at the service's path for the URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Background pass over the playlist that makes the cache entries agree with reality. It clears
     * the downloaded mark of entries whose file is gone or whose caching is off, starts queued
     * downloads when auto-download is on, stops PLAYING or STREAMING marks on tracks that are not
     * current, and sets the current track's state from the service. It returns whether any entry
     * changed, so the list is redrawn only when needed.
     */
    final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio203078 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The fields are read once, so the main thread may clear or replace them meanwhile.
            Playlist taskPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService service = activity.audioService;
            if (taskPlaylist != null && cacheService != null) {
                // Both preferences are read once per run, so a change during the pass takes effect
                // on the next run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isPlayingPlaylist = taskPlaylist.isSamePlaylist(service.getPlaylist());
                    // When another playlist plays, currentTrack is AudioItem.empty(); the PLAYING
                    // and STREAMING cleanup below also tests isPlayingPlaylist directly, so stale
                    // marks are cleared either way.
                    AudioItem currentTrack = (isPlayingPlaylist) ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = taskPlaylist.size();
                    // Checking isCancelled at each track lets cancel(true) from onStop or a new
                    // STATE_CHANGED stop the pass between tracks.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem track = taskPlaylist.getItem(index);
                        if (track != null) {
                            String trackURI = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (cacheService.contains(trackURI)) {
                                CacheItem cacheItem = cacheService.getItem(trackURI);
                                // A cached mark with no file, or with caching turned off, is
                                // cleared so the row no longer offers the file as downloaded.
                                if (cacheItem.cached) {
                                    boolean fileAvailable = cacheEnabled && activity.isCachedFileAvailable(trackURI);
                                    if (!fileAvailable) {
                                        cacheService.setDownloaded(trackURI, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean isLiveStream = track.type.isLiveStream();
                                    boolean isDownloadable = track.isDownloadable() && !isLiveStream;
                                    if (isDownloadable) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    cacheService.setState(trackURI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: playing over the
                            // network gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED, and any other state leaves the entry as it is.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                boolean isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = service.isStreaming();
                                    if (isStreaming) {
                                        cacheService.setState(trackURI, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setState(trackURI, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else {
                                    boolean isPaused = service.isPaused();
                                    if (isPaused) {
                                        cacheService.setState(trackURI, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the missing-file check runs; playback marks
                    // are left alone.
                    int trackCount = taskPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem track = taskPlaylist.getItem(index);
                        if (track != null) {
                            String trackURI = track.uri;
                            if (cacheService.contains(trackURI)) {
                                CacheItem cacheItem = cacheService.getItem(trackURI);
                                if (cacheItem.cached) {
                                    boolean fileAvailable = cacheEnabled && activity.isCachedFileAvailable(trackURI);
                                    if (!fileAvailable) {
                                        cacheService.setDownloaded(trackURI, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled run or one that changed nothing leaves the list as it is.
         */
        protected final void onPostExecute(Object result) {
            boolean listChanged = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (listChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other value
     * restore the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
