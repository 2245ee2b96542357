package com.mivorio.dev622020.app682037;

final class Radio191011$16 implements TrackInfoListener {
		final Radio191011 outer;
		final AudioItem audioItem;

		Radio191011$16(Radio191011 radio, AudioItem item) {
			this.outer = radio;
			this.audioItem = item;
		}

		/**
		 * The fields are cleared when trackInfo is null. trackInfoReady is set before the track
		 * info is shown, and dialog 3 is removed first.
		 */
		@Override
		public final void onFinish(TrackInfo trackInfo) {
			this.outer.removeDialog(3);
			Radio191011.access$5000(this.outer);
			this.outer.infoItemTitle = this.audioItem.title;
			if (trackInfo != null) {
				this.outer.infoTitle = trackInfo.title;
				this.outer.infoArtist = trackInfo.artist;
				this.outer.infoAlbum = trackInfo.album;
			} else {
				this.outer.infoTitle = "";
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
			}
			this.outer.infoComment = "";
			this.outer.infoItemDescription = this.audioItem.description;
			Radio191011.access$4800(this.outer);
			this.outer.trackInfoReady = true;
			Radio191011.access$5200(this.outer);
			this.outer.showDialog(2);
		}
	}
