package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The stream branch of the track-info flow of Audio203078, 081 and 082, whose own data holds no
 * stream: their stream callbacks show the SHOUTcast status, and an unreadable status page is
 * remembered so the stream is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ManagedDialogShadow.class)
public class StreamTrackInfoPagesTest {

    private PageHost host;
    private AudioItem stream;

    @Before
    public void setUp() throws Exception {
        assertTrue("port 8123 is taken", PageHost.startServer(2000));
        PageHost.badStatusPage = false;
        host = new PageHost();
        stream = new Playlist.PlaylistExpander("Streams", "Streams").expand(new String[]{PageHost.SERVER + "stream"},
                new String[]{"Radio"}, new String[]{"live"}, new String[]{"stream"}).build().getItem(0);
    }

    @After
    public void tearDown() {
        PageHost.stopServer();
    }

    @Test
    public void audio203078() {
        Audio203078 page = host.launch(Audio203078.class).get();
        check(page, item -> page.pendingTrackItem = item, () -> page.lastErrorHtml);
    }

    @Test
    public void audio203081() {
        Audio203081 page = host.launch(Audio203081.class).get();
        check(page, item -> page.trackInfoItem = item, () -> page.lastBadHtml);
    }

    @Test
    public void audio203082() {
        Audio203082 page = host.launch(Audio203082.class).get();
        check(page, item -> page.pendingTrackInfoItem = item, () -> page.lastBadHtml);
    }

    private void check(Activity page, Consumer<AudioItem> pending, Supplier<String> lastBad) {
        assertTrue(showInfo(page, pending).endsWith("Test Song, live"));
        PageHost.badStatusPage = true;
        int requests = PageHost.statusRequests.get();
        assertEquals("Radio", showInfo(page, pending));
        assertEquals(stream.uri, lastBad.get());
        assertEquals("Radio", showInfo(page, pending));
        assertEquals(requests + 1, PageHost.statusRequests.get());
    }

    /** Asks for the stream's info as the context menu does; the title the info dialog shows. */
    @SuppressWarnings("deprecation")
    private String showInfo(Activity page, Consumer<AudioItem> pending) {
        pending.accept(stream);
        page.showDialog(3);
        host.settle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        return title;
    }
}
