/*
 * Callback for one item's stream metadata fetch. Metadata goes with the item to the activity's
 * showTrackInfo. A response's text is stored in lastHtml only when the code is -3 or -1; any other
 * code leaves lastHtml as it was.
 */
package com.evvimex.ojokolokolo;

final class Audio487750MetadataCallback
    implements StreamMetadataTask.FetchCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onResponse(String html, int code)
    {
        if (code == -3 || code == -1)
            audio.lastHtml = html;
    }

    Audio487750MetadataCallback(Audio487750 audio487750, AudioItem audioitem)
    {
        audio = audio487750;
        item = audioitem;
    }

    final Audio487750 audio;
    final AudioItem item;
}
