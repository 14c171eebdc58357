/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the context.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class Audio203060_TrackInfoErrorRunnable implements Runnable {
	private final Audio203060 owner;
	
	Audio203060_TrackInfoErrorRunnable(Audio203060 audio203060) {
		super();
		owner = audio203060;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
