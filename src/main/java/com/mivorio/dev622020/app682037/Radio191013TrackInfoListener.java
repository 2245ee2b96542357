/*
 * Builds dialog 2 on Radio191013 from a lookup result and the AudioItem given at construction,
 * replacing dialog 3. Fields are written after clearTrackInfo, and updateTrackInfoViews runs once
 * all six are set. prepareTrackInfoDialog follows the showingTrackInfo assignment.
 */
package com.mivorio.dev622020.app682037;

final class Radio191013TrackInfoListener implements TrackInfoListener {
	final Radio191013 radio;
	final AudioItem item;

	Radio191013TrackInfoListener(Radio191013 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		this.radio.clearTrackInfo();

		this.radio.trackInfoTitle = this.item.title;

		// Null info still shows the dialog, with an empty artist, album and year. The title and
		// description always come from the item.
		if (info != null) {
			// Members are copied unchanged, so a null album inside a non-null info stays null.
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// Shoutcast is emptied whether or not info was null.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);		
	}

}
