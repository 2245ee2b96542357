/*
 * Ties one ShoutcastInfoTask request to Radio191012 and the AudioItem it concerns. Success calls
 * showTrackInfo, and an error can only write lastBadHtml.
 */
package com.mivorio.dev622020.app682037;

/**
 * Receives the resolve result for one AudioItem and hands it to the owner together with that item.
 */
final class Radio191012TrackLoadListener implements ShoutcastInfoTask.PlaybackListener {
    final Radio191012 owner;

    final AudioItem item;

    Radio191012TrackLoadListener(Radio191012 radio1, AudioItem audioitem)
    {
        owner = radio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. All other codes are ignored.
        switch (error)
        {
        // default is listed first but matches only codes other than -1 and -3, so case order does
        // not change the outcome; error 0, for example, returns with lastBadHtml untouched.
        default:
            return;

        case -1:
        case -3: 
            owner.lastBadHtml = url;
            break;
        }
    }
}
