/*
 * Builds the owner's track info from the original item's title and description and from the
 * returned artist, album and year. A null result leaves those three fields empty instead of
 * failing. It then refreshes the info, marks it as shown and replaces dialog 3 with dialog 2.
 */
package com.evvimex.ojokolokolo;

final class Audio487758TrackInfoCallback implements ShoutastTrackInfoCallback {
	final Audio487758 owner;
	final AudioItem originalItem;

	Audio487758TrackInfoCallback(Audio487758 owner, AudioItem item) {
		this.owner = owner;
		this.originalItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = originalItem.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = originalItem.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		// prepareTrackInfo comes after the fields are set and refreshed here, while the fallback
		// runnable calls it before filling them.
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
