/*
 * Links a ShoutcastInfoTask back to Radio191008 for one AudioItem fixed at construction. Success
 * goes to showTrackInfo. Failure can only set lastBadHtml, which this class never clears.
 */
package com.mivorio.dev622020.app682037;

/**
 * Passes loaded stream info for the captured item on to the radio.
 */
final class Radio191008TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
    final AudioItem item;
    final Radio191008 radio;

    Radio191008TrackLoadListener(Radio191008 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.radio.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only reasons -3 and -1 keep the failing HTML in lastBadHtml. Every other reason is
        // ignored.
        switch (error) {
            case -3:
            case -1:
                // For example, error -1 stores url, while error -2 reaches default and returns
                // with lastBadHtml unchanged.
                this.radio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
