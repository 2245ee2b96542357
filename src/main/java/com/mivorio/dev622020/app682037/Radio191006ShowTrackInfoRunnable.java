package com.mivorio.dev622020.app682037;

final class Radio191006ShowTrackInfoRunnable implements Runnable {

  private final AudioItem item;
  private final Radio191006 radio;

  Radio191006ShowTrackInfoRunnable(Radio191006 activity, AudioItem item) {

    this.radio = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio191006.stopRefreshAnimation(this.radio);
    Radio191006.prepareTrackInfoView(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio191006.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
