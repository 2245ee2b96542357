/*
 * Connects a ShoutcastInfoTask started for one AudioItem to the Radio191021 activity: results go
 * to showTrackInfo with that item, and errors -1 and -3 leave the url in the activity's
 * lastBadHtml field.
 */
package com.mivorio.dev622020.app682037;

/**
 * Handles the result of a shoutcast station request.
 */
final class Radio191021TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {

	final Radio191021 owner;
	final AudioItem item;

	Radio191021TrackLoadListener(Radio191021 radio191021, AudioItem audioitem) {
		this.owner = radio191021;
		this.item = audioitem;
	}

	/**
	 * Passes the returned info on to the activity.
	 */
	@Override
	public final void onLoaded(LoadResult info) {
		// The result is forwarded together with the item that started the request.
		this.owner.showTrackInfo(this.item, info);
	}

	/**
	 * Keeps the returned text for the error levels -1 and -3.
	 */
	@Override
	public final void onError(String url, int error) {
		// Only levels -1 and -3 store the text. Other levels leave lastBadHtml unchanged.
		switch (error) {
		case -3:
		case -1:
			// The url argument is stored as it is, and a later -1 or -3 error replaces it.
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
