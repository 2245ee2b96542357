/*
 * Links a ShoutcastInfoTask back to the Radio191020 activity, using the activity and item fixed at
 * construction.
 */
package com.mivorio.dev622020.app682037;

/**
 * Track-info listener for one item. A load shows its info. Errors -3 and -1 keep the text in
 * lastBadHtml, and all other codes are ignored.
 */
final class Radio191020TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
    final Radio191020 owner;
    final AudioItem item;

    Radio191020TrackLoadListener(Radio191020 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
            // Codes -3 and -1 fall through into this empty default, which does nothing, so only
            // those two codes change lastBadHtml.
            default:
        }
    }
}
