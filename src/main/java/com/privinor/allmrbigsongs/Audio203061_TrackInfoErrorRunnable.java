/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class Audio203061_TrackInfoErrorRunnable implements Runnable
{
	final Audio203061 owner;

	Audio203061_TrackInfoErrorRunnable(final Audio203061 audio203061)
	{
		this.owner = audio203061;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
