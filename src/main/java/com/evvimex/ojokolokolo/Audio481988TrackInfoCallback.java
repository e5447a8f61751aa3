/*
 * Fills the owner's track-info fields for one captured AudioItem when a TrackInfo lookup finishes,
 * then opens dialog 2. Title and description always come from the item; artist, album and year
 * come from the lookup.
 */
package com.evvimex.ojokolokolo;

final class Audio481988TrackInfoCallback implements TrackInfoTask.TrackInfoListener {

	final Audio481988 owner;
	final AudioItem item;


	Audio481988TrackInfoCallback(Audio481988 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The old dialog is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio481988.clearTrackInfoLookup(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// TextUtils.join turns several values into one string, so two artists A and B become
			// "A, B", and an empty collection becomes "".
			owner.trackInfoArtist = android.text.TextUtils.join(", ", trackInfo.artist);
			owner.trackInfoAlbum = android.text.TextUtils.join(", ", trackInfo.album);
			owner.trackInfoYear = android.text.TextUtils.join(", ", trackInfo.year);
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio481988.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio481988.removeTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
