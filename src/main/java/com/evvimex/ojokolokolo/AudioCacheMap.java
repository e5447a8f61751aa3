package com.evvimex.ojokolokolo;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by track url. It is shared between the main thread, the cache service's
 * helpers and the screens, so every access is synchronized. It is stored with write and read.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String fromUri, String toPath, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public volatile StatusListener statusListener;
  public volatile DeleteListener deleteListener;
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** Tracks an untracked url as well. */
  public void setStatus(String uri, CacheItem.CacheState state) {
    synchronized (this) {
      CacheItem item = getItem(uri);
      items.put(uri, new CacheItem(state, item.downloaded, item.fileName, item.position));
    }
    StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(uri, state);
  }

  public synchronized CacheItem.CacheState getStatus(String uri) {
    return getItem(uri).state;
  }

  /** Stores the playback position to resume the track at. */
  public synchronized void setProgress(String uri, int position) {
    CacheItem item = getItem(uri);
    items.put(uri, new CacheItem(item.state, item.downloaded, item.fileName, position));
  }

  public synchronized void setDownloaded(String uri, boolean downloaded) {
    CacheItem item = getItem(uri);
    items.put(uri, new CacheItem(item.state, downloaded, item.fileName, item.position));
  }

  public synchronized void setPath(String uri, String fileName) {
    CacheItem item = getItem(uri);
    items.put(uri, new CacheItem(item.state, item.downloaded, fileName, item.position));
  }

  /** A file name for the url: its hash, so names never clash, and its own last segment. */
  public String generatePath(String uri) {
    String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return Integer.toHexString(uri.hashCode()) + "_" + name;
  }

  public String getDirectory() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ojokolokolo").getPath();
  }

  /** The full path of a tracked url's file, or of a stored file name; "" when unknown. */
  public synchronized String getCachePath(String key) {
    if (key == null || key.isEmpty()) return "";
    CacheItem item = items.get(key);
    if (item != null) {
      return item.fileName == null || item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }
    if (key.contains("://")) return "";
    return key.startsWith("/") ? key : new File(getDirectory(), key).getPath();
  }

  public synchronized boolean isTracked(String uri) {
    return items.containsKey(uri);
  }

  public synchronized boolean isCached(String uri) {
    return getItem(uri).downloaded;
  }

  /** Never null: an untracked url gives CacheItem.empty(). */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = uri == null ? null : items.get(uri);
    return item == null ? CacheItem.empty() : item;
  }

  /** Takes in the other map's items; they are the newer, so they win. */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> copy;
    synchronized (other) {
      copy = new LinkedHashMap<String, CacheItem>(other.items);
    }
    synchronized (this) {
      items.putAll(copy);
    }
  }

  public synchronized void write(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.downloaded);
      out.writeUTF(item.fileName == null ? "" : item.fileName);
      out.writeInt(item.position);
    }
    out.flush();
  }

  public static AudioCacheMap read(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    AudioCacheMap map = new AudioCacheMap(null);
    try {
      for (int count = in.readInt(); count > 0; count--) {
        String uri = in.readUTF();
        map.items.put(uri, new CacheItem(CacheItem.CacheState.valueOf(in.readUTF()), in.readBoolean(), in.readUTF(), in.readInt()));
      }
    } catch (IllegalArgumentException e) {
      throw new IOException("Unknown cache state", e);
    }
    return map;
  }
}
