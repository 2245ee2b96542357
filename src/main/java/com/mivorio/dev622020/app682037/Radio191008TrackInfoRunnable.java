/*
 * Fallback display path for Radio191008 when no lookup result is used. It writes the same
 * trackInfo fields and showingTrackInfo flag as Radio191008TrackInfoListener, so whichever of the
 * two runs last leaves its values in them.
 */
package com.mivorio.dev622020.app682037;

/**
 * Shows dialog 2 with only the item's own title and description, and every looked-up field empty.
 */
final class Radio191008TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio191008 radio;

    Radio191008TrackInfoRunnable(Radio191008 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.unregisterTrackInfoReceiver();
        // Unlike Radio191008TrackInfoListener, callback messages are registered before the fields are filled.
        this.radio.registerForCallbackMessages();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // When parseTrackInfo is called, artist, album, year and shoutcast all hold empty strings,
        // and title and description hold the item's values.
        this.radio.parseTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
