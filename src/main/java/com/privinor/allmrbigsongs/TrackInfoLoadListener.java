package com.privinor.allmrbigsongs;

final class TrackInfoLoadListener
  implements DataLoadedListener
{
  final Audio203078 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audio203078 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDataLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
    this.owner.removeDialog(3);
    Audio203078.access$5100(this.owner);
    this.owner.trackInfoTitle = this.item.title;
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
    Audio203078.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    Audio203078.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
