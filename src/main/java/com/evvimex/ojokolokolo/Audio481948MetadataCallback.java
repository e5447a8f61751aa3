/*
 * Hands a fetched TrackMetadata, paired with the item it was fetched for, to the owner's
 * showNewTrackMetadata; a failure opens nothing here.
 */
package com.evvimex.ojokolokolo;

final class Audio481948MetadataCallback implements RemoteInfoTask.FetchCallback {
	final Audio481948 owner;
	final AudioItem item;

	Audio481948MetadataCallback(Audio481948 audio481948, AudioItem audioItem) {
		this.owner = audio481948;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
		this.owner.showNewTrackMetadata(this.item, trackMetadata);
	}

	@Override
	public final void onFetchError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html in the owner's lastBadHtml; any other code
		// returns without touching the owner.
		if (errorCode != -3) {
			if (errorCode != -1) {
				return;
			}
		}
		this.owner.lastBadHtml = html;
	}
}
