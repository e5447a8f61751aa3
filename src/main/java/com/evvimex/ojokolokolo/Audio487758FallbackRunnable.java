/*
 * Fills the owner's track info from the original item alone: title and description are kept, and
 * artist, album, year and shoutcast are set empty. It then refreshes the info, marks it as shown
 * and swaps dialog 3 for dialog 2.
 */
package com.evvimex.ojokolokolo;

final class Audio487758FallbackRunnable implements Runnable {
	final Audio487758 owner;
	final AudioItem originalItem;

	Audio487758FallbackRunnable(Audio487758 owner, AudioItem item) {
		this.owner = owner;
		this.originalItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// prepareTrackInfo runs here before the fields are filled, while the track-info callback
		// calls it after refreshTrackInfo.
		owner.prepareTrackInfo();
		owner.trackInfoTitle = originalItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = originalItem.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
