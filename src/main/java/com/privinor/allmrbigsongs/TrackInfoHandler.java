package com.privinor.allmrbigsongs;

/**
 * A handler that receives callback notifications when track info is loaded.
 */
final class TrackInfoHandler implements TrackInfoListener
{
    final Audio203081 owner;
    final AudioItem item;

    TrackInfoHandler( final Audio203081 parent, final AudioItem audioItem )
    {
        this.owner = parent;
        this.item = audioItem;
    }

    /**
     * Receives notification of the track info load succeeding or failing.
     *
     * @param trackInfo A {@link com.privinor.allmrbigsongs.TrackInfo} object containing the
     * actual track information, or null if the load failed.
     */
    @Override
    public final void onTrackInfoLoaded( final TrackInfo trackInfo )
    {
        // Dialog 3 shows the loading progress, dialog 2 the track info.
        this.owner.removeDialog( 3 );

        // Runs on both success and failure, before the fields are filled.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;

        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog with artist, album and year blank. Title and
        // description always come from the item.
        if ( null != trackInfo )
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // The dialog opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
