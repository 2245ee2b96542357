/*
 * Runnable for Radio191017's failed track info case: it removes dialog 3, then shows a long toast,
 * without touching any trackInfo field.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191017TrackInfoErrorRunnable implements Runnable {

    final Radio191017 radio;

    Radio191017TrackInfoErrorRunnable(Radio191017 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
