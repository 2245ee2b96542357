package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191011ToastRunnable implements Runnable {
		final Radio191011 outer;

		Radio191011ToastRunnable(Radio191011 radio) {
			this.outer = radio;
		}

		@Override
		public final void run() {
			// The literal 1 equals Toast.LENGTH_LONG.
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1)
					.show();
		}
	}
