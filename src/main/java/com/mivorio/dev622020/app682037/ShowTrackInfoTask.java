/*
 * Shows dialog 2 for one AudioItem using only its title and description, blanking artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev622020.app682037;

final class ShowTrackInfoTask implements Runnable
   {
      final Radio191014 owner;
      final AudioItem item;
      ShowTrackInfoTask(Radio191014 owner, AudioItem item)
      {
         this.owner = owner;
         this.item = item;
      }
      @Override
      public final void run()
      {
         // Dialog 3 is removed and old info cleared first; here the dialog is prepared before the
         // fields are filled.
         owner.removeDialog(3);
         owner.clearTrackInfo();
         owner.prepareTrackInfoDialog();
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.hideTrackInfoPanels();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
      }
   }
