/*
 * Lookup callback for Radio191007 that fills the track info fields for one AudioItem and opens
 * dialog 2 after closing dialog 3. The item supplies the title and description, and the lookup
 * supplies artist, album and year when it returns a result.
 */
package com.mivorio.dev622020.app682037;

final class Radio191007TrackInfoListener implements TrackInfoListener {
	final Radio191007 radio;
	final AudioItem item;

	Radio191007TrackInfoListener(Radio191007 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// With no track info, the fields are blanked so values from a previous item are not shown.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The fields and views are updated and the flag is set before the dialog is prepared and
		// shown.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
