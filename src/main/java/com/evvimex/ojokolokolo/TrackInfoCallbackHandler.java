/*
 * Handles a TrackInfo lookup result by filling the owner's track info fields and showing dialog 2.
 * Title and description always come from the AudioItem; artist, album and year come from the
 * result, or are blanked when it is null, and the shoutcast field is always cleared before the
 * text is refreshed.
 */
package com.evvimex.ojokolokolo;

final class TrackInfoCallbackHandler implements TrackInfoCallback 
{
	final Audio485441 owner;
	final AudioItem item;
	
	TrackInfoCallbackHandler(Audio485441 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		
		owner.trackInfoTitle = item.title;
		if (null != trackInfo)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoFields();
		owner.showDialog(2);
	}
}
