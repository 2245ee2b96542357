/*
 * Takes a tag result for one AudioItem and writes it, with the item's own title and description,
 * into the Radio191021 activity's track-info fields. Around the writes it calls clearTrackInfo,
 * updateTrackInfoViews and prepareTrackInfoDialog, then shows dialog 2.
 */
package com.mivorio.dev622020.app682037;

/**
 * Listens for completed track info and shows the track info dialog.
 */
final class Radio191021TrackInfoListener implements TrackInfoListener {

	final Radio191021 owner;
	final AudioItem item;

	Radio191021TrackInfoListener(Radio191021 radio191021, AudioItem audioitem) {
		this.owner = radio191021;
		this.item = audioitem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
	 * year, so no value from an earlier track remains.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackinfo != null) {
			this.owner.trackInfoArtist = trackinfo.artist;
			this.owner.trackInfoAlbum = trackinfo.album;
			this.owner.trackInfoYear = trackinfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast text is cleared on every call.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Called once every field holds this item's values.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Runs after showingTrackInfo is already true and just before dialog 2 is shown.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
