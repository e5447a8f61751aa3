package com.evvimex.ojokolokolo;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second until stopped. */
public class BlinkTimer {
  private static final long PERIOD_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public BlinkTimer(final Runnable task) {
    tick = new Runnable() {
      @Override
      public void run() {
        task.run();
        handler.postDelayed(this, PERIOD_MILLIS);
      }
    };
  }

  /** Starting a running timer does nothing. */
  public void start() {
    if (running) return;
    running = true;
    handler.postDelayed(tick, PERIOD_MILLIS);
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
