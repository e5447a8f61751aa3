/*
 * Receives a metadata fetch result for one captured AudioItem. Success passes that item to
 * Audio481988.showFetchedTrackInfo, and a failure may record the stream URL on the owner.
 */
package com.evvimex.ojokolokolo;

final class Audio481988MetadataCallback implements RemoteInfoTask.FetchCallback {

	final Audio481988 owner;
	final AudioItem item;


	Audio481988MetadataCallback(Audio481988 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata shoutcastmetadata) {
		Audio481988.showFetchedTrackInfo(owner, item, shoutcastmetadata);
	}

	@Override
	public final void onFetchError(String streamUrl, int errorType) {
		// Only these error types remember the failed stream
		switch (errorType) {
			case -3:
			case -1:
				owner.lastFailedUrl = streamUrl;
				break;
		}
	}
}
