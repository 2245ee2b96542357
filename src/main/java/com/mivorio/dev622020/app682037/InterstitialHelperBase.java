/*
 * Base for interstitial ad helpers. Subclasses supply the ad state and the show logic; the base
 * runs a one-shot callback and reports AdManager.onInterstitialDone when the ad cannot show or
 * ends. Static fields hold audio state shared by every helper, filled in by a receiver for
 * playback-state broadcasts.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * One-shot: runCallback clears it after running, so it fires at most once per show.
     */
    private Runnable callback;
    static Context appContext;
    static boolean active;
    /**
     * When true, the next Paused broadcast stores its item in currentItem and clears this flag.
     */
    static boolean waitingForItem;
    static AudioItem currentItem;
    boolean enabled = true;

    private static AudioServiceReceiver receiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String state = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                // Enum valueOf throws if the state extra is missing or unknown; only Paused is
                // acted on.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if (waitingForItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev622020.app682037.extra.CURRENT_ITEM");
                            waitingForItem = false;
                        }
                        break;
                }
            }
        }
    }

    /**
     * The static receiver means repeated calls register it only once.
     */
    static void registerStateReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver,filter);
        }
    }

    /**
     * The receiver is cleared even if unregistering fails, so a later register call creates a new
     * one.
     */
    static void unregisterStateReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException iae) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
                iae.printStackTrace();
            }
        }
        receiver = null;
    }

    private void runCallback() {
        if (callback != null) {
            callback.run();
            callback = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity);

    protected abstract int getState();

    /**
     * If tryShow fails or the state is still LOADING, the callback runs at once; otherwise it
     * waits for finish or onDismissed. For example, READY followed by a successful tryShow that
     * reaches SHOWING leaves the callback for onDismissed.
     */
    public final boolean show(Activity activity, Runnable callback) {
        this.callback = callback;
        if (getState() == AdState.IDLE) {
            runCallback();
            AdManager.onInterstitialDone();
        }

        boolean shown = tryShow(activity);
        if (!shown || getState() == AdState.LOADING) {
            runCallback();
            AdManager.onInterstitialDone();
        }
        return shown;
    }

    /**
     * Hook with no default behaviour.
     */
    protected void onActivityReady(Activity activity) {

    }

    /**
     * The callback runs only from READY or SHOWING, but the done report is always sent.
     */
    protected final void finish() {
        if (getState() == AdState.READY || getState() == AdState.SHOWING) {
            runCallback();
        }
        AdManager.onInterstitialDone();
    }

    /**
     * The callback runs only while the ad is SHOWING.
     */
    protected final void onDismissed() {
        if (getState() == AdState.SHOWING) {
            runCallback();
        }
        AdManager.onInterstitialDone();
    }
}
