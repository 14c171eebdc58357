package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The track-info flow of Audio203060, 061 and 076 where it differs from the page tests: the stream
 * callbacks of 060 and 076, whose own data holds no stream, and the asset that cannot be opened
 * (060 shows the item alone, 061 and 076 close the progress dialog with a toast).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ManagedDialogShadow.class)
public class TrackInfoPages060Test {

    private PageHost host;

    @Before
    public void setUp() throws Exception {
        assertTrue("port 8123 is taken", PageHost.startServer(2000));
        PageHost.badStatusPage = false;
        host = new PageHost();
    }

    @After
    public void tearDown() {
        PageHost.stopServer();
    }

    private static AudioItem item(String uri, String type) {
        return new Playlist.PlaylistExpander("Items", "Items").expand(new String[]{uri},
                new String[]{"Radio"}, new String[]{"about it"}, new String[]{type}).build().getItem(0);
    }

    @Test
    public void streamStatusOf060And076() {
        AudioItem stream = item(PageHost.SERVER + "stream", "stream");
        Audio203060 page60 = host.launch(Audio203060.class).get();
        checkStream(page60, stream, item -> page60.trackInfoItem = item, () -> page60.lastBadHtml);
        PageHost.badStatusPage = false;
        Audio203076 page76 = host.launch(Audio203076.class).get();
        checkStream(page76, stream, item -> page76.pendingTrackItem = item, () -> page76.lastBadHtml);
    }

    private void checkStream(Activity page, AudioItem stream, Consumer<AudioItem> pending, Supplier<String> lastBad) {
        String eol = System.getProperty("line.separator");
        assertEquals("Radio" + eol + eol + "Test Song, live", info(page, stream, pending));
        PageHost.badStatusPage = true;
        int requests = PageHost.statusRequests.get();
        assertEquals("Radio", info(page, stream, pending));
        assertEquals(stream.uri, lastBad.get());
        assertEquals("Radio", info(page, stream, pending));
        assertEquals(requests + 1, PageHost.statusRequests.get());
    }

    @Test
    public void assetThatCannotBeOpened() {
        AudioItem missing = item("missing.wav", "asset");
        Audio203060 page60 = host.launch(Audio203060.class).get();
        assertEquals("Radio", info(page60, missing, item -> page60.trackInfoItem = item));

        Audio203061 page61 = host.launch(Audio203061.class).get();
        assertEquals(null, info(page61, missing, item -> page61.pendingTrackInfoItem = item));
        assertEquals(page61.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        Audio203076 page76 = host.launch(Audio203076.class).get();
        assertEquals(null, info(page76, missing, item -> page76.pendingTrackItem = item));
        assertEquals(page76.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asks for the item's info as the context menu does; the title the info dialog shows, or null
     * when no info dialog is showing.
     */
    @SuppressWarnings("deprecation")
    private String info(Activity page, AudioItem item, Consumer<AudioItem> pending) {
        pending.accept(item);
        page.showDialog(3);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        View info = dialog.getWindow().getDecorView();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        dialog.dismiss();
        host.settle();
        return title;
    }
}
