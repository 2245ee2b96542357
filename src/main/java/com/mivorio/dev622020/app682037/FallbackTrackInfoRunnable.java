/*
 * Copies only the audio item's title and description into the radio's track-info fields, blanking
 * artist, album, year and shoutcast, then refreshes the views and shows a dialog.
 */
package com.mivorio.dev622020.app682037;

final class FallbackTrackInfoRunnable implements Runnable {

    final Radio191017 radio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Radio191017 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.updateTrackMenu();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackViews();
        // The flag is set only once the views already hold the new values, just before the dialog
        // opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
