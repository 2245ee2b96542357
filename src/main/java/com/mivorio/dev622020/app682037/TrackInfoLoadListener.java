/*
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2: title and description
 * come from the item, artist, album and year from the TrackInfo result, and shoutcast is blanked.
 */
package com.mivorio.dev622020.app682037;

final class TrackInfoLoadListener implements TrackInfoListener {
   final Radio191014 owner;
   final AudioItem item;
   TrackInfoLoadListener(Radio191014 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null result leaves artist, album and year as empty strings rather than null.
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {  
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.hideTrackInfoPanels();
      owner.showingTrackInfo = true;
      // Dialog 2 is dropped before it opens, so it is built anew for this track.
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
   }
}
