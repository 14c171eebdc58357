/*
 * A Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class Audio203080_TrackInfoErrorRunnable implements Runnable {
    Audio203080_TrackInfoErrorRunnable(Audio203080 parent) {
        this.owner = parent;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio203080 owner;
}
