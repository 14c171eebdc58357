package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The track-info flow of the pages where it differs from the page tests, asked for from the first
 * row's context menu: the stream branch on pages whose own data holds no stream, and the asset
 * that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ManagedDialogShadow.class)
public class PageTrackInfoTest {

    private PageHost host;

    @Before
    public void setUp() throws Exception {
        assertTrue("port 8123 is taken", PageHost.startServer(2000));
        host = new PageHost();
    }

    @After
    public void tearDown() {
        PageHost.stopServer();
    }

    /**
     * The SHOUTcast status is shown with the stream's title; an unreadable status page is
     * remembered in the page's field, so the stream is not asked again.
     */
    @Test
    public void streamStatusShownAndUnreadablePageRemembered() {
        checkStream(Audio203060.class, page -> page.lastBadHtml);
        checkStream(Audio203076.class, page -> page.lastBadHtml);
        checkStream(Audio203078.class, page -> page.lastErrorHtml);
        checkStream(Audio203081.class, page -> page.lastBadHtml);
        checkStream(Audio203082.class, page -> page.lastBadHtml);
        checkStream(Audio203084.class, page -> page.lastBadHtml);
        checkStream(Audio203085.class, page -> page.lastBadHtml);
    }

    private <A extends Activity> void checkStream(Class<A> cls, Function<A, String> lastBad) {
        PageHost.badStatusPage = false;
        A page = open(cls);
        AudioItem stream = firstRow(page);
        stream.title = "Radio";
        stream.uri = PageHost.SERVER + "stream";
        stream.type = AudioItem.TrackType.STREAM;
        String eol = System.getProperty("line.separator");
        String name = cls.getSimpleName();
        assertEquals(name, "Radio" + eol + eol + "Test Song, live", text(info(page), R.id.title_text));
        PageHost.badStatusPage = true;
        int requests = PageHost.statusRequests.get();
        assertEquals(name, "Radio", text(info(page), R.id.title_text));
        assertEquals(name, stream.uri, lastBad.apply(page));
        assertEquals(name, "Radio", text(info(page), R.id.title_text));
        assertEquals(name, requests + 1, PageHost.statusRequests.get());
    }

    /**
     * 061 and 076 close the progress dialog with a toast; the others show the row's own title and
     * description alone (their fallback classes, e.g. Audio203083_PlainTrackInfoRunnable).
     */
    @Test
    public void assetThatCannotBeOpened() {
        Map<Class<?>, Integer> toasts = new HashMap<>();
        toasts.put(Audio203061.class, R.string.error_could_not_get_selected_item);
        toasts.put(Audio203076.class, R.string.unable_to_get_track_info);
        for (Class<? extends Activity> cls : Arrays.asList(Audio203060.class, Audio203061.class, Audio203076.class,
                Audio203083.class, Audio203084.class, Audio203085.class)) {
            Activity page = open(cls);
            AudioItem item = firstRow(page);
            assertTrue(item.isAsset());
            item.uri = "no_such_clip.wav";
            String name = cls.getSimpleName();
            View info = info(page);
            if (toasts.containsKey(cls)) {
                assertEquals(name, null, info);
                assertEquals(name, page.getString(toasts.get(cls)), ShadowToast.getTextOfLatestToast());
            } else {
                assertNotNull(name, info);
                assertEquals(name, item.title, text(info, R.id.title_text));
                assertEquals(name, item.description, text(info, R.id.description_text));
                assertEquals(name, null, text(info, R.id.artist_text));
            }
        }
    }

    /** Launches the page and lays it out, so the list has its rows. */
    private <A extends Activity> A open(Class<A> cls) {
        A page = host.launch(cls).get();
        View decor = page.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return page;
    }

    private static AudioItem firstRow(Activity page) {
        RecyclerView list = page.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(0);
    }

    /**
     * Picks "track info" (group 6) from the first row's context menu and closes the info dialog;
     * its views, or null when no info dialog showed.
     */
    private View info(Activity page) {
        RecyclerView list = page.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(page);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        host.settle();
        return dialog.getWindow().getDecorView();
    }

    /** The text of a view of the info dialog, null when hidden. */
    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
