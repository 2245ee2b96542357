/*
 * Closes dialog 3 on the Radio191003 activity and shows a long toast saying that track info could
 * not be retrieved.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191003ToastRunnable implements Runnable {

    final Radio191003 radio;

	Radio191003ToastRunnable(Radio191003 radio191003) {
        radio = radio191003;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
