package com.evvimex.ojokolokolo;

/** Hears every status change of an audio cache item. */
public interface StatusListener {
  void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
