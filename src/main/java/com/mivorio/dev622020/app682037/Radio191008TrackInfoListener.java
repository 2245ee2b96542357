package com.mivorio.dev622020.app682037;

final class Radio191008TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio191008 val$radio;

    Radio191008TrackInfoListener(Radio191008 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$item = audioItem;
    }

    /**
     * Every field is reset before parseTrackInfo, so nothing from a previously shown track carries
     * over. A null trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.val$radio.removeDialog(3);
        this.val$radio.unregisterTrackInfoReceiver();
        this.val$radio.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.val$radio.trackInfoArtist = trackInfo.artist;
            this.val$radio.trackInfoAlbum = trackInfo.album;
            this.val$radio.trackInfoYear = trackInfo.year;
        } else {
            this.val$radio.trackInfoArtist = "";
            this.val$radio.trackInfoAlbum = "";
            this.val$radio.trackInfoYear = "";
        }
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$item.description;
        this.val$radio.parseTrackInfo();
        // The flag is set before showDialog(2), the same order as in Radio191008TrackInfoRunnable.
        this.val$radio.showingTrackInfo = true;
        this.val$radio.registerForCallbackMessages();
        this.val$radio.showDialog(2);
    }
}
