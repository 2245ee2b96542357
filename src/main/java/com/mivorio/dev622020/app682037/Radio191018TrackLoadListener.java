/*
 * Ties one ShoutcastInfoTask request to Radio191018 and the AudioItem it concerns. Success calls
 * showTrackInfo with that item, and the only possible effect of an error is storing the url
 * argument.
 */
package com.mivorio.dev622020.app682037;

/**
 * Forwards stream info for the item to the activity. Codes other than -1 and -3 leave any earlier
 * lastBadHtml unchanged.
 */
final class Radio191018TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
    final Radio191018 activity;
    final AudioItem item;

    Radio191018TrackLoadListener(Radio191018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only the codes -1 and -3 keep their message.
        switch (error) {
            case -3:
            case -1:
                {
                    // For example, -1 stores url and replaces whatever an earlier error left,
                    // while error 0 reaches default and does nothing.
                    activity.lastBadHtml = url;
                    break;
                }
            default:
                break;
        }
    }
}
