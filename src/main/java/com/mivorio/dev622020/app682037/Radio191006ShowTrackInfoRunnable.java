/*
 * Closes dialog 3 and opens track-info dialog 2 for an item, filling title and description from
 * the item and blanking the artist, album, year and shoutcast fields.
 */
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
    this.radio.stopRefreshAnimation();
    this.radio.prepareTrackInfoView();
    // The fields are set before updateTrackInfoViews, so the views show these values.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
