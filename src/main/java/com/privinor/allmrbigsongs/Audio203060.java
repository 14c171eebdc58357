/*
 * Shows a list of audio tracks with play, pause, previous, next and seek controls, and hands the
 * actual playback to a bound AudioService while a bound AudioCacheService tracks the download and
 * playback state of each row. The playlist is either built at once from resource arrays, or, when
 * it is expandable, loaded, expanded and saved by Audio203060_PlaylistManager, which replies with
 * broadcasts that PlaylistManagerReceiver handles. Both services are bound in onStart and unbound
 * in onStop, together with three broadcast receivers, and the controls follow AudioService
 * broadcasts only while the service is playing this activity's playlist. A per-track context menu
 * can share a track, open a track info dialog filled by background metadata tasks, or pass a track
 * to SetRingtoneService after a WRITE_SETTINGS step and a storage permission step. Shuffle and
 * repeat modes are kept in a shared preferences file and pushed into both the local playlist and
 * the service's playlist.
 */
package com.privinor.allmrbigsongs;

import android.Manifest;
import android.app.Activity;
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

import com.privinor.allmrbigsongs.Playlist.RepeatMode;
import com.privinor.allmrbigsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio203060 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.PlaylistItemListener,
                                                            PlaylistAdapter.TrackMenuListener
{
    private static boolean firstRun = true;

	/**
	 * Static, so every instance of this activity uses one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share paths
     * pass it to AppInfo.getAppName to build the fallback share text.
     */
    int                                     appColor = -1;

	/**
	 * Starts as STREAM and is replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType                      playerType = PlayerType.STREAM;
	protected RecyclerView                  recyclerView;
	protected LinearLayoutManager           layoutManager;
	/**
	 * The playlist shown in the list. It can be swapped for the service's own instance in
	 * onServiceConnected when both are the same playlist, or for the manager's result when a load
	 * or expand finishes.
	 */
	private Playlist                        playlist;
	private CacheSession                    cacheSession;
    /**
     * The item whose info is being fetched; non-null only between choosing the track info entry
     * and showTrackInfo. It is saved in the instance state, so a recreated activity knows a fetch
     * was under way.
     */
    AudioItem                               trackInfoItem;
    /**
     * These strings hold the text that onPrepareDialog puts into the track info dialog;
     * setTrackInfo fills them, and they are saved and restored across recreation so a reopened
     * dialog shows the same text.
     */
    String                                  trackInfoTitle;
    String                                  trackInfoArtist;
    String                                  trackInfoAlbum;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * isNewBadHtml compares a live stream uri with this value; when they are equal the metadata
     * fetch is skipped. It is saved under the key "LastBad7Html".
     */
    volatile String                         lastBadHtml;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask                           trackInfoTask;
    /**
     * True while the track info dialog is open; its OK button and its cancel listener clear it.
     * onPrepareDialog fills nothing while it is false.
     */
    boolean                                 showingTrackInfo;
    /**
     * Vertical scroll of the description in the track info dialog, saved in onSaveInstanceState
     * and applied again when the dialog is prepared.
     */
    int                                     trackInfoScrollY;

	private ImageButton                     pauseButton;
	private ImageButton                     playButton;
	private SeekBar                         seekBar;
	private TextView                        titleView;
	private TextView                        totalTimeView;
	private TextView                        currentTimeView;
    /**
     * The last text given to setTrackTitle, saved in the instance state so onCreate can put the
     * same title back.
     */
    private String                          statusText;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh action; the refresh animation is
     * driven through it.
     */
    private MenuItem                        refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item is there.
     */
    private boolean                         startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean                         needRefreshAction;
    private boolean                         playlistIsExpandable;
	/**
	 * onCreate always resets this to false; when it is true, onServiceConnected or updateList
	 * starts track 0.
	 */
	private boolean                         pendingAutoplay;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so after an unbind
     * it can still hold the last service object.
     */
    private AudioService                    audioService;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean                         retainingInstance;
	/**
	 * One toast is reused by showToast, so a new prompt replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast                           toast = null;
    private View                            trackInfoView;
    /**
     * Default colours used until applyToolbarColors replaces them; textColor marks active controls
     * and tintColor marks inactive indicators.
     */
    private int                             textColor = 0xdfffffff;
    private int                             tintColor = 0xdfffffff;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind twice and onStop knows it has to
	 * unbind.
	 */
	private boolean                         serviceBound = false;
    private boolean                         serviceBindRequested = false;

    /**
     * Each receiver is non-null exactly while it is registered, from onStart until onStop.
     */
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             ringtoneReceiver;
    private PlaylistManagerReceiver         playlistManagerReceiver;

    /**
     * These flags gate both the context menu entries and their handlers. As initialized, only
     * sharing is offered among the sound and share entries.
     */
    private boolean                         ringtoneEnabled = false;
    private boolean                         notificationEnabled = false;
    private boolean                         alarmEnabled = false;
    private boolean                         shareEnabled = true;
    private boolean                         showShareAction = true;

    /**
     * Set while the cache service is bound; CacheStateTask reads it from a background thread.
     */
    private AudioCacheService               cacheService;
    private boolean                         cacheServiceBound;
    private CacheStateTask                  cacheStateTask;

    /**
     * -1 means no sound request is pending. Otherwise they hold the request across the permission
     * dialog or the system settings screen: type 1, 2 or 3 is ringtone, notification or alarm, and
     * it also serves as the permission request code.
     */
    private int                             pendingType = -1;
    private int                             pendingPosition = -1;

    /**
     * Background colour from the toolbar swatch, also applied to the music controls bar.
     */
    private int                             toolbarColor;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean                         titleBlinkOn = false;
    /**
     * Created during field initialization on the thread that builds the activity, so runnables
     * posted to it run there; showTrackInfo relies on it to touch dialogs.
     */
    private final Handler                   handler = new Handler();
    /**
     * Calls blinkTime periodically; it is started while playback is paused and stopped when
     * playback resumes, stops, or the activity stops.
     */
    private BlinkTimer                      blinkTimer = new BlinkTimer(new Runnable() {public void run() {blinkTime();} });

    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int                             displayRotation = -1;

    /**
     * Updates the seek bar and the current time once, then posts itself again after 1000 ms while
     * the service is playing, so the updates stop on their own when playback stops. updateSeekBar
     * posts it first.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 stands for a position the service cannot report yet; the time then shows
                    // "0:00".
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the rescheduling to that view; onStop nulls
                        // the field, so a tick after that finds seekBar null and stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203060_activity_title);

        // The controls layout is inflated into the stub's place. With NO_ID as the inflated id,
        // the inflated view keeps the id given in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();

            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and kept in fields; updatePlayPauseButtons uses the same
        // lazy lookup when it switches them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

	    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffle != null)
	    {
		    shuffle.setOnClickListener(this);
	    }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

		// There is no null check here, so the layout must contain the recycler view; several later
		// methods call recyclerView.getAdapter() without checking it either.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance; -1 is the unset marker.
        if (appColor == -1)
        {
            appColor = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state shows that a track info fetch was running, which makes
        // the playlist load below use a max age of 0.
        boolean showJustGotTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showJustGotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		pendingAutoplay = false;

        // When the manager is already loading or expanding, no second request is started; its
        // PlaylistManagerReceiver broadcast will deliver the playlist.
        if (!Audio203060_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The resource arrays decide whether the list is expandable. If it is, the list comes
            // from the manager: loadPlaylist replies with PLAYLIST_LOADED, or with
            // PLAYLIST_NOT_LOADED, which in turn triggers expandPlaylist.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio203060_track_types,
                                                            R.array.Audio203060_track_files);

	        if (playlistIsExpandable)
	        {
                needRefreshAction = true;

                // When the track info dialog was open or being fetched, 0 is passed as the max
                // age; otherwise 86400000 ms, which is 24 hours.
                long maxAge = ((showingTrackInfo || showJustGotTrackInfo) ? 0L : 86400000L);
                loadPlaylist(maxAge);	//  24 hours
            }
	        else
	        {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the persisted shuffle and repeat modes. It uses the same playlist
                // id that expandPlaylist gives its expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Audio203060/playlist_671587_652434_203060";
                expander = expander.fromResources(this, R.array.Audio203060_track_files, R.array.Audio203060_track_titles,
                                    R.array.Audio203060_track_descriptions, R.array.Audio203060_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

		        playlist = expander.build();
		        updateList();
	        }
        }
        else
        {
            // With saved state the flags were already restored from the bundle; without it they
            // are worked out here, because the manager branch above was skipped.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio203060_track_types,
                        R.array.Audio203060_track_files);
                needRefreshAction = playlistIsExpandable;
            }

	        // Shows the refresh spinner for an expansion still running; if the options menu does
	        // not exist yet, startRefreshAnimation only records the request.
	        if (Audio203060_PlaylistManager.isExpanding(this))
	        {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAds = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.load(this, contentAds);

        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme;
        // onToolbarSwatchReady applies colours again later.
        applyToolbarColors(-1);
    }

    /**
     * Returns "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getEventName()
	{
		String eventName = "Audio".toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}

    /**
     * Before Android M apps could write system settings without asking, so true is returned there;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

	@Override
	//  PlaylistItemListener
	public void onTrackClicked(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);

            String eventName = getEventName();
            String extraInfo = getActivityTitleForAnalytics();
		}
	}

    /*  The request code is the context menu group of the chosen sound type (1, 2 or 3).  */
    private void requestSoundPermission(int type, int position)
    {
	    // Stored first, so the dialog callbacks and onRequestPermissionsResult can find the
	    // request after the asynchronous permission steps.
	    pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED)
        {
            // The system wants an explanation shown first, so the request is issued only if the
            // user presses OK in showPermissionDialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio203060.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative press, or any other button, drops the pending
                                // request.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // No explanation is needed, so permission is requested directly; the answer
                // arrives in onRequestPermissionsResult with requestCode equal to type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission is already granted, so the sound is set at once and the pending request
            // is cleared. An unknown type does nothing.
            switch (type)
            {
                case 1:
                    setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void requestWriteSettings(final int type, final int position)
    {
        // Recorded so onActivityResult can carry on with the storage permission step after the
        // user comes back from the settings screen.
        pendingType = type;
        pendingPosition = position;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider
                                                .Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's package; result code 50
                        // leads back to onActivityResult.
                        intent.setData(Uri.parse("package:com.privinor.allmrbigsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    private void showPermissionDialog(String prompt, android.content.DialogInterface.OnClickListener okListener,
                                      android.content.DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is used for both buttons, and it tells them apart by the which
        // argument. Dismissing the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setSoundFromTrack(int position, int soundType)
    {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and, for ringtones only, a phone radio. Only then is the item handed to
        // SetRingtoneService, and each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // A live stream has no file to use as a sound, so it is refused whatever the
                    // sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }

                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService in the extras; its outcome is broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass only the three constants.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;

        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 match the types used in requestSoundPermission. An empty
        // grantResults array, as when the request is interrupted, counts as a denial.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including those passed on to
        // super.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must be set; if the request was dropped in the meantime, nothing
                // happens.
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestSoundPermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Each control id runs its own branch; an id not listed does nothing.
			int id = v.getId();
			if (id == R.id.play)
			{
                // Play hands this activity's playlist to the service and starts the play action at
                // the playlist's current index, or at 0 when there is no playlist. Without a bound
                // service the click does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
	                String action = audioService.getPlayAction();
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(action, null, this, serviceClass);

					int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);

                    // Player type 0 is sent here just as in onStart's bind intent.
                    serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

					String eventName = getEventName();
					String extraInfo = getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause)
			{
                if (audioService != null)
                {
	                String action = audioService.getPauseAction();
                    Class<? extends AudioService> serviceClass = audioService.getClass();

                    Intent serviceIntent = new Intent(action, null, this, serviceClass);
                    startService(serviceIntent);
				}
			}

			else if (id == R.id.stop)
            {
                if (audioService != null)
                {
	                String action = audioService.getStopAction();
                    Class<? extends AudioService> serviceClass = audioService.getClass();

                    Intent serviceIntent = new Intent(action, null, this, serviceClass);
                    startService(serviceIntent);
                }
            }

			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local cursor moves back and the rows are bound again
				// to show the new current row.
				if (isPlayingOurPlaylist())
				{
					Class<? extends AudioService> serviceClass = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, serviceClass);
					startService(serviceIntent);
				}

                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}

			else if (id == R.id.next)
			{
				// Same split as previous: the service advances while it plays this playlist,
				// otherwise only the local cursor moves, with MANUAL as the reason.
				if (isPlayingOurPlaylist())
				{
					Class<? extends AudioService> serviceClass = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, serviceClass);
					startService(serviceIntent);
				}

                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}

            else if (id == R.id.indicator_shuffle)
            {
	            // Toggles between the two modes; any mode other than SEQUENTIAL is treated as
	            // shuffle and switched off.
	            ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
	                shuffleMode = ShuffleMode.SHUFFLE;
                    String prompt = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, prompt);
                }

                else
                {
	                shuffleMode = ShuffleMode.SEQUENTIAL;
                    String prompt = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, prompt);
                }
            }

            else if (id == R.id.indicator_repeat)
            {
	            RepeatMode repeatMode = getRepeatMode();
                String prompt;

	            // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
	            // and a toast names the new mode.
	            switch (repeatMode)
	            {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        prompt = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, prompt);
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        prompt = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, prompt);
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        prompt = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, prompt);
                        break;

                    default:
                        break;
                }
            }
		}
	}

	@Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a fetch.
        // The managed-dialog API builds each one once and calls onPrepareDialog on every show, so
        // their content is filled there.
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill the dialog's fields and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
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

            case 3:
            {
                ProgressDialog getInfoDialog = new ProgressDialog(this);
                dialog = getInfoDialog;
                getInfoDialog.setMessage(getString(R.string.getting_track_info));

                getInfoDialog.setIndeterminate(true);
                // Cancelling aborts the fetch, and removeDialog drops the cached dialog so the
                // next showDialog(3) builds a new one.
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

	/*  Gets a user-presentable String describing the specified track  */
    private String getTrackDisplayText(AudioItem item)
    {
        // Builds "title (album, artist, year)" with only the parts that are present, and adds the
        // uri for remote items. For example title "Song", album "A" and year "1999" give "Song (A,
        // 1999)". With no title the uri is used alone. The result is always wrapped in the
        // listening_to string.
        String displayText = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                displayText = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    displayText += " (";
                    if (haveAlbum)
                    {
                        displayText += album;

                        if (haveArtist)
                        {
                            displayText += ", " + artist;
                        }

                        if (haveYear)
                        {
                            displayText += ", " + year;
                        }
                    }

                    else if (haveArtist)
                    {
                        displayText += artist;

                        if (haveYear)
                        {
                            displayText += ", " + year;
                        }
                    }

                    else if (haveYear)
                    {
                        displayText += year;
                    }

                    displayText += ")";
                }

                // For a remote item the uri follows after a space, so a shared text can point to
                // the stream.
                if (item.isRemote())
                {
                    if (displayText.length() > 0)
                    {
                        displayText += " ";
                    }
                    itemTitle = item.uri;
                    displayText += itemTitle;
                }
            }

            else
            {
                String name = item.uri;
                if (name != null && name.length() > 0)
                {
                    displayText = item.uri;
                }
            }
        }

        // Wrapping happens even when displayText is empty.
        String nowPlaying = getString(R.string.listening_to, displayText);
        return nowPlaying;
    }

	/*  Fills the context menu for the track at the given position.  */
	@Override
    //  TrackMenuListener
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
        // Each entry uses the track position as its item id, so onContextItemSelected knows which
        // track was picked; the group id picks the action.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                if (hasPhoneService())
                {
                    // Ringtone is offered only on devices with a phone radio, because
                    // setSoundFromTrack refuses ringtones without one.
                    menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }

		    if (alarmEnabled)
		    {
			    menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
		    }

		    if (shareEnabled)
		    {
			    menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
		    }
	    }
    }

    private boolean hasPhoneService()
    {
	    // Defaults to true when no TelephonyManager is available.
	    boolean hasPhoneService = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

	    if (tm != null)
	    {
            int phoneType = tm.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

	    return hasPhoneService;
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track position; -1 is passed on to super.
        int id = item.getItemId();
        boolean handled = true;

        if (id != -1)
        {
            AudioItem selectedItem;

            // Groups Menu.FIRST to Menu.FIRST + 2 map to sound types 1 to 3. Each one first
            // secures the write-settings permission and then goes through requestSoundPermission.
            switch (item.getGroupId())
            {
                case Menu.FIRST:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(1, id);
                        }

                        else
                        {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case Menu.FIRST + 1:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(2, id);
                        }

                        else
                        {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case Menu.FIRST + 2:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(3, id);
                        }

                        else
                        {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                // Shares the chosen track's display text as plain text; a missing playlist or item
                // gives an error toast instead.
                case Menu.FIRST + 3:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(id);
                            if (selectedItem != null)
                            {
                                String shareText = getTrackDisplayText(selectedItem);
                                // getTrackDisplayText always wraps its text in listening_to, so
                                // this check covers an empty result only.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // Must be set before showDialog(3): onPrepareDialog reads it to choose
                            // the fetch, and a null item makes it remove the dialog again.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            // Group 11 downloads with autoplay and group 12 without. Live streams
                            // and items that cannot be downloaded are skipped; without a bound
                            // cache service the request goes as an intent to AudioCacheService.
                            if (selectedItem.isDownloadable())
                            {
                                if (!selectedItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        // The third argument is the autoplay flag, matching the
                                        // AUTOPLAY extra that the unbound path sends.
                                        cacheService.download(selectedItem.uri, false, true);
                                    }

                                    else
                                    {
                                        Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    String eventName = getEventName();
                                    String extraInfo = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            if (selectedItem.isDownloadable())
                            {
                                if (!selectedItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(selectedItem.uri, false, false);
                                    }

                                    else
                                    {
                                        Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }

                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it the request
                    // is dropped.
                    if (playlist != null && cacheService != null)
                    {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                {
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(id);

                    String eventName = getEventName();
                    String extraInfo = getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(id);

                    String eventName = getEventName();
                    String extraInfo = getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause (16), stop (17) and rewind (18) act on the service only when the
                        // chosen row is the current track of the playlist the service is playing.
                        boolean isFromOurPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id));
                        if (isFromOurPlaylist)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Class<? extends AudioService> serviceClass = audioService.getClass();
                            Intent serviceIntent = new Intent(action, null, this, serviceClass);
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isFromOurPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id));
                        if (isFromOurPlaylist)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Class<? extends AudioService> serviceClass = audioService.getClass();
                            Intent serviceIntent = new Intent(action, null, this, serviceClass);
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean itemsChanged = false;

                        boolean isFromOurPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id));
                        if (isFromOurPlaylist)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            // Rewinding the current track seeks playback to 0 and resets the
                            // stored cache progress, so the row shows the track restarted.
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            itemsChanged = true;
                        }

                        else if (cacheService != null)
                        {
                            // For any other track only the stored progress is reset, which needs
                            // the bound cache service.
                            cacheService.setProgress(playlist.getUri(id), 0);
                            itemsChanged = true;
                        }

                        if (itemsChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        // Deleting goes to the bound cache service, or as a DELETE intent to
                        // AudioCacheService when it is not bound.
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }

                            else
                            {
                                Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        else
        {
            // Items without a position are left to the base class.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // The share action is pinned to the toolbar when showShareAction is set and removed
        // otherwise; refresh is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

		// Storing the item here lets startRefreshAnimation drive it; a request recorded before the
		// menu existed is carried out now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
		}

        else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload takes the inflater and an extra false flag in addition to the
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
        // Bindings and receivers are already released in onStop; this drops the running track info
        // task and the service reference.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		int id = item.getItemId();
		// Refresh first saves the list position, so updateList can scroll back to it once the
		// expanded playlist arrives.
		if (id == R.id.refresh)
		{
            saveListPosition();

            expandPlaylist();

			String eventName = getEventName();
            String extraInfo = getActivityTitleForAnalytics();
            processed = true;
		}

		else if (id == R.id.share)
		{
			Intent shareIntent = null;
			String currentTitle = "";

            // The share text prefers the service's now-playing text unless it is the no_track
            // string, and adds the uri for a remote item. Without a prepared service the
            // playlist's current item is used; the app name is the last fallback.
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    currentTitle = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null)
                {
                    if (item2.isRemote())
                    {
                        if (currentTitle.length() > 0)
                        {
                            currentTitle += " ";
                        }

                        String uri = item2.uri;
                        currentTitle += uri;
                    }
                }
            }

            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    currentTitle = getTrackDisplayText(playlist.getCurrentItem());
                }
            }

			// Covers a prepared service whose now-playing text was empty or no_track and whose
			// current item is not remote.
			if (currentTitle.length() == 0)
            {
                currentTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
            }

			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTitle);
			startActivity(shareIntent);

			processed = true;
		}

		else if (id == R.id.shuffle_mode_on)
		{
            // The shuffle menu entries leave processed false, so super.onOptionsItemSelected also
            // runs for them.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
		}

		else if (id  == R.id.shuffle_mode_off)
		{
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}

        else if (id == R.id.repeat_mode_off)
        {
            RepeatMode mode = RepeatMode.OFF;
            // Repeat entries take effect only with a playlist; without one the item falls through
            // to super.
            if (playlist != null)
            {
                setRepeatMode(mode, null);
                processed = true;
            }
        }

        else if (id  == R.id.repeat_mode_single)
        {
            RepeatMode mode = RepeatMode.ONE_TRACK;
            if (playlist != null)
            {
                setRepeatMode(mode, null);
                processed = true;
            }
        }

        else if (id  == R.id.repeat_mode_all)
        {
            RepeatMode mode = RepeatMode.ALL_TRACKS;
            if (playlist != null)
            {
                setRepeatMode(mode, null);
                processed = true;
            }
        }

        else if (id == R.id.goto_current_track)
        {
            // This entry always shows the no-current-track toast.
            String prompt = getString(R.string.no_current_track);
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            processed = true;
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
	            String action = audioService.getStopAction();
                Class<? extends AudioService> serviceClass = audioService.getClass();

                Intent serviceIntent = new Intent(action, null, this, serviceClass);
                startService(serviceIntent);
            }

            processed = true;
        }

		if (!processed)
		{
			processed = super.onOptionsItemSelected(item);
		}

        return processed;
	}

	@Override
	protected void onPause()
	{
		// The list position and current track are stored whenever the activity leaves the
		// foreground.
		super.onPause();
		saveListPosition();

        // Set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
        // fetch that will fill them.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Nothing is filled unless the dialog is meant to be open and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }

                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description each follow this pattern: the
                // heading, the separator line and the text are shown together when the string is
                // non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until the description text is laid out;
                            // scrolling at once would be clamped to the old content height.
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
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // The fetch is chosen by item kind: live streams use MetadataFetchTask on the uri,
                // assets use AssetTrackInfoTask on a file descriptor, and other items use
                // FileMetadataTask on the uri.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    boolean isOnline = item.type.isLiveStream();
                    if (isOnline)
                    {
                        // A stream whose uri equals lastBadHtml is not fetched again; the dialog
                        // opens at once with empty metadata.
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            Audio203060_StreamInfoCallback listener = new Audio203060_StreamInfoCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }

                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }

                    else
                    {
                        trackInfoItem = item;
                        Audio203060_TrackInfoCallback listener = new Audio203060_TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String filename = item.uri;
                                // Assets are opened as folder/filename when the playlist has a
                                // folder; for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String assetFilename = filename;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFilename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);

                                task.execute(afd);
                            }

                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // Audio203060_PlainTrackInfoRunnable is posted with the item
                                // instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio203060_PlainTrackInfoRunnable(this, item));
                                }
                            }
                        }

                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }

                else
                {
                    // With no item to fetch, the progress dialog is removed on a later turn of the
                    // loop rather than inside its own prepare callback.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Audio203060.this.removeDialog(3);
                            }
                        });
                    }
                }

	            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Radio items in the shuffle and repeat submenus are checked from the stored modes every
		// time the menu is shown.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu shuffleMenu = mi.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem item = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu repeatMenu = mi.getSubMenu();
            if (repeatMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int itemId;

                // An unexpected mode checks the OFF item.
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh on restart. A stored status of EXPANDED expands again,
		// SAVED loads with a 24-hour max age, and any other status leaves the list alone.
		if (playlistIsExpandable)
		{
			AdBanner.refresh();

            PlaylistStatus status = Audio203060_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;  //  24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Delegates only; the saved fields are read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running; its presence tells onCreate to reload with a max
        // age of 0.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view, and only while the dialog is open.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The keys here must match those read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart()
	{
		super.onStart();
        // Read on every start, so a player type changed elsewhere takes effect when the activity
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together once per start; onStop unbinds them under the same
        // flags.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.privinor.allmrbigsongs.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard; its connection callback starts the
            // first CacheStateTask.
            bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //  Monitor broadcasts sent by AudioService...
        if (audioServiceReceiver == null)
        {
            // Receivers are registered only when not already set; onStop unregisters them and sets
            // them back to null.
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.privinor.allmrbigsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        //  Monitor broadcasts sent by SetRingtoneService...
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.allmrbigsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        //  Monitor broadcasts sent by PlaylistManager...
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The audio service is usually not bound yet at this point, so the seek bar is disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
	}

	@Override
	protected void onStop()
	{
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistIsExpandable)
        {
            if (!Audio203060_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // A cache pass running after the bindings go would read a service that is no longer bound.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // onServiceConnected starts the blink again after the next bind if playback is paused.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // The audio service is unbound whether the bind finished or was only requested, since
        // onStart bound it either way.
        boolean bindRequested = serviceBound || serviceBindRequested;
        if (bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The cache service was bound in the same onStart step, so a pending audio bind also means
        // there is a cache bind to release.
        if (cacheServiceBound || bindRequested)
        {
            unbindService(cacheServiceConnection);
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

        // Nulling the views forces the lazy lookups to find them again; updateSeekBar finds the
        // seek bar anew on each call.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any pending request, so a new start does not
        // inherit the spinner.
        stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no swatch background colour is available; the music controls then keep their
		// colour.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour from the swatch, or -1 for the theme's colour, is applied to all
        // controls.
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // This screen does not handle the custom window colour itself.
        boolean handleWindowColor = false;
        return handleWindowColor;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
	{
		// This screen is not a detail activity.
		boolean sIsDetailActivity = false;
		return sIsDetailActivity;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Connection for AudioService. It sets up the controls and then reconciles the two playlists:
     * an empty service playlist receives ours, while the same playlist leads this activity to
     * adopt the service's instance so both share one current index and state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /*  Called when the connection to the AudioService
		is established.
        */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object is taken from the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

	        updateSeekBar();

	        // Blinking the current time marks paused playback as soon as the service is known.
	        if (audioService.getState() == AudioService.PlaybackState.Paused)
	        {
		        if (blinkTimer != null)
		        {
			        blinkTimer.start();
		        }
	        }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // With no playlist in the service, ours is handed over with autoplay off, so
                // binding never starts playback by itself.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // Sharing the service's instance keeps the list's current row and player state
                    // in step with playback; the adapter is pointed at it as well.
                    playlist = currentPlaylist;

                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

				// A pending autoplay starts track 0 only now that the service exists.
				if (pendingAutoplay)
				{
					playTrack(0);
					pendingAutoplay = false;
				}
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /*  Called when the connection to the service is accidentally
		disconnected, such as when it crashes.
        */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It asks for the cache data file for this screen and then
     * runs a CacheStateTask so every row's cache state matches the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            String filename = "Audio203060_cache.dat";
            cacheService.requestCache(filename);
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio203060.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference after a disconnect; only the flag and the session
            // are cleared.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

	/**
	 * Receives AudioService broadcasts. Every action is ignored unless the service is playing this
	 * activity's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingOurPlaylist())
			{
				if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(action))
                {
					// The task updates the cache states of the rows from the new playback state.
					if (cacheStateTask != null)
					{
						// Only one cache pass runs at a time; a pass started for the earlier state
						// is cancelled.
						cacheStateTask.cancel(true);
					}
					cacheStateTask = new CacheStateTask();
					cacheStateTask.activity = Audio203060.this;
					cacheStateTask.execute();
					String stateString = intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE");
					int type = intent.getIntExtra("com.privinor.allmrbigsongs.extra.PLAYER_TYPE", 0);

					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
						// Preparing shows the track title, the pause button and a 0:00 time, and
						// stops the pause blink.
						case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;

						// Playing restarts the seek bar updates through updateSeekBar.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused switches to the play button and makes the current time blink.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;

						// Stopped finds the seek bar again, because onStop may have nulled it,
						// resets the time to 0:00 and shows the play button.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already shows the no_track string.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// Rows are bound again so each one reflects the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
				}

				else if ("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The seek position in the extra uses the same units as the seek bar and
						// the time formatter.
						int pos = intent.getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				}

                else if ("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes no_track. While the service is stopped, a title other
                    // than no_track is replaced by an empty string.
                    String nowPlaying = intent.getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }

					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
						}
                    }

                    setTrackTitle(nowPlaying);
                }

				else if ("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED".equals(action))
                {
                }

                else if ("com.privinor.allmrbigsongs.broadcast.ERROR".equals(action))
				{
					// An error message replaces the track title; a missing message leaves the
					// title unchanged.
					String errorMessage = intent.getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

            //  Neither result is reported to the user.
			if ("com.privinor.allmrbigsongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.privinor.allmrbigsongs.SetRingtoneService.ERROR".equals(action))
            {
			}
	    }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. For example, with lastBadHtml null
     * and uri "x" it returns true; a null argument returns false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = false;

        if (html != null && !html.equals(lastBadHtml))
        {
            isNew = true;
        }

        return isNew;
    }

    /*  Fills the track info fields and shows the track info dialog.  */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The fetch state is cleared at once, so a save from now on no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler, so it runs on the thread that owns the
            // dialogs whatever thread calls this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills nothing
                    // while it is false; the scroll is reset to 0 for a newly opened dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Metadata counts only when it is not the StreamMetadata.empty() object, compared by
        // reference; otherwise the shoutcast section is blank and the dialog hides it.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                // The song title goes under the item title after two line breaks, for example
                // "Station", a blank line, then "Artist - Song".
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }

            else
            {
                trackInfoTitle = item.title;
            }

            // One line each for online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }

        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void applyToolbarColors(int textColor)
    {
        // -1 asks for the toolbar theme's text colour; if the theme attribute is missing, the
        // previous textColor is kept.
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themeContext = ThemeUtils.obtainStyle(this, themeId);
	            this.textColor = ThemeUtils.getTextColor(themeContext);
            }
        }

        else
        {
	        this.textColor = textColor;
        }

        // tintColor is first set to textColor and is replaced by the theme's secondary text colour
        // when the theme is available.
        tintColor = this.textColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), this.textColor);
        }

	    // Play, pause, prev, next, title and times use textColor; the shuffle and repeat
	    // indicators start with tintColor and switch to textColor when their mode is active.
	    ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

	    TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
    }

	/**
	 * Background pass that makes each row's cache state match what the cache service and the audio
	 * service report. It returns a Boolean that tells onPostExecute whether the list needs binding
	 * again. activity must be set before execute.
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * The activity's fields are read from the background thread at the start of
		 * doInBackground.
		 */
		Audio203060    activity;

        @Override
        protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache entry is changed, so the list is bound again only when
			// something differs.
			boolean itemsChanged = false;
			AudioCacheService cacheService = activity.cacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && cacheService != null)
			{
                // Both preferences are read once per pass.
                boolean cacheIfAvailable = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null)
				{
					//  Get current playlist and track info
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing another playlist, currentItem is
					// AudioItem.empty() rather than the service's item, and no row is treated as
					// current.
					AudioItem currentItem = (playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty());

					AudioItem item;
					String uri;
					boolean isCurrent;

                    //  Update cache status of each track individually.
                    int itemCount = playlist.size();
					// The loop checks for cancellation between items, so a newer pass started from
					// a state broadcast ends this one early.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
                        item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);

                            // Only tracks the cache service knows about get their cached flag or
                            // stored state corrected.
                            if (cacheService.contains(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);

                                //  Unmark the track as cached if caching is off or its file is missing.
                                if (cacheItem.cached)
                                {
                                    boolean shouldBeCached = false;

                                    if (cacheIfAvailable)
                                    {
		                                shouldBeCached =
                                            cacheService != null && uri != null && uri.length() > 0
				                                && new File(cacheService.getPath(uri)).exists();
                                    }

		                            if (!shouldBeCached)
		                            {
			                            cacheService.setDownloaded(uri, false);
			                            itemsChanged = true;
		                            }
	                            }

                                //  Individual item cache status...
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued track is downloaded only when auto-download is on, and
                                // only when the item can be downloaded and is not a live stream.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }

                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
								{
                                    // PLAYING or STREAMING on a row that is not the service's
                                    // current track is out of date and is reset to STOPPED.
                                    if (!playlistIsCurrent || !isCurrent)
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
								}
							}

							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it unchanged.
							if (playlistIsCurrent && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									}
									else
									{
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								}

								else if (audioService.isPaused())
								{
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}

				else
				{
					//  Don't have an AudioService instance to get the current playlist and track.
                    AudioItem item;
                    String uri;

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
                        item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							// Without an audio service only the cached flags are checked; playback
							// states are left alone.
							if (cacheService.contains(uri) && cacheService.getItem(uri).cached)
							{
								boolean shouldBeCached = false;

								if (cacheIfAvailable)
								{
									shouldBeCached = cacheService != null && uri != null
													&& uri.length() > 0
													&& new File(cacheService.getPath(uri))
													.exists();
								}

	                            if (!shouldBeCached)
	                            {
		                            cacheService.setDownloaded(uri, false);
		                            itemsChanged = true;
	                            }
							}
						}
					}
				}
			}

            else if (playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

			// Boxed to Boolean for onPostExecute.
			return itemsChanged;
		}

        @Override
		protected final void onPostExecute(Object result)
		{
            Boolean itemsChanged = (Boolean)result;

            // A cancelled pass does not touch the list; the pass that replaced it binds the rows
            // again.
            boolean canceled = isCancelled();
            if (!canceled)
            {
                if (itemsChanged)
                {
                    if (activity.recyclerView != null)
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

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void blinkTime()
    {
        // Each tick flips the current time's visibility: with titleBlinkOn false the time is
        // hidden and the flag becomes true, and the next tick shows it again.
        if (currentTimeView != null)
        {

            if (titleBlinkOn)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }

            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkOn = !titleBlinkOn;
        }
    }

    /*  Points the service at the given playlist, keeping its current track when both playlists match.  */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service already has a
        // playlist, the new one takes over its current track and player state before it is handed
        // to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.ensureInitialized();
                // Callers assign playlist to newPlaylist before calling, so this compares the
                // service's playlist with the new one.
                if (!currentPlaylist.matches((Object)playlist))
                {
                    // A service playing some other playlist is left as it is; the method returns
                    // before the service's playlist is replaced.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // When the service's playlist has no current index, or its item there differs
                    // from the service's current item, the track is looked up in the new playlist
                    // by item and then by uri; -1 means not found.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Lookup by item is tried first; lookup by uri catches an equivalent
                            // item rebuilt by the manager.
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

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's state, so rows and saved state show
                // the right play or pause status.
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up holding the new playlist, with resumePosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

	/**
	 * Handles PlaylistManager results. A loaded or expanded playlist replaces the local one with
	 * the stored modes and is synced to the service; NOT_LOADED starts an expansion; an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // is on the same playlist as the old local one. It can be true only with a service
                // present, which makes the later audioService call safe.
                boolean playlistIsPlaying = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playlistIsPlaying = (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
                }

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
	            // The manager hands the playlist over through a static getter rather than through
	            // the broadcast extras.
	            Playlist loadedPlaylist = Audio203060_PlaylistManager.getPlaylist();
	            if (loadedPlaylist != null)
	            {
                    playlist = loadedPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;

                    // Sync happens before the list is rebuilt, so the adapter shows the current
                    // index carried over from the service.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once, and the load is followed by this
                    // save request to the manager.
                    savePlaylist();

                    // When the service was on this playlist or had none, it is handed the new
                    // instance again after syncServicePlaylist.
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

	                if (audioService != null)
	                {
		                if (isPlayingOurPlaylist())
		                {
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
				                {
					                blinkTimer.start();
				                }
			                }
		                }
	                }
                }
            }

            else if ("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No stored playlist was usable, so it is built anew through an expansion.
                expandPlaylist();
            }

            else if ("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as the loaded case, but without saving; expandPlaylist already asks
                // the manager to save after expanding.
                boolean playlistIsPlaying = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playlistIsPlaying = (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
                }

                RepeatMode repeatMode = getRepeatMode();
		        ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio203060_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

		            if (playlistIsPlaying)
	                {
	                    audioService.setPlaylist(playlist);
	                    audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }

            else if ("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }

            else if ("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf needs the STATUS extra to be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
			}
		}
	}

	/**
	 * Returns the mode stored under REPEAT_MODE, or OFF when none is stored. The playlist, service
	 * and OFF fallbacks apply only when no mode came from preferences.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity",
                Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf needs the stored name to match a RepeatMode constant.
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}

			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode()
	{
        ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity",
                Activity.MODE_PRIVATE);
		if (prefs != null)
		{
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}

			else
			{
		        mode = ShuffleMode.SEQUENTIAL;
			}
       }

       return mode;
	}

	private void setTrackTitle(String text)
	{
		// Recorded even when the view is missing, so the title survives recreation through
		// onSaveInstanceState.
		statusText = text;

        // onStop and playTrack null titleView, so the view is found again here on demand.
        if (titleView == null)
		{
            titleView = (TextView)findViewById(R.id.track_title);
		}

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        // Lazy lookup; unlike the title and the seek bar, this view stays cached across onStop.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

	private void setTotalTime(String text)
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

	private void startRefreshAnimation()
	{
        // Without the menu item the request is only recorded; onCreateOptionsMenu starts the
        // animation once the refresh item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
	{
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a pending request does not start the animation
        // later.
        startProgressWhenReady = false;
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String typeName = "Audio";
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Audio203060_activity_title);
        return activityTitle;
    }

    @Override
	protected boolean isToolbarEnabled()
	{
		boolean toolbarEnabled = true;
		return toolbarEnabled;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The helper is asked about the parent with the "material" argument.
		boolean isReachable = navigationHelper.canReachParent(this, "material");
		return isReachable;
	}

	@Override
    protected void setContentView()
	{
		// Sets the audio_main layout that onCreate's view lookups expect.
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist()
    {
        // The playlist goes to the manager through its static setter, and the SAVE action then
        // writes it to the same JSON file that loads and expansions use.
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.SAVE", null, this,
                Audio203060_PlaylistManager.class);
        String filename = "Audio203060_playlist.json";
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
        Audio203060_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.LOAD", null, this,
                Audio203060_PlaylistManager.class);

        String fileName = "Audio203060_playlist.json";
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", fileName);

		// The manager receives the max age in milliseconds; onCreate passes 0 or 86400000, and
		// onRestart passes 86400000.
		intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
	}

    private void expandPlaylist()
	{
        // Unlike the other manager intents, this one is built on the application context.
        Intent intent = new Intent("com.privinor.allmrbigsongs.Audio203060.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Audio203060_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio203060/playlist_671587_652434_203060";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The local variable shadows the field; the field changes only when PLAYLIST_EXPANDED
        // arrives.
        Playlist playlist = expander.build();
        Audio203060_PlaylistManager.setPlaylist(playlist);

        // Rather than filling the expander here, the resource array ids go to the manager, which
        // builds the tracks itself.
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203060_track_files);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203060_track_titles);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203060_track_descriptions);
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203060_track_types);

        String filename = "Audio203060_playlist.json";
        boolean saveAfterLoading = true;

        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.FILENAME", filename);
        // Asks the manager to save the result, so the next start can load it instead of expanding
        // again.
        intent.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterLoading);
        startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
    }

    private void updateList()
	{
		if (recyclerView != null)
		{
            // The adapter is created once, with this activity as both its item listener and its
            // menu listener; after that only its playlist is swapped, keeping the list's view
            // state.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio203060);
                recyclerView.setAdapter(adapter);
            }

            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

			// Scrolls back to the row that saveListPosition stored under listIndex, or to 0.
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				int scrollPos = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollPos);
				}
			}

			// A pending autoplay needs both a playlist and a service, and it is cleared once
			// checked, even if nothing starts.
			if (pendingAutoplay && playlist != null && audioService != null)
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||: a stopped service always starts track 0, a service
                // paused on another playlist also does, and one paused on this playlist or still
                // playing does not.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
				{
					playTrack(0);
				}

				pendingAutoplay = false;
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
			        {
                        // The player state and current track are stored next to the scroll
                        // position; one commit writes all three at once.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
				}
			}
        }
	}

	private void playTrack(int itemIndex)
	{
        // The playlist's current index moves even when nothing can be played.
        AudioItem item = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            // The item comes from the adapter, so the index must be valid for the list being
            // shown.
            item = (AudioItem)adapter.getItem(itemIndex);
        }

        if (item != null && audioService != null)
        {

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Class<? extends AudioService> serviceClass = audioService.getClass();
            Intent serviceIntent = new Intent(action, null, this, serviceClass);
            serviceIntent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);

            // Clearing titleView makes the next updateSeekBar set the title from the service's
            // now-playing text.
            titleView = null;
            // A play issued before the bind has finished binds with the same intent, and the seek
            // bar updates when the connection arrives.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                updateSeekBar();
            }
        }
    }

	private void setRepeatMode(RepeatMode mode, String prompt)
	{
		// The mode goes to the service, the playlist, the indicator and preferences, so every
		// reader agrees; a null or empty prompt shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
        {
            playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

        // Stored under REPEAT_MODE in the same preferences file that getRepeatMode reads.
        SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity",
                Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
    }

	private void setShuffleMode(ShuffleMode mode, String prompt)
	{
		// Turning shuffle on reorders the local playlist at once; turning it off only changes the
		// mode.
		if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null)
		{
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
		{
            currentPlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled separately only when it is not already in the
                // local playlist's order, so it is not reordered a second time.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
                {
                    currentPlaylist.shuffle();
                }
            }
        }

		// The indicator and the stored PLAYLIST_MODE follow the same mode.
		updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.privinor.allmrbigsongs.AudioActivity",
                Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
    }

	private void updateShuffleIndicator(ShuffleMode mode)
    {
        // An active mode is drawn with textColor and an inactive one with tintColor.
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
		{
			switch (mode)
			{
                // SEQUENTIAL and unknown modes reset the icon; SHUFFLE keeps the current icon and
                // only changes its colour.
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void updateRepeatIndicator(RepeatMode mode)
	{
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
		{
			// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
			// and only ALL_TRACKS and ONE_TRACK get the active colour.
			switch (mode)
			{
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once, on first use, and its text is replaced on later calls.
			if (toast == null)
			{
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

			if (toast != null)
			{
                toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isPlayingOurPlaylist()
	{
        // True only when a service and a playlist both exist and the service's playlist is the
        // same playlist as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private void updatePlayPauseButtons(boolean playing)
	{
        // Exactly one of the two buttons is visible: pause while this playlist is playing, play
        // otherwise, including while another playlist plays.
        boolean playingThisMedia = (playing && isPlayingOurPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisMedia)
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
            if (playingThisMedia)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void updateSeekBar()
	{
        // The seek bar is found again on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        String totalTime;

        if (seekBar != null)
		{
            // The seek bar is enabled only while the service is on this playlist; for other
            // playback, or with no service, it is disabled.
            if (audioService != null && isPlayingOurPlaylist())
            {
                seekBar.setEnabled(true);

                int max;

                // A prepared track sets the seek bar's maximum, position and total time, and
                // starts the one-second progress updates while it plays.
                if (audioService.isPrepared())
                {
                    max = audioService.getDuration();
                    seekBar.setMax(max);

	                if (titleView == null)
	                {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }

                    else
                    {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only moves made by the user seek, and only
                // when the service is on this playlist; the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar changedSeekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOurPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar changedSeekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar changedSeekBar)
                    {
                    }
                });

                // Reached only with a service present, so the buttons follow its playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
}
