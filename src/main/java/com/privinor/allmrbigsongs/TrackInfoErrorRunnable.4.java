/*
 * Removes dialog 3 from the app and shows a long toast with the unable_to_get_track_info message.
 * Unlike the success paths, it leaves currentTask and pendingTrackItem untouched and does not show
 * the track-info dialog.
 */
package com.privinor.allmrbigsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
    {
// ます..fields
    final Audio203085  audio;  // ..the app
    
    ;
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..ctor methods
    TrackInfoErrorRunnable(Audio203085 audio_)
        {
        super();
        
        audio = audio_;
        }  // TrackInfoErrorRunnable.ctor ##end##

    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..Runnable overrides
    
        public final void  run()
            {
            audio.removeDialog(3);

            // The message is passed as a string resource ID, so the toast text is looked up from
            // the app's resources.
            Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
            }  // TrackInfoErrorRunnable.run() ##end##
            
    ///////////////////////////////////////////////////////////////////////////
    }  // final class TrackInfoErrorRunnable definition ##end##
