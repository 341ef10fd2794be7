/*
 * Gives each call a distinct int, counting up from 1000 with an atomic counter that threads can
 * share.
 */
package com.mivorio.dev651113.app913268;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
