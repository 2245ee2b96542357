/*
 * Fallback for Radio191018 that replaces dialog 3 with dialog 2 using only the AudioItem. The end
 * field values match Radio191018TrackInfoListener given null. Here, though,
 * refreshTrackInfoDisplay is called before showingTrackInfo is set, while the previous values are
 * still in place.
 */
package com.mivorio.dev622020.app682037;

/**
 * Fallback that shows the item's own title and description. Here the display is refreshed before
 * the fields are reset.
 */
final class Radio191018TrackInfoRunnable implements Runnable {
    final Radio191018 activity;
    final AudioItem item;

    Radio191018TrackInfoRunnable(Radio191018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.refreshTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
