/*
 * A Runnable that clears the owner's pending track-info request, closes dialog 3 and opens dialog
 * 2 with the item's title and description. The artist, album, year and shoutcast fields are left
 * empty and the scroll position is reset to the top.
 */
package com.privinor.allmrbigsongs;

final class Audio203080_PlainTrackInfoRunnable implements Runnable {
    Audio203080_PlainTrackInfoRunnable(Audio203080 parent, AudioItem audioItem) {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio203080 owner;
    private final AudioItem item;
}
