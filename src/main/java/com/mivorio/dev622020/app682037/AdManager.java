/*
 * Keeps the last screen and ad slot given to attach, both held weakly, and asks the ad networks
 * for a banner for them. Each request builds a fresh FallbackManager and resets its index, so the
 * walk always begins at the first network. refresh and onInterstitialDone repeat the request for
 * the remembered slot. onActivityStopped only forwards a pause. Until attach has run once, refresh
 * does nothing.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts the banner ad into a screen's ad slot. The slot is handed to the ad networks through
 * FallbackManager, one network after another; it stays empty when none of them serves.
 */
public final class AdManager {
    /** The slot last attached, kept weakly so a closed screen is not held. */
    private static WeakReference<Activity> bannerActivity;
    private static WeakReference<LinearLayout> bannerLayout;

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout layout) {
        bannerActivity = new WeakReference<>(activity);
        bannerLayout = new WeakReference<>(layout);
        requestBanner(activity, layout);
    }

    /**
     * Restart hook: the networks are asked again for the slot last attached, from the first.
     */
    public static void refresh() {
        Activity activity = bannerActivity != null ? bannerActivity.get() : null;
        LinearLayout layout = bannerLayout != null ? bannerLayout.get() : null;
        // Either reference may have been cleared once its screen was collected, and then nothing
        // is requested.
        if (activity != null && layout != null) {
            requestBanner(activity, layout);
        }
    }

    /**
     * An interstitial was closed (or never shown): its screen is back, so its banner is asked
     * for again.
     */
    public static void onInterstitialDone() {
        refresh();
    }

    public static void onActivityStopped(Activity activity) {
        FallbackManager.dispatchPause(activity);
    }

    private static void requestBanner(Activity activity, LinearLayout layout) {
        // Resume is dispatched before every request, the one from attach as well as each refresh.
        FallbackManager.dispatchResume(activity);
        FallbackManager fallbackManager = new FallbackManager();
        fallbackManager.resetFallbackIndex();
        fallbackManager.getNextFallbackNetwork(activity, layout);
    }
}
