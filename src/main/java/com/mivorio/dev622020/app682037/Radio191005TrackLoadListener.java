/*
 * A successful load reaches the screen's showTrackInfo with this listener's item, while selected
 * failures leave their HTML on the screen.
 */
package com.mivorio.dev622020.app682037;

/**
 * Bridges ShoutcastInfoTask callbacks to one Radio191005 screen for a single AudioItem.
 */
final class Radio191005TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {

	final Radio191005 owner;
	final AudioItem item;

	Radio191005TrackLoadListener(Radio191005 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, int error) {
		// Error codes -3 and -1 are the only ones that store the HTML in lastBadHtml. Any other
		// code changes nothing.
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
