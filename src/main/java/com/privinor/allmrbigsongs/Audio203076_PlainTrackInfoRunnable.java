/*
 * Shows track info for an item from its own title and description alone, clearing the outer
 * object's artist, album, year and shoutcast fields. It drops the pending task state, removes
 * dialog 3 and then shows dialog 2.
 */
package com.privinor.allmrbigsongs;

final class Audio203076_PlainTrackInfoRunnable implements java.lang.Runnable {
    final Audio203076 outer;
    final AudioItem item;

    Audio203076_PlainTrackInfoRunnable(final Audio203076 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
