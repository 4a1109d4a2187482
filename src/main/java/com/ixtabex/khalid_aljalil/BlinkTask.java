/*
 * Starting requires setting running and posting blinkRunnable to handler. Clearing running ends
 * the loop after the run already queued. interval is read at each repost, so a change applies from
 * the next tick.
 */
package com.ixtabex.khalid_aljalil;

import android.os.Handler;
import android.os.Looper;

// Runs a runnable every interval ms on the main thread while running is set.
final class BlinkTask {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    int interval = 500;
    boolean running;

    BlinkTask(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // running is checked after the run, so the runnable can stop the loop itself.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
