/*
 * Failure handler for Radio191011: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, without opening dialog 2.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191011ToastRunnable implements Runnable {
		final Radio191011 outer;

		Radio191011ToastRunnable(Radio191011 radio) {
			this.outer = radio;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
