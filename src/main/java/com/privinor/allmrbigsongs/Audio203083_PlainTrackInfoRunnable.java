/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone (artist, album, year
 * and shoutcast set to empty strings), clears the pending task and track, removes dialog 3 and
 * shows dialog 2.
 */
package com.privinor.allmrbigsongs;

final class Audio203083_PlainTrackInfoRunnable implements Runnable {
    final Audio203083 owner;
    final AudioItem item;

    Audio203083_PlainTrackInfoRunnable(Audio203083 audio203083, AudioItem audioItem) {
        this.owner = audio203083;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset to 0 so a scroll offset left from an earlier track does not carry over.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
