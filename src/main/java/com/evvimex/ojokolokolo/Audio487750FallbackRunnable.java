/*
 * Shows dialog 2 for one captured AudioItem with only its title and description. The owner's
 * track-info state is reset and the dialog prepared first, then the views are refreshed.
 */
package com.evvimex.ojokolokolo;

final class Audio487750FallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same result as Audio487750TrackInfoCallback with no track info, except prepareTrackInfoDialog runs
        // here before the fields are filled.
        audio.removeDialog(3);
        Audio487750.resetTrackInfo(audio);
        Audio487750.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        // Blanked so artist, album, year and Shoutcast values from an earlier track do not appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487750.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio487750FallbackRunnable(Audio487750 audio487750, AudioItem audioitem)
    {
        audio = audio487750;
        item = audioitem;
    }

    final Audio487750 audio;
    final AudioItem item;
}
