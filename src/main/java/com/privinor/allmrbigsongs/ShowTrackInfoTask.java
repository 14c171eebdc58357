/*
 * A Runnable that shows track info for an item using only its title and description. It removes
 * dialog 3, clears the owner's pending-task references, blanks the artist, album, year and
 * shoutcast fields, resets the scroll, and shows dialog 2.
 */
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
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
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
