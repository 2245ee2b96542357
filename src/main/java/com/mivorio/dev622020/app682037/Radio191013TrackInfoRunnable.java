/*
 * Fallback path for Radio191013 when no lookup result is available. The end field values match
 * Radio191013TrackInfoListener given null. Here, however, prepareTrackInfoDialog runs right after
 * clearTrackInfo, before any field is written, instead of after showingTrackInfo is set.
 */
package com.mivorio.dev622020.app682037;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are cleared.
 */
final class Radio191013TrackInfoRunnable implements Runnable {

	final Radio191013 radio;
	final AudioItem item;

	Radio191013TrackInfoRunnable(Radio191013 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.prepareTrackInfoDialog();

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
