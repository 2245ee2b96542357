/*
 * Failure handler for Radio191019's track info lookup. It holds only the activity reference and
 * changes no trackInfo field or showingTrackInfo.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191019ToastRunnable
    implements Runnable
{

    final Radio191019 radio;

    Radio191019ToastRunnable(Radio191019 radio191019)
    {
        this.radio = radio191019;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dismisses dialog 3 and shows a message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
