/*
 * Shows dialog 2 for an AudioItem without any lookup. Only the title and description are set, and
 * artist, album, year and Shoutcast are left blank.
 */
package com.mivorio.dev622020.app682037;

final class Radio191003TrackInfoRunnable implements Runnable {

    final Radio191003 radio;
    final AudioItem item;

	Radio191003TrackInfoRunnable(Radio191003 radio191003, AudioItem audioitem) {
        radio = radio191003;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the item's title and description. Unlike the lookup
        // callback, the dialog is prepared before the fields are filled.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // As in the lookup callback, the flag is set before showDialog, so it is already true when
        // dialog 2 appears.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
