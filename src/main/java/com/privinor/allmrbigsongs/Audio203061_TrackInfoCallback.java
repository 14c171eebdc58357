package com.privinor.allmrbigsongs;

/**
 * Fills the track-info fields from item and the lookup result, then shows dialog 2.
 */
final class Audio203061_TrackInfoCallback implements TrackInfoListener
{
	final Audio203061 this$0;
	final AudioItem			item;

	Audio203061_TrackInfoCallback(final Audio203061 audio203061, final AudioItem audioItem)
	{
		this.this$0 = audio203061;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// removeDialog discards the managed dialog, so a later showDialog(3) builds it afresh.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year, so no values from an earlier track
		// remain.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared for a playlist item.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
