/*
 * Static helpers for placing banners: a view lookup, the position constants and the rule on
 * sliding. None of them keeps any state.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.view.View;

/**
 * Where a banner goes and whether it may move.
 */
public final class ViewLocator {
    private ViewLocator() {
    }

    /** The view under root (root included) with the given id, or null. */
    public static View findView(View root, int id) {
        return root.findViewById(id);
    }

    /** Banner positions, as passed to AnimatedBanner.show. */
    public static final class Position {
        /**
         * TOP and BOTTOM are plain int codes; any other value passed to show is not one of these
         * positions.
         */
        public static final int TOP = 1;
        public static final int BOTTOM = 2;

        private Position() {
        }
    }

    public static final class AnimationPolicy {
        private AnimationPolicy() {
        }

        /** A banner may slide out of view only while its activity is not finishing. */
        public static boolean isAllowed(Activity activity) {
            // isFinishing turns true once finish has been called, so a closing screen starts no
            // slide.
            return !activity.isFinishing();
        }
    }
}
