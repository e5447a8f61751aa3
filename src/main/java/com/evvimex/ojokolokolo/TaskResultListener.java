package com.evvimex.ojokolokolo;

/**
 * Hears how a track info lookup ended: with its result (a TrackMetadata), with a failure, or, for a
 * live stream, with a status page that could not be read, reported with the stream's url.
 */
public interface TaskResultListener {
  void onTaskSucceeded(Object result);

  void onTaskFailed();

  void onTaskBadHtml(String url);
}
