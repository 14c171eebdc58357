/*
 * Passes fetched stream metadata to the owner's showTrackInfo; on error codes -3 and -1 it keeps
 * the message in lastBadHtml, and any other code is ignored.
 */
package com.privinor.allmrbigsongs;

final class Audio203060_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
	Audio203060_StreamInfoCallback(Audio203060 audio203060, AudioItem audioItem) {
		owner = audio203060;
		item = audioItem;
	}

	final Audio203060 owner;
	final AudioItem item;
	
	@Override
	public final void onResult(StreamMetadata audioData) {
		owner.showTrackInfo(item, audioData);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
