/*
 * AnimatedBanner subclass that does nothing: it reports itself disabled, has layout id 0, and its
 * show and fillView calls always return false without touching any view.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class BlankAdNetwork extends AnimatedBanner {
    @Override
    protected final int getLayoutId() {
        return 0;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup viewGroup, int i) {
        return false;
    }

    @Override
    protected final boolean fillView(Activity activity, View view) {
        return false;
    }
}
