/*
 * Listener for one AudioItem's track-info lookup: on result it removes dialog 3, clears the
 * owner's pending task and track, takes title and description from the item and artist, album and
 * year from the result, then shows dialog 2.
 */
package com.privinor.allmrbigsongs;

final class Audio203083_TrackInfoCallback implements TrackInfoListener {
    final Audio203083 owner;
    final AudioItem item;

    Audio203083_TrackInfoCallback(Audio203083 audio203083, AudioItem audioItem) {
        this.owner = audio203083;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result falls back to empty strings, matching the plain runnable's fields.
        if (track != null) {
            this.owner.trackInfoArtist = track.artist;
            this.owner.trackInfoAlbum = track.album;
            this.owner.trackInfoYear = track.year;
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
