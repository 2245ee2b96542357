/*
 * Failure handler for Radio191015: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast. It writes no trackInfo field and leaves showingTrackInfo as it was.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191015ToastRunnable
implements Runnable {
    final Radio191015 radio;

    Radio191015ToastRunnable(Radio191015 radio191015) {
        super();
        this.radio = radio191015;
    }

    @Override
    public final void run() {
        // Unlike the other handlers, this leaves the refresh indicator and controls as they are.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
