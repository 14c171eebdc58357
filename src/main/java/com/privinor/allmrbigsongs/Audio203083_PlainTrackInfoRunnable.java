package com.privinor.allmrbigsongs;

final class Audio203083_PlainTrackInfoRunnable implements Runnable {
    final Audio203083 val$audio;
    final AudioItem val$item;

    Audio203083_PlainTrackInfoRunnable(Audio203083 audio203083, AudioItem audioItem) {
        this.val$audio = audio203083;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track in the listener: only the item's title and description are
        // kept. The fields are set before dialog 2 is shown.
        this.val$audio.removeDialog(3);
        this.val$audio.trackInfoTask = null;
        this.val$audio.pendingTrack = null;
        this.val$audio.trackInfoTitle = this.val$item.title;
        this.val$audio.trackInfoArtist = "";
        this.val$audio.trackInfoAlbum = "";
        this.val$audio.trackInfoYear = "";
        this.val$audio.trackInfoShoutcast = "";
        this.val$audio.trackInfoDescription = this.val$item.description;
        this.val$audio.trackInfoScrollY = 0;
        this.val$audio.showingTrackInfo = true;
        this.val$audio.showDialog(2);
    }
}
