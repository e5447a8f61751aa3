package com.evvimex.ojokolokolo;

import android.content.Context;

/** The user's player settings. */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /** The screens' tracks play in the streaming player. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
