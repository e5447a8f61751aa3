package com.evvimex.ojokolokolo;

/**
 * Receives a track info lookup's result: a stream's metadata, TrackMetadata.empty() for a file, or
 * null when nothing could be read.
 */
public interface TrackInfoCallback {
  void setInfo(TrackMetadata info);
}
