/*
 * Shows dialog 2 on Radio191015 from the AudioItem alone, with every looked-up field emptied. When
 * updateControls runs here, showingTrackInfo still holds its earlier value, whereas the listener
 * calls updateControls after setting the flag to true.
 */
package com.mivorio.dev622020.app682037;

final class Radio191015TrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Radio191015 radio;

    Radio191015TrackInfoRunnable(Radio191015 radio191015, AudioItem audioItem) {
        super();
        this.radio = radio191015;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the dialog like the track-info listener does with a null result. Here, though,
        // updateControls runs before the fields are set.
        this.radio.removeDialog(3);
        this.radio.hideRefresh();
        this.radio.updateControls();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
