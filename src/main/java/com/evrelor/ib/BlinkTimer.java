/*
 * Reposts one Runnable on the main looper every 500 ms while the running flag holds, running the
 * given task each time. stop() clears the flag and removes the pending post.
 */
package com.evrelor.ib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(). The screens use it
 * to blink the current time while the player is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Drops a tick that was already dequeued when stop() ran, so it neither runs the task
            // nor posts itself again.
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A call while the timer runs changes nothing: there is never more than one tick pending.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
