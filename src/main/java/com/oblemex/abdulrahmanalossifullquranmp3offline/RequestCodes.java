/*
 * Hands out ever-increasing ints from any thread; incrementAndGet keeps each call's code unique
 * even when threads race.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in extras match one another
 * unless their request codes differ, so each one takes a new code; the count starts from the
 * clock, so codes of a former run of the app are not handed out again.
 */
public final class RequestCodes {
    /**
     * The cast keeps only the low 32 bits of the clock, so the start may be negative and the count
     * wraps at Integer.MAX_VALUE.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
