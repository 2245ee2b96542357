/*
 * Takes a TrackInfo result for one AudioItem and writes it into the owning Radio191004 screen's
 * track-info fields. It then refreshes the views, resets the playback buttons and shows dialog 2.
 */
package com.mivorio.dev622020.app682037;

final class Radio191004TrackInfoListener implements TrackInfoListener {

	final Radio191004 owner;
	final AudioItem item;

	Radio191004TrackInfoListener(Radio191004 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopRefreshSpin();
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year. The title and description still come from the
		// item, and the Shoutcast field is always cleared.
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
