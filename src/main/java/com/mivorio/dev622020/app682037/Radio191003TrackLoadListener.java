/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem. A load result is passed along
 * with the item to showTrackInfo, and certain errors record the failing url on the activity.
 * Nothing else happens on error, so this listener shows the user no message.
 */
package com.mivorio.dev622020.app682037;

final class Radio191003TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {

    final Radio191003 radio;
    final AudioItem item;

	Radio191003TrackLoadListener(Radio191003 radio191003, AudioItem audioitem) {
        radio = radio191003;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int error) {
        // Only statuses -3 and -1 record the url as lastErrorPage. Other statuses are ignored.
        switch (error) {
            case -3:
            case -1:
                radio.lastErrorPage = url;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
		radio.showTrackInfo(item, loadresult);
    }
}
