/*
 * Picks the next fallback banner for a view and forwards activity lifecycle events to whichever ad
 * loaders exist. All state is static, so every FallbackManager instance shares one fallback cursor
 * and one set of loaders. For a non-null view, getNextFallbackNetwork advances the cursor by one
 * per call and scans upward to a limit of 9; only index 8, and only when useFixedIndex is true,
 * yields a banner, which is lazily created, bound to this controller and filled into the child
 * view found by its layout id. resetFallbackIndex rewinds the cursor so the scan starts over.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackController {
    /**
     * Each loader and network stays null until assigned; in this class only nativeAdLoader is ever
     * assigned, so the lifecycle dispatchers must null-check every field.
     */
    private static RewardAdLoader rewardAdLoader;
    private static NativeAdLoader nativeAdLoader;
    private static NullAdNetwork nullAdNetwork;
    private static VideoAdLoader videoAdLoader;
    private static EmptyAdNetwork emptyAdNetwork;
    private static BlankAdNetwork blankAdNetwork;
    private static OfferWallLoader offerWallLoader;
    private static AdSessionTracker adSessionTracker;
    private static InterstitialAdLoader interstitialAdLoader;
    private static BannerAdLoader bannerAdLoader;
    private static final boolean useFixedIndex = false;
    /**
     * Evaluates to 9 either way, as max(0, 9) with useFixedIndex false or max(1, 9) with it true,
     * so the scan limit is fixed at 9.
     */
    private static final int maxFallbackIndexLimit = Math.max(useFixedIndex ? 1 : 0, 9);
    private static final boolean logEnabled = false;
    private static int primaryIndex = -1;
    private static int secondaryIndex = -1;
    private static int tertiaryIndex = -1;
    private static int quaternaryIndex = -1;
    private static int startIndex = 0;
    private static int fallbackSlotH = -1;
    private static int fallbackSlotI = -1;
    private static int fallbackSlotJ = -1;
    private static int fallbackSlotK = -1;
    private static int fallbackSlotL = -1;
    private static int fallbackSlotM = -1;
    private static int fallbackSlotN = -1;
    private static int fallbackSlotO = -1;
    private static int fallbackSlotP = -1;
    private static int fallbackSlotQ = -1;
    private static int fallbackSlotR = -1;
    private static int fallbackSlotS = -1;
    private static int fallbackSlotT = -1;
    private static int fallbackSlotU = -1;
    private static int fallbackSlotV = -1;
    /**
     * Cursor of the last fallback index handed out; it starts at 0, so the first scan begins at
     * index 1.
     */
    private static int currentFallbackIndex = 0;
    private static boolean retryEnabled = false;

    static void warmupStub() {
    }

    static void prepareStub() {
    }

    static void preloadStub() {
    }

    /**
     * Forwards onResume to every loader that has been created, in a fixed order starting with the
     * session tracker; null fields are skipped, so calling this before any loader exists does
     * nothing.
     */
    static void dispatchResume(Activity activity) {
        if (adSessionTracker != null) {
            adSessionTracker.onResume(activity);
        }
        if (interstitialAdLoader != null) {
            interstitialAdLoader.onResume(activity);
        }
        if (bannerAdLoader != null) {
            bannerAdLoader.onResume(activity);
        }
        if (rewardAdLoader != null) {
            rewardAdLoader.onResume(activity);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.onResume(activity);
        }
        if (nullAdNetwork != null) {
            nullAdNetwork.onResume(activity);
        }
        if (videoAdLoader != null) {
            videoAdLoader.onResume(activity);
        }
        if (emptyAdNetwork != null) {
            emptyAdNetwork.onResume(activity);
        }
        if (blankAdNetwork != null) {
            blankAdNetwork.onResume(activity);
        }
        if (offerWallLoader != null) {
            offerWallLoader.onResume(activity);
        }
    }

    /**
     * Same fan-out, order and null skipping as dispatchResume, here for onPause.
     */
    static void dispatchPause(Activity activity) {
        if (adSessionTracker != null) {
            adSessionTracker.onPause(activity);
        }
        if (interstitialAdLoader != null) {
            interstitialAdLoader.onPause(activity);
        }
        if (bannerAdLoader != null) {
            bannerAdLoader.onPause(activity);
        }
        if (rewardAdLoader != null) {
            rewardAdLoader.onPause(activity);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.onPause(activity);
        }
        if (nullAdNetwork != null) {
            nullAdNetwork.onPause(activity);
        }
        if (videoAdLoader != null) {
            videoAdLoader.onPause(activity);
        }
        if (emptyAdNetwork != null) {
            emptyAdNetwork.onPause(activity);
        }
        if (blankAdNetwork != null) {
            blankAdNetwork.onPause(activity);
        }
        if (offerWallLoader != null) {
            offerWallLoader.onPause(activity);
        }
    }

    /**
     * Same fan-out for onDestroy; the fields are not cleared afterwards, so the same loaders still
     * receive later resume and pause events.
     */
    static void dispatchDestroy(Activity activity) {
        if (adSessionTracker != null) {
            adSessionTracker.onDestroy(activity);
        }
        if (interstitialAdLoader != null) {
            interstitialAdLoader.onDestroy(activity);
        }
        if (bannerAdLoader != null) {
            bannerAdLoader.onDestroy(activity);
        }
        if (rewardAdLoader != null) {
            rewardAdLoader.onDestroy(activity);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.onDestroy(activity);
        }
        if (nullAdNetwork != null) {
            nullAdNetwork.onDestroy(activity);
        }
        if (videoAdLoader != null) {
            videoAdLoader.onDestroy(activity);
        }
        if (emptyAdNetwork != null) {
            emptyAdNetwork.onDestroy(activity);
        }
        if (blankAdNetwork != null) {
            blankAdNetwork.onDestroy(activity);
        }
        if (offerWallLoader != null) {
            offerWallLoader.onDestroy(activity);
        }
    }

    @Override
    public final void resetFallbackIndex() {
        // Message is built but never logged
        StringBuilder sb = new StringBuilder("resetting mCurrentFallbackIndex from ");
        sb.append(currentFallbackIndex);
        sb.append(" to 0");
        // After a reset the next getNextFallbackNetwork call scans from index 1 again.
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View view) {
        AnimatedBanner animatedBanner;
        // A null root view returns before the cursor moves, so the index is left unchanged.
        if (view == null) {
            return;
        }
        // Messages are built but never logged
        StringBuilder sb = new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ");
        sb.append(currentFallbackIndex);
        StringBuilder sb2 = new StringBuilder("getNextFallbackNetwork starting from: ");
        sb2.append(currentFallbackIndex + 1);
        // The cursor advances by exactly one per call, even when no banner is found; from 0 it
        // becomes 1, and the scan then checks 1 through 9.
        int i = currentFallbackIndex + 1;
        currentFallbackIndex = i;
        while (true) {
            // Past the limit of 9 no network is chosen; with useFixedIndex false every scan ends
            // here, so starting at 1 it runs through 9 and exits at 10 with null.
            if (i > maxFallbackIndexLimit) {
                animatedBanner = null;
                break;
            }
            // Index 8 is the only slot with a network; on a match the cursor jumps to 8 and the
            // native loader is created once and reused on later calls.
            if (useFixedIndex && i == 8) {
                currentFallbackIndex = i;
                if (nativeAdLoader == null) {
                    nativeAdLoader = new NativeAdLoader();
                }
                animatedBanner = nativeAdLoader;
                break;
            }
            i++;
        }
        if (animatedBanner != null) {
            // The chosen banner gets this manager as its controller and is marked visible before
            // its view is filled.
            animatedBanner.controller = this;
            animatedBanner.visible = true;
        }
        if (animatedBanner != null) {
            int layoutId = animatedBanner.getLayoutId();
            // The banner's layout id picks which child of the given view to fill; if ViewLocator
            // finds none, fillView is skipped, and its boolean result is ignored either way.
            View bannerView = ViewLocator.findView(view, layoutId);
            if (bannerView != null) {
                animatedBanner.fillView(activity, bannerView);
            }
        }
    }
}
