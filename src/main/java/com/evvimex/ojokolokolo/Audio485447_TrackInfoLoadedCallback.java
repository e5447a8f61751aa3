/*
 * Once a track info lookup finishes, fills the owner's track info fields from the item and, when
 * present, the TrackInfo, then shows dialog 2.
 */
package com.evvimex.ojokolokolo;

final class Audio485447_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio485447 owner;
    final AudioItem item;

    Audio485447_TrackInfoLoadedCallback(Audio485447 audio485447, AudioItem audioitem)
    {
        owner = audio485447;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio485447.clearTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo is accepted: artist, album and year become empty strings, leaving only
        // title and description.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio485447.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Runs after the fields are filled, whereas Audio485447_TrackInfoFallback calls it before.
        Audio485447.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
