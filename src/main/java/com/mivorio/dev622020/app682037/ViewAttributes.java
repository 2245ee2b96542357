/*
 * Re-exports the generated SlidingPanel and TintableImageView attribute arrays under stable nested
 * names; neither class can be instantiated.
 */
package com.mivorio.dev622020.app682037;

/**
 * The attribute sets of the app's own views (res/values/attrs.xml).
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
