package com.evvimex.ojokolokolo;

/**
 * What a live stream's status page tells: whether it is online, its listeners, its bitrate and the
 * title it plays. empty() is the one instance that stands for no metadata.
 */
public class TrackMetadata {
  private static final TrackMetadata EMPTY = new TrackMetadata();

  public int online;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String streamName = "";

  public static TrackMetadata empty() {
    return EMPTY;
  }

  /** The title the stream plays; never null. */
  public String getStreamName() {
    return streamName;
  }
}
