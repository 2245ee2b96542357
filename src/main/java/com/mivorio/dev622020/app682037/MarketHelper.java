/*
 * Works out which store installed the app from the installer package name, found through the
 * running Application since no Context is passed, and builds store links from Play-style sublinks.
 * openLink tries a store uri first and then a web address before falling back to a toast.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The app's own choice of store, taken from the package that installed the app: the Amazon
 * Appstore, the alternate store (Samsung Galaxy Store), or Google Play for any other installer
 * (and for a sideloaded build). Sublinks are Google Play links without "market://", such as
 * "details?id=com.example.app".
 */
public final class MarketHelper {
    /**
     * Installer package names, compared with what the package manager reports.
     */
    static final String AMAZON_INSTALLER = "com.amazon.venezia";
    static final String ALTERNATE_INSTALLER = "com.sec.android.app.samsungapps";

    private MarketHelper() {
    }

    public static boolean isAmazonStore() {
        // A null installer (a sideloaded build, or no Application found) gives false, as
        // equals(null) always does.
        return AMAZON_INSTALLER.equals(getInstallerPackageName());
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_INSTALLER.equals(getInstallerPackageName());
    }

    /**
     * The Amazon app reference of a "details?id=..." sublink, as used after "amzn://apps/" and
     * "http://www.amazon.com/gp/mas/dl/": "android?p=" and the package name. Never null: "" when
     * the sublink names no app (developer pages, searches).
     */
    public static String extractAppId(String sublink) {
        // Example: "details?id=com.example.app" gives "android?p=com.example.app", while
        // "search?q=radio" gives "".
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The alternate store's page of the app a "details?id=..." sublink names; null when the
     * sublink names no app.
     */
    public static String getAlternateStoreLink(Context context, String sublink) {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "https://galaxystore.samsung.com/detail/" + packageName : null;
    }

    /**
     * Views uri, or fallbackWebUrl when no installed app takes uri. When neither can be opened
     * a toast says so.
     */
    public static void openLink(Context context, String uri, String fallbackWebUrl) {
        // ActivityNotFoundException means no installed app handles the uri, and only then is the
        // fallback tried.
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackWebUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String getPackageName(String sublink) {
        // Only "details?" sublinks name an app; null and every other kind give "".
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The store methods take no Context, so the installer is asked of the running application.
     */
    private static String getInstallerPackageName() {
        Application app = currentApplication();
        if (app == null) {
            return null;
        }
        try {
            // The package manager throws IllegalArgumentException for a package it does not know,
            // and that counts as no installer.
            return app.getPackageManager().getInstallerPackageName(app.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Application currentApplication() {
        try {
            // Finds the running Application through ActivityThread.currentApplication by
            // reflection. A failure gives null, and with it every store check is false.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
