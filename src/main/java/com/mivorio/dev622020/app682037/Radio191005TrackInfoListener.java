/*
 * Takes a TrackInfo result for one AudioItem and copies it into the owning Radio191005 screen's
 * track-info fields. It hides the refresh action, updates the views, resets the playback buttons
 * and shows dialog 2.
 */
package com.mivorio.dev622020.app682037;

final class Radio191005TrackInfoListener implements TrackInfoListener {

	final Radio191005 owner;
	final AudioItem item;

	Radio191005TrackInfoListener(Radio191005 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year, while the title and description come
		// from the item either way.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetPlaybackButtons();
		owner.showDialog(2);
	}

}
