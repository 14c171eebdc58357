/*
 * A listener that, once track info arrives, closes dialog 3, clears the owner's pending request
 * and opens dialog 2. The dialog shows the item's title and description together with the artist,
 * album and year from the result.
 */
package com.privinor.allmrbigsongs;

final class Audio203080_TrackInfoCallback implements TrackInfoListener {
    Audio203080_TrackInfoCallback(Audio203080 parent, AudioItem audioItem) {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio203080 owner;
    private final AudioItem item;
}
