/*
 * Failure handler for Radio191012: it removes dialog 3 and shows a long toast, leaving the track
 * fields and showingTrackInfo untouched.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191012ToastRunnable implements Runnable {
    final Radio191012 owner;

    Radio191012ToastRunnable(Radio191012 radio191012)
    {
        owner = radio191012;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
