package com.evvimex.ojokolokolo;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. Its url is also the key of the track in the audio cache. */
public class AudioItem implements Parcelable {

  /** Where a track comes from; the names are those of the R.array.*_track_types entries. */
  public enum TrackType {
    ASSET, URL, LIVE_STREAM;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    static TrackType fromName(String name) {
      if ("asset".equalsIgnoreCase(name)) return ASSET;
      if ("live".equalsIgnoreCase(name)) return LIVE_STREAM;
      return URL;
    }
  }

  private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.URL, null, null, null);

  public final String url;
  public final String title;
  public final String description;
  public final TrackType type;
  public final String artist;
  public final String album;
  public final String year;

  public AudioItem(String url, String title, String description, TrackType type,
      String artist, String album, String year) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /** An item that no row matches. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** An asset track is opened as the playlist folder + "/" + url. */
  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** A track at a web address, which may be shared. */
  public boolean isRemote() {
    return type != TrackType.ASSET && url != null
        && (url.startsWith("http://") || url.startsWith("https://"));
  }

  /** A remote track may be downloaded into the cache; callers leave out live streams. */
  public boolean isDownloadable() {
    return isRemote();
  }

  /** Items of different playlist objects are the same track when url and type are equal. */
  public boolean isSameAs(AudioItem other) {
    return other != null && url != null && url.equals(other.url) && type == other.type;
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
