package com.mivorio.dev622020.app682037;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Only stores its request in the holder. Every other callback is ignored.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public b_2 a() {
        // Reads the same holder that a(b_2) writes, so the last request set is returned.
        return request.getRequest();
    }

    @Override
    public void a(com.bumptech.glide.f.b.g callback) {
        // The callback receives Integer.MIN_VALUE twice and has already run by the time the
        // exception reaches the caller.
        callback.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        // this target is only a placeholder and is not expected to be measured
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void a(b_2 b) {
        request.setRequest(b);
    }

    @Override
    public void a(Drawable drawable) {
        // no-op
    }

    @Override
    public void a(Exception e, Drawable drawable) {
        // no-op
    }

    @Override
    public void b(Drawable drawable) {
        // no-op
    }

    @Override
    public void a(Z z, com.bumptech.glide.f.a.c<? super Z> cVar) {
        // no-op
    }

    @Override
    public void b() {
        // no-op
    }

    @Override
    public void c() {
        // no-op
    }

    @Override
    public void e_() {
        // no-op
    }
}
