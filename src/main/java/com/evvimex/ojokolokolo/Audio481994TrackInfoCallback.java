/*
 * Fills the outer activity's info fields once the track info for one item arrives, then opens
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * result.
 */
package com.evvimex.ojokolokolo;

final class Audio481994TrackInfoCallback implements TrackInfoCallback {
  final Audio481994 outer;
  final AudioItem item;
  Audio481994TrackInfoCallback(
    Audio481994 parent,
    AudioItem audioItem) {
    outer = parent;
    item = audioItem;
  }
  @Override public final void onTrackInfo(TrackInfo info) {
    // Dialog id 3 is the track info progress dialog.
    outer.removeDialog(3);
    outer.clearPendingInfo();
    outer.infoTitle = item.title;
    // A null result is not treated as an error: the three fields become empty strings and the
    // dialog still opens.
    if (info != null) {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoYear = info.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.updateInfoFields();
    outer.showingTrackInfo = true;
    outer.prepareInfoDialog();
    // Show the info dialog:
    outer.showDialog(2);
  }
}
