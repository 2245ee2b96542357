/*
 * Receives a ShoutcastInfoTask result for one AudioItem and passes it with the item to
 * owner.showTrackInfo.
 */
package com.mivorio.dev622020.app682037;

final class TrackDownloadListener implements ShoutcastInfoTask.PlaybackListener
{
   final Radio191014 owner;
   final AudioItem item;
   TrackDownloadListener(Radio191014 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult trackInfo) {
      owner.showTrackInfo(item, trackInfo);
   }
   @Override
   public final void onError(String url, int error) {
      // Error codes -1 and -3 store the failing URL in owner.lastBadUrl; every other code is
      // ignored.
      switch ( error
       )
      {
      case -1: // fall through
      case -3:
         owner.lastBadUrl = url;
         break;
      }
   }
}
