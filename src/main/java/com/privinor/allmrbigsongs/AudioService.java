package com.privinor.allmrbigsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the pages' playlists. Bound with the START action, driven with the action intents.
 */
@SuppressWarnings("WeakerAccess")
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PLAY = "com.privinor.allmrbigsongs.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.privinor.allmrbigsongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.privinor.allmrbigsongs.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.privinor.allmrbigsongs.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.privinor.allmrbigsongs.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.privinor.allmrbigsongs.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.privinor.allmrbigsongs.extra.PLAYER_TYPE";

    /**
     * Position in ms at which the next prepared track starts; used once, then back to 0. The pages
     * reset it whenever they hand over a playlist or act on a track.
     */
    public int resumePosition;

    /**
     * Whether the service may go on with playback on its own. The pages turn it off whenever they
     * hand over a playlist or act on a track; the service only stores it.
     */
    private boolean autoPlay;

    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the player is released; duration and position are valid only then.
     */
    private boolean prepared;
    /**
     * True while the current track comes from the network (a remote track that is not cached, or a
     * live stream).
     */
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * The PLAYER_TYPE extra of the last intent that carried one, sent back with STATE_CHANGED.
     */
    private int playerType;

    /**
     * The cache service, once bound. Remote tracks it holds a file for are played from that file.
     */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheService = null;
        }
    };

    /**
     * "Download and play": the cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts carry AUTOPLAY;
     * when set, the track plays if the playlist holds it, now from its cached file.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int index = playlist != null
                    ? playlist.indexOfUri(intent.getStringExtra("com.privinor.allmrbigsongs.extra.FROM_URI")) : -1;
            if (index != -1 && intent.getBooleanExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", false)) {
                playTrack(index);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter("com.privinor.allmrbigsongs.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.privinor.allmrbigsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // As AudioCacheService does: from TIRAMISU on, only this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterReceiver(cacheReceiver);
        unbindService(cacheServiceConnection);
        audioCacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused track resumes when it is the one asked for (or none is named); any other index
     * starts that track. An index of -1 means the playlist's current track, else the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (state == PlaybackState.Paused && prepared
                && (index == -1 || index == playlist.getCurrentIndex())) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playTrack(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            setNowPlayingText("");
        }
    }

    /**
     * Starts preparing track index of the playlist and makes it the current one. The now-playing
     * text is set before the Preparing broadcast, which makes the pages show it.
     */
    private void playTrack(int index) {
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        sendBroadcast(newBroadcast("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        setState(PlaybackState.Preparing);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri
                        : currentItem.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else {
                final String cachedPath = getCachedPath(currentItem);
                streaming = cachedPath == null;
                mediaPlayer.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    /**
     * The cached file of a remote item, or null when the cache service holds none that exists.
     */
    private String getCachedPath(AudioItem item) {
        if (item.isDownloadable() && audioCacheService != null && audioCacheService.hasFile(item.uri)) {
            final String path = audioCacheService.getPath(item.uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The track can't be played: playback stops, then ERROR carries the message, so the pages show
     * it after they have cleared the title for Stopped.
     */
    private void fail(String reason) {
        final String title = nowPlayingText;
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = newBroadcast("com.privinor.allmrbigsongs.broadcast.ERROR");
        intent.putExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, title) + (reason != null && reason.length() > 0 ? " (" + reason + ")" : ""));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Advances by the playlist's rules: ONE_TRACK plays the track again, ALL_TRACKS goes on to the
     * next in play order and wraps, OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what + ", " + extra);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        final Intent intent = newBroadcast("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED");
        intent.putExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", mp.getCurrentPosition());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        final Intent intent = newBroadcast("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.privinor.allmrbigsongs.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        final Intent intent = newBroadcast("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service shares the page's playlist object: its current index and shuffle order are the
     * page's too.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The item last started, or null when none was.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * The playlist's next and previous follow its own repeat mode, so the mode is set there too.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
