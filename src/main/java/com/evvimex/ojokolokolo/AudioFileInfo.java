package com.evvimex.ojokolokolo;

/** The tags read from an audio file; a missing tag is "". */
public class AudioFileInfo {
  public final String title;
  public final String album;
  public final String artist;
  public final String year;

  AudioFileInfo(String title, String album, String artist, String year) {
    this.title = title;
    this.album = album;
    this.artist = artist;
    this.year = year;
  }
}
