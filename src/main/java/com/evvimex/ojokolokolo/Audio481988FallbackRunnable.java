/*
 * When run, closes dialog 3, clears the owner's lookup and its info dialog, and copies the item's
 * title and description into the owner's fields. Artist, album, year and stream text are set to
 * empty strings, so nothing from an earlier lookup stays behind. The scroll is then reset and
 * dialog 2 is shown.
 */
package com.evvimex.ojokolokolo;

final class Audio481988FallbackRunnable implements Runnable {

	final Audio481988 owner;
	final AudioItem item;


	Audio481988FallbackRunnable(Audio481988 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio481988.clearTrackInfoLookup(owner);
		Audio481988.removeTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio481988.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
