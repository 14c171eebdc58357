/*
 * When run, removes dialog 3 from the given Audio203082, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio203082 audio203082;

	TrackInfoErrorRunnable(Audio203082 audio203082) {
		this.audio203082 = audio203082;
	}

	@Override
	public final void run() {
		audio203082.removeDialog(3);
		Toast.makeText(audio203082, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
