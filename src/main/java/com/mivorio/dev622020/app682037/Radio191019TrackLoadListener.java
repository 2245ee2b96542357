/*
 * Connects a ShoutcastInfoTask started for one AudioItem back to the Radio191019 activity. A
 * loaded result goes with that item to showTrackInfo, and an error may leave its text in
 * lastBadHtml.
 */
package com.mivorio.dev622020.app682037;

final class Radio191019TrackLoadListener
    implements ShoutcastInfoTask.PlaybackListener
{
	final Radio191019 radio;
		final AudioItem item;

Radio191019TrackLoadListener(Radio191019 radio, AudioItem audioitem)
        {
        this.radio=radio;this.item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        // The item kept at construction goes along, so the result is shown for the track that
        // asked for it.
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the text. Other error codes are ignored.
        switch (error) {
        case -3:
        case -1:
            radio.lastBadHtml = url;
            break;
        }
    }
}
