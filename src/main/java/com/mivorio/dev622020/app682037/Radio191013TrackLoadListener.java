/*
 * Forwards one ShoutcastInfoTask outcome to Radio191013 for the AudioItem fixed at construction.
 * This class writes lastErrorHtml rather than lastBadHtml, and it stores only the url argument.
 */
package com.mivorio.dev622020.app682037;

final class Radio191013TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
	final Radio191013 radio;
	final AudioItem item;

	Radio191013TrackLoadListener(Radio191013 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult input) {
		this.radio.showTrackInfo(this.item, input);
	}

	@Override
	 public final void onError(String url, int error) {
	  switch (error) {
	  // Only codes -3 and -1 keep the error text. All other codes are ignored.
	  case -3:
	  case -1:
	   // A later matching error overwrites the stored value, and nothing here resets it.
	   radio.lastErrorHtml = url;
	   break;
	  default:
	   break;
	  }
	 }

}
