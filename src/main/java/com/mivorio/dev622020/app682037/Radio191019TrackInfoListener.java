/*
 * Turns a lookup result into the dialog 2 display on Radio191019 for the AudioItem given at
 * construction. clearTrackInfo runs before the six trackInfo fields are written and
 * updateTrackInfoViews after all are set. prepareTrackInfoDialog runs between setting
 * showingTrackInfo and showDialog(2).
 */
package com.mivorio.dev622020.app682037;

final class Radio191019TrackInfoListener
    implements TrackInfoListener
{

    final Radio191019 radio;
    final AudioItem item;


    Radio191019TrackInfoListener(Radio191019 radio191019, AudioItem audioitem)
    {
        this.radio = radio191019;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings. The shoutcast field is
        // always cleared.
        if(trackinfo != null)
        {
            // A non-null trackinfo is copied member by member, so a null album or year inside it
            // stays null.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        // Set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        // prepareTrackInfoDialog runs with showingTrackInfo already true and every field in place.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
