package com.mivorio.dev622020.app682037;

import android.os.Handler;

/**
 * A simple wrapper around a Handler that calls a Runnable on an interval.
 */
public final class RepeatingTask {
    Handler handler;
    Runnable task;
    int intervalMillis = 500;
    Runnable tick;
    private boolean running;

    /**
     * Create a new RepeatingTask that will call the specified Runnable repeatedly.
     *
     * task The Runnable to be executed.  To stop the task, just set task to null
     */
    public RepeatingTask(Runnable _task) {
        this.task = _task;
        this.tick = new Runnable() {
            @Override
            public void run() {
                // Setting task to null ends rescheduling after this tick. running stays true, so
                // start() does nothing until stop() is called.
                if (task != null) {
                    task.run();
                    handler.postDelayed(tick, intervalMillis);
                }
            }
        };
        // Ticks run on the Looper of the thread that constructed this object.
        this.handler = new Handler();
    }

    /**
     * Starts the timer
     */
    public void start() {
        if (!running) {
            // The first run comes one interval after start, not immediately.
            handler.postDelayed(tick, intervalMillis);
            running = true;
        }
    }

    /**
     * Stops the schedule
     */
    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
