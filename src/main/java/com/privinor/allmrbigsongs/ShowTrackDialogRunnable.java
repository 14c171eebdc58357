package com.privinor.allmrbigsongs;

/**
 * Shows the track info dialog with only the item's title and description, all other fields blank.
 */
final class ShowTrackDialogRunnable implements Runnable
{
    final Audio203081 owner;
    final AudioItem item;

    ShowTrackDialogRunnable( final Audio203081 parent, final AudioItem audioItem )
    {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 shows the loading progress, dialog 2 the track info.
        this.owner.removeDialog( 3 );
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
