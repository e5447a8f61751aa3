package com.evvimex.ojokolokolo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info for the track info dialog; the screens cancel it with
 * cancel(true). The tag lookups read a track's tags with MediaMetadataRetriever.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {
  /** Receives the tags on the main thread; success is false when they could not be read. */
  public interface TaskHandler {
    void taskComplete(boolean success, String title, String artist, String album, String year,
        String genre, String comment, byte[] artwork);
  }

  private final TaskHandler handler;
  private final TaskResultListener resultListener;
  private byte[] artwork;

  protected TrackInfoTask(TaskHandler handler) {
    this.handler = handler;
    this.resultListener = null;
  }

  /** A tag lookup reports success with TrackMetadata.empty(): a file has no stream status. */
  protected TrackInfoTask(TaskResultListener resultListener) {
    this.handler = null;
    this.resultListener = resultListener;
  }

  /** Points the retriever at the track. */
  protected abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

  @Override
  protected String[] doInBackground(P... sources) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      setDataSource(retriever, sources[0]);
      artwork = retriever.getEmbeddedPicture();
      // MediaMetadataRetriever has no comment key, so the comment stays empty.
      return new String[] {
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE), ""};
    } catch (Exception e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (Exception e) {
        // Nothing is left to free.
      }
    }
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value == null ? "" : value;
  }

  @Override
  protected void onPostExecute(String[] tags) {
    if (resultListener != null) {
      if (tags == null) {
        resultListener.onTaskFailed();
      } else {
        resultListener.onTaskSucceeded(TrackMetadata.empty());
      }
    } else if (tags == null) {
      handler.taskComplete(false, "", "", "", "", "", "", null);
    } else {
      handler.taskComplete(true, tags[0], tags[1], tags[2], tags[3], tags[4], tags[5], artwork);
    }
  }
}
