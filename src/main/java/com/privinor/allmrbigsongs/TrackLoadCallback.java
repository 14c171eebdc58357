package com.privinor.allmrbigsongs;

final class TrackLoadCallback
  implements ItemCallbacks.AudioLoadCallback
{
  final Audio203078 owner;
  final AudioItem item;

  TrackLoadCallback(Audio203078 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(AudioData audioData)
  {
    Audio203078.access$3100(this.owner, this.item, audioData);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in lastErrorHtml. Every other code is ignored.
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
