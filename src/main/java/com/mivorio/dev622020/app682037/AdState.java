/*
 * Plain int constants rather than an enum, running from IDLE 0 to SHOWING 3.
 */
package com.mivorio.dev622020.app682037;

/**
 * States of an interstitial ad, as returned by InterstitialHelperBase.getState().
 */
public final class AdState {
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int READY = 2;
    public static final int SHOWING = 3;

    private AdState() {
    }
}
