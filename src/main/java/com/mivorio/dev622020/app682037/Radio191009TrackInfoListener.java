/*
 * Turns a track info lookup result into the dialog 2 display on Radio191009 for the AudioItem
 * given at construction. clearTrackInfoDialog runs before the six fields are written and
 * refreshTrackInfoViews after them. prepareTrackInfo comes last, right before showDialog(2).
 */
package com.mivorio.dev622020.app682037;

		final class Radio191009TrackInfoListener implements TrackInfoListener {

		final AudioItem item;
		final Radio191009 radio;

		Radio191009TrackInfoListener(Radio191009 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year.
			// Title and description always come from the item.
			radio.removeDialog(3);
			radio.clearTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				// Members are copied unchanged, so a null artist, album or year inside a non-null
				// trackInfo stays null.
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
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfo();
			radio.showDialog(2);
		}
	}
