package com.evvimex.ojokolokolo;

final class Audio481948MetadataCallback implements RemoteInfoTask.FetchCallback {
	final Audio481948 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio481948MetadataCallback(Audio481948 audio481948, AudioItem audioItem) {
		this.this$0 = audio481948;
		this.val$a = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
		this.this$0.showNewTrackMetadata(this.val$a, trackMetadata);
	}

	@Override
	public final void onFetchError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
		// ignored.
		if (errorCode != -3) {
			if (errorCode != -1) {
				return;
			}
		}
		this.this$0.lastBadHtml = html;
	}
}
