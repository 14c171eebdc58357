/*
 * Shows the track-info dialog for an item that has no fetched metadata. run() takes the title and
 * description from the item, blanks the artist, album, year and shoutcast fields, resets the
 * scroll position, and then swaps dialog 3 for dialog 2.
 */
package com.privinor.allmrbigsongs;

final class EmptyTrackInfoRunnable
implements Runnable
    {
// ます..fields
    final Audio203085  audio;  // ..the app
    /**
     * The item supplies the title and description shown in the dialog.
     */
    final AudioItem  item;  // ..the audio item to load
    
    ;
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..ctor methods
    EmptyTrackInfoRunnable(Audio203085 audio_,AudioItem item_)
        {
        super();
        
        audio = audio_;
        item = item_;
        }  // EmptyTrackInfoRunnable.ctor ##end##

    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..Runnable overrides
    
        public final void  run()
            {
            // Dialog 3 is removed before the track fields are filled in and dialog 2 is shown.
            audio.removeDialog(3);

            // Clearing these marks that no track-info request is pending any longer.
            audio.currentTask = null;
            audio.pendingTrackItem = null;
        
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            
            // Each new track starts at the top of the info text.
            audio.trackInfoScrollY = 0;
            
            audio.showingTrackInfo = true;
            
            // Called last, after every field it reads has been filled in.
            audio.showDialog(2);
            }  // EmptyTrackInfoRunnable.run() ##end##
            
    ///////////////////////////////////////////////////////////////////////////
    }  // final class EmptyTrackInfoRunnable definition ##end##
