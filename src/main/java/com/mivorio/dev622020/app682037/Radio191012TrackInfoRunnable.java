/*
 * Shows dialog 2 on Radio191012 from the AudioItem alone, with the other four track fields
 * emptied. Unlike in Radio191012TrackInfoListener, prepareTrackInfoDialog runs before the fields
 * are written.
 */
package com.mivorio.dev622020.app682037;

final class Radio191012TrackInfoRunnable implements Runnable {
    final Radio191012 owner;

    final AudioItem item;

    Radio191012TrackInfoRunnable(Radio191012 radio191012, AudioItem item)
    {
        owner = radio191012;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
