/*
 * Forwards a ShoutcastMetadata result, together with the item it was fetched for, to the owner's
 * showTrackInfoDialog. A failure opens no dialog here and at most leaves the failing source string
 * in the owner's lastFailedUrl.
 */
package com.evvimex.ojokolokolo;

final class Audio481983MetadataCallback implements RemoteInfoTask.ResultListener {
    final Audio481983 outer;
	final AudioItem item;
    Audio481983MetadataCallback(Audio481983 audio, AudioItem item) {
        this.outer = audio;
		this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata result) {
		outer.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String source, int errorCode) {
		if (errorCode != -3 && errorCode != -1)
			return;

        // only error codes -3 and -1 record the failing source
        outer.lastFailedUrl = source;
	}
}
