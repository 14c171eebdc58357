/*
 * Fills the owner's track-info fields from an AudioItem alone, with title and description from the
 * item and artist, album, year and shoutcast set blank, then removes dialog 3 and shows dialog 2.
 */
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
        // Same as the loaded-info path but with no fetched details.
        owner.removeDialog(3);
        // Both are cleared so no pending fetch state is left pointing at this item.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        // Raised only after all fields are assigned.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
