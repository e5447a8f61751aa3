/*
 * Applies a finished track lookup to its owner. Dialog 3 and the lookup task are dropped, and the
 * info fields are set from the item and the result. Dialog 2 is then removed and opened again from
 * the top.
 */
package com.evvimex.ojokolokolo;

final class Audio481948TrackInfoCallback implements TrackInfoTask.TrackInfoListener {
	final Audio481948 owner;
	final AudioItem item;

	Audio481948TrackInfoCallback(Audio481948 audio481948, AudioItem audioItem) {
		this.owner = audio481948;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackInfo != null) {
			// Each field can hold several values, which are joined with a comma and a space; e.g.
			// artists A and B become "A, B".
			this.owner.trackInfoArtist = android.text.TextUtils.join(", ", trackInfo.artist);
			this.owner.trackInfoAlbum = android.text.TextUtils.join(", ", trackInfo.album);
			this.owner.trackInfoYear = android.text.TextUtils.join(", ", trackInfo.year);
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		// The flag is set before removeTrackInfoDialog so clients see the dialog as showing.
		this.owner.showingTrackInfo = true;
		this.owner.removeTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
