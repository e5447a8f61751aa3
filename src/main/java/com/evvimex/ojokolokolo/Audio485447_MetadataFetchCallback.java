/*
 * Receives the outcome of a stream metadata fetch for one audio item and reports it to the owning
 * Audio485447.
 */
package com.evvimex.ojokolokolo;

final class Audio485447_MetadataFetchCallback implements StreamMetadataTask.FetchCallback
{
    final Audio485447 owner;
    final AudioItem item;

    Audio485447_MetadataFetchCallback(Audio485447 audio485447, AudioItem audioitem)
    {
        owner = audio485447;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata) {
        Audio485447.showFetchedTrackInfo(owner, item, trackmetadata);
    }

    @Override
    public final void onFetchError(String url, int errorCode) {
        // Remember the URL only for these two error codes.
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastBadUrl unchanged, so it keeps the most recent URL that
            // failed with -1 or -3.
            owner.lastBadUrl = url;
        }
    }

}
