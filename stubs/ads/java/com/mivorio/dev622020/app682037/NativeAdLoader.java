package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for a native ad network SDK that is not rebuilt (no network is reached): a banner
 * that is never enabled and never fills a view.
 */
public class NativeAdLoader extends AnimatedBanner {
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected boolean fillView(Activity activity, View view) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }
}
