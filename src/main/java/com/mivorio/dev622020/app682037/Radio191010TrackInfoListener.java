/*
 * Builds the dialog 2 display on Radio191010 from a lookup result and the AudioItem given at
 * construction. clearTrackInfo runs before any field is written and updateTrackInfoViews only
 * after all six are set. prepareTrackInfoDialog runs once showingTrackInfo is true, just before
 * showDialog(2).
 */
package com.mivorio.dev622020.app682037;

final class Radio191010TrackInfoListener
	implements TrackInfoListener
{
		final Radio191010 radio;
		final AudioItem item;

		Radio191010TrackInfoListener(Radio191010 radio1, AudioItem audioitem) {
				radio = radio1;
				item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
				radio.removeDialog(3);
				radio.clearTrackInfo();
				radio.trackInfoTitle = item.title;
				// With no track info, artist, album and year are reset to empty so the previous
				// track's values are not shown.
				if (trackInfo != null)
				{
						// Members are copied as they are, so a null member of a non-null trackInfo
						// stays null.
						radio.trackInfoArtist = trackInfo.artist;
						radio.trackInfoAlbum = trackInfo.album;
						radio.trackInfoYear = trackInfo.year;
				} 
				else {
						radio.trackInfoArtist = "";
						radio.trackInfoAlbum = "";
						radio.trackInfoYear = "";
				}
				// Shoutcast text is always cleared on this path.
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.updateTrackInfoViews();
				radio.showingTrackInfo = true;
				radio.prepareTrackInfoDialog();
				radio.showDialog(2);
    }
}
