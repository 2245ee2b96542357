package com.mivorio.dev622020.app682037;

import android.widget.Toast;

// Runnable that reports that the track info could not be retrieved
// Thread safety: Final class, contains only final fields
final class TrackInfoErrorRunnable implements Runnable {
  final Radio191016 owner;

  TrackInfoErrorRunnable(Radio191016 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The toast uses owner as its context and must be shown from a thread with a Looper, such as
    // the main thread.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
