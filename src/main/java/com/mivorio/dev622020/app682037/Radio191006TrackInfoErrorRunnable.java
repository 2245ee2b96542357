/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191006TrackInfoErrorRunnable implements Runnable {
  final Radio191006 radio;

  Radio191006TrackInfoErrorRunnable(Radio191006 arg1) {
    super();
    this.radio = arg1;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
