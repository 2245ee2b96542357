/*
 * Takes the result of a track info lookup and fills the owner's track info fields from it, plus
 * the item's own title and description. It then closes dialog 3 and refreshes and shows dialog 2.
 */
package com.mivorio.dev622020.app682037;

// TrackInfoListener that shows the track info dialog with the retrieved info
// Thread safety: Final class, contains only final fields
final class TrackInfoDialogListener implements TrackInfoListener {
  final Radio191016 owner;
  final AudioItem item;

  TrackInfoDialogListener(Radio191016 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of kept
    // from an earlier track.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
