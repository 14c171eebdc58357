/*
 * Takes a finished track-info load and copies it into the owner's track-info fields before
 * removing dialog 3 and showing dialog 2. Title and description always come from the AudioItem.
 * Artist, album and year come from the TrackInfo, or are blank when it is null, and the shoutcast
 * text is always blank.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoDialogListener
        implements TrackInfoListener {
    final Audio203084 owner;
    final AudioItem item;

    TrackInfoDialogListener(final Audio203084 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;

        // Set only after every field above has been assigned.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
