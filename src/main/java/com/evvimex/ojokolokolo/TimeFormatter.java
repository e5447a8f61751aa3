package com.evvimex.ojokolokolo;

/** Formats a time in ms as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  public static String format(int millis) {
    int seconds = Math.max(0, millis) / 1000;
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
        : String.format("%d:%02d", minutes, seconds % 60);
  }
}
