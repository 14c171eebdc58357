/*
 * Checks PlaylistAdapter by laying out a RecyclerView over a three-track playlist (an asset, a
 * remote file and a live stream) inside a Robolectric activity. The test class is itself the
 * adapter's click and context-menu listener, so every callback lands in the clicked and menus
 * lists. The track-info item it adds to each menu makes group 6 the first entry of every menu.
 * setUp registers a real AudioCacheService for bindService before showList builds the adapter. The
 * cache tests then change that service's state for the remote URI and read back the groups the
 * adapter added after the listener's item.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackMenuListener {

    /**
     * The remote track's URI, and the key under which the cache tests set its state, so it must
     * stay equal to the second entry of the playlist.
     */
    private static final String REMOTE = "http://localhost:8123/remote_song.wav";

    /**
     * Positions passed to onTrackClicked, in call order.
     */
    private final List<Integer> clicked = new ArrayList<>();
    /**
     * Positions for which the adapter asked this listener to fill a context menu, in the order the
     * menus were built.
     */
    private final List<Integer> menus = new ArrayList<>();
    private Activity activity;
    private Playlist playlist;
    private AudioCacheService cacheService;

    @Override
    public void onTrackClicked(int position) {
        clicked.add(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        menus.add(position);
        // The item id is the row position because menuGroups asserts that every item in the menu,
        // this one and the adapter's, carries the position as its id.
        menu.add(6, position, 0, "Track info");
    }

    @Before
    public void setUp() {
        // One track of each type, so positions 0, 1 and 2 are asset, remote and stream in every
        // test.
        playlist = new Playlist.PlaylistExpander("id", "title").expand(
                new String[]{"Audio203059_track_1.wav", REMOTE, "http://localhost:8123/stream"},
                new String[]{"Asset song", "Remote song", "Live stream"},
                new String[]{"From the assets", "From the server", "On air"},
                new String[]{"asset", "remote", "stream"}).build();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter binds AudioCacheService while its list is on screen; here it gets this one.
        cacheService = Robolectric.setupService(AudioCacheService.class);
        // Routes a bindService for AudioCacheService to a binder around cacheService, so the state
        // the tests set on that instance is the state the adapter sees.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, AudioCacheService.class), new ServiceBinder<>(cacheService));
    }

    private RecyclerView showList() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio203059));
        activity.setContentView(list);
        // Drains the main looper so work posted while attaching the list has run before the rows
        // are measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 480x800 pixel layout holds all three rows, so child i is the row at adapter
        // position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Group ids that the row's context menu ends up with, after the page's own items. */
    private List<Integer> menuGroups(RecyclerView list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Using the position as a child index holds only because every row fits on screen without
        // scrolling.
        list.getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            assertEquals(position, menu.getItem(i).getItemId());
        }
        return groups;
    }

    @Test
    public void rowsShowTitleAndDescriptionAndMarkTheCurrentTrack() {
        // The remote track is made current before the adapter exists, so the first bind already
        // marks it.
        playlist.setCurrentIndex(1);
        RecyclerView list = showList();

        assertEquals(3, list.getChildCount());
        assertEquals("Asset song", text(list.getChildAt(0), R.id.row_title));
        assertEquals("From the server", text(list.getChildAt(1), R.id.row_subtitle));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());

        // Clicking the third row must reach onTrackClicked once, with position 2.
        list.getChildAt(2).performClick();
        assertEquals(List.of(2), clicked);
    }

    @Test
    public void contextMenuAddsCacheActionsOnlyForADownloadableTrack() {
        RecyclerView list = showList();

        assertEquals(List.of(6), menuGroups(list, 0));           // asset
        assertEquals(List.of(6), menuGroups(list, 2));           // live stream
        // remote file, not in the cache: download and play, download, stream
        assertEquals(List.of(6, 11, 12, 15), menuGroups(list, 1));
        // The listener was called once per built menu, in the order the rows were opened: 0, 2,
        // then 1.
        assertEquals(List.of(0, 2, 1), menus);
    }

    @Test
    public void cacheStateOfTheTrackChoosesTheActions() {
        RecyclerView list = showList();

        // The list is not rebuilt between steps, so each new menu reflects the state set just
        // before it.
        cacheService.setState(REMOTE, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of(6, 13, 15), menuGroups(list, 1));

        cacheService.setState(REMOTE, CacheItem.CacheState.PLAYING);
        // While playing, the downloaded flag also counts: with it set, the menu lists groups 16 to
        // 19.
        cacheService.setDownloaded(REMOTE, true);
        assertEquals(List.of(6, 16, 17, 18, 19), menuGroups(list, 1));

        cacheService.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertEquals(List.of(6, 14, 19), menuGroups(list, 1));
    }
}
