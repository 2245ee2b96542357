/*
 * Turns a track info lookup result into the dialog 2 display on Radio191008 for the AudioItem
 * given at construction. unregisterTrackInfoReceiver runs before any field is written.
 * registerForCallbackMessages runs only after parseTrackInfo and the showingTrackInfo flag, so the
 * two registration calls bracket the field updates.
 */
package com.mivorio.dev622020.app682037;

final class Radio191008TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio191008 radio;

    Radio191008TrackInfoListener(Radio191008 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Every field is reset before parseTrackInfo, so nothing from a previously shown track carries
     * over. A null trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.unregisterTrackInfoReceiver();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Members are copied as they are, so a null artist, album or year inside a non-null
            // trackInfo stays null rather than becoming an empty string.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.parseTrackInfo();
        // The flag is set before showDialog(2), the same order as in Radio191008TrackInfoRunnable.
        this.radio.showingTrackInfo = true;
        this.radio.registerForCallbackMessages();
        this.radio.showDialog(2);
    }
}
