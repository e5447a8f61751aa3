/*
 * Reads an asset track's tags for the track-info lookup: each constructor passes its listener to
 * TrackInfoTask, and setDataSource points the retriever at the asset's bytes through its file
 * descriptor.
 */
package com.evvimex.ojokolokolo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track through its file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
  public AssetInfoTask(FileMetadataTask.Callback callback) {
    super(callback);
  }

  public AssetInfoTask(TaskHandler handler) {
    super(handler);
  }

  public AssetInfoTask(TaskResultListener listener) {
    super(listener);
  }

  public AssetInfoTask(TrackInfoCallback callback) {
    super(callback);
  }

  public AssetInfoTask(TrackInfoTaskListener listener) {
    super(listener);
  }

  public AssetInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
    try {
      // The offset and length mark the track's slice of a shared descriptor, so the retriever
      // reads only this asset.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } finally {
      // The descriptor is closed even when setDataSource throws, so a failed read leaks no file
      // handle.
      afd.close();
    }
  }
}
