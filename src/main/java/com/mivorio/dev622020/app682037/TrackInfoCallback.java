/*
 * Fills the radio's track-info fields once a lookup for one audio item returns: artist, album and
 * year come from the result, and the title and description always come from the item.
 */
package com.mivorio.dev622020.app682037;

final class TrackInfoCallback implements TrackInfoListener {

    final Radio191017 radio;
    final AudioItem item;

    TrackInfoCallback(Radio191017 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        // A null result leaves these fields empty rather than keeping values from an earlier
        // track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        // Here the menu is refreshed after showingTrackInfo is set, whereas
        // FallbackTrackInfoRunnable refreshes it first.
        radio.updateTrackMenu();
        radio.showDialog(2);
    }
}
