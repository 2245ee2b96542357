/*
 * Runnable kept with one Radio191021 activity and one AudioItem, run when only the item's own
 * title and description can be shown.
 */
package com.mivorio.dev622020.app682037;

/**
 * Shows the track info dialog without extra track details.
 */
final class Radio191021TrackInfoRunnable implements Runnable {

	final Radio191021 owner;
	final AudioItem item;

	Radio191021TrackInfoRunnable(Radio191021 radio191021, AudioItem audioitem) {
		this.owner = radio191021;
		this.item = audioitem;
	}

	/**
	 * All detail fields are blanked, so the dialog shows only the item's title and description,
	 * with nothing left over from an earlier track.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are written, while the listener path
		// calls it just before showDialog(2).
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Called only after all six fields hold this item's values.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
