/*
 * Hands in-process clients their service through a weak reference.
 */
package com.mivorio.dev651113.app913268;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
