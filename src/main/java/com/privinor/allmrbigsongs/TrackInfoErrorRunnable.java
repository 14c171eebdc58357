package com.privinor.allmrbigsongs;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows an error when track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Activity owner;

    TrackInfoErrorRunnable( final Activity parent )
    {
        this.owner = parent;
    }

    @Override
    public final void run()
    {
        // Dialog 3 shows the loading progress.
        this.owner.removeDialog( 3 );

        // Only the progress dialog is dismissed; the track info dialog is not shown.
        Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
