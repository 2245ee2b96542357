/*
 * Fallback for Radio191009 that shows dialog 2 from the AudioItem alone. The end field values
 * match Radio191009TrackInfoListener with a null result, but the call order differs.
 */
package com.mivorio.dev622020.app682037;

		final class Radio191009TrackInfoRunnable implements Runnable {

		final AudioItem item;
		final Radio191009 radio;

		Radio191009TrackInfoRunnable(Radio191009 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same dialog swap, with no lookup result: only title and description come from the
			// item. prepareTrackInfo runs before the fields are set.
			radio.removeDialog(3);
			radio.clearTrackInfoDialog();
			radio.prepareTrackInfo();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// As in the listener, the views are refreshed only once all six fields hold their new
			// values.
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}

	}
