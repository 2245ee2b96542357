/*
 * Hides its view when the animation finishes, so the view takes no layout space once it is out of
 * sight; the start and repeat callbacks do nothing.
 */
package com.mivorio.dev622020.app682037;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view once the animation that moves it out of sight ends.
 */
public class HideViewListener implements Animation.AnimationListener {
    private final View view;

    public HideViewListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
