/*
 * Runnable that ends a Radio191020 track-info request that cannot produce a result; it keeps only
 * the activity it acts on.
 */
package com.mivorio.dev622020.app682037;

import android.widget.Toast;

final class Radio191020ToastRunnable implements Runnable {
    final Radio191020 owner;

    Radio191020ToastRunnable(Radio191020 owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and tells the user track info could not be fetched.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
