package com.privinor.allmrbigsongs;

final class Audio203076$17 implements TrackInfoListener {
    final Audio203076 outer;
    final AudioItem item;

    Audio203076$17(final Audio203076 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        outer.removeDialog(3);
        Audio203076.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null track leaves artist, album and year as empty strings, never null. The Shoutcast
        // field is always cleared, and showingTrackInfo is set before dialog 2 is shown.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio203076.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio203076.access$5300(outer);
        outer.showDialog(2);
    }
}
