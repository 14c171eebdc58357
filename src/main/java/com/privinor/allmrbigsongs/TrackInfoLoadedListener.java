/*
 * When track info loads, removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, copies
 * the track's title and description and the loaded artist, album and year into the Audio203082
 * track-info fields, and shows dialog 2.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio203082 audio203082;
	private final AudioItem track;

	TrackInfoLoadedListener(Audio203082 audio203082,
			final AudioItem track) {
		this.audio203082 = audio203082;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio203082.removeDialog(3);
		audio203082.trackInfoTask = null;
		audio203082.pendingTrackInfoItem = null;

		audio203082.trackInfoTitle = track.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {

			audio203082.trackInfoArtist = trackInfo.artist;
			audio203082.trackInfoAlbum = trackInfo.album;
			audio203082.trackInfoYear = trackInfo.year;
		} else {
			audio203082.trackInfoArtist = "";
			audio203082.trackInfoAlbum = "";
			audio203082.trackInfoYear = "";
		}
		audio203082.trackInfoShoutcast = "";
		audio203082.trackInfoDescription = track.description;
		// The dialog opens scrolled to the top.
		audio203082.trackInfoScrollY = 0;

		audio203082.showingTrackInfo = true;
		audio203082.showDialog(2);
	}
}
