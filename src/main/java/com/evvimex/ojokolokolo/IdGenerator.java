package com.evvimex.ojokolokolo;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ, so that PendingIntents with other extras are not merged. */
public final class IdGenerator {
  private static final AtomicInteger last = new AtomicInteger(1000);

  private IdGenerator() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
