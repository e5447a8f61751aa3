/*
 * Passes a finished metadata lookup for the stored item to the owner's showFetchedTrackInfo; a
 * failure only updates the owner's lastUrl.
 */
package com.evvimex.ojokolokolo;

// Receives the result of a track metadata lookup.
final class MetadataFetchCallback implements TrackMetadataFetcher.FetchCallback {
	final Audio485440 owner;
	final AudioItem item;
	
	MetadataFetchCallback(Audio485440 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onFetched(TrackMetadata trackInfo) {
		Audio485440.showFetchedTrackInfo(this.owner, this.item, trackInfo);
	}
	
	@Override
	public final void onFailed(String url, int error) {
		// Only codes -3 and -1 store the url; other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			this.owner.lastUrl = url;
		}
	}
}
