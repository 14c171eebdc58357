/*
 * Failure path: closes dialog 3 and shows a long error toast, but opens no dialog 2 and leaves
 * trackInfoTask and pendingTrack set.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class Audio203083_TrackInfoErrorRunnable implements Runnable {
    final Audio203083 owner;

    Audio203083_TrackInfoErrorRunnable(Audio203083 audio203083) {
        this.owner = audio203083;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
