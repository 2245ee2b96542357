/*
 * Failure handler for Radio191009's track info lookup, posted as a Runnable. It leaves
 * showingTrackInfo and every trackInfo field untouched.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

		final class Radio191009ToastRunnable implements Runnable {

		final Radio191009 radio;

		Radio191009ToastRunnable(Radio191009 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and shows a long toast in place of the track info.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
