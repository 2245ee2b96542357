package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.view.View;

/**
 * Hands a banner slot to the ad networks one after another.
 */
public interface FallbackController {
    /** The next getNextFallbackNetwork call starts again from the first network. */
    void resetFallbackIndex();

    /** Gives the banner slot under view to the next network that can serve it. */
    void getNextFallbackNetwork(Activity activity, View view);
}
