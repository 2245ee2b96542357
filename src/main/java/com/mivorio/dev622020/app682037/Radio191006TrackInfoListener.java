/*
 * Receives a TrackInfo lookup result for an item and shows it in dialog 2 after closing dialog 3.
 * Title and description come from the item, while artist, album and year come from the result.
 */
package com.mivorio.dev622020.app682037;

final class Radio191006TrackInfoListener implements TrackInfoListener {
  final AudioItem item;
  final Radio191006 radio;

  Radio191006TrackInfoListener(Radio191006 arg1, AudioItem arg2) {
    super();
    this.radio = arg1;
    this.item = arg2;
  }

  @Override
  public final void onTrackInfo( TrackInfo result) {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (result != null) {
      this.radio.trackInfoArtist = result.artist;
      this.radio.trackInfoAlbum = result.album;
      this.radio.trackInfoYear = result.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always blanked here, whatever the result.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoView();
    this.radio.showDialog(2);
  }
}
