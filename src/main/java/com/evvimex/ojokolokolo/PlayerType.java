package com.evvimex.ojokolokolo;

/** The kind of player that plays the screens' tracks. */
public enum PlayerType {
  STREAM
}
