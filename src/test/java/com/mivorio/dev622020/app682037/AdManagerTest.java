/*
 * Robolectric tests for banners. The first attaches AdManager to an empty layout, refreshes and
 * stops, and expects the slot to stay empty. The second shows a stub AnimatedBanner at the bottom
 * and moves the main looper's clock across the twenty-second mark to watch it hide.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void bannerRequestFallsThroughEveryNetworkAndLeavesTheSlotEmpty() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout slot = new LinearLayout(activity);
        activity.setContentView(slot);
        AdManager.attach(activity, slot);
        AdManager.refresh();
        // The slot is checked after the stop call; neither refresh nor stop may leave a child view
        // in it.
        AdManager.onActivityStopped(activity);
        assertEquals(0, slot.getChildCount());
    }

    @Test
    public void bottomBannerSlidesOutOfViewAfterTwentySeconds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout host = new LinearLayout(activity);
        activity.setContentView(host);
        AnimatedBanner banner = new AnimatedBanner() {
            // The stub uses a framework layout, always fills and is always enabled, so show and
            // the hiding depend only on AnimatedBanner's own logic.
            @Override protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
            @Override protected boolean fillView(Activity a, View view) { return true; }
            @Override protected boolean isEnabled() { return true; }
        };
        assertTrue(banner.show(activity, host, ViewLocator.Position.BOTTOM));
        View shown = host.getChildAt(0);
        // After 19 seconds the banner must still show; 2 more bring the clock to 21 seconds, past
        // the point where it must be gone.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, shown.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, shown.getVisibility());
    }
}
