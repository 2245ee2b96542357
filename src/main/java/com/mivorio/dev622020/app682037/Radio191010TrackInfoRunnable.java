/*
 * Shows dialog 2 on Radio191010 for an AudioItem that has no lookup result. The field values end
 * up the same as Radio191010TrackInfoListener given null. Here, though, prepareTrackInfoDialog
 * runs before the fields are written rather than after showingTrackInfo is set.
 */
package com.mivorio.dev622020.app682037;

final class Radio191010TrackInfoRunnable
	implements Runnable
{
		final Radio191010 radio;
		final AudioItem item;

		Radio191010TrackInfoRunnable(Radio191010 radio1, AudioItem audioitem) {
				radio = radio1;
				item = audioitem;
		}

		@Override
		public final void run() {
				// This is the fallback used without track info. It shows only the item's title and
				// description and clears the other fields.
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
