/*
 * Keeps one Glide Request in a mutable field; it stays null until setRequest is called.
 */
package com.mivorio.dev622020.app682037;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request of a ClearingTarget.
 */
public class RequestHolder {
    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
