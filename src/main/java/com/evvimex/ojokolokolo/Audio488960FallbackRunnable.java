/*
 * Shows dialog 2 for an item with only its own title and description after removing dialog 3. The
 * artist, album, year and shoutcast fields are cleared, and all the fields are synced before the
 * dialog opens.
 */
package com.evvimex.ojokolokolo;

final class Audio488960FallbackRunnable
    implements Runnable
{

    Audio488960FallbackRunnable(Audio488960 audio488960, AudioItem audioitem)
    {
        this.audio488960 = audio488960;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio488960.removeDialog(3);
        audio488960.unregisterListContextMenu();
        audio488960.refreshOptionsMenu();
        audio488960.trackInfoTitle = item.title;
        audio488960.trackInfoArtist = "";
        audio488960.trackInfoAlbum = "";
        audio488960.trackInfoYear = "";
        audio488960.trackInfoShoutcast = "";
        audio488960.trackInfoDescription = item.description;
        // Every track info field is assigned before this sync, so no value from an earlier track
        // is carried over.
        audio488960.syncTrackInfoMetadata();
        audio488960.showingTrackInfo = true;
        audio488960.showDialog(2);
    }

    private final Audio488960 audio488960;
    final AudioItem item;
}
