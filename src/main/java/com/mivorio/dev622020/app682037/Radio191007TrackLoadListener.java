/*
 * Callback pair for one ShoutcastInfoTask request, tied to a Radio191007 and an AudioItem at
 * construction. Its only effects are the showTrackInfo call and the lastBadHtml write; it holds no
 * state beyond the two references.
 */
package com.mivorio.dev622020.app682037;

final class Radio191007TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
	final Radio191007 radio;
	final AudioItem item;

	Radio191007TrackLoadListener(Radio191007 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// Hands the result to the radio together with the item this listener was created for.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 keep the html in lastBadHtml; every other code is ignored.
		switch (error) {
		case -3:
		case -1:
			// A later error with either code overwrites the stored value, and nothing here clears
			// it.
			radio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
