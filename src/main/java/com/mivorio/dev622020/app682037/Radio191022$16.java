package com.mivorio.dev622020.app682037;

final class Radio191022$16 implements TrackInfoListener
{
	final Radio191022 radio;
	final AudioItem audioItem;

	Radio191022$16(Radio191022 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio191022.access$5000(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio191022.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		Radio191022.access$5200(this.radio);
		this.radio.showDialog(2);
	}
}
