package com.mivorio.dev622020.app682037;

final class Radio191012$17 implements Runnable {
    final Radio191012 owner;

    final AudioItem item;

    Radio191012$17(Radio191012 radio191012, AudioItem item)
    {
        owner = radio191012;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio191012.access$5000(owner);
        Radio191012.access$5200(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio191012.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
