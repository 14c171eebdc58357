/*
 * Passes a metadata fetch result for one AudioItem back to its Audio203061 owner, or keeps certain
 * error strings.
 */
package com.privinor.allmrbigsongs;

final class Audio203061_StreamInfoCallback implements MetadataFetchTask.ResultCallback
{
	final Audio203061 owner;
	final AudioItem			item;

	Audio203061_StreamInfoCallback(final Audio203061 audio203061, final AudioItem audioItem)
	{
		this.owner = audio203061;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final StreamMetadata audioData)
	{
		this.owner.showTrackInfo(this.item, audioData);
	}

	@Override
	public final void onError(final String s, final int n)
	{
		// Only codes -3 and -1 store the string in lastBadHtml; any other code is ignored.
		switch (n)
		{
			case -3:
			case -1:
			{
				this.owner.lastBadHtml = s;
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
