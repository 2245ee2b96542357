/*
 * Callback for one ShoutcastInfoTask request on Radio191017. It forwards a loaded result with the
 * AudioItem given at construction to showTrackInfo, and on error it may record the url argument in
 * lastBadHtml.
 */
package com.mivorio.dev622020.app682037;

final class Radio191017TrackDownloadListener implements ShoutcastInfoTask.PlaybackListener {

    final Radio191017 radio;
    final AudioItem item;

    Radio191017TrackDownloadListener(Radio191017 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // The stored item, not anything read from loadResult, tells showTrackInfo which AudioItem
        // the result belongs to.
        radio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int error) {
        // For codes -3 and -1 the returned text is kept in radio.lastBadHtml. Other codes are
        // ignored.
        switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
