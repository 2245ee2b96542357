/*
 * Failure handler posted as a Runnable for Radio191013. It keeps only the activity reference and
 * writes no trackInfo field or showingTrackInfo.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191013ToastRunnable implements Runnable {

	final Radio191013 radio;

	Radio191013ToastRunnable(Radio191013 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		this.radio.removeDialog(3);
		Toast.makeText(
			this.radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();		
	}

}
