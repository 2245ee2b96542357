/*
 * getSwatch must run for a style before getColor or getAccentColor return its real colours; until
 * then both return their fallbacks. The cache is one static SparseArray keyed by style id, locked
 * on itself in every access so any thread may call these methods. resolveAttr supplies the style
 * id from a theme attribute.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Colours of the toolbar theme for the playback controls. A swatch is the style resource id whose
 * text and accent colours have been read; getColor and getAccentColor look them up.
 */
public final class ThemeUtils {
  /**
   * Index 0 is the text colour and index 1 the accent; the reads in getSwatch and the cached array
   * use these positions.
   */
  private static final int[] SWATCH_ATTRS = {android.R.attr.textColorPrimary, R.attr.colorAccent};
  private static final SparseArray<int[]> swatches = new SparseArray<>();

  private ThemeUtils() {
  }

  /** The style resource id a theme attribute points at, or 0 when the theme does not set it. */
  public static int resolveAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /** Reads the text and accent colours of a style; the result is the swatch's key. */
  public static int getSwatch(Context context, int styleRes) {
    TypedArray a = context.obtainStyledAttributes(styleRes, SWATCH_ATTRS);
    // An unset text colour falls back to the same value getColor returns for an unknown swatch. -1
    // marks a style without an accent, which getAccentColor turns into defaultColor.
    int[] colors = {a.getColor(0, 0xDFFFFFFF), a.hasValue(1) ? a.getColor(1, 0) : -1};
    // The TypedArray is recycled before caching; the colours were copied into the int array first.
    a.recycle();
    synchronized (swatches) {
      // Reading the same style again replaces its entry.
      swatches.put(styleRes, colors);
    }
    return styleRes;
  }

  /** The swatch's text colour. */
  public static int getColor(int swatch) {
    synchronized (swatches) {
      int[] colors = swatches.get(swatch);
      return colors != null ? colors[0] : 0xDFFFFFFF;
    }
  }

  /** The swatch's accent colour, or defaultColor when its style has none. */
  public static int getAccentColor(int swatch, int defaultColor) {
    synchronized (swatches) {
      int[] colors = swatches.get(swatch);
      return colors != null && colors[1] != -1 ? colors[1] : defaultColor;
    }
  }
}
