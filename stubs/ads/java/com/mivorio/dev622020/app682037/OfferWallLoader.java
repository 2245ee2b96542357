package com.mivorio.dev622020.app682037;

import android.app.Activity;

/**
 * Stand-in for an ad network SDK that is not rebuilt (no network is reached): it takes the
 * lifecycle calls FallbackManager forwards and never serves an ad.
 */
public class OfferWallLoader {
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
