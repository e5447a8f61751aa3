package com.evvimex.ojokolokolo;

/**
 * Gives the same result as a null TrackInfo in Audio485447_TrackInfoLoadedCallback, except
 * access$5500 runs before the fields are filled.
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
        Audio485447.access$5300(owner);
        Audio485447.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio485447.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
