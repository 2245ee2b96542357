/*
 * Shows dialog 2 on Radio191011 for an AudioItem when no lookup result is used. The end field
 * values match the listener given null, but prepareTrackInfoDialog runs before any field is
 * written.
 */
package com.mivorio.dev622020.app682037;

final class Radio191011TrackInfoRunnable implements Runnable {
		final Radio191011 outer;
		final AudioItem audioItem;

		Radio191011TrackInfoRunnable(Radio191011 radio, AudioItem item) {
			this.outer = radio;
			this.audioItem = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			this.outer.clearTrackInfo();
			this.outer.prepareTrackInfoDialog();
			this.outer.trackInfoTitle = this.audioItem.title;
			this.outer.trackInfoYear = "";
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.audioItem.description;
			this.outer.updateTrackInfoViews();
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}
