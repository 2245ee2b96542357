/*
 * Replaces dialog 3 with dialog 2 on Radio191007 for one AudioItem that has no lookup result.
 * clearTrackInfo and prepareTrackInfoDialog both run before any field is written.
 * updateTrackInfoViews runs only after all six fields are set, and showingTrackInfo becomes true
 * just before showDialog(2).
 */
package com.mivorio.dev622020.app682037;

final class Radio191007TrackInfoRunnable implements Runnable {
	final Radio191007 radio;
	final AudioItem item;

	Radio191007TrackInfoRunnable(Radio191007 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as the track info listener, with artist, album and year always blank.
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
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
