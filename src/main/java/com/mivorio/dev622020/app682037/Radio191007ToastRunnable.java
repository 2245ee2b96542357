/*
 * Closes dialog 3 on the Radio191007 activity and shows a long toast saying that track info could
 * not be retrieved.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191007ToastRunnable implements Runnable {
	final Radio191007 radio;

	Radio191007ToastRunnable(Radio191007 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast in place of the track info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
