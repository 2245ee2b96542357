/*
 * Fills the trackInfo fields of Radio191011, held as outer, from a lookup result and the AudioItem
 * given at construction, then replaces dialog 3 with dialog 2. clearTrackInfo runs before the
 * writes and updateTrackInfoViews after all six are set. prepareTrackInfoDialog runs between
 * setting showingTrackInfo and showDialog(2).
 */
package com.mivorio.dev622020.app682037;

final class Radio191011TrackInfoListener implements TrackInfoListener {
		final Radio191011 outer;
		final AudioItem audioItem;

		Radio191011TrackInfoListener(Radio191011 radio, AudioItem item) {
			this.outer = radio;
			this.audioItem = item;
		}

		/**
		 * The fields are cleared when trackInfo is null. showingTrackInfo is set before the track
		 * info is shown, and dialog 3 is removed first.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.outer.removeDialog(3);
			this.outer.clearTrackInfo();
			this.outer.trackInfoTitle = this.audioItem.title;
			if (trackInfo != null) {
				// Year is assigned before artist and album; the order of these three plain
				// assignments does not affect the result. Null members of trackInfo are kept as
				// null.
				this.outer.trackInfoYear = trackInfo.year;
				this.outer.trackInfoArtist = trackInfo.artist;
				this.outer.trackInfoAlbum = trackInfo.album;
			} else {
				this.outer.trackInfoYear = "";
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
			}
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.audioItem.description;
			this.outer.updateTrackInfoViews();
			this.outer.showingTrackInfo = true;
			this.outer.prepareTrackInfoDialog();
			this.outer.showDialog(2);
		}
	}
