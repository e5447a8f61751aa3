/*
 * Forwards a ShoutcastMetadata result, together with the item it was fetched for, to the owner's
 * showTrackInfo. A failure opens no dialog here and at most leaves the failing source string in
 * the owner's lastBadHtml.
 */
package com.evvimex.ojokolokolo;

final class Audio481962MetadataCallback implements RemoteInfoTask.ResultListener {
    final Audio481962 outer;
	final AudioItem item;
    Audio481962MetadataCallback(Audio481962 audio, AudioItem item) {
        this.outer = audio;
		this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String source, int errorCode) {
		if (errorCode != -3 && errorCode != -1)
			return;

        // only error codes -3 and -1 record the failing source
        outer.lastBadHtml = source;
	}
}
