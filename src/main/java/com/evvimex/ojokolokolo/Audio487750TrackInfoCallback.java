/*
 * Fills the activity's track info fields when the lookup for one item ends, then opens dialog 2.
 * Title and description always come from the item, artist, album and year come from the result,
 * and the stream text is always emptied. The activity's static helpers reset the lookup before the
 * fields are set, and afterwards refresh the views and prepare the dialog.
 */
package com.evvimex.ojokolokolo;

final class Audio487750TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio487750.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null result yields empty strings, so the dialog still opens with only the item's own
        // data.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487750.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio487750.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    Audio487750TrackInfoCallback(Audio487750 audio487750, AudioItem audioitem)
    {
        audio = audio487750;
        item = audioitem;
    }

    final Audio487750 audio;
    final AudioItem item;
}
