package com.privinor.allmrbigsongs;

final class PlainTrackInfoRunnable
        implements Runnable {

    final Audio203084 owner;
    final AudioItem item;

    PlainTrackInfoRunnable(final Audio203084 main,
                           final AudioItem audioItem) {
        owner = main;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the loaded-info path but with no fetched details. The bookmark button is updated
        // here before showingTrackInfo becomes true.
        owner.removeDialog(3);
        owner.dismissHelpView();
        owner.updateBookmarkButton();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.normalizeTrackInfo();

        // Raised only after all fields are assigned and normalized.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
