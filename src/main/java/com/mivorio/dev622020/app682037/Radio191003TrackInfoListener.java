/*
 * Handles a track info lookup for one AudioItem by filling the activity's track info fields,
 * closing dialog 3 and showing them in dialog 2. Artist, album and year come from the lookup,
 * while title and description always come from the item.
 */
package com.mivorio.dev622020.app682037;

final class Radio191003TrackInfoListener implements TrackInfoListener {

    final Radio191003 radio;
    final AudioItem item;

	Radio191003TrackInfoListener(Radio191003 radio191003, AudioItem audioitem) {
        radio = radio191003;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. The title and description still come from
        // the item.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path, so no Shoutcast value from an earlier track
        // is shown with this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are set before the views are updated and the dialog is shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
