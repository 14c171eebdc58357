/*
 * Receives a finished track info lookup and fills the outer object's track info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, while artist, album and
 * year come from the result.
 */
package com.privinor.allmrbigsongs;

final class Audio203076_TrackInfoCallback implements TrackInfoListener {
    final Audio203076 outer;
    final AudioItem item;

    Audio203076_TrackInfoCallback(final Audio203076 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo track) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves these empty, the same as the plain runnable.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is cleared whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
