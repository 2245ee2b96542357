/*
 * Failure handler for Radio191010's track info lookup. It keeps only the activity reference and
 * changes no trackInfo field or showingTrackInfo.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191010ToastRunnable implements Runnable {
		final Radio191010 radio;

		Radio191010ToastRunnable(Radio191010 radio1) {
				radio = radio1;
		}

		@Override
		public final void run() {
				// Closes dialog 3 and tells the user that track info could not be fetched.
				radio.removeDialog(3);
				Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
