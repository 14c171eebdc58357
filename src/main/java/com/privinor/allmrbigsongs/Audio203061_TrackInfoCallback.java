/*
 * When a track-info lookup finishes, clears the owner's pending task and item, copies the item's
 * title and description and the loaded artist, album and year into owner fields, then replaces
 * dialog 3 with dialog 2.
 */
package com.privinor.allmrbigsongs;

final class Audio203061_TrackInfoCallback implements TrackInfoListener
{
	final Audio203061 owner;
	final AudioItem			item;

	Audio203061_TrackInfoCallback(final Audio203061 audio203061, final AudioItem audioItem)
	{
		this.owner = audio203061;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with blank artist, album and year, so no values
		// from an earlier track remain.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Each newly shown track starts scrolled to the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
