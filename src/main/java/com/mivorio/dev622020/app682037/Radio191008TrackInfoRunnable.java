package com.mivorio.dev622020.app682037;

/**
 * Shows dialog 2 with only the item's own title and description, and every looked-up field empty.
 */
final class Radio191008TrackInfoRunnable implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio191008 val$radio;

    Radio191008TrackInfoRunnable(Radio191008 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        this.val$radio.unregisterTrackInfoReceiver();
        // Unlike Radio191008TrackInfoListener, callback messages are registered before the fields are filled.
        this.val$radio.registerForCallbackMessages();
        this.val$radio.trackInfoTitle = this.val$item.title;
        this.val$radio.trackInfoArtist = "";
        this.val$radio.trackInfoAlbum = "";
        this.val$radio.trackInfoYear = "";
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$item.description;
        this.val$radio.parseTrackInfo();
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
