/*
 * Links a ShoutcastInfoTask started for one live-stream item back to Radio191022: results go to
 * showTrackInfo, which posts to the activity's handler, and some errors mark the stream's url.
 */
package com.mivorio.dev622020.app682037;

final class Radio191022TrackLoadListener implements ShoutcastInfoTask.PlaybackListener
{
	final Radio191022 radio;
	final AudioItem audioItem;

	Radio191022TrackLoadListener(Radio191022 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		this.radio.showTrackInfo(this.audioItem, loadResult);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only codes -3 and -1 record the message in lastBadHtml, and every other code is ignored.
		switch (error)
		{
			case -3:
			case -1:
				// isNewHtml is then false for this uri, so the next request for it shows the title
				// and description without a ShoutcastInfoTask.
				this.radio.lastBadHtml = url;
		}
	}
}
