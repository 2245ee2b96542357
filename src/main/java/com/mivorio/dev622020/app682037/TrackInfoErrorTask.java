/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; Toast needs a
 * Looper thread.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
   final Radio191014 owner;
   TrackInfoErrorTask(Radio191014 owner) {
      this.owner = owner;
   }
   
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
