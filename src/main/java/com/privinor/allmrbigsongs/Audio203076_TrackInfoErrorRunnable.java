/*
 * Ends a track-info request for Audio203076 without an info dialog. run drops dialog 3 and shows
 * the unable_to_get_track_info text as a long toast.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class Audio203076_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio203076 outer;

    Audio203076_TrackInfoErrorRunnable(final Audio203076 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
