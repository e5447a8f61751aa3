package com.evvimex.ojokolokolo;

/**
 * What the audio cache knows of one track: its status, whether its file is downloaded, the file's
 * name in the cache directory and the playback position to resume at. An item never changes; the
 * map replaces it, so an item read earlier keeps its values.
 */
public final class CacheItem {
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

  public final CacheState state;
  public final boolean downloaded;
  public final String fileName;
  /** Playback position to resume at, in ms. */
  public final int position;

  CacheItem(CacheState state, boolean downloaded, String fileName, int position) {
    this.state = state;
    this.downloaded = downloaded;
    this.fileName = fileName;
    this.position = position;
  }

  /** The item of an untracked track. */
  public static CacheItem empty() {
    return EMPTY;
  }
}
