/*
 * Turns a lookup result into the dialog 2 display on Radio191018 for the AudioItem given at
 * construction, after stopRefreshSpinner. Both branches make the same sequence of calls, so a null
 * trackinfo changes only one thing: artist, album and year become empty strings.
 */
package com.mivorio.dev622020.app682037;

/**
 * Closes dialog 3 and always opens dialog 2. Title and description always come from the item,
 * never from the track details.
 */
final class Radio191018TrackInfoListener implements TrackInfoListener {
    final Radio191018 activity;
    final AudioItem item;

    Radio191018TrackInfoListener(Radio191018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        if(trackinfo != null) {
            // The branches differ only in the artist, album and year assignments. Everything else,
            // including the order updateTrackInfoViews, showingTrackInfo, refreshTrackInfoDisplay,
            // showDialog(2), is identical in both.
            activity.trackInfoTitle = item.title;
            // Members are copied unchanged, so a null year inside trackinfo stays null.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            // refreshTrackInfoDisplay runs after showingTrackInfo is set to true, unlike in
            // Radio191018TrackInfoRunnable.
            activity.refreshTrackInfoDisplay();
            activity.showDialog(2);
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.refreshTrackInfoDisplay();
            activity.showDialog(2);
        }
    }
}
