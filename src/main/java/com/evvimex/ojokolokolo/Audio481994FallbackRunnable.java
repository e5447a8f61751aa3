/*
 * Fills the outer activity's info fields from the item alone, with artist, album, year and stream
 * text set to empty strings, after closing dialog 3 and clearing the pending lookup. The
 * showingTrackInfo flag is set before the dialog opens.
 */
package com.evvimex.ojokolokolo;

final class Audio481994FallbackRunnable implements Runnable {
  final Audio481994 outer;
  final AudioItem item;
  Audio481994FallbackRunnable(
    Audio481994 parent,
    AudioItem audioItem) {
    outer = parent;
    item = audioItem;
  }
  @Override public final void run() {
    outer.removeDialog(3);
    outer.clearPendingInfo();
    outer.prepareInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.updateInfoFields();
    outer.showingTrackInfo = true;
    // Show the info dialog:
    outer.showDialog(2);
  }
}
