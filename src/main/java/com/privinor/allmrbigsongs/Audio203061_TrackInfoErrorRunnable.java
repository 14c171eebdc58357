package com.privinor.allmrbigsongs;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user that track info is unavailable.
 */
final class Audio203061_TrackInfoErrorRunnable implements Runnable
{
	final Audio203061 this$0;

	Audio203061_TrackInfoErrorRunnable(final Audio203061 audio203061)
	{
		this.this$0 = audio203061;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
