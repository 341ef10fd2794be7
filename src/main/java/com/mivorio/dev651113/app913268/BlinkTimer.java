/*
 * Repeats a task on the main looper. start posts the tick, which runs the task and posts itself
 * again while running is set. stop clears the flag and removes the pending tick.
 */
package com.mivorio.dev651113.app913268;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    /**
     * The first run comes on the next turn of the main loop after start, then every 500 ms, for
     * example at about 0, 500 and 1000 ms.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running does not add another tick.
     */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
