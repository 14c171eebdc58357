/*
 * When loading finishes, this fills the owner's track-info fields and shows dialog 2, following
 * the same steps as ShowTrackInfoTask. The difference is that artist, album and year come from the
 * loaded TrackInfo when one is given.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoLoadListener
  implements TrackInfoListener
{
  final Audio203078 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audio203078 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result falls back to blank fields, so the dialog still opens with the item's title
    // and description.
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
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
