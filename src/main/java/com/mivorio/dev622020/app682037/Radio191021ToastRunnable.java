/*
 * Runnable for Radio191021 that ends a track-info request with a message instead of an info
 * dialog; it acts only on the activity passed to its constructor.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Radio191021ToastRunnable implements Runnable {

	final Radio191021 owner;

	Radio191021ToastRunnable(Radio191021 radio191021) {
		this.owner = radio191021;
	}

	/**
	 * Dialog 3 is removed first, so it does not stay on screen after the failure toast.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
