/*
 * Opens a page as the launcher would and turns the result into printed text and a PNG image. It
 * starts the content server through PageHost and then checks that the chosen page is a launcher
 * activity of this package. Only after that check does it launch the page through PageHost and
 * wait. It then reads the toolbar, the list rows, the player views and the ad container by id,
 * building one report. Finally it draws the window's decor view into a bitmap and writes that
 * bitmap out.
 */
package com.privinor.allmrbigsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README, "Start"): launches a page from the launcher as a user does (default
 * Audio203059, any page with -Dpage=Audio2030xx), prints what the screen shows and writes a PNG of
 * the window to target/screen-PAGE.png. Not a test of the suite: run only by its own command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The page comes from the system property page, with Audio203059 when it is unset.
        String page = System.getProperty("page", "Audio203059");
        // True when this call started the server; the printed header reports which case held.
        boolean ownServer = PageHost.startServer(0);
        PageHost host = new PageHost();
        ComponentName name = new ComponentName(host.app, PageHost.PACKAGE + page);
        boolean launchable = false;
        // Only activities of this package that answer MAIN with the launcher category count, so a
        // page missing from the launcher is refused before anything is launched.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // The |= keeps launchable true once any entry matches.
            launchable |= info.activityInfo.name.equals(name.getClassName());
        }
        if (!launchable) {
            throw new IllegalArgumentException(page + " is no launcher activity of the manifest");
        }
        Activity activity = host.launch(Class.forName(name.getClassName()).asSubclass(Activity.class)).get();
        host.wait(1000);

        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("\n=== " + page + " (content server: "
                + (ownServer ? "started by the start command" : "already running") + ")\n");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        out.append("Toolbar: ").append(toolbar.getTitle()).append("   [");
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // Only visible menu items are listed.
                out.append(i > 0 ? " | " : "").append(menu.getItem(i).getTitle());
            }
        }
        out.append("]\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only laid-out rows are children, so a list longer than the screen prints just the rows
        // on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View playing = row.findViewById(R.id.row_now_playing);
            // Rows are numbered from 1, and a row without the now-playing view is never marked
            // playing.
            out.append(String.format("  %d. %s — %s%s%n", i + 1, text(row, R.id.row_title), text(row, R.id.row_subtitle),
                    playing != null && playing.getVisibility() == View.VISIBLE ? "  (playing)" : ""));
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        out.append("Now playing: ").append(text(decor, R.id.track_title)).append("\n")
                .append("Time: ").append(text(decor, R.id.time_current)).append(" [")
                .append(seekBar != null ? seekBar.getProgress() + "/" + seekBar.getMax() : "-").append("] ")
                .append(text(decor, R.id.time_total)).append("\n").append("Controls:");
        // Controls are listed in this fixed order by content description, each only if present and
        // visible.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            if (control != null && control.getVisibility() == View.VISIBLE) {
                out.append(" [").append(control.getContentDescription()).append("]");
            }
        }
        ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
        out.append("\nAd container: ").append(ad == null ? "none" : ad.getChildCount() + " views, "
                + (ad.getVisibility() == View.VISIBLE ? "visible" : "gone")).append("\n");

        // The bitmap takes the decor's laid-out size; the native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, inside target.
        File png = new File("target", "screen-" + page + ".png");
        try (OutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("Screen: ").append(png.getPath()).append(" (").append(bitmap.getWidth()).append("x")
                .append(bitmap.getHeight()).append(")\n");
        System.out.println(out);
    }

    private static CharSequence text(View parent, int id) {
        View view = parent.findViewById(id);
        // A missing view, or one that is not a TextView, gives an empty string so the report still
        // completes.
        return view instanceof TextView ? ((TextView) view).getText() : "";
    }
}
