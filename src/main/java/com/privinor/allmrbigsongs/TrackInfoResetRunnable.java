/*
 * When run, removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, fills the track-info
 * fields with only the track's title and description (artist, album, year and shoutcast left
 * empty), and shows dialog 2 scrolled to the top.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoResetRunnable implements Runnable {
	private final Audio203082 audio203082;
	private final AudioItem track;

	TrackInfoResetRunnable(Audio203082 audio203082,
			final AudioItem track) {
		this.audio203082 = audio203082;
		this.track = track;
	}

	@Override
	public final void run() {
			audio203082.removeDialog(3);
			audio203082.trackInfoTask = null;
			audio203082.pendingTrackInfoItem = null;

			audio203082.trackInfoTitle = track.title;
			audio203082.trackInfoArtist = "";
			audio203082.trackInfoAlbum = "";
			audio203082.trackInfoYear = "";
			audio203082.trackInfoShoutcast = "";
			audio203082.trackInfoDescription = track.description;
			audio203082.trackInfoScrollY = 0;

			audio203082.showingTrackInfo = true;
			audio203082.showDialog(2);
	}
}
