package com.privinor.allmrbigsongs;

final class Audio203076$18 implements java.lang.Runnable {
    final Audio203076 outer;
    final AudioItem item;

    Audio203076$18(final Audio203076 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio203076.access$5100(outer);
        Audio203076.access$5300(outer);
        // This path has no track data. Artist, album, year and Shoutcast are cleared, and only the
        // title and description come from the item.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio203076.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
