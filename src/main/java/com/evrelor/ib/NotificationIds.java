/*
 * Keeps one AtomicInteger for the process starting at 1, so ids stay unique across threads until
 * the process restarts.
 */
package com.evrelor.ib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents and notifications, a new one on each call, so
 * intents that differ only in their extras are not matched to one another.
 */
public final class NotificationIds {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private NotificationIds() {
    }

    public static int nextId() {
        // Returns 1, then 2, and so on; the counter starts again at 1 in a new process.
        return nextId.getAndIncrement();
    }
}
