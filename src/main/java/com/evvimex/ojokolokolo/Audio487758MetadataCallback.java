/*
 * Passes fetched metadata, together with the item it was requested for, to the owner's
 * showTrackInfo. Fetch errors show nothing and change only the owner's lastBadHtml.
 */
package com.evvimex.ojokolokolo;

final class Audio487758MetadataCallback implements MetadataFetchCallback {
	final Audio487758 owner;
	final AudioItem originalItem;

	Audio487758MetadataCallback(Audio487758 owner, AudioItem item) {
		this.owner = owner;
		this.originalItem = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		owner.showTrackInfo(originalItem, result);
	}

	@Override
	public final void onFetchError(String htmlFragment, int statusCode) {
		// Only these two codes keep the fetched fragment
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = htmlFragment;
			break;
		default:
			break;
		}
	}
}
