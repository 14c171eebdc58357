/*
 * Fills the owner's track info fields from the audio item alone, leaving artist, album, year and
 * shoutcast text blank, then removes dialog 3 and shows dialog 2 with scrolling reset to the top.
 */
package com.privinor.allmrbigsongs;

final class Audio203060_PlainTrackInfoRunnable implements Runnable {
	Audio203060_PlainTrackInfoRunnable(Audio203060 audio203060, AudioItem audioItem) {
		owner = audio203060;
		item = audioItem;
	}

	final Audio203060 owner;
	final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Clearing the task and item fields marks the pending lookup as finished.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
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
}
