/*
 * Forwards a fetched StreamMetadata result, together with its item, to the owner's showTrackInfo.
 */
package com.privinor.allmrbigsongs;

final class TrackLoadCallback
  implements MetadataFetchTask.ResultCallback
{
  final Audio203078 owner;
  final AudioItem item;

  TrackLoadCallback(Audio203078 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata audioData)
  {
    this.owner.showTrackInfo(this.item, audioData);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 fall through to store the message. Every other code returns and leaves
    // lastErrorHtml unchanged.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastErrorHtml = message;
  }
}
