package com.evvimex.ojokolokolo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file or a URL through the media framework, by its address. */
public class FileMetadataTask extends TrackInfoTask<String> {
  /** Receives the file's tags, or the error and null. */
  public interface Callback {
    void run(Exception error, AudioFileInfo info);
  }

  public FileMetadataTask(Callback callback) {
    super(callback);
  }

  public FileMetadataTask(TaskHandler handler) {
    super(handler);
  }

  public FileMetadataTask(TaskResultListener listener) {
    super(listener);
  }

  public FileMetadataTask(TrackInfoCallback callback) {
    super(callback);
  }

  public FileMetadataTask(TrackInfoTaskListener listener) {
    super(listener);
  }

  public FileMetadataTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected void setDataSource(MediaMetadataRetriever retriever, String uri) throws Exception {
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      retriever.setDataSource(uri, new HashMap<String, String>());
    } else {
      retriever.setDataSource(uri);
    }
  }
}
