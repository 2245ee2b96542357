package com.mivorio.dev622020.app682037;

final class Radio191010$16
	implements TrackInfoListener
{
		final Radio191010 radio;
		final AudioItem item;

		Radio191010$16(Radio191010 radio1, AudioItem audioitem) {
				radio = radio1;
				item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
				radio.removeDialog(3);
				Radio191010.access$5000(radio);
				radio.trackInfoTitle = item.title;
				// With no track info, artist, album and year are reset to empty so the previous
				// track's values are not shown.
				if (trackInfo != null)
				{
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
				Radio191010.access$4800(radio);
				radio.showingTrackInfo = true;
				Radio191010.access$5200(radio);
				radio.showDialog(2);
    }
}
