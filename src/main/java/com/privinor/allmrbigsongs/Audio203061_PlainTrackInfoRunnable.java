/*
 * Resets the owner's track-info state from one AudioItem and reopens dialog 2. run drops dialog 3
 * and the pending task and item, then blanks the tag fields and sets showingTrackInfo before
 * showDialog(2).
 */
package com.privinor.allmrbigsongs;

/**
 * Fallback that shows dialog 2 with only title and description.
 */
final class Audio203061_PlainTrackInfoRunnable implements Runnable
{
	final Audio203061 owner;
	final AudioItem			item;

	Audio203061_PlainTrackInfoRunnable(final Audio203061 audio203061, final AudioItem audioItem)
	{
		this.owner = audio203061;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Clearing both the task and the pending item leaves no fetch marked as running.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
