package com.privinor.allmrbigsongs;

final class Audio203083_TrackInfoCallback implements TrackInfoListener {
    final Audio203083 val$audio;
    final AudioItem val$item;

    Audio203083_TrackInfoCallback(Audio203083 audio203083, AudioItem audioItem) {
        this.val$audio = audio203083;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.val$audio.removeDialog(3);
        this.val$audio.trackInfoTask = null;
        this.val$audio.pendingTrack = null;
        this.val$audio.trackInfoTitle = this.val$item.title;
        // A null track leaves empty strings, never null, in the artist, album and year fields. The
        // title and description always come from the item.
        if (track != null) {
            this.val$audio.trackInfoArtist = track.artist;
            this.val$audio.trackInfoAlbum = track.album;
            this.val$audio.trackInfoYear = track.year;
        } else {
            this.val$audio.trackInfoArtist = "";
            this.val$audio.trackInfoAlbum = "";
            this.val$audio.trackInfoYear = "";
        }
        this.val$audio.trackInfoShoutcast = "";
        this.val$audio.trackInfoDescription = this.val$item.description;
        this.val$audio.trackInfoScrollY = 0;
        this.val$audio.showingTrackInfo = true;
        this.val$audio.showDialog(2);
    }
}
