package com.privinor.allmrbigsongs;

final class ShowTrackInfoTask
  implements Runnable
{
  final Audio203078 owner;
  final AudioItem item;

  ShowTrackInfoTask(Audio203078 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio203078.access$5100(this.owner);
    Audio203078.access$5300(this.owner);
    // Only the item's own title and description are shown. The other fields are cleared so details
    // from an earlier track do not carry into dialog 2.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio203078.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
