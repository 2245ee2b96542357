/*
 * Pairs a view with an animation and calls view.startAnimation when run, so the start can be
 * posted for later; it has to run on the view's UI thread.
 */
package com.mivorio.dev622020.app682037;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run (posted with a delay).
 */
public class StartAnimationTask implements Runnable {
    private final View view;
    private final Animation animation;

    public StartAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
