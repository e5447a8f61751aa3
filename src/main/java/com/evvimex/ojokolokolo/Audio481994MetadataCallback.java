/*
 * Callback for one item's StreamMetadataTask fetch. Received metadata is passed with that item to
 * the outer activity's showTrackInfo, and the response text may be stored on the outer activity as
 * described below.
 */
package com.evvimex.ojokolokolo;

final class Audio481994MetadataCallback implements StreamMetadataTask.FetchCallback {
  final Audio481994 outer;
  final AudioItem item;
  Audio481994MetadataCallback(
    Audio481994 parent,
    AudioItem audioItem) {
    outer = parent;
    item = audioItem;
  }
  @Override public final void onMetadata(TrackMetadata meta) {
    outer.showTrackInfo(item, meta);
  }
  @Override public final void onResponse(String html, int result) {
    // Keep the response text only for result codes -3 and -1.
    if (result == -3 ||
      result == -1) {
      outer.lastBadHtml = html;
    }
  }
}
