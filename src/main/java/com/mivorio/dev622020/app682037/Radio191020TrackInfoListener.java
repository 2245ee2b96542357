/*
 * Takes the tag result of a track-info task for one AudioItem and copies it, with the item's own
 * title and description, into the Radio191020 activity's track-info fields, then swaps dialog 3
 * for dialog 2. The static helpers resetTrackInfo, refreshTrackInfoText and clearPendingTrackInfo
 * on Radio191020 are called in a fixed order around the field writes.
 */
package com.mivorio.dev622020.app682037;

final class Radio191020TrackInfoListener implements TrackInfoListener {
    final Radio191020 owner;
    final AudioItem item;

    Radio191020TrackInfoListener(Radio191020 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with item's title and description plus trackInfo's artist, album and year.
     * Those three are empty when trackInfo is null, and the shoutcast field is always empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio191020.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // A chained assignment, so all three fields get the same empty string.
            owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =
            item.description;
        // Rebuilt only after every field is set, so dialog 2 shows the new values.
        Radio191020.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and just before dialog 2 is shown.
        Radio191020.clearPendingTrackInfo(owner);
        owner.showDialog(2);
    }
}
