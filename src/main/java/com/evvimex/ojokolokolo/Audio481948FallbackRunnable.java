/*
 * When run, drops the owner's dialog 3, its lookup task and its old info dialog. It then fills the
 * info fields from the item alone, keeping title and description and blanking artist, album, year
 * and shoutcast, resets the scroll and opens dialog 2.
 */
package com.evvimex.ojokolokolo;

final class Audio481948FallbackRunnable implements Runnable {
	final Audio481948 owner;
	final AudioItem item;

	Audio481948FallbackRunnable(Audio481948 audio481948, AudioItem audioItem) {
		this.owner = audio481948;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoTask();
		this.owner.removeTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
