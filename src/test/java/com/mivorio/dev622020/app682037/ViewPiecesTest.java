/*
 * Robolectric tests that each build one custom view or helper, drive it directly and check a
 * single visible result. The main looper's simulated clock supplies the passing time, setPressed
 * supplies view state changes, synthetic MotionEvents supply a drag, and a direct listener call
 * supplies an animation's end. The tests share no state.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewPiecesTest {

    @Test
    public void repeatingTaskRunsEachIntervalUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        RepeatingTask task = new RepeatingTask(runs::incrementAndGet);
        task.start();
        // The second start() must add no second schedule; a doubled schedule would push the count
        // above 3.
        task.start();
        // idleMainLooper moves the main looper's clock forward and runs whatever falls due, so 400
        // ms and then 1100 ms more make 1500 ms in all: nothing by 400 ms, exactly three runs by
        // 1500 ms.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, runs.get());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(3, runs.get());
        task.stop();
        // Two more seconds pass after stop() with the count unchanged.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, runs.get());
    }

    @Test
    public void tintFollowsTheViewState() {
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), null);
        // The first state set that matches wins, so pressed gives red and the empty set catches
        // every other state as blue.
        ColorStateList tint = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {0xffff0000, 0xff0000ff});
        view.setTint(tint, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter idle = (PorterDuffColorFilter) view.getColorFilter();
        view.setPressed(true);
        PorterDuffColorFilter pressed = (PorterDuffColorFilter) view.getColorFilter();
        // PorterDuffColorFilter equality compares colour and mode, so these asserts show the
        // filter tracks the tint colour for the current pressed state.
        assertNotEquals(idle, pressed);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), pressed);
        view.setPressed(false);
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void webViewTellsItsParentTheDistanceItScrolled() {
        int[] told = new int[1];
        // The parent accepts every nested scroll and keeps only the consumed vertical distance
        // from the last onNestedScroll call.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                told[0] = dyConsumed;
            }
        };
        NestedScrollWebView view = new NestedScrollWebView(parent.getContext(), null);
        parent.addView(view);
        view.setScrollY(100);
        // obtain takes downTime, eventTime, action, x, y and metaState; the finger goes from y 200
        // to y 170, a 30 px drag, and all 30 are expected as consumed.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 170, 0));
        assertEquals(30, told[0]);
    }

    @Test
    public void slidingPanelIsGoneWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(Robolectric.setupActivity(android.app.Activity.class), null);
        android.view.animation.Animation fade = AnimationUtils.loadAnimation(panel.getContext(), R.anim.fade);
        // onAnimationEnd is called by hand instead of running animation frames, so only the panel
        // listener's reaction is tested.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        fade.start();
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
