package com.evvimex.ojokolokolo;

/** What takes the cache state of tracks: their status and their resume position. */
public interface CacheStateListener {
  void setStatus(String fromUri, CacheItem.CacheState status);

  void setProgress(String fromUri, int progress);
}
