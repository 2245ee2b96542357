/*
 * Turns a lookup result into the dialog 2 display on Radio191012 for the AudioItem given at
 * construction. The owner's six track fields are written between clearTrackInfo and
 * updateTrackInfoViews. Then showingTrackInfo is set and prepareTrackInfoDialog runs before
 * showDialog(2). Radio191012TrackInfoRunnable writes the same fields, so the last of the two to
 * run decides their values.
 */
package com.mivorio.dev622020.app682037;

final class Radio191012TrackInfoListener implements TrackInfoListener {
    final Radio191012 owner;

    final AudioItem item;

    Radio191012TrackInfoListener(Radio191012 radio1, AudioItem audioitem)
    {
        owner = radio1;
        item = audioitem;
    }

    /**
     * Title and description always come from the item. Artist, album and year are set to empty
     * strings when no info arrived, so values from an earlier track never remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            // A non-null trackinfo is copied member by member, so a null member stays null instead
            // of becoming an empty string.
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // trackShoutcast is emptied on both branches.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        // This flag is set before showDialog(2), after the fields above are filled.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
