/*
 * Repeats task on the main looper every 500 ms. start posts tick at once, and each tick runs the
 * task and then posts itself again. The chain goes on until stop removes the pending tick. The
 * running flag makes a second start before stop do nothing.
 */
package com.cytatec.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second from start() until stop().
 */
public class ProgressTicker {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ProgressTicker.this.task.run();
            ProgressTicker.this.handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressTicker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (this.running) return;
        this.running = true;
        this.handler.post(this.tick);
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
