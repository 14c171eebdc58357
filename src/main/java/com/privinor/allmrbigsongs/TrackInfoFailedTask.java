/*
 * A Runnable that removes dialog 3 from the owner and shows a long toast saying the track info
 * could not be fetched.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class TrackInfoFailedTask
  implements Runnable
{
  final Audio203078 owner;

  TrackInfoFailedTask(Audio203078 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
