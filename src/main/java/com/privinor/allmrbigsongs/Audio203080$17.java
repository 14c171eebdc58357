package com.privinor.allmrbigsongs;

/**
 * Fills the owner's track-info fields for one item before building the views and showing dialog 2.
 */
final class Audio203080$17 implements TrackInfoListener {
    Audio203080$17(Audio203080 parent, AudioItem audioItem) {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.lastTrackInfoTitle = item.title;

        // With no track info, artist, album and year are cleared so that values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            owner.lastTrackInfoArtist = trackInfo.artist;
            owner.lastTrackInfoAlbum = trackInfo.album;
            owner.lastTrackInfoYear = trackInfo.year;
        }
        else {
            owner.lastTrackInfoArtist = "";
            owner.lastTrackInfoAlbum = "";
            owner.lastTrackInfoYear = "";
        }

        // Always cleared on this path.
        owner.lastTrackInfoShoutcast = "";
        owner.lastTrackInfoDescription = item.description;
        owner.setupTrackInfoViews();
        owner.isShowingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
    }

    private final Audio203080 owner;
    private final AudioItem item;
}
