/*
 * Runnable that sets the owning Radio191005 screen's track-info fields from the AudioItem only,
 * with artist, album, year and the Shoutcast field empty. It then hides the refresh action,
 * updates the views and shows dialog 2.
 */
package com.mivorio.dev622020.app682037;

final class Radio191005TrackInfoRunnable implements Runnable {
	
	final Radio191005 owner;
	final AudioItem item;

	Radio191005TrackInfoRunnable(Radio191005 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.resetPlaybackButtons();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
