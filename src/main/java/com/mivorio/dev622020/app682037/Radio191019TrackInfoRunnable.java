package com.mivorio.dev622020.app682037;

final class Radio191019TrackInfoRunnable
    implements Runnable
{

    final Radio191019 this$0;
    final AudioItem val$item;

    Radio191019TrackInfoRunnable(Radio191019 radio191019, AudioItem audioitem)
    {
        this.this$0 = radio191019;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a null track info: only the title and description come from the item, and
        // all other fields are cleared.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
