/*
 * Passes the outcome of a metadata fetch for one track to the Audio203082 it was built with: a
 * result shows that track's info, and an error may keep the returned text.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoAudioCallback implements MetadataFetchTask.ResultCallback {
	private final Audio203082 audio203082;
	private final AudioItem track;

	TrackInfoAudioCallback(Audio203082 audio203082,
			final AudioItem track) {
		this.audio203082 = audio203082;
		this.track = track;
	}

	@Override
	public final void onResult(final StreamMetadata metadata) {
		audio203082.showTrackInfo(track, metadata);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch(errorCode) {
		// only these error codes keep the returned text
		case -3:
		case -1:
			audio203082.lastBadHtml = html;
			break;
		// Any other code leaves lastBadHtml as it was.
		default:
			break;
		}
	}
}
