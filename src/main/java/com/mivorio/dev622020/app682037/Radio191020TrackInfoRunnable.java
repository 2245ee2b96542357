/*
 * Runnable kept with one Radio191020 activity and one AudioItem. When run, it writes the
 * activity's package-visible track-info fields and calls its static helpers, in the same order as
 * Radio191020TrackInfoListener.
 */
package com.mivorio.dev622020.app682037;

final class Radio191020TrackInfoRunnable implements Runnable {
    final Radio191020 owner;
    final AudioItem item;

    Radio191020TrackInfoRunnable(Radio191020 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same display as a track-info result with no details: only the item's title and description
     * are filled, and every other field is empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio191020.resetTrackInfo(owner);
        Radio191020.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // The chained assignment gives artist, album, year and shoutcast the same empty string.
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called only after all six fields are written.
        Radio191020.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
