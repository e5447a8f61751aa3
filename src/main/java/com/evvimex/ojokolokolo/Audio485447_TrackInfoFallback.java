/*
 * Fills the owner's track info fields from the item alone and shows dialog 2; artist, album, year
 * and shoutcast are left blank.
 */
package com.evvimex.ojokolokolo;

/**
 * Gives the same result as a null TrackInfo in Audio485447_TrackInfoLoadedCallback, except
 * removeTrackInfoDialog runs before the fields are filled.
 */
final class Audio485447_TrackInfoFallback implements Runnable
{
    final Audio485447 owner;
    final AudioItem item;

    Audio485447_TrackInfoFallback(Audio485447 audio485447, AudioItem audioitem)
    {
        owner = audio485447;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio485447.clearTrackInfoLookup(owner);
        Audio485447.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // Unknown fields are set to empty strings, not null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio485447.resetTrackInfoScroll(owner);
        // The flag is set before showDialog(2), so it is already true while that call runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
