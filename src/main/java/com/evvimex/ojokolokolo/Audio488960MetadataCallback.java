/*
 * Passes a fetch's metadata to the screen together with the item that the fetch was started for.
 * On failure, it records the failing url on the screen for some codes only.
 */
package com.evvimex.ojokolokolo;

final class Audio488960MetadataCallback implements RemoteInfoTask.FetchCallback
{
    Audio488960MetadataCallback(Audio488960 audio, AudioItem audioitem)
    {
    	this.outer = audio;
    	item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        outer.onTrackMetadataFetched(item, trackmetadata);
    }

    @Override
    public final void onFetchError(String s, int i)
    {
        // only the failure codes -3 and -1 are remembered
        if(i == -3 || i == -1)
            outer.lastFailedUrl = s;
    }
    private final Audio488960 outer;
    final AudioItem item;
}
