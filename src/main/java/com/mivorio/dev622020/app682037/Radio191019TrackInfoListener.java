package com.mivorio.dev622020.app682037;

final class Radio191019TrackInfoListener
    implements TrackInfoListener
{

    final Radio191019 this$0;
    final AudioItem val$item;


    Radio191019TrackInfoListener(Radio191019 radio191019, AudioItem audioitem)
    {
        this.this$0 = radio191019;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings. The shoutcast field is
        // always cleared.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoViews();
        // Set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
