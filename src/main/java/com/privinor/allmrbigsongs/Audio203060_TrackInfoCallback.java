/*
 * Fills the owner's track info fields once a lookup completes: artist, album and year come from
 * trackInfo, or are blank when it is null, and the title and description come from the audio item;
 * then dialog 3 is removed and dialog 2 is shown.
 */
package com.privinor.allmrbigsongs;

final class Audio203060_TrackInfoCallback implements TrackInfoListener {
	Audio203060_TrackInfoCallback(Audio203060 audio203060, AudioItem audioItem) {
		owner = audio203060;
		item = audioItem;
	}

	final Audio203060 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
