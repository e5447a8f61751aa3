package com.evvimex.ojokolokolo;

/** A track's tags; a tag may carry several values, and a missing tag has none. */
public class TrackInfo {
  public final String[] title;
  public final String[] artist;
  public final String[] album;
  public final String[] year;

  TrackInfo(String title, String artist, String album, String year) {
    this.title = values(title);
    this.artist = values(artist);
    this.album = values(album);
    this.year = values(year);
  }

  private static String[] values(String tag) {
    return tag == null || tag.isEmpty() ? new String[0] : new String[] {tag};
  }
}
