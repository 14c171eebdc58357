/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final Audio203084 owner;

    TrackInfoErrorRunnable(final Audio203084 main) {
        owner = main;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
