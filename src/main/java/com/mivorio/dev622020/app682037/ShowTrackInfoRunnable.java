package com.mivorio.dev622020.app682037;

// Runnable that shows the track info dialog with only the item's own title and description
// Thread safety: Final class, contains only final fields
final class ShowTrackInfoRunnable implements Runnable {
  final Radio191016 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio191016 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    // Artist, album, year and the Shoutcast field are blanked. Only the title and description come
    // from the item.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
