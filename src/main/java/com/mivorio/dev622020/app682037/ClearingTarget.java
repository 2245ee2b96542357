package com.mivorio.dev622020.app682037;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

/**
 * Only stores its request in the holder. Every other callback is ignored.
 */
public final class ClearingTarget<Z> implements Target<Z> {
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        // Reads the same holder that setRequest writes, so the last request set is returned.
        return request.getRequest();
    }

    @Override
    public void getSize(SizeReadyCallback callback) {
        // The callback receives Integer.MIN_VALUE twice and has already run by the time the
        // exception reaches the caller.
        callback.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        // this target is only a placeholder and is not expected to be measured
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void setRequest(Request b) {
        request.setRequest(b);
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        // no-op
    }

    @Override
    public void onLoadFailed(Exception e, Drawable drawable) {
        // no-op
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
        // no-op
    }

    @Override
    public void onResourceReady(Z z, GlideAnimation<? super Z> cVar) {
        // no-op
    }

    @Override
    public void onStart() {
        // no-op
    }

    @Override
    public void onStop() {
        // no-op
    }

    @Override
    public void onDestroy() {
        // no-op
    }
}
