package com.privinor.allmrbigsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Pages 083, 084 and 085: when the asset of a row can't be opened, the track info still opens,
 * with the row's own title and description (their fallback classes, e.g. Audio203083$18).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ManagedDialogShadow.class)
public class TrackInfoFallbackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[]{Audio203083.class}, new Object[]{Audio203084.class},
                new Object[]{Audio203085.class});
    }

    private final Class<? extends Activity> page;

    public TrackInfoFallbackTest(Class<? extends Activity> page) {
        this.page = page;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void unreadableAssetShowsTitleAndDescription() {
        PageHost host = new PageHost();
        Activity activity = host.launch(page).get();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        assertTrue(item.isAsset());
        item.uri = "no_such_clip.wav";

        ContextMenu menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
    }
}
