/*
 * Forwards one ShoutcastInfoTask outcome to Radio191011 for the AudioItem captured at
 * construction. Success calls showTrackInfo.
 */
package com.mivorio.dev622020.app682037;

final class Radio191011TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
		final Radio191011 outer;
		final AudioItem audioItem;

		Radio191011TrackLoadListener(Radio191011 radio, AudioItem item) {
			this.outer = radio;
			this.audioItem = item;
		}

		@Override
		public final void onLoaded(LoadResult trackInfo) {
			this.outer.showTrackInfo(this.audioItem, trackInfo);
		}

		@Override
		public final void onError(String url, int error) {
			// Codes -3 and -1 record the path on the outer object. Every other code is ignored.
			switch (error) {
			case -3:
			case -1:
				// A later matching error replaces the stored url, and nothing here clears it.
				this.outer.lastBadHtml = url;
				break;
			default:
				break;
			}
		}
	}
