/*
 * Posted on Radio191022's handler when an asset cannot be opened; it swaps dialog 3 for a newly
 * built dialog 2.
 */
package com.mivorio.dev622020.app682037;

final class Radio191022TrackInfoRunnable implements Runnable
{
	final Radio191022 radio;
	final AudioItem audioItem;

	Radio191022TrackInfoRunnable(Radio191022 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// This fallback shows only the item's title and description and blanks every other track
		// field.
		this.radio.removeDialog(3);
		// Drops the pending item, so a later save stores no fetch to restart.
		this.radio.clearTrackInfo();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		this.radio.updateTrackInfoViews();
		// Set before showDialog(2), since onPrepareDialog fills the views only while it is true.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
