/*
 * Two mutable static limits shared app-wide; both are 0 until assigned.
 */
package com.mivorio.dev622020.app682037;

/**
 * The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
