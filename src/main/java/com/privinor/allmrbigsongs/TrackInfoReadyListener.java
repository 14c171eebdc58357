/*
 * Receives the result of a track-info load and shows the info dialog. onTrackInfoLoaded removes
 * dialog 3, clears the pending task and item, and fills the app's track fields. The title and
 * description always come from the item, and the artist, album and year come from the loaded
 * TrackInfo. It then resets the scroll position and shows dialog 2.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoReadyListener
implements TrackInfoListener
    {
// ます..fields
    final Audio203085  audio;  // ..the app
    final AudioItem  item;  // ..the audio item to load
    
    ;
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..ctor methods
    TrackInfoReadyListener(Audio203085 audio_,AudioItem item_)
        {
        super();
        
        audio = audio_;
        item = item_;
        }  // TrackInfoReadyListener.ctor ##end##

    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..TrackInfoListener overrides
    
        public final void  onTrackInfoLoaded(TrackInfo trackInfo)
            {
            audio.removeDialog(3);

            // Clearing these marks that the request has finished.
            audio.currentTask = null;
            audio.pendingTrackItem = null;
            
            audio.trackInfoTitle = item.title;
            
            // A null result still shows the dialog, with the artist, album and year left blank,
            // just as EmptyTrackInfoRunnable does.
            if (trackInfo != null)
                {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
                }
            else
                {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                }
            // The shoutcast field is blanked on both paths.
            audio.trackInfoShoutcast = "";
            
            audio.trackInfoDescription = item.description;
            
            audio.trackInfoScrollY = 0;
                
            audio.showingTrackInfo = true;

            // Called last, after every field it reads has been filled in.
            audio.showDialog(2);
            }  // TrackInfoReadyListener.onTrackInfoLoaded(TrackInfo) ##end##
            
    ///////////////////////////////////////////////////////////////////////////
    }  // final class TrackInfoReadyListener definition ##end##
