/*
 * Picks the string resource that names the app and then resolves it. The id from getAccentColor is
 * meant to be passed straight to getAppName.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;

/**
 * The app's name for the share text when nothing plays. getAccentColor gives the key that
 * getAppName takes: the resource id of the app's label.
 */
public final class ColorUtils {
  private ColorUtils() {
  }

  public static int getAccentColor(Context context) {
    int label = context.getApplicationInfo().labelRes;
    // A manifest label given as a literal string, or no label at all, leaves labelRes at 0, so the
    // app_name string is used instead.
    return label != 0 ? label : R.string.app_name;
  }

  public static String getAppName(Context context, int nameId) {
    return context.getString(nameId);
  }
}
