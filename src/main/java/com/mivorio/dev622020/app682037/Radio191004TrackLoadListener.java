/*
 * A successful load goes to the screen's showTrackInfo together with this listener's item, while
 * some failures record their HTML on the screen.
 */
package com.mivorio.dev622020.app682037;

/**
 * Bridges ShoutcastInfoTask callbacks to one Radio191004 screen for a single AudioItem.
 */
final class Radio191004TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {

	final Radio191004 owner;
	final AudioItem item;

	Radio191004TrackLoadListener(Radio191004 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, int error) {
		// Only error codes -3 and -1 store the returned HTML in lastBadHtml. Every other code is
		// ignored and leaves the previous value in place.
		switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
