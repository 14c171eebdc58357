package com.privinor.allmrbigsongs;

/**
 * Shows the track-info dialog of {@link Audio203059} with only the item's title and description,
 * when the asset could not be opened to read its tags.
 */
final class Audio203059_ShowTrackInfoRunnable implements Runnable {

    final Audio203059 owner;
    final AudioItem item;

    Audio203059_ShowTrackInfoRunnable(Audio203059 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.task = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
