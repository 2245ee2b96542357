/*
 * Forwards one ShoutcastInfoTask outcome to Radio191009 for the AudioItem fixed at construction.
 * Success calls showTrackInfo.
 */
package com.mivorio.dev622020.app682037;

		final class Radio191009TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
		final AudioItem item;
		final Radio191009 radio;

		Radio191009TrackLoadListener(Radio191009 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadResult trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String url, int error) {
			// There is no default branch, so any other code, for example 0, leaves the switch with
			// no effect.
			switch (error) {
			// Only status codes -3 and -1 keep the html on the activity. Other codes leave
			// lastHtml unchanged.
			case -3:
			case -1:
				radio.lastHtml = url;
				break;
			}
		}

	}
