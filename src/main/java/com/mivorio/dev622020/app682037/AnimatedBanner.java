/*
 * Base for a banner whose layout and content come from subclasses. show inflates the layout only
 * when the subclass reports itself enabled, then lets fillView populate it and attaches it to the
 * host. For a top or bottom position, when ViewLocator.AnimationPolicy allows it, show also
 * schedules a delayed slide-out. The lifecycle hooks are empty defaults that subclasses may
 * override.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner {
    private boolean pending = false;
    boolean visible = false;

    protected abstract int getLayoutId();
    protected abstract boolean fillView(Activity activity, View view);
    protected abstract boolean isEnabled();

    protected void onResume(Activity activity) {
    }
    protected void onPause(Activity activity) {
    }
    protected void onDetach(Activity activity) {
    }
    protected void onDestroy(Activity activity) {
    }

    FallbackController controller;

    /**
     * Returns true whenever a view was inflated and added, whether or not a slide-out was
     * scheduled. Returns false for a null activity or host, when the banner is disabled, or when
     * inflation yields no view.
     */
    public boolean show(Activity activity, ViewGroup bannerHost, int position) {
        if (activity == null || bannerHost == null)
            return false;

        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutId = getLayoutId();

        View v = null;
        if (isEnabled() && inflater != null) {
            // Because the parent is null, the layout root's own layout_* params are not applied
            // against bannerHost.
            v = inflater.inflate(layoutId, null);
            if (v != null) {
                fillView(activity, v);
            }
        }

        if (v != null) {
            bannerHost.addView(v);

            TranslateAnimation anim;
            // after a delay, slide the banner out of view in the direction of its position
            if (position == ViewLocator.Position.BOTTOM) {
                if (ViewLocator.AnimationPolicy.isAllowed(activity)) {
                    Handler nextHandler = new Handler();
                    // Moves the view from its place down by 1.0 of its own height, fully below
                    // where it started. The TOP branch uses -1.0 to move it up instead.
                    anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setAnimationListener(new HideViewListener(v));
                    // The slide starts 20000 ms (20 s) after show returns, on a Handler bound to
                    // the calling thread's looper. StartAnimationTask runs it on v, and
                    // HideViewListener receives the animation's callbacks.
                    nextHandler.postDelayed(new StartAnimationTask(v, anim), 20000);
                    return true;
                }
            } else if (position == ViewLocator.Position.TOP) {
                if (ViewLocator.AnimationPolicy.isAllowed(activity)) {
                    Handler nextHandler = new Handler();
                    anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, -1.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setAnimationListener(new HideViewListener(v));
                    nextHandler.postDelayed(new StartAnimationTask(v, anim), 20000);
                }
            }

            return true;
        }

        return false;
    }
}
