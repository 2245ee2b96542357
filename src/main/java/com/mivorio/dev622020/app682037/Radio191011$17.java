package com.mivorio.dev622020.app682037;

final class Radio191011$17 implements Runnable {
		final Radio191011 outer;
		final AudioItem audioItem;

		Radio191011$17(Radio191011 radio, AudioItem item) {
			this.outer = radio;
			this.audioItem = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			Radio191011.access$5000(this.outer);
			Radio191011.access$5200(this.outer);
			this.outer.infoItemTitle = this.audioItem.title;
			this.outer.infoTitle = "";
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoComment = "";
			this.outer.infoItemDescription = this.audioItem.description;
			Radio191011.access$4800(this.outer);
			this.outer.trackInfoReady = true;
			this.outer.showDialog(2);
		}
	}
