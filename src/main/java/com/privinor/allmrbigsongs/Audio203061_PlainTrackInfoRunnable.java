package com.privinor.allmrbigsongs;

/**
 * Fallback that shows dialog 2 with only title and description.
 */
final class Audio203061_PlainTrackInfoRunnable implements Runnable
{
	final Audio203061 this$0;
	final AudioItem			item;

	Audio203061_PlainTrackInfoRunnable(final Audio203061 audio203061, final AudioItem audioItem)
	{
		this.this$0 = audio203061;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
