/*
 * Robolectric tests that drive AudioService by calling its onStartCommand directly and advancing
 * the main looper's clock. Each test first calls bind(), which creates the service, takes the
 * instance from its binder and hands it a three-item playlist: two assets, then the remote URL.
 * ShadowMediaPlayer gives every source the same duration and preparation delay, so preparing,
 * playing and reaching a track's end all happen at set times on the looper. Results are read from
 * the service's getters, from the playlist's current index, and from broadcasts recorded by the
 * shadow application. takeStates clears those broadcasts, so each call sees only what followed the
 * previous call.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length in ms that the media-info provider reports for every source; tests idle past it to
     * reach the end of a track.
     */
    private static final int DURATION = 10000;
    private static final String REMOTE = "http://localhost:8123/remote_song.wav";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener, so tests can
     * read its data source or fire its error listener.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(duration, preparationDelay): every source lasts 10000 ms and takes 100 ms to
        // prepare, which is why tests idle 100 ms after a play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Parallel arrays describe each entry: indexes 0 and 1 are asset clips, and index 2 is the
        // remote URL.
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(
                new String[]{"Audio203060_track_1.wav", "Audio203060_track_2.wav", REMOTE},
                new String[]{"First Clip", "Second Clip", "Remote Song"},
                new String[]{"", "", ""},
                new String[]{"asset", "asset", "remote"}).build();
    }

    @After
    public void tearDown() {
        // The create listener is static in ShadowMediaPlayer; clearing it stops later tests from
        // writing into this instance's field.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /** Binds the service the way the pages do and hands it the playlist. */
    private void bind() {
        // create() runs only onCreate; commands arrive later through send, not through the
        // controller's start.
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.privinor.allmrbigsongs.audio.action.START")).create();
        // The binder's serviceRef yields the same instance a bound page would get.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(controller.getIntent())).serviceRef.get();
        // Runs the main-looper work queued during creation before the playlist is set.
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist);
        // Playback starts at the beginning of the track and only after a play command.
        service.resumePosition = 0;
        service.setAutoPlay(false);
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, as for pause, stop, next and
     * previous; the call runs synchronously without the looper.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.privinor.allmrbigsongs.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(long millis) {
        // Moves the looper clock forward and runs what falls due, including the media player's
        // preparation and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** STATE extras of the STATE_CHANGED broadcasts so far, then clears the list. */
    private List<String> takeStates() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.privinor.allmrbigsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // Every STATE_CHANGED broadcast must carry CATEGORY_DEFAULT, or the test fails
                // here.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra("com.privinor.allmrbigsongs.extra.STATE"));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    /**
     * The latest broadcast with the action, or null; unlike takeStates it leaves the recorded list
     * as it is.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeAndStop() {
        bind();
        // The now-playing text and TRACK_CHANGED go out inside onStartCommand, before preparation
        // ends, so isPrepared is still false.
        send(service.getPlayAction(), 1);
        assertEquals("Second Clip", lastBroadcast("com.privinor.allmrbigsongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.privinor.allmrbigsongs.extra.NOW_PLAYING_TEXT"));
        assertTrue(lastBroadcast("com.privinor.allmrbigsongs.broadcast.TRACK_CHANGED") != null);
        assertFalse(service.isPrepared());
        // 100 ms is the preparation delay, after which Preparing is followed by Playing.
        idle(100);
        assertEquals(List.of("Preparing", "Playing"), takeStates());
        assertEquals("Second Clip", service.getNowPlayingText());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        // After 3000 ms of play the pause freezes the position; the 2000 ms idle that follows must
        // not advance it.
        idle(3000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        idle(2000);
        // Play of the current track resumes it where it was paused.
        send(service.getPlayAction(), 1);
        // Paused then Playing with no Preparing shows that the player was not prepared again.
        assertEquals(List.of("Paused", "Playing"), takeStates());
        assertEquals(3000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), takeStates());
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        // After stop, position and duration both read -1 and the text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        bind();
        send(service.getPlayAction(), 0);
        // The playlist index moves within the command itself, without idling: 0 to 1, then 2, then
        // back to 1.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second Clip", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        idle(100);
        assertEquals(0, playlist.getCurrentIndex());
        // Before the first track, with repeat off, previous leaves the track playing.
        takeStates();
        send(service.getPreviousAction(), -1);
        assertEquals(List.of(), takeStates());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekReportsThePosition() {
        bind();
        send(service.getPlayAction(), 0);
        idle(100);
        service.seekTo(4000);
        // No time passes here; idling only delivers the POSITION_CHANGED broadcast, and the -1
        // default would expose a missing extra.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, lastBroadcast("com.privinor.allmrbigsongs.broadcast.POSITION_CHANGED")
                .getIntExtra("com.privinor.allmrbigsongs.extra.SEEK_POSITION", -1));
        assertEquals(4000, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        bind();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // 100 ms to prepare track 0, 10000 ms to play it, and 100 ms to prepare track 1, which is
        // then playing.
        idle(100 + DURATION + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 2);
        idle(100);
        takeStates();
        // Track 2 is the last; with repeat off its end gives Stopped alone and the index stays at
        // 2.
        idle(DURATION);
        assertEquals(List.of("Stopped"), takeStates());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Setting the mode on the service shows in the playlist's own field.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(service.getPlayAction(), 2);
        // Track 2 prepares and plays, ends, and wraps to index 0, giving two Preparing/Playing
        // pairs.
        idle(100 + DURATION + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), takeStates());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 began playing at the end of the previous idle; after its 10000 ms and a 100 ms
        // preparation, ONE_TRACK prepares the same index again.
        idle(DURATION + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), takeStates());
    }

    @Test
    public void remoteTrackPlaysItsCachedFileElseStreams() throws IOException {
        File cached = new File(app.getCacheDir(), "remote_song.wav");
        // Three bytes are enough because the media-info provider answers for any source.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[]{1, 2, 3});
        }
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setPath(REMOTE, cached.getPath());
        cache.setDownloaded(REMOTE, true);
        // Binding to the cache's START intent now yields this cache instance; this is set before
        // bind() creates AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.privinor.allmrbigsongs.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        bind();
        send(service.getPlayAction(), 2);
        idle(100);
        // Marked as downloaded, the remote track plays from the cached file's path.
        assertEquals(DataSource.toDataSource(cached.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());

        // Once no longer marked as downloaded, the same track plays from its URL and counts as
        // streaming.
        cache.setDownloaded(REMOTE, false);
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 2);
        idle(100);
        assertEquals(DataSource.toDataSource(REMOTE), player.getDataSource());
        assertTrue(service.isStreaming());
        assertTrue(service.isPlaying());
    }

    private void cacheBroadcast(String action, String uri, boolean autoplay) {
        // Mimics the cache service's broadcast: its action suffix, CATEGORY_DEFAULT, the source
        // URI and the autoplay flag; the 100 ms idle covers delivery and any preparation.
        Intent intent = new Intent("com.privinor.allmrbigsongs.AudioCache.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.allmrbigsongs.extra.FROM_URI", uri);
        intent.putExtra("com.privinor.allmrbigsongs.extra.AUTOPLAY", autoplay);
        app.sendBroadcast(intent);
        idle(100);
    }

    /** "Download and play": a cache broadcast starts its track only with AUTOPLAY and when the playlist holds it. */
    @Test
    public void cacheBroadcastPlaysItsTrackOnlyWithAutoplay() {
        bind();
        cacheBroadcast("DOWNLOADED", REMOTE, false);
        // A URI that is not in the playlist starts nothing even with AUTOPLAY, and neither does
        // REMOTE without it.
        cacheBroadcast("DOWNLOADED", "http://localhost:8123/remote_song2.wav", true);
        assertTrue(service.isStopped());
        cacheBroadcast("ALREADY_IN_CACHE", REMOTE, true);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatCannotBePlayedGivesError() {
        // setDataSource for REMOTE will throw, so the play below fails inside onStartCommand with
        // no idling.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        bind();
        send(service.getPlayAction(), 2);
        // ERROR comes after Stopped, so the pages keep showing the message that Stopped would clear.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 2).getStringExtra("com.privinor.allmrbigsongs.extra.STATE"));
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE").contains("Remote Song"));
        assertTrue(service.isStopped());

        // A failure reported while the track is being prepared.
        send(service.getPlayAction(), 0);
        // Fires the error listener while track 0 is still inside its 100 ms preparation.
        player.invokeErrorListener(1, -1004);
        idle(100);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertTrue(lastBroadcast("com.privinor.allmrbigsongs.broadcast.ERROR")
                .getStringExtra("com.privinor.allmrbigsongs.extra.ERROR_MESSAGE").contains("First Clip"));
    }
}
