/*
 * Hands one ShoutcastInfoTask outcome back to Radio191010 for the AudioItem captured at
 * construction. Success goes to showTrackInfo, and an error may set lastBadHtml.
 */
package com.mivorio.dev622020.app682037;

final class Radio191010TrackLoadListener implements ShoutcastInfoTask.PlaybackListener
{
		final Radio191010 radio;
    final AudioItem item;

    Radio191010TrackLoadListener(Radio191010 radio1, AudioItem audioitem) {
				radio = radio1;
				item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
				radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int error) {
				// Only codes -1 and -3 record the failing URL on the radio. All other codes are
				// ignored.
				switch (error)
				{
						case -1:
						case -3:
								// Each matching error overwrites the previous value; for example,
								// -3 followed by -1 leaves the second url.
								radio.lastBadHtml = url;
								break;

						default:
								break;
		}
    }
}
