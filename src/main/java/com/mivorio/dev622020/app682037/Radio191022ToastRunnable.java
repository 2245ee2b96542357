/*
 * Posted by Radio191022 when dialog 3 opens without an item; the literal 3 is
 * DIALOG_GETTING_TRACK_INFO.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191022ToastRunnable implements Runnable
{
	final Radio191022 radio;

	Radio191022ToastRunnable(Radio191022 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
