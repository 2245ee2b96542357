/*
 * Runnable that removes dialog 3 from its Radio191004 owner, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191004ToastRunnable implements Runnable {
	
	final Radio191004 owner;

	Radio191004ToastRunnable(Radio191004 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
