package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class Audio203083_TrackInfoErrorRunnable implements Runnable {
    final Audio203083 val$audio;

    Audio203083_TrackInfoErrorRunnable(Audio203083 audio203083) {
        this.val$audio = audio203083;
    }

    @Override
    public final void run() {
        this.val$audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.val$audio, R.string.unable_to_get_track_info, 1).show();
    }
}
