/*
 * Forwards one ShoutcastInfoTask outcome to Radio191015 for the AudioItem captured at
 * construction. Success calls showTrackInfo, and an error can at most overwrite lastBadHtml with
 * the url argument.
 */
package com.mivorio.dev622020.app682037;

final class Radio191015TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
    final AudioItem item;
    final Radio191015 radio;

    Radio191015TrackLoadListener(Radio191015 radio191015, AudioItem audioItem) {
        super();
        this.radio = radio191015;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.radio.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the text as lastBadHtml. Any other status is ignored.
        switch (error) {
            case -3:
            case -1: {
                // For example, error -3 stores url, while error 0 takes default and keeps the old
                // value.
                this.radio.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }
}
