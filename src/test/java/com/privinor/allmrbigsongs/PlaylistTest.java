/*
 * Unit tests of Playlist and AudioItem that need no server. playlist(n) builds n asset tracks
 * named by their index, and each test works on such a list or on text fed straight to the parser.
 * The navigation tests walk next and previous under different repeat and shuffle modes and check
 * the index each step leaves. The parser test feeds PLS and M3U text with relative entries that
 * must resolve against the list's URL. The last two tests round-trip an item through a Parcel and
 * set ABORT on a store before save and before load.
 */
package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rules the pages and the playback service rest on: moving through a playlist, remote playlist
 * formats, AudioItem parcels, an aborted store.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for(int i = 0; i < size; i++) {
            // Names only need to differ by index; the titles also serve as descriptions.
            files[i] = "track_" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "title").expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // From a fresh list, a manual next lands on index 0 and reports that it moved.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track with the default repeat mode, a completed track does not advance, and
        // next returns false.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps around: next goes from 2 to 0, and previous goes from 0 back to 2.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 when a track completes, while previous still moves to 1; at
        // index 0, previous stops and returns false.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = playlist(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // hasSameOrder compares track order, so a fresh unshuffled list of 8 must differ from the
        // shuffled one.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(playlist(8)));

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Walks forward until next fails; each index must be new, so reaching 8 distinct indices
        // means every track played once.
        while(playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        // Walking back retraces the shuffled order and ends on the starting track, index 5.
        while(playlist.previous()) {
            played.remove(playlist.getCurrentIndex());
        }
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void plsAndM3uEntriesBecomeRemoteTracks() throws Exception {
        // PLS entries are taken by their number, not by line order, so File1 comes first. An entry
        // without a Title takes its file name, and the relative two.wav resolves against the
        // list's directory.
        List<AudioItem> pls = Playlist.PlaylistExpander.parsePlaylist("http://localhost:8123/list.pls",
                "[playlist]\nNumberOfEntries=2\nFile2=two.wav\nTitle2=Two\nFile1=http://localhost:8123/one.wav\nLength1=-1\n",
                "desc");
        assertEquals(2, pls.size());
        assertEquals("one.wav", pls.get(0).title);
        assertEquals("http://localhost:8123/two.wav", pls.get(1).uri);
        assertEquals("Two", pls.get(1).title);
        assertTrue(pls.get(1).isDownloadable());

        List<AudioItem> m3u = Playlist.PlaylistExpander.parsePlaylist("http://localhost:8123/dir/list.m3u",
                "#EXTM3U\r\n#EXTINF:12,First\r\n../a.wav\r\n\r\nb.wav\r\n", "desc");
        assertEquals(2, m3u.size());
        assertEquals("http://localhost:8123/a.wav", m3u.get(0).uri);
        assertEquals("First", m3u.get(0).title);
        assertEquals("b.wav", m3u.get(1).title);
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "http://localhost:8123/stream", "Live", AudioItem.TrackType.STREAM);
        // year is set after construction to check that an optional field travels in the parcel,
        // while the unset artist stays null.
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start, or createFromParcel would read from the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(AudioItem.areSame(item, copy));
        assertTrue(copy.type.isLiveStream());
        assertEquals("2020", copy.year);
        assertNull(copy.artist);
        assertFalse(copy.isSameAs(AudioItem.empty()));
    }

    @Test
    public void abortedStoreNeitherWritesNorReads() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist(2));
        // With ABORT set before save, nothing is written and the store reports that it was
        // cancelled.
        store.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        store.save(context, "aborted.json");
        assertTrue(store.isCancelled());
        assertFalse(context.getFileStreamPath("aborted.json").exists());

        // A normal store writes the file so that the aborted load has a file to decline;
        // toPlaylist then gives null.
        new Playlist.PlaylistStore(playlist(2)).save(context, "aborted.json");
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.abortMode = Playlist.PlaylistStore.AbortMode.ABORT;
        loader.load(context, "aborted.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(context));
    }
}
