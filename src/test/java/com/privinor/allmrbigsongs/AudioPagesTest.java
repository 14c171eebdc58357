/*
 * Runs Robolectric tests of each audio page in PAGES by driving it the way a user would: tapping
 * rows and buttons, and choosing items from the options and context menus. Each test then checks
 * the views, toasts, dialogs, the bound AudioService and AudioCacheService, and the intents
 * recorded by a per-test PageHost. PageHost launches the activity, lets time and background work
 * run through settle and wait, and talks to a local server that is started before every test and
 * stopped after the class. The page's simple name is the prefix for its resources, files and
 * intent actions. reopen destroys the activity and launches it again, so tests can check state
 * that was saved between runs.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio pages, each started as a user starts it, run for every page in
 * {@link #PAGES}. A page joins these tests by adding its class to that list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ManagedDialogShadow.class)
public class AudioPagesTest {

    /** The pages these tests run for. */
    static final List<Class<? extends Activity>> PAGES = Arrays.<Class<? extends Activity>>asList(
            Audio203059.class, Audio203060.class, Audio203061.class, Audio203076.class, Audio203078.class,
            Audio203080.class, Audio203081.class, Audio203082.class, Audio203083.class, Audio203084.class,
            Audio203085.class);

    /**
     * Each page becomes one parameter row, so every test runs once per page and is reported under
     * the page's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        List<Object[]> list = new ArrayList<>();
        for (Class<? extends Activity> page : PAGES) {
            // The order of the array matches the constructor's parameters: the name, then the
            // class.
            list.add(new Object[]{page.getSimpleName(), page});
        }
        return list;
    }

    /**
     * The page's simple name, for example "Audio203059". It is used to build resource names such
     * as "Audio203059_track_types", file names and intent action strings.
     */
    private final String name;
    private final Class<? extends Activity> page;
    /**
     * Created fresh in setUp, so recorded started intents and service handles never carry over
     * from one test to the next.
     */
    private PageHost host;
    /**
     * Set by launch or by host.start. reopen replaces it along with activity, so neither may be
     * kept across a reopen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioPagesTest(String name, Class<? extends Activity> page) {
        this.name = name;
        this.page = page;
    }

    @AfterClass
    public static void stopServer() {
        // Runs after the class's tests, so the server set up by setUp is not left running.
        PageHost.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        // started here, in the sandbox: a @BeforeClass runs once outside it as well
        assertTrue("port 8123 is taken", PageHost.startServer(2000));
        // This flag is static and one test sets it to true, so it is reset here to keep it from
        // leaking into later tests.
        PageHost.badStatusPage = false;
        host = new PageHost();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void launch() {
        controller = host.launch(page);
        activity = controller.get();
        // Laid out right away so the RecyclerView binds its rows before any helper reads them.
        layout();
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        // A fixed exact size makes every call lay out the same set of rows. That matters because
        // the row helpers read only the children that were laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    private String[] array(String suffix) {
        // Example: with the suffix "_track_files" the name looked up is "Audio203059_track_files".
        // If that resource is missing, getIdentifier returns 0 and getStringArray throws.
        return activity.getResources().getStringArray(res("array", name + suffix));
    }

    private int res(String type, String resName) {
        return activity.getResources().getIdentifier(resName, type, activity.getPackageName());
    }

    /** The titles the page lists: its arrays, with each remote playlist replaced by its tracks. */
    private List<String> expectedTitles() throws Exception {
        // The types, files and titles arrays are parallel: index i describes the same entry in
        // each.
        List<String> titles = new ArrayList<>();
        String[] types = array("_track_types");
        String[] files = array("_track_files");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("playlist")) {
                // A playlist entry's URL begins with PageHost.SERVER. Cutting that prefix off
                // leaves the path of the local copy under stubs/content, which is read directly.
                String m3u = new String(Files.readAllBytes(new File("stubs/content",
                        files[i].substring(PageHost.SERVER.length())).toPath()), StandardCharsets.UTF_8);
                for (String line : m3u.split("\n")) {
                    // Only #EXTINF lines carry titles, for example "#EXTINF:123,Song A" gives
                    // "Song A". trim removes a trailing carriage return left behind by splitting
                    // on a bare newline. A line with no comma gives indexOf -1, plus one is 0, so
                    // the whole line is kept.
                    if (line.startsWith("#EXTINF:")) {
                        titles.add(line.substring(line.indexOf(',') + 1).trim());
                    }
                }
            } else {
                titles.add(array("_track_titles")[i]);
            }
        }
        return titles;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        // Only the rows laid out at 720x1280 are read. Comparing this with the full expected list
        // therefore assumes every row of the page fits on that screen.
        layout();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private AudioItem item(int position) {
        // The page's adapter hands items back as Object, so the cast to AudioItem is needed.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Position of the first row of the given type, -1 if the page has none. */
    private int rowOf(AudioItem.TrackType type) {
        // This loop counts adapter items rather than children, so it also finds rows that are not
        // on screen.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private View row(int position) {
        layout();
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the
        // position must be one of the visible rows.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        // settle lets the work set off by the click, such as service calls and playback, finish
        // before the caller asserts.
        host.settle();
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so a button that isn't
        // wired up fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        host.settle();
    }

    /** The row's context menu, as a long press opens it. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the row's own context-menu hook, without
        // showing any menu.
        row(position).createContextMenu(menu);
        return menu;
    }

    private MenuItem contextItem(int position, int group) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by group id because the tests name actions by group. The first match
            // wins, and null means the row doesn't offer that group.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) {
        MenuItem item = contextItem(position, group);
        assertNotNull("context menu group " + group, item);
        // The activity's handler is called directly, as it would be when the user picks the item.
        activity.onContextItemSelected(item);
        host.settle();
    }

    private MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Selects an item of the options menu (or of one of its submenus). */
    private void selectOption(int id) {
        // Asserting that the item is enabled first makes a disabled item fail the test, rather
        // than being passed to the handler anyway.
        assertTrue(option(id).isEnabled());
        activity.onOptionsItemSelected(option(id));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String toast() {
        // This is the latest toast of the test so far. An action that shows no toast leaves the
        // earlier text here, so callers compare right after the action they expect to show one.
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private void reopen() {
        // The full pause, stop and destroy lets the page save its state and release its services
        // before a new instance is launched.
        controller.pause().stop().destroy();
        launch();
    }

    // ---- the player ----------------------------------------------------------------------------

    @Test
    public void launchShowsTitleAndTracks() throws Exception {
        // host.start is used instead of launch so the test can stop partway through loading and
        // see the spinner while the expansion runs.
        controller = host.start(page);
        activity = controller.get();
        // For example "Audio203059.PlaylistManager.action.EXPAND", placed after the package
        // prefix.
        String expand = PageHost.PACKAGE + name + ".PlaylistManager.action.EXPAND";
        // no saved playlist yet: the refresh spinner runs while the playlist is expanded
        host.settleUntilStarted(expand);
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertEquals(string(res("string", name + "_activity_title")),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(expectedTitles(), rowTitles());
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        // expanded once, saved, then opened again from the saved file without expanding
        assertEquals(1, host.startedWith(expand).size());
        assertTrue(new File(activity.getFilesDir(), name + "_playlist.json").exists());
        reopen();
        assertEquals(expectedTitles(), rowTitles());
        assertEquals(1, host.startedWith(expand).size());
    }

    /** Leaving the page before its services connect releases both bindings. */
    @Test
    public void leavingBeforeTheServicesConnectReleasesThem() {
        // Built without the host and never settled, so the service connections have not arrived
        // yet and the audioService field is still null.
        controller = Robolectric.buildActivity(page).create().start();
        activity = controller.get();
        assertNull(ReflectionHelpers.getField(activity, "audioService"));
        int unbound = shadowOf(activity.getApplication()).getUnboundServiceConnections().size();
        controller.stop();
        // Two more unbound connections are expected: one each for the two services the page binds.
        assertEquals(unbound + 2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void playingPausingStoppingAndSeeking() {
        launch();
        int asset = rowOf(AudioItem.TrackType.ASSET);
        // Gives the player a 60-second length for this track, so the total time reads "1:00" and
        // positions of up to 60000 ms are valid.
        host.setDuration("asset:" + item(asset).uri, 60000);
        tapRow(asset);
        assertEquals(item(asset).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("1:00", text(R.id.time_total));
        // Moves the clock on by 2000 ms. With playback running, progress must have reached at
        // least 1000 ms.
        host.wait(2000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertNotEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        boolean blinked = false;
        // This polls for up to 10 × 300 ms = 3 s and stops at the first moment the current time is
        // hidden.
        for (int i = 0; i < 10 && !blinked; i++) {
            host.wait(300);
            blinked = !shown(R.id.time_current);
        }
        assertTrue("current time blinks", blinked);
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));

        // dragging the seek bar seeks the track
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals("0:30", text(R.id.time_current));
        // The seek is checked on the service too, not only on the label, so the seek really
        // reached the player.
        assertTrue(host.service(AudioService.class).getCurrentPosition() >= 30000);

        selectOption(R.id.stop);
        assertTrue(shown(R.id.play));
        // After Stop, playback is stopped and the current time returns to 0:00.
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getState());
        assertEquals("0:00", text(R.id.time_current));

        // leaving the page while paused ends the blinking
        tapRow(asset);
        click(R.id.pause);
        controller.pause().stop();
        View time = activity.findViewById(R.id.time_current);
        // The visibility is captured once the page has stopped. If it stays the same over four 300
        // ms steps, no blink timer is still flipping it.
        int visibility = time.getVisibility();
        for (int i = 0; i < 4; i++) {
            host.wait(300);
            assertEquals(visibility, time.getVisibility());
        }
    }

    /** The row marked as the list's current track, -1 if none. */
    private int markedRow() {
        // Like rowTitles, this looks only at laid-out rows. It returns the adapter position of the
        // first row whose now-playing mark is visible.
        layout();
        for (int i = 0; i < list().getChildCount(); i++) {
            if (list().getChildAt(i).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE) {
                return list().getChildAdapterPosition(list().getChildAt(i));
            }
        }
        return -1;
    }

    @Test
    public void previousAndNext() {
        launch();
        AudioService service = host.service(AudioService.class);
        int count = list().getAdapter().getItemCount();
        // the service holds another page's list: the page's own current track moves
        service.setPlaylist(new Playlist.PlaylistExpander("another page", "Another page").fromResources(activity,
                res("array", name + "_track_files"), res("array", name + "_track_titles"),
                res("array", name + "_track_descriptions"), res("array", name + "_track_types")).build());
        click(R.id.next);
        int marked = markedRow();
        click(R.id.next);
        assertEquals(marked + 1, markedRow());
        click(R.id.prev);
        assertEquals(marked, markedRow());
        // While the service holds the other list, next and previous only move the page's own mark
        // and never send the service's next action.
        assertTrue(host.startedWith(service.getNextAction()).isEmpty());
        // playing this page's list: the service moves
        int asset = rowOf(AudioItem.TrackType.ASSET);
        host.setDuration("asset:" + item(asset).uri, 60000);
        tapRow(asset);
        click(R.id.next);
        assertEquals(1, host.startedWith(service.getNextAction()).size());
        // The index wraps at the end of the list. For example, with 10 rows and the asset on row
        // 9, next lands on (9 + 1) % 10 = 0.
        assertEquals((asset + 1) % count, service.getPlaylist().getCurrentIndex());
        assertEquals((asset + 1) % count, markedRow());
        click(R.id.prev);
        assertEquals(1, host.startedWith(service.getPreviousAction()).size());
        // Previous returns to the tapped track, so its title is shown again.
        assertEquals(item(asset).title, text(R.id.track_title));
        assertEquals(asset, markedRow());
    }

    @Test
    public void shuffleAndRepeatModesAreRememberedAndTheMenuSetsThem() {
        launch();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), toast());
        // The first tap on repeat gives one-track repeat. The later taps give all tracks and then
        // off, so the order the test expects is off, one, all, off.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), toast());
        // The shadow reports which drawable resource the indicator was loaded from, which is how
        // the one-track icon is identified.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        reopen();
        // These values are read from the service after a full reopen, so they must have been saved
        // and restored, not just kept in the view.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), toast());
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), toast());
        // the options menu sets the same modes
        selectOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        selectOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        selectOption(R.id.shuffle_mode_off);
        selectOption(R.id.repeat_mode_off);
        // Turning both modes off through the menu must also persist, so after reopening the modes
        // are sequential and off.
        reopen();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void gotoCurrentTrackToastAndEmptyAdContainer() {
        launch();
        selectOption(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to and a toast says so.
        assertEquals(string(R.string.no_current_track), toast());
        ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
        // In tests, the ad container stays empty.
        assertEquals(0, ad.getChildCount());
    }

    // ---- the rows: track info, sharing, refresh, cache -----------------------------------------

    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // A progress dialog on top means the info task has not finished yet, so only a finished
        // info dialog passes.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A hidden field gives null rather than its text, so tests can assert that a field is
        // absent with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        launch();
        int asset = rowOf(AudioItem.TrackType.ASSET);
        AudioItem item = item(asset);
        // The metadata is registered under the same "asset:" source the page uses for asset
        // tracks, so the retriever returns the artist for this track.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource("asset:" + item.uri),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        // Group 6 is the item this test expects to open the track info.
        select(asset, 6);
        View info = infoDialog();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals("Test Artist", text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));
        // rotating the page keeps the dialog
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals(item.title, text(infoDialog(), R.id.title_text));
        assertEquals("Test Artist", text(infoDialog(), R.id.artist_text));

        int remote = rowOf(AudioItem.TrackType.REMOTE);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource(item(remote).uri),
                android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        select(remote, 6);
        assertEquals("Test Album", text(infoDialog(), R.id.album_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() {
        launch();
        int stream = rowOf(AudioItem.TrackType.STREAM);
        AudioItem item = item(stream);
        select(stream, 6);
        View info = infoDialog();
        // A stream's title starts with the row title and ends with the song text reported by its
        // status page.
        assertTrue(text(info, R.id.title_text).startsWith(item.title));
        assertTrue(text(info, R.id.title_text).endsWith("Test Song, live"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(string(R.string.metadata_status_online)));
        assertTrue(status, status.contains("128"));

        // a status page that can't be read: title and description, and not asked again
        infoDialogDismiss();
        PageHost.badStatusPage = true;
        // The status request counter is read before the two selections. Only one more request is
        // expected, so the unreadable page must not be asked for a second time.
        int requests = PageHost.statusRequests.get();
        select(stream, 6);
        assertEquals(item.title, text(infoDialog(), R.id.title_text));
        assertEquals(item.description, text(infoDialog(), R.id.description_text));
        assertNull(text(infoDialog(), R.id.shoutcast_text));
        infoDialogDismiss();
        select(stream, 6);
        assertEquals(item.title, text(infoDialog(), R.id.title_text));
        assertEquals(requests + 1, PageHost.statusRequests.get());
    }

    private void infoDialogDismiss() {
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        launch();
        // No settle after selecting, so the progress dialog is still showing when the test cancels
        // it.
        MenuItem info = contextItem(rowOf(AudioItem.TrackType.ASSET), 6);
        activity.onContextItemSelected(info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.settle();
        // the task never reports: no info dialog follows
        assertFalse(progress.isShowing());
        // Every dialog shown during the test must be a progress dialog. A late info dialog from
        // the cancelled task would fail here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void ringtoneItemsFollowThePageSettings() {
        launch();
        ContextMenu menu = contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            // Row 0 of every page in PAGES offers no item in groups 1 to 3.
            assertFalse(menu.getItem(i).getGroupId() >= 1 && menu.getItem(i).getGroupId() <= 3);
        }
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so each call reads the share started by the
        // action just before it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromRowAndToolbar() {
        launch();
        // nothing current yet: the app's name
        selectOption(R.id.share);
        // With no current track, the shared text is the listening_to format filled in with the
        // app's name.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared());
        // a remote row: its title and URL
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        select(remote, 4);
        // For a remote row, the title and URI are joined with a space inside the same format.
        assertEquals(activity.getString(R.string.listening_to, item(remote).title + " " + item(remote).uri), shared());
        // while a track plays: the now-playing text
        int asset = rowOf(AudioItem.TrackType.ASSET);
        host.setDuration("asset:" + item(asset).uri, 60000);
        tapRow(asset);
        selectOption(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, item(asset).title), shared());
    }

    @Test
    public void refreshExpandsAndSavesThroughTheManager() throws Exception {
        launch();
        String expand = PageHost.PACKAGE + name + ".PlaylistManager.action.EXPAND";
        int before = host.startedWith(expand).size();
        assertTrue(option(R.id.refresh).isVisible());
        // Called directly, without settling, so the expanded spinner can be seen before the
        // expansion finishes.
        activity.onOptionsItemSelected(option(R.id.refresh));
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertEquals(before + 1, host.startedWith(expand).size());
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(expectedTitles(), rowTitles());

        // an expansion error hides the spinner
        activity.onOptionsItemSelected(option(R.id.refresh));
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        // The action carries the page's name prefix, but the status extra's key does not.
        Intent error = new Intent(PageHost.PACKAGE + name + ".PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.privinor.allmrbigsongs.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name());
        activity.sendBroadcast(error);
        // Idling the main looper delivers the broadcast so its effect on the spinner can be
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void cacheConnectionAndActions() {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // bound with the audio service: the page's cache file is loaded
        boolean loaded = false;
        for (Intent intent : host.started) {
            // OR-ing keeps the flag once a match is found. The match is a start of
            // AudioCacheLoader with this page's file, for example "Audio203059_cache.dat".
            loaded |= intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
                    && (name + "_cache.dat").equals(intent.getStringExtra("com.privinor.allmrbigsongs.extra.FILENAME"));
        }
        assertTrue(loaded);
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        String uri = item(remote).uri;
        select(remote, 12);
        // Group 12 is the download item. After settling, the cache knows the URI and the file
        // exists on disk.
        assertTrue(cache.hasFile(uri));
        assertTrue(new File(cache.getPath(uri)).exists());
        // opened again: the download is kept, and Play plays its file
        reopen();
        // After the reopen, group 19, the one used later to remove the file, is offered again, so
        // the cached state came back with the page.
        assertNotNull(contextItem(remote, 19));
        // The duration is set for the cached file's path, so playback uses the local file.
        // isStreaming being false confirms it.
        host.setDuration(cache.getPath(uri), 60000);
        select(remote, 14);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // Download and play, on a remote row not cached yet: it plays from its file
        int other = remote + 1;
        // Looks for the next remote row whose URI differs from the one already cached. This
        // requires such a row to come after it.
        while (item(other).type != AudioItem.TrackType.REMOTE || item(other).uri.equals(uri)) {
            other++;
        }
        activity.onContextItemSelected(contextItem(other, 11));
        // The duration is set before settling, so the file is given its length before the
        // selection's background work runs.
        host.setDuration(cache.getPath(item(other).uri), 60000);
        host.settle();
        assertEquals(item(other).uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // while it plays, the row offers Pause, Stop and Restart
        assertNotNull(contextItem(other, 17));
        host.wait(2000);
        select(other, 18);
        // After 2 s of play, group 18 restarts the track, so the position drops back below 1000
        // ms.
        assertTrue(service.getCurrentPosition() < 1000);
        select(other, 16);
        assertTrue(service.isPaused());
        select(other, 17);
        assertTrue(service.isStopped());

        select(remote, 19);
        // Group 19 deletes both the file and the cache's record of it, and download (group 12) is
        // offered again.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.hasFile(uri));
        assertNotNull(contextItem(remote, 12));
        ContextMenu menu = contextMenu(rowOf(AudioItem.TrackType.STREAM));
        for (int i = 0; i < menu.size(); i++) {
            // A stream row offers no item in group 11 or above.
            assertTrue(menu.getItem(i).getGroupId() < 11);
        }
        int before = shadowOf(activity.getApplication()).getUnboundServiceConnections().size();
        controller.pause().stop();
        // the audio and the cache connection are released together
        assertEquals(before + 2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
