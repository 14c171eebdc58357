package com.privinor.allmrbigsongs;

/**
 * Receives the tags read from an asset or a file for the track-info dialog of {@link Audio203059}:
 * closes the progress dialog and shows the info dialog with the item's title and description and
 * the artist, album and year read (blank when nothing was read).
 */
final class Audio203059_TagInfoListener implements TrackInfoListener {

    final Audio203059 owner;
    final AudioItem item;

    Audio203059_TagInfoListener(Audio203059 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.task = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
