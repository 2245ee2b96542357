/*
 * Reports a failed track info lookup on Radio191008 with a long toast of the
 * unable_to_get_track_info string, without opening dialog 2.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191008ToastRunnable implements Runnable {
    final Radio191008 radio;

    Radio191008ToastRunnable(Radio191008 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
