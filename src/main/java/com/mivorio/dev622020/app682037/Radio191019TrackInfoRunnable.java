/*
 * Runnable that swaps dialog 3 for dialog 2 on a Radio191019 activity, showing one AudioItem with
 * nothing but its own title and description. It writes the activity's track-info fields directly
 * and then calls the activity's helpers to refresh and show the dialog.
 */
package com.mivorio.dev622020.app682037;

final class Radio191019TrackInfoRunnable
    implements Runnable
{

    final Radio191019 radio;
    final AudioItem item;

    Radio191019TrackInfoRunnable(Radio191019 radio191019, AudioItem audioitem)
    {
        this.radio = radio191019;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a null track info: only the title and description come from the item, and
        // all other fields are cleared.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // Called only after all six fields hold this item's values, and before showingTrackInfo is
        // set and dialog 2 is shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
