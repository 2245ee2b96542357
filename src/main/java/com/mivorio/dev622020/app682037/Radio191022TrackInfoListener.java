/*
 * Receives the tag result of an AssetInfoTask or FileInfoTask that Radio191022.onPrepareDialog
 * started for one AudioItem. It writes that result, with the item's title and description, into
 * the activity's fields, then swaps dialog 3 for dialog 2. The literal ids 3 and 2 are
 * DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO.
 */
package com.mivorio.dev622020.app682037;

final class Radio191022TrackInfoListener implements TrackInfoListener
{
	final Radio191022 radio;
	final AudioItem audioItem;

	Radio191022TrackInfoListener(Radio191022 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
		// Drops the pending item and task, so a later save stores no fetch to restart.
		this.radio.clearTrackInfo();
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
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		// The old dialog 2 is removed just before showing, so showDialog builds it from a fresh
		// layout.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
