package com.evvimex.ojokolokolo;

/**
 * Same dialog as TrackInfoLoadCallback, with only title and description filled and the other
 * fields empty. removeTrackInfoDialog runs before the fields are set here.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio485440 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio485440 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio485440.clearTrackInfoLookup(this.owner);
		
		Audio485440.removeTrackInfoDialog(this.owner);
		
		// Title.
		this.owner.trackInfoTitle = item.title;
		
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		
		Audio485440.resetTrackInfoScroll(this.owner);
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
