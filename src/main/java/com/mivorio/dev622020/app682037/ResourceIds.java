/*
 * Exposes the generated ScrimInsetsFrameLayout attribute array under a fixed nested name; neither
 * class can be instantiated.
 */
package com.mivorio.dev622020.app682037;

/**
 * Resource ids shared by the scrim layouts (res/values/attrs.xml).
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
