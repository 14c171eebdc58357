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
        owner.dismissHelpView();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty instead of null.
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
        // Runs after every field is set, so all of them are normalized before the flag is raised
        // and dialog 2 is shown.
        owner.normalizeTrackInfo();

        owner.showingTrackInfo = true;
        owner.updateBookmarkButton();

        owner.showDialog(2);
    }
}
