package com.evvimex.ojokolokolo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the player's
 * state. Rows show the tracks in this order: shuffling reorders them, and the current track stays
 * current.
 */
public class Playlist extends PlaylistInfo {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum ExpandMode { AUTOMATIC }

  /** MANUAL is a user's skip; COMPLETED is the end of a track, which ONE_TRACK repeats. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  /** The asset folder of the tracks; it is the playlist's id. */
  public String folder;
  /** When the tracks were expanded; a saved file keeps it, so its age can be checked. */
  public long timestamp;

  private final List<AudioItem> items = new ArrayList<AudioItem>();
  private int currentIndex = -1;

  private Playlist() {
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** Null out of range. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** The url of item index, the key of that track in the cache; null out of range. */
  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.url;
  }

  /** -1 when there is none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    if (isValidIndex(index)) currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) return i;
    }
    return -1;
  }

  public int indexOf(String url) {
    for (int i = 0; url != null && i < items.size(); i++) {
      if (url.equals(items.get(i).url)) return i;
    }
    return -1;
  }

  /**
   * Moves to the next track and returns whether it moved. Past the last track it wraps with
   * ALL_TRACKS and stays otherwise; a completed track is played again with ONE_TRACK.
   */
  public boolean next(AdvanceReason reason) {
    if (items.isEmpty()) return false;
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return true;
    }
    if (currentIndex + 1 < items.size()) {
      currentIndex++;
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
    } else {
      return false;
    }
    return true;
  }

  /** Moves to the previous track; before the first it wraps with ALL_TRACKS and stays otherwise. */
  public boolean previous() {
    if (items.isEmpty()) return false;
    if (currentIndex > 0) {
      currentIndex--;
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = items.size() - 1;
    } else {
      return false;
    }
    return true;
  }

  /** Puts the tracks in a new random order; the current track stays current. */
  public void shuffle() {
    AudioItem current = getCurrentItem();
    Collections.shuffle(items, new Random());
    if (current != null) currentIndex = items.indexOf(current);
  }

  /** A list with the same id is this screen's list, even when it was loaded or expanded again. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  public boolean isSameInstance(Playlist other) {
    return this == other;
  }

  /** True when both lists hold the same tracks in the same order. */
  public boolean hasSameOrder(Playlist other) {
    if (other == this) return true;
    if (other == null || other.items.size() != items.size()) return false;
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.items.get(i))) return false;
    }
    return true;
  }

  /** Called before the screens compare their list with the service's; the lists need no preparing. */
  public static void prepare() {
  }

  /**
   * A list is expanded from its resource arrays when they describe at least one track, one type
   * for each file.
   */
  public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesArrayRes);
    return types.length > 0 && types.length == res.getStringArray(filesArrayRes).length;
  }

  /**
   * Builds a playlist from the four parallel track arrays, entry i of each describing track i. The
   * screens build it from their resource ids; the managers from the arrays, off the main thread.
   */
  public static class PlaylistExpander extends PlaylistInfo {
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean started;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String ownerClassName) {
      this.id = id;
      this.ownerClassName = ownerClassName;
    }

    public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
          res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    /** Adds the tracks of the arrays after those the expander already holds. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      started = true;
      running = true;
      try {
        List<String[]> columns = new ArrayList<String[]>();
        for (String[][] pair : new String[][][] {
            {this.files, files}, {this.titles, titles}, {this.descriptions, descriptions}, {this.trackTypes, types}}) {
          List<String> column = new ArrayList<String>();
          if (pair[0] != null) Collections.addAll(column, pair[0]);
          for (int i = 0; pair[1] != null && i < pair[1].length && !cancelled; i++) column.add(pair[1][i]);
          columns.add(column.toArray(new String[0]));
        }
        this.files = columns.get(0);
        this.titles = columns.get(1);
        this.descriptions = columns.get(2);
        this.trackTypes = columns.get(3);
      } finally {
        running = false;
      }
      return this;
    }

    /** The playlist; a seed without tracks builds an empty one. */
    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.copyInfoFrom(this);
      playlist.folder = id;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      playlist.expandMode = expandMode;
      playlist.timestamp = System.currentTimeMillis();
      int count = files == null ? 0 : files.length;
      for (int i = 0; i < count; i++) {
        playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
            AudioItem.TrackType.fromName(at(trackTypes, i)), null, null, null));
      }
      if (count > 0) playlist.currentIndex = 0;
      return playlist;
    }

    private static String at(String[] values, int i) {
      return values != null && i < values.length ? values[i] : "";
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return running;
    }

    /** Made but not yet expanding. */
    public boolean isPending() {
      return !started;
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's private files. Loading has two phases: load
   * reads the file and its timestamp, readPlaylist then makes the playlist.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** The other spelling of the states that some managers use. */
    public interface State {
      LoaderState CANCELLED = LoaderState.CANCELLED;
    }

    public volatile LoaderState state = LoaderState.PENDING;
    /** The time the loaded playlist was expanded. */
    public long timestamp;
    private final Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
      this(null);
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    private void setState(LoaderState value) {
      if (state != LoaderState.CANCELLED) state = value;
    }

    /** Reads the file; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename) throws IOException {
      setState(LoaderState.RUNNING);
      InputStream in = context.openFileInput(filename);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
        if (isCancelled()) return;
        JSONObject read = new JSONObject(bytes.toString("UTF-8"));
        timestamp = read.getLong("timestamp");
        json = read;
        // A file that holds no track list is a failure that throws nothing.
        setState(read.has("items") ? LoaderState.DONE : LoaderState.FAILED);
      } catch (JSONException e) {
        setState(LoaderState.DONE);
        throw new IOException("Unreadable playlist file " + filename, e);
      } finally {
        in.close();
      }
    }

    /** Makes the playlist read by load; null when nothing was read. */
    public Playlist readPlaylist(Context context) throws IOException {
      if (json == null || isCancelled() || hasFailed()) return null;
      try {
        Playlist read = new Playlist();
        JSONObject info = json.getJSONObject("info");
        for (Field field : stringFields()) {
          field.set(read, info.optString(field.getName(), null));
        }
        read.folder = read.id;
        read.timestamp = timestamp;
        read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          read.items.add(new AudioItem(item.getString("url"), item.optString("title"),
              item.optString("description"), AudioItem.TrackType.valueOf(item.getString("type")),
              item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
        }
        read.currentIndex = Math.min(json.optInt("currentIndex", 0), read.items.size() - 1);
        return read;
      } catch (JSONException e) {
        throw new IOException("Unreadable playlist", e);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (IllegalArgumentException e) {
        throw new IOException("Unknown mode or track type", e);
      }
    }

    /** Writes the playlist to a temporary file first, so a failed save leaves the old file whole. */
    public void save(Context context, String filename) throws IOException {
      setState(LoaderState.RUNNING);
      try {
        JSONObject out = new JSONObject();
        JSONObject info = new JSONObject();
        for (Field field : stringFields()) {
          info.put(field.getName(), field.get(playlist));
        }
        out.put("info", info);
        out.put("timestamp", playlist.timestamp);
        out.put("repeatMode", playlist.repeatMode.name());
        out.put("shuffleMode", playlist.shuffleMode.name());
        out.put("currentIndex", playlist.currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject().put("url", item.url).put("title", item.title)
              .put("description", item.description).put("type", item.type.name())
              .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        out.put("items", items);
        String temp = filename + ".tmp";
        OutputStream stream = context.openFileOutput(temp, Context.MODE_PRIVATE);
        try {
          stream.write(out.toString().getBytes("UTF-8"));
        } finally {
          stream.close();
        }
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
          throw new IOException("Cannot replace " + filename);
        }
        setState(LoaderState.DONE);
      } catch (JSONException e) {
        throw new IOException("Cannot write playlist", e);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }
  }
}
