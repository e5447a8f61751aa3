package com.evvimex.ojokolokolo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info for the track info dialog; the screens cancel it with
 * cancel(true). The tag lookups read a track's tags with MediaMetadataRetriever; a live stream's
 * lookup is RemoteInfoTask. Each screen hears the result through its own kind of listener, which
 * the lookup is made with; it is called once, on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {
  /** Receives the tags; success is false when they could not be read. */
  public interface TaskHandler {
    void taskComplete(boolean success, String title, String artist, String album, String year,
        String genre, String comment, byte[] artwork);
  }

  /** Receives a lookup's metadata (TrackMetadata.empty() for a file), or hears that it failed. */
  public interface TrackInfoTaskListener {
    void onMetadataRead(TrackMetadata metadata);

    void onErrorGettingStreamInfo();
  }

  /** Receives a file's tags, or null when they could not be read. */
  public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
  }

  final Object listener;
  private byte[] artwork;

  /** listener is one of the listener kinds that report() tells. */
  TrackInfoTask(Object listener) {
    this.listener = listener;
  }

  /** Points the retriever at the track. */
  protected void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception {
  }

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

  /** A file's tags were read (or not, when null); a file has no stream status. */
  @Override
  protected void onPostExecute(String[] tags) {
    report(tags, tags == null ? null : TrackMetadata.empty(), null);
  }

  /**
   * Tells the listener how the lookup ended: metadata is null when nothing could be read, and
   * badUrl names a stream whose status page was fetched but could not be parsed.
   */
  void report(String[] tags, TrackMetadata metadata, String badUrl) {
    String[] t = tags == null ? new String[] {"", "", "", "", "", ""} : tags;
    if (listener instanceof TaskHandler) {
      ((TaskHandler) listener).taskComplete(tags != null, t[0], t[1], t[2], t[3], t[4], t[5], artwork);
    } else if (listener instanceof RemoteInfoTask.TaskHandler) {
      ((RemoteInfoTask.TaskHandler) listener).taskComplete(metadata != null,
          metadata == null ? "" : metadata.getStreamName(), "", "", "", "", "", metadata);
    } else if (listener instanceof TaskResultListener) {
      TaskResultListener resultListener = (TaskResultListener) listener;
      if (metadata != null) {
        resultListener.onTaskSucceeded(metadata);
      } else if (badUrl != null) {
        resultListener.onTaskBadHtml(badUrl);
      } else {
        resultListener.onTaskFailed();
      }
    } else if (listener instanceof TrackInfoTaskListener) {
      if (metadata != null) {
        ((TrackInfoTaskListener) listener).onMetadataRead(metadata);
      } else {
        ((TrackInfoTaskListener) listener).onErrorGettingStreamInfo();
      }
    } else if (listener instanceof RemoteInfoTask.Callback) {
      ((RemoteInfoTask.Callback) listener).run(metadata == null ? new java.io.IOException("No stream status") : null, metadata);
    } else if (listener instanceof FileMetadataTask.Callback) {
      ((FileMetadataTask.Callback) listener).run(tags == null ? new java.io.IOException("No tags") : null,
          tags == null ? null : new AudioFileInfo(t[0], t[2], t[1], t[3]));
    } else if (listener instanceof TrackInfoListener) {
      ((TrackInfoListener) listener).onTrackInfo(tags == null ? null : new TrackInfo(t[0], t[1], t[2], t[3]));
    } else if (listener instanceof TrackInfoCallback) {
      ((TrackInfoCallback) listener).setInfo(metadata);
    }
  }
}
