/*
 * Takes the track info task's result for one item and fills the screen's track info fields before
 * showing dialog 2. It works like the fallback runnable but adds artist, album and year.
 */
package com.evvimex.ojokolokolo;

final class Audio488960TrackInfoCallback implements TrackInfoTask.TrackInfoListener
{
    Audio488960TrackInfoCallback(Audio488960 audio488960, AudioItem audioitem)
    {
        this.audio488960 = audio488960;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio488960.removeDialog(3);
        audio488960.unregisterListContextMenu();
        audio488960.trackInfoTitle = item.title;
        // A null result empties these three fields, so values from a previous track are not kept.
        if(trackinfo != null)
        {
            // A field can hold several values, which are joined with commas: artists A and B
            // become "A, B".
            audio488960.trackInfoArtist = android.text.TextUtils.join(", ", trackinfo.artist);
            audio488960.trackInfoAlbum = android.text.TextUtils.join(", ", trackinfo.album);
            audio488960.trackInfoYear = android.text.TextUtils.join(", ", trackinfo.year);
        } else
        {
            audio488960.trackInfoArtist = "";
            audio488960.trackInfoAlbum = "";
            audio488960.trackInfoYear = "";
        }
        audio488960.trackInfoShoutcast = "";
        audio488960.trackInfoDescription = item.description;
        audio488960.syncTrackInfoMetadata();
        audio488960.showingTrackInfo = true;
        audio488960.refreshOptionsMenu();
        audio488960.showDialog(2);
    }

    private final Audio488960 audio488960;
    final AudioItem item;
}
