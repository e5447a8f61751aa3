/*
 * Fills the owner's track info fields from a lookup result, then shows dialog 2. Title and
 * description always come from the item. Artist, album and year come from the result, or become
 * empty when it is null. The shoutcast field is always cleared.
 */
package com.evvimex.ojokolokolo;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio485440 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio485440 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio485440.clearTrackInfoLookup(this.owner);
		

		// Title.
		this.owner.trackInfoTitle = item.title;

		// Fill in the track info fields.
		if (trackInfo != null) {
			// Artist.
			this.owner.trackInfoArtist = trackInfo.artist;
			
			// Album.
			this.owner.trackInfoAlbum = trackInfo.album;
			
			// Year.
			this.owner.trackInfoYear = trackInfo.year;
			
		} else {
			// Artist.
			this.owner.trackInfoArtist = "";
			
			// Album.
			this.owner.trackInfoAlbum = "";
			
			// Year.
			this.owner.trackInfoYear = "";
		}
		
		// Shoutcast.
		this.owner.trackInfoShoutcast = "";
		
		// Description.
		this.owner.trackInfoDescription = item.description;

		Audio485440.resetTrackInfoScroll(this.owner);
		
		// Now prepare/show the dialog.
		this.owner.showingTrackInfo = true;
		// This runs after every field is set and just before showDialog(2).
		Audio485440.removeTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
