/*
 * Failure handler for Radio191018: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, leaving the trackInfo fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191018ToastRunnable implements Runnable {
    final Radio191018 activity;

    Radio191018ToastRunnable(Radio191018 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 2 is not opened.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
