/*
 * Turns a lookup result into the dialog 2 display on Radio191015 for the AudioItem given at
 * construction. hideRefresh runs before the six trackInfo fields are written and updateTrackInfo
 * once all are set. Then showingTrackInfo is set and updateControls runs before showDialog(2).
 * Radio191015TrackInfoRunnable writes the same fields, so whichever runs last decides their
 * values.
 */
package com.mivorio.dev622020.app682037;

final class Radio191015TrackInfoListener
implements TrackInfoListener {
    final AudioItem item;
    final Radio191015 radio;

    Radio191015TrackInfoListener(Radio191015 radio191015, AudioItem audioItem) {
        super();
        this.radio = radio191015;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideRefresh();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2. Artist, album and year are blanked rather than left
        // from the previous track.
        if (trackInfo != null) {
            // Copied member by member, so a null artist inside a non-null trackInfo stays null
            // rather than becoming empty.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the result.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfo();
        // showingTrackInfo is already true by the time updateControls runs.
        this.radio.showingTrackInfo = true;
        this.radio.updateControls();
        this.radio.showDialog(2);
    }
}
