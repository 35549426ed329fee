/*
 * Posts itself to a main-looper handler and, after each tick, reposts only while running. stop()
 * clears the flag and also removes any pending post, and start() while already running adds no
 * second post.
 */
package mana.telugu.best.item.songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms between start() and stop().
 */
public class BlinkTimer implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        if (running) {
            handler.postDelayed(this, 500);
        }
    }
}
