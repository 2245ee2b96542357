/*
 * Checks that the Market142167 and Market142168 runners pick a link from the installer recorded
 * for the app's package. When no store app can open it they fall back to a web page, and when
 * nothing opens at all they show a toast. Each test uses a bare Activity, and opened() takes the
 * data string of the next started activity from its shadow. The last test feeds a different
 * sublink by wrapping the application context's resources.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
    private static final String APP = "com.mivorio.dev622020.app682037";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private void installedBy(String installer) {
        // Records the installer of the app's own package on Robolectric's package manager; the
        // chosen link changes with this value.
        activity.getPackageManager().setInstallerPackageName(APP, installer);
    }

    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, which the fallback tests rely on.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void eachStoreGetsItsOwnLink() {
        // The same runner class gives a different scheme per installer, and Market142168 follows
        // the same mapping.
        installedBy("com.amazon.venezia");
        new Market142167().runIntent(activity);
        assertEquals("amzn://apps/android?p=" + APP, opened());

        installedBy("com.sec.android.app.samsungapps");
        new Market142168().runIntent(activity);
        assertEquals("https://galaxystore.samsung.com/detail/" + APP, opened());

        installedBy("com.android.vending");
        new Market142167().runIntent(activity);
        assertEquals("market://details?id=" + APP, opened());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpensAndWithoutABrowserAToastShows() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // With no installer set and nothing registered, the runner must catch that and show the
        // toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        new Market142168().runIntent(activity);
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        String web = "http://play.google.com/store/apps/details?id=" + APP;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Only the web page gets a resolver, so the store intent still fails and the runner falls
        // back to that exact URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        new Market142168().runIntent(activity);
        assertEquals(web, opened());
    }

    @Test
    public void amazonLinkWithoutAnAppIdOnlyToasts() {
        installedBy("com.amazon.venezia");
        Resources real = activity.getResources();
        // Overrides only the sublink string; every other id reads the real resources.
        Resources developerPage = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market142167_sublink ? "developer?id=Mivorio" : super.getString(id);
            }
        };
        // The replacement resources are reachable only through getApplicationContext, so the
        // runner must read the sublink from there for this test to mean anything.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(activity.getApplicationContext()) {
                    @Override
                    public Resources getResources() {
                        return developerPage;
                    }
                };
            }
        };
        // A developer-page sublink under this installer starts nothing and shows the toast.
        new Market142167().runIntent(context);
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
